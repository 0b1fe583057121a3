// Stand-in for the metadata-store oracle.mds.core.MetadataObject: one document read from the
// store, giving its root element.
package oracle.mds.core;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetadataObject
{
  private final Document mDocument;

  MetadataObject(Document document)
  {
    mDocument = document;
  }

  /**
   * The root element of the document.
   */
  public Element getMElement()
  {
    return mDocument.getDocumentElement();
  }
}
