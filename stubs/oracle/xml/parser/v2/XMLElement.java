// Stand-in for the oracle.xml.parser.v2 XMLElement: a Xerces element with getChildrenByTagName.
package oracle.xml.parser.v2;

import java.util.ArrayList;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement extends ElementNSImpl
{
  protected XMLElement(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName)
  {
    super(ownerDocument, namespaceURI, qualifiedName);
  }

  protected XMLElement(CoreDocumentImpl ownerDocument, String namespaceURI, String qualifiedName,
                       String localName)
  {
    super(ownerDocument, namespaceURI, qualifiedName, localName);
  }

  /**
   * An attribute without a prefix is made as one in no namespace, so that it has a local name as
   * the elements of an XMLDocument do.
   */
  public void setAttribute(String name, String value)
  {
    if (name.indexOf(':') < 0)
    {
      setAttributeNS(null, name, value);
    }
    else
    {
      super.setAttribute(name, value);
    }
  }

  /**
   * The element children directly below this element whose tag name is the given one, in
   * document order.
   */
  public NodeList getChildrenByTagName(String name)
  {
    final ArrayList found = new ArrayList();
    for (Node n = getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName()))
      {
        found.add(n);
      }
    }
    return new NodeList()
    {
      public Node item(int index)
      {
        return (index >= 0 && index < found.size()) ? (Node)found.get(index) : null;
      }

      public int getLength()
      {
        return found.size();
      }
    };
  }
}
