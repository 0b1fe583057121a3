package oracle.ord.im;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements the OrdContentSource interface for a byte array
 * source.
 <br>@see oracle.ord.im.OrdContentSource
*/
public class OrdByteArraySource implements OrdContentSource
{
    private byte[] m_bytes;
    private String m_mimeType;
  private void initFields(){
      m_bytes = null;
      m_mimeType = null;
  }

    /**
     * Constructs a byte array source
     @param bytes a reference to a byte array containing the source content
    */
    public OrdByteArraySource(byte[] bytes) {
        initFields();
        // The array is held by reference, so later changes made by the caller show up in the
        // content.
        m_bytes = bytes;
    }

    /**
     * Sets the source content
     @param bytes a reference to a byte array containing the source content 
    */
    public void setByteArray(byte[] bytes) {
        m_bytes = bytes;
    }
    /**
     * Gets the source content
     @return a reference to a byte array containing the source content 
    */
    public byte[] getByteArray() {
        return m_bytes;
    }

    /**
     * Returns an InputStream associated with this source
     @return a ByteArrayInputStream constructed from the byte array
    */
    public InputStream getInputStream() throws IOException {
        // Each call returns a fresh stream starting at the first byte. After release there is no
        // array to read.
        return new ByteArrayInputStream(m_bytes);
    }

    /**
     * Returns the length of the content in this source
     @return the length of the byte array
    */
    public int getContentLength() throws IOException {
        // The length is that of the array held right now, which may have been replaced by
        // setByteArray.
        return m_bytes.length;
    }

    /**
     *  Sets the MIME type for this source to the specified string.  To allow
     *  automatic object processing by interMedia, the MIME type must begin
     *  with "image", "video", "text", or "audio".  For example, the MIME type
     *  "image/gif" is used for GIF images.
     @param mimeType a MIME type
    */
    public void setMimeType(String mimeType) {
        m_mimeType= mimeType;
    }
    /**
     * Returns the MIME type for this source. To allow automatic object 
     * processing by interMedia and interMedia Audio, the MIME type begins with
     * "image", "video", "text", or "audio".
     @return the MIME type for this source. Returns null if the MIME type has
     not been set
    */
    public String getMimeType() {
        return m_mimeType;
    }

    /**
     * Releases associated content of this source to garbage collection
    */
    public void release() {
        // Only the byte reference is dropped; the MIME type is kept.
        m_bytes = null;
    }
}
