package oracle.ord.im;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements the OrdContentSource interface for a file source.
 <br>@see oracle.ord.im.OrdContentSource
*/
public class OrdFileSource implements OrdContentSource
{
    private String m_fileName;
    private String m_mimeType;
    private boolean m_deleteFileInRelease;
  private void initFields(){
      m_fileName = null;
      m_mimeType = null;
      m_deleteFileInRelease= false;
  }

    /**
     * Constructs a file source
     @param fileName a string containing the filename 
    */
    public OrdFileSource(String fileName) {
        initFields();
        m_fileName = fileName;
    }

    /**
     * Sets the file name
     @param fileName a String containing a filename
    */
    public void setFileName(String fileName) {
        m_fileName = fileName;
    }
    /**
     * Returns the file name
     @return a String containing the filename
    */
    public String getFileName() {
        return m_fileName;
    }

    /**
     * Returns an InputStream associated with this file source
     @return a FileInputStream constructed from the filename
    */
    public InputStream getInputStream() throws IOException {
        // Opens the file again on each call; a missing file raises FileNotFoundException.
        return new FileInputStream(m_fileName);
    }

    /**
     * Returns the length of the content in this source
     @return the length of the content in this source (length 0 is used if 
     there is no content)
    */
    public int getContentLength() throws IOException {
        // File.length gives 0 for a missing file. The cast to int truncates lengths beyond
        // Integer.MAX_VALUE.
        return (int)(new File(m_fileName).length());
    }

    /**
     * Sets the MIME type for this source to the specified string.  To allow
     * automatic object processing by interMedia, the MIME type must begin 
     * with
     * "image", "video", "text", or "audio".  For example, the MIME type,
     * "image/gif", is used for GIF images.
     @param mimeType a MIME type
    */
    public void setMimeType(String mimeType) {
        m_mimeType= mimeType;
    }
    /**
     * Returns the MIME type for this source. The MIME type must begin 
     * with "image", "video", "text", or "audio" to be used in automatic object
     * processing by interMedia.
     @return the MIME type for this source. Returns null if the MIME type has
     not been set yet.
    */
    public String getMimeType() {
        return m_mimeType;
    }
    /**
     * Invoke this before calling release
    */
    public void deleteFileInRelease()
    {
        // This only marks the file; deletion happens in release.
        m_deleteFileInRelease= true;
    }

    /**
     * query if deleteFileInRelease has been set
    */
    public boolean isDeleteFileInRelease()
    {
        return m_deleteFileInRelease;
    }

    /**
     * Releases associated content of this source to garbage collection
    */
    public void release() {
        // Deletion is tried only when marked and a name is still set, so a second release leaves
        // the disk alone.
        if ( m_deleteFileInRelease && (null != m_fileName) )
        {
            try 
            {
                (new File(m_fileName)).delete();
            }
            catch(Exception e)
            {
                // A failure is only reported, so release always goes on to clear the fields.
                System.err.println
                (m_fileName+" can't be deleted in OrdFileSource.release()");
            }
        }
        // The delete flag stays set, so a name set later is deleted again by the next release.
        m_fileName = null;
        m_mimeType = null;
    }
}
