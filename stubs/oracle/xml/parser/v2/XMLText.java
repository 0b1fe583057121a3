// Stand-in for the oracle.xml.parser.v2 XMLText: a Xerces text node.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.TextImpl;

public class XMLText extends TextImpl
{
  protected XMLText(CoreDocumentImpl ownerDocument, String data)
  {
    super(ownerDocument, data);
  }
}
