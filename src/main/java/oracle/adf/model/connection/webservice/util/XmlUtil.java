/*
 * Provides DOM navigation, parsing and a canonical string form for comparing XML. The navigation
 * methods build on firstChild and nextSibling, which skip every non-element node, and then filter
 * by name and by direct text or an attribute. canonicalizeXml writes each element recursively as
 * its namespace-qualified name, its non-declaration attributes sorted by name with prefixed values
 * resolved to namespaces, and its trimmed text and child elements. Documents that differ only in
 * prefixes, attribute order or surrounding whitespace therefore give the same string.
 */
package oracle.adf.model.connection.webservice.util;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.util.Map;

import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlUtil
{
  public XmlUtil() {}
  
  public static Element firstChild(Node parent)
  {
    Node child = null;
    if (parent != null)
    {
      // Node type 1 is an element; text, comments and other nodes are stepped over, giving null
      // when no child element exists.
      for (child = parent.getFirstChild(); 
           (child != null) && (child.getNodeType() != 1); child = child.getNextSibling()) {}
    }
    


    return (Element)child;
  }
  








  public static Element firstChildWithName(Node parent, String name)
  {
    Element child = firstChild(parent);
    // Names are compared through name(), so the local name is matched when the DOM is namespace
    // aware.
    while ((child != null) && (!name(child).equals(name)))
    {
      child = nextSibling(child);
    }
    return child;
  }
  

















  public static Element firstChildWithNameAndText(Node parent, String name, String text)
  {
    Element child = firstChildWithName(parent, name);
    while ((child != null) && (!text(child).equals(text)))
    {
      child = nextSiblingWithName(child, name);
    }
    return child;
  }
  








  public static Element firstChildWithNameAndAttr(Node parent, String name, String attr, String value)
  {
    Element child = firstChildWithName(parent, name);
    // A child matches only when the attribute is present and its value is exactly equal.
    while ((child != null) && ((!child.hasAttribute(attr)) || (!child.getAttribute(attr).equals(value))))
    {
      child = nextSiblingWithName(child, name);
    }
    return child;
  }
  









  public static Element nextSibling(Node current)
  {
    Node n = null;
    if (current != null)
    {
      for (n = current.getNextSibling(); (n != null) && (n.getNodeType() != 1); n = n.getNextSibling()) {}
    }
    


    return (Element)n;
  }
  








  public static Element nextSiblingWithName(Node current, String name)
  {
    Element n = nextSibling(current);
    while ((n != null) && (!name(n).equals(name)))
    {
      n = nextSibling(n);
    }
    return n;
  }
  

















  public static Element nextSiblingWithNameAndText(Node current, String name, String text)
  {
    Element n = nextSiblingWithName(current, name);
    while ((n != null) && (!text(n).equals(text)))
    {
      n = nextSiblingWithName(n, name);
    }
    return n;
  }
  








  public static String name(Node node)
  {
    String name = null;
    if (node != null)
    {
      name = node.getLocalName();
      // A DOM that is not namespace aware leaves the local name null, so the full node name,
      // prefix included, is used instead.
      if ((name == null) || (name.length() == 0))
        name = node.getNodeName();
    }
    return name;
  }
  








  public static String text(Node node)
  {
    String text = null;
    if (node != null) {
      StringBuffer sb = new StringBuffer();
      for (Node child = node.getFirstChild();
           child != null; child = child.getNextSibling()) {
        // Only direct text nodes (type 3) are joined, so CDATA and text inside child elements are
        // left out. An element with no text gives an empty string rather than null.
        if (child.getNodeType() == 3) {
          sb.append(child.getNodeValue());
        }
      }
      return sb.toString();
    }
    return text;
  }
  





  public static org.w3c.dom.Document parse(URL input)
    throws IOException, SAXException
  {
    return parse(new org.xml.sax.InputSource(input.toExternalForm()));
  }
  





  public static org.w3c.dom.Document parse(String input)
    throws IOException, SAXException
  {
    // The string is the XML content itself, not a location.
    return parse(new org.xml.sax.InputSource(new java.io.StringReader(input)));
  }
  





  public static org.w3c.dom.Document parse(org.xml.sax.InputSource input)
    throws IOException, SAXException
  {
    DOMParser parser = new DOMParser();
    parser.parse(input);
    return parser.getDocument();
  }
  





  /**
   * Unlike name(), this prefers the node name, so a prefixed element gives its prefix too.
   */
  public static String getName(Node node)
  {
    String name = node.getNodeName();
    if (name == null) {
      name = node.getLocalName();
    }
    return name;
  }
  





  public static String canonicalizeXml(org.w3c.dom.Document xml)
    throws IOException
  {
    StringWriter sw = new StringWriter();
    canonicalizeXml(sw, xml.getDocumentElement());
    return sw.toString().trim();
  }
  





  public static String canonicalizeXml(Element xml)
    throws IOException
  {
    StringWriter sw = new StringWriter();
    canonicalizeXml(sw, xml);
    return sw.toString().trim();
  }
  











  private static String findNamespace(Element xml, String prefix)
  {
    // The xml prefix is bound by definition. Other prefixes are looked up as xmlns: attributes on
    // this element and then on its ancestors, giving null once the document node is reached.
    if (prefix.equals("xml")) {
      return "http://www.w3.org/XML/1998/namespace";
    }
    Attr ns = xml.getAttributeNode("xmlns:" + prefix);
    if (ns == null) {
      if ((xml.getParentNode() != null) && 
        ((xml.getParentNode() instanceof Element)))
        return findNamespace((Element)xml.getParentNode(), prefix);
      return null;
    }
    return ns.getValue();
  }
  








  public static void canonicalizeXml(java.io.Writer sw, Element xml)
    throws IOException
  {
    String thisNamespace = xml.getNamespaceURI();
    if ((thisNamespace == null) || (thisNamespace.trim().length() == 0)) {
      sw.write("<" + xml.getLocalName());
    } else {
      sw.write("<{" + thisNamespace + "}" + xml.getLocalName());
    }
    Map attrs = new java.util.TreeMap();
    NamedNodeMap attributes = xml.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++)
    {
      String name;
      if ((attributes.item(i).getNamespaceURI() == null) || 
        (attributes.item(i).getNamespaceURI().trim().length() == 0)) {
        name = attributes.item(i).getLocalName();
      } else {
        // Namespace declaration attributes are dropped, since prefixes are replaced by namespace
        // URIs in the output.
        if (attributes.item(i).getNamespaceURI().equals("http://www.w3.org/2000/xmlns/")) {
          continue;
        }
        name = "{" + attributes.item(i).getNamespaceURI() + "}" + attributes.item(i).getLocalName();
      }
      
      String value = attributes.item(i).getNodeValue();
      // Only the part before the first colon is treated as a prefix, and the value is left
      // unchanged when that prefix is not declared.
      int j = value.indexOf(':');
      if (j > -1) {
        String prefix = value.substring(0, j);
        String namespace = findNamespace(xml, prefix);
        if (namespace != null) {
          value = "{" + namespace + "}" + value.substring(j + 1);
        }
      }
      attrs.put(name, value);
    }
    

    java.util.Iterator itr = attrs.keySet().iterator();
    while (itr.hasNext()) {
      String name = (String)itr.next();
      String value = (String)attrs.get(name);
      // Character 124 ('|') is written as the separator before each sorted attribute. With a
      // namespace-aware DOM, <a xmlns="urn:x" xmlns:p="urn:y" b="p:c"> text </a> gives
      // <{urn:x}a|b={urn:y}c[text]>.
      sw.write(124);
      sw.write(name + "=" + value);
    }
    sw.write("[");
    Node n = xml.getFirstChild();
    while (n != null) {
      if (n.getNodeType() == 3) {
        sw.write(n.getNodeValue().trim());
      } else if (n.getNodeType() == 1) {
        canonicalizeXml(sw, (Element)n);
      }
      n = n.getNextSibling();
    }
    sw.write("]>");
  }
}
