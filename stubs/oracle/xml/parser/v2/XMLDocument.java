// Stand-in for the oracle.xml.parser.v2 XMLDocument: a Xerces DOM document whose elements are
// XMLElement and whose text nodes are XMLText, and which prints itself as XML.
package oracle.xml.parser.v2;

import java.io.OutputStream;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class XMLDocument extends DocumentImpl
{
  public XMLDocument()
  {
  }

  public Element createElement(String tagName) throws DOMException
  {
    if (errorChecking && !isXMLName(tagName, "1.1".equals(getXmlVersion())))
    {
      throw new DOMException(DOMException.INVALID_CHARACTER_ERR, tagName);
    }
    // A name without a prefix is its own local name, as for a parsed element.
    return tagName.indexOf(':') < 0 ? new XMLElement(this, null, tagName)
                                    : new XMLElement(this, null, tagName, null);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
  {
    return new XMLElement(this, namespaceURI, qualifiedName);
  }

  // Called by the Xerces parser for each element it builds.
  public Element createElementNS(String namespaceURI, String qualifiedName, String localName)
    throws DOMException
  {
    return new XMLElement(this, namespaceURI, qualifiedName, localName);
  }

  public Text createTextNode(String data)
  {
    return new XMLText(this, data);
  }

  public void print(OutputStream out)
  {
    LSOutput output = getLS().createLSOutput();
    output.setByteStream(out);
    output.setEncoding("UTF-8");
    serializer().write(this, output);
  }

  private DOMImplementationLS getLS()
  {
    return (DOMImplementationLS)getImplementation();
  }

  private LSSerializer serializer()
  {
    return getLS().createLSSerializer();
  }
}
