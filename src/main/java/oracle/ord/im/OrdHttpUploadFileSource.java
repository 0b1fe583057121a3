package oracle.ord.im;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements the OrdContentSource interface for a
 * OrdHttpUploadFile source.
 <br>@see oracle.ord.im.OrdContentSource
*/
public class OrdHttpUploadFileSource implements OrdContentSource
{
  /**
   * Length, stream and MIME type all come from the wrapped upload file. This class keeps no copy
   * of them.
   */
  private OrdHttpUploadFile m_file;

  private void initFields(){
      m_file = null;
  }

    /**
     * Constructs a src
     @param src a OrdHttpUploadFile 
    */
  public OrdHttpUploadFileSource(OrdHttpUploadFile src) {
        initFields();
        m_file = src;
    }

    /**
     * Sets the source content
     @param src a OrdHttpUploadFile
    */
    public void setOrdHttpUploadFile(OrdHttpUploadFile src) {
        m_file = src;
    }
    /**
     * Gets the source content
     @return a OrdHttpUploadFile reference
    */
    public OrdHttpUploadFile getOrdHttpUploadFile() {
        return m_file;
    }

    /**
     * Returns an InputStream associated with this source
     @return the InputStream of the uploaded file
    */
    public InputStream getInputStream() throws IOException {
        return m_file.getInputStream();
    }

    /**
     * Returns the length of the content in this source
     @return the length of the content in this source (length 0 is used if 
     there is no content)
    */
    public int getContentLength() throws IOException {
        return m_file.getContentLength();
    }

    /**
     * Returns the MIME type for this source. To allow automatic object 
     * processing by interMedia and interMedia Audio, the MIME type begins with
     * "image", "video", "text", or "audio".
     @return the MIME type for this source. Returns null if the MIME type has
     not been set
    */
    public String getMimeType() {
        // There is no setter here; the MIME type can change only on the wrapped file.
        return m_file.getMimeType();
    }

    /**
     * Releases associated content of this source to garbage collection
    */
    public void release() {
	// This releases the wrapped upload file itself, and the field keeps pointing at it afterwards.
	m_file.release(); 
    }
}
