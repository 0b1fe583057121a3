// Stand-in for the oracle.sql BLOB: a binary large object that keeps its bytes in memory or wraps
// a java.sql.Blob. A wrapped Blob is read through; the first write copies its bytes and the BLOB
// keeps them from then on. empty_lob() gives the empty LOB marker (isEmptyLob), which holds no
// data.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class BLOB extends Datum
{
  private byte[] mBytes;
  private Blob mBlob;
  private boolean mEmptyLob;

  public BLOB(byte[] bytes)
  {
    mBytes = (bytes != null) ? bytes : new byte[0];
  }

  public BLOB(Blob blob)
  {
    mBlob = blob;
  }

  public static BLOB empty_lob() throws SQLException
  {
    BLOB blob = new BLOB(new byte[0]);
    blob.mEmptyLob = true;
    return blob;
  }

  public boolean isEmptyLob() throws SQLException
  {
    return mEmptyLob;
  }

  public long length() throws SQLException
  {
    return (mBlob != null) ? mBlob.length() : mBytes.length;
  }

  /**
   * Returns up to length bytes from the 1-based position pos.
   */
  public byte[] getBytes(long pos, int length) throws SQLException
  {
    if (mBlob != null)
    {
      return mBlob.getBytes(pos, length);
    }
    if (pos < 1 || pos > mBytes.length + 1 || length < 0)
    {
      throw new SQLException("Invalid position " + pos + " or length " + length);
    }
    int n = Math.min(length, mBytes.length - (int)(pos - 1));
    byte[] out = new byte[n];
    System.arraycopy(mBytes, (int)(pos - 1), out, 0, n);
    return out;
  }

  public InputStream getBinaryStream() throws SQLException
  {
    return (mBlob != null) ? mBlob.getBinaryStream() : new ByteArrayInputStream(mBytes);
  }

  /**
   * Returns a stream whose bytes, when it is closed, replace the content from the 1-based position
   * pos to the end.
   */
  public OutputStream setBinaryStream(final long pos) throws SQLException
  {
    if (pos < 1 || pos > length() + 1)
    {
      throw new SQLException("Invalid position " + pos);
    }
    final byte[] head = getBytes(1, (int)(pos - 1));
    return new ByteArrayOutputStream()
    {
      private boolean mClosed;

      public void close() throws IOException
      {
        if (!mClosed)
        {
          mClosed = true;
          byte[] tail = toByteArray();
          // The new content ends with the written bytes, so any bytes after them are dropped.
          // java.sql.Blob's stream is different: it overwrites only as many bytes as are written
          // and keeps the rest.
          byte[] all = new byte[head.length + tail.length];
          System.arraycopy(head, 0, all, 0, head.length);
          System.arraycopy(tail, 0, all, head.length, tail.length);
          mBytes = all;
          mBlob = null;
          mEmptyLob = false;
        }
      }
    };
  }

  /**
   * Returns the 1-based position of pattern's bytes at or after the 1-based position start, or -1
   * when they do not occur there.
   */
  public long position(BLOB pattern, long start) throws SQLException
  {
    if (start < 1)
    {
      throw new SQLException("Invalid start position " + start);
    }
    byte[] data = getBytes(1, (int)length());
    byte[] pat = pattern.getBytes(1, (int)pattern.length());
    for (int i = (int)(start - 1); i + pat.length <= data.length; i++)
    {
      int j = 0;
      while (j < pat.length && data[i + j] == pat[j])
      {
        j++;
      }
      if (j == pat.length)
      {
        return i + 1;
      }
    }
    return -1;
  }
}
