/*
 * Holds a BLOB attribute value either as a byte array or as a BLOB: while mBLOB is non-null the
 * BLOB is the content and mData is not read. The readers (toByteArray, getInputStream, getSize)
 * branch on that. Writes through getOutputStream go to the BLOB's stream or, without a BLOB, into
 * the cache when the stream is closed. Between tiers the content travels only as bytes:
 * serialization writes toByteArray, so a BLOB-backed value arrives as a byte cache, and the sync
 * methods copy bytes from the arriving copy.
 */
package oracle.jbo.domain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import oracle.jbo.JboException;
import oracle.jbo.Transaction;
import oracle.sql.BLOB;

/**
 * A BLOB attribute value. Its content is either a BLOB it uses (useBLOB, or a java.sql.Blob read
 * from the database), read and written through, or its own byte cache. Bytes written into the
 * cache mark the cache modified until the row is saved. The database stores getData(), the
 * content's bytes. Two BlobDomains are equal when their contents are.
 */
public class BlobDomain implements LobInterface, Serializable
{
  static final long serialVersionUID = -5143924409283743851L;

  /**
   * Null after useBLOB; read only while mBLOB is null.
   */
  private byte[] mData;
  private transient BLOB mBLOB;
  /**
   * Set when bytes reach the cache through the output stream or syncServerLob; cleared by useBLOB
   * and by saveToDatabase.
   */
  private boolean mCacheModified;
  private transient DomainOwnerInterface mOwner;
  private int mOwnerAttrIndex = -1;

  public BlobDomain()
  {
    // An empty array rather than null, so getSize and toByteArray work before any write.
    mData = new byte[0];
  }

  public BlobDomain(byte[] bytes)
  {
    mData = bytes;
  }

  public BlobDomain(Blob blob)
  {
    mBLOB = new BLOB(blob);
  }

  /**
   * A new empty BLOB to be written after the row's DML. The connection is not needed: the BLOB
   * keeps its bytes.
   */
  public static BLOB createEmptyBLOB(Object connection) throws SQLException
  {
    return new BLOB(new byte[0]);
  }

  /**
   * Makes blob the content; a different BLOB replaces the content and the cache.
   */
  public void useBLOB(BLOB blob)
  {
    // Passing the BLOB already in use keeps the cache and its modified flag.
    if (blob != mBLOB)
    {
      mBLOB = blob;
      mData = null;
      mCacheModified = false;
    }
  }

  public boolean isCacheDataModified()
  {
    return mCacheModified;
  }

  /**
   * The byte cache, null when the content is a BLOB.
   */
  public byte[] getStorageByteArray()
  {
    // The array itself is returned, not a copy as toByteArray gives.
    return (mBLOB == null) ? mData : null;
  }

  public byte[] toByteArray()
  {
    if (mBLOB == null)
    {
      // Cloned so callers cannot change the cache through the result.
      return mData.clone();
    }
    try
    {
      // JDBC BLOB positions start at 1, so this reads the whole content.
      return mBLOB.getBytes(1, (int)mBLOB.length());
    }
    catch (SQLException e)
    {
      throw new JboException(e);
    }
  }

  public InputStream getInputStream()
  {
    if (mBLOB == null)
    {
      return new ByteArrayInputStream(mData);
    }
    try
    {
      return mBLOB.getBinaryStream();
    }
    catch (SQLException e)
    {
      throw new JboException(e);
    }
  }

  /**
   * A stream whose bytes replace the content when it is closed. The owner is told first that this
   * domain is about to change.
   */
  public OutputStream getOutputStream()
  {
    if (mOwner != null)
    {
      // The owner is notified as soon as a stream is asked for, even if nothing is written to it.
      mOwner.domainToBeModified(this);
    }
    if (mBLOB != null)
    {
      try
      {
        // Writes from position 1 change the BLOB in place; the cache flag is not touched on this
        // path.
        return mBLOB.setBinaryStream(1);
      }
      catch (SQLException e)
      {
        throw new JboException(e);
      }
    }
    return new ByteArrayOutputStream()
    {
      public void close() throws IOException
      {
        super.close();
        // Inside the anonymous stream, toByteArray is ByteArrayOutputStream's own, so this takes
        // the bytes written to the stream, not the domain's content. The cache is replaced only on
        // close, so a stream never closed changes nothing.
        mData = toByteArray();
        mCacheModified = true;
      }
    };
  }

  public long getSize()
  {
    if (mBLOB == null)
    {
      return mData.length;
    }
    try
    {
      return mBLOB.length();
    }
    catch (SQLException e)
    {
      throw new JboException(e);
    }
  }

  public Object getData()
  {
    return toByteArray();
  }

  public void setContext(DomainOwnerInterface owner, Transaction transaction, Object context)
  {
    mOwner = owner;
    Object index = (context instanceof Map) ? ((Map)context).get("0") : null;
    if (index != null)
    {
      mOwnerAttrIndex = ((Integer)index).intValue();
    }
  }

  public DomainOwnerInterface getOwner()
  {
    return mOwner;
  }

  public int getOwnerAttributeIndex()
  {
    return mOwnerAttrIndex;
  }

  public String getRemoteIdString()
  {
    return remoteIdString(this);
  }

  /**
   * The owner attribute indexes from the outermost LOB owner in, dotted: a domain at index 1 of a
   * LOB domain at index 3 of the row gives "3.1".
   */
  static String remoteIdString(LobInterface lob)
  {
    // Starts with this domain's own index, -1 if setContext never set one.
    StringBuffer id = new StringBuffer().append(lob.getOwnerAttributeIndex());
    DomainOwnerInterface owner = lob.getOwner();
    // Stops at the first owner that is not a LOB, normally the row, which adds no index of its own
    // to the path.
    while (owner instanceof LobInterface)
    {
      id.insert(0, '.').insert(0, ((LobInterface)owner).getOwnerAttributeIndex());
      owner = ((LobInterface)owner).getOwner();
    }
    return id.toString();
  }

  /**
   * Takes the client's content when the client changed it.
   */
  public void syncServerLob(LobInterface arrivingObject)
  {
    BlobDomain arriving = (BlobDomain)arrivingObject;
    // An unmodified client copy is ignored, so a server BLOB the client only read stays in use.
    if (arriving != null && arriving.mCacheModified)
    {
      mBLOB = null;
      mData = arriving.toByteArray();
      mCacheModified = true;
    }
  }

  /**
   * Takes the server's content and its modified state.
   */
  public void syncClientLob(LobInterface arrivingObject)
  {
    BlobDomain arriving = (BlobDomain)arrivingObject;
    if (arriving != null)
    {
      // Any BLOB is dropped and bytes kept, since only bytes arrive from the other tier.
      mBLOB = null;
      mData = arriving.toByteArray();
      mCacheModified = arriving.mCacheModified;
    }
  }

  /**
   * Nothing to prepare: the content is bound with the row's DML.
   */
  public void prepareForDML(Object connection)
  {
  }

  /**
   * The row's DML stored the content, so the cache counts as saved.
   */
  public void saveToDatabase(Transaction transaction, Object fetchedValue)
  {
    // fetchedValue is not read; only the flag changes.
    mCacheModified = false;
  }

  public void saveToDatabase(Transaction transaction)
  {
  }

  public void loadFromDatabase(Transaction transaction)
  {
  }

  public boolean equals(Object other)
  {
    // Compares full contents, reading a BLOB on every call; a byte-cache domain and a BLOB domain
    // with the same bytes are equal.
    return (other instanceof BlobDomain)
           && Arrays.equals(toByteArray(), ((BlobDomain)other).toByteArray());
  }

  public int hashCode()
  {
    // Hashes the same bytes that equals compares, which keeps the two consistent.
    return Arrays.hashCode(toByteArray());
  }

  private void writeObject(ObjectOutputStream out) throws IOException
  {
    // The content is written as bytes whatever backs it, then the flag and the index; readObject
    // reads them back in this order.
    out.writeObject(toByteArray());
    out.writeBoolean(mCacheModified);
    out.writeInt(mOwnerAttrIndex);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // mBLOB and mOwner are transient and stay null, so the copy's content is this byte cache and
    // its owner must be set again through setContext.
    mData = (byte[])in.readObject();
    mCacheModified = in.readBoolean();
    mOwnerAttrIndex = in.readInt();
  }
}
