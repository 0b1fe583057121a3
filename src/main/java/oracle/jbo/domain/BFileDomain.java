/*
 * Wraps a BFILE as a read-only LOB attribute value. Its LOB write hooks (the two syncs, DML
 * preparation, save and load) all do nothing, so the row never changes the file. The owner and its
 * attribute index come from setContext and feed getRemoteIdString, which shares BlobDomain's
 * path-building code.
 */
package oracle.jbo.domain;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Map;

import oracle.jbo.JboException;
import oracle.jbo.Transaction;
import oracle.sql.BFILE;

/**
 * A BFILE attribute value: a read-only file outside the database. It stays on the tier that read
 * it; a copy from the other tier has nothing to give, and posting its row writes nothing of it.
 */
public class BFileDomain implements LobInterface, Serializable
{
  static final long serialVersionUID = 6470921839205719342L;

  /**
   * Transient, so a deserialized copy holds null and reports size 0.
   */
  private transient BFILE mBFILE;
  private transient DomainOwnerInterface mOwner;
  /**
   * Stays -1 until setContext receives a context map with key "0".
   */
  private int mOwnerAttrIndex = -1;

  public BFileDomain()
  {
  }

  public BFileDomain(BFILE bfile)
  {
    mBFILE = bfile;
  }

  public Object getData()
  {
    return mBFILE;
  }

  public void setContext(DomainOwnerInterface owner, Transaction transaction, Object context)
  {
    mOwner = owner;
    // A context that is not a Map, or has no "0" entry, keeps the previous index.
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
    return BlobDomain.remoteIdString(this);
  }

  /**
   * The file's length, 0 without a file.
   */
  public long getSize()
  {
    try
    {
      return (mBFILE != null) ? mBFILE.length() : 0;
    }
    catch (SQLException e)
    {
      // The driver's SQLException is wrapped so callers only see JboException.
      throw new JboException(e);
    }
  }

  public void syncServerLob(LobInterface arrivingObject)
  {
  }

  public void syncClientLob(LobInterface arrivingObject)
  {
  }

  public void prepareForDML(Object connection)
  {
  }

  public void saveToDatabase(Transaction transaction, Object fetchedValue)
  {
  }

  public void saveToDatabase(Transaction transaction)
  {
  }

  public void loadFromDatabase(Transaction transaction)
  {
  }
}
