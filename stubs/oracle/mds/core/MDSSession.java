// Stand-in for the metadata-store session oracle.mds.core.MDSSession: reads the named document
// from the class path and parses it with Xerces.
package oracle.mds.core;

import java.io.InputStream;
import java.net.URL;

import oracle.mds.exception.MDSException;

import org.apache.xerces.parsers.DOMParser;
import org.xml.sax.InputSource;

public class MDSSession
{
  /**
   * @param docName the document's path on the class path, such as /pkg/Name.xml
   * @throws MetadataNotFoundException when the class path holds no such document
   * @throws MDSException when the document cannot be read or parsed
   */
  public MetadataObject getMetadataObject(String docName) throws MDSException
  {
    String path = docName.startsWith("/") ? docName.substring(1) : docName;
    URL url = null;
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader != null)
      url = loader.getResource(path);
    if (url == null)
      url = MDSSession.class.getClassLoader().getResource(path);
    if (url == null)
      throw new MetadataNotFoundException(docName);

    try
    {
      InputStream in = url.openStream();
      try
      {
        DOMParser parser = new DOMParser();
        InputSource source = new InputSource(in);
        source.setSystemId(url.toExternalForm());
        parser.parse(source);
        return new MetadataObject(parser.getDocument());
      }
      finally
      {
        in.close();
      }
    }
    catch (Exception ex)
    {
      throw new MDSException("Cannot read metadata document " + docName + ": " + ex, ex);
    }
  }
}
