// Stand-in for the oracle.ord.im OrdHttpUploadFile: a file uploaded in a multipart/form-data HTTP
// post. readFromPostData reads the file's part from the post stream: first the part's header (its
// boundary line and header lines, whose Content-Type gives the MIME type when none was given),
// then the content up to the line that starts with the next boundary, which is consumed with it.
package oracle.ord.im;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OrdHttpUploadFile
{
  private String mFileName;
  private String mMimeType;
  private InputStream mPostStream;
  private byte[] mContent;

  public OrdHttpUploadFile(String fileName, String mimeType, InputStream postStream)
  {
    mFileName = fileName;
    mMimeType = mimeType;
    mPostStream = postStream;
  }

  /**
   * Reads the part from the post stream, of which contentLength bytes are left; the first
   * headerLength of them are the part's header.
   */
  public void readFromPostData(int contentLength, int headerLength, String boundary)
    throws IOException
  {
    byte[] header = new byte[headerLength];
    int n = 0;
    while (n < headerLength)
    {
      int read = mPostStream.read(header, n, headerLength - n);
      if (read < 0)
      {
        throw new IOException("The post data ends within the header of the file " + mFileName);
      }
      n += read;
    }
    if (mMimeType == null)
    {
      String[] lines = new String(header, "ISO-8859-1").split("\r\n");
      for (int i = 0; i < lines.length; i++)
      {
        if (lines[i].regionMatches(true, 0, "Content-Type:", 0, 13))
        {
          mMimeType = lines[i].substring(13).trim();
        }
      }
    }

    byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    int left = contentLength - headerLength;
    int matched = 0;
    while (matched < delimiter.length)
    {
      int b = (left-- > 0) ? mPostStream.read() : -1;
      if (b < 0)
      {
        throw new IOException("The post data ends before the boundary after the file " + mFileName);
      }
      if (b == (delimiter[matched] & 0xff))
      {
        matched++;
      }
      else
      {
        // The bytes taken for the start of a delimiter were content; the delimiter starts with a
        // CR that does not occur in it again, so matching starts over at this byte.
        content.write(delimiter, 0, matched);
        matched = 0;
        if (b == (delimiter[0] & 0xff))
        {
          matched = 1;
        }
        else
        {
          content.write(b);
        }
      }
    }
    mContent = content.toByteArray();
  }

  /**
   * A stream over the content read.
   */
  public InputStream getInputStream() throws IOException
  {
    if (mContent == null)
    {
      throw new IOException("The uploaded file " + mFileName + " has no content");
    }
    return new ByteArrayInputStream(mContent);
  }

  /**
   * The content's length, 0 when there is none.
   */
  public int getContentLength()
  {
    return (mContent != null) ? mContent.length : 0;
  }

  public String getMimeType()
  {
    return mMimeType;
  }

  /**
   * Drops the content.
   */
  public void release()
  {
    mContent = null;
  }
}
