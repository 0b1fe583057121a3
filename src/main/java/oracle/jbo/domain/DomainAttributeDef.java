/*
 * Static helpers only, as the constructor is private, that turn attribute values into XML nodes
 * and DTD element declarations; a domain implementing XMLDomainWriter supplies its own XML and
 * declarations, and any other value becomes text.
 */
package oracle.jbo.domain;

import java.io.PrintWriter;
import java.util.Hashtable;

import oracle.jbo.AttributeDef;
import oracle.jbo.Row;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Writes attribute values as XML: a domain that is an XMLDomainWriter writes itself, any other
 * value is written as the text of its toString, which TypeFactory converts back.
 */
public class DomainAttributeDef
{
  private DomainAttributeDef()
  {
  }

  /**
   * The node for value, null for null: for an XMLDomainWriter its serialized node (serialized) or
   * its content node; otherwise a text node, or a CDATA section with useCDATA.
   */
  public static Node getXMLContentNode(Document doc, Object value, boolean useCDATA, boolean serialized)
  {
    if (value == null)
    {
      return null;
    }
    if (value instanceof XMLDomainWriter)
    {
      XMLDomainWriter writer = (XMLDomainWriter)value;
      return serialized ? writer.getSerializedDomainXML(doc) : writer.getXMLContentNode(doc);
    }
    String text = value.toString();
    // With useCDATA, markup characters in the text are kept inside a CDATA section instead of a
    // plain text node.
    return useCDATA ? (Node)doc.createCDATASection(text) : (Node)doc.createTextNode(text);
  }

  /**
   * Prints the DTD declaration of the attribute's element tagName and records it in
   * tableElements: text content (#PCDATA), or for an XMLDomainWriter value of the row any content
   * after the domain's own declarations. Returns the tag marked optional ("Sal?").
   */
  public static String printAttrXMLDefinition(Row row, String tagName, AttributeDef attrDef,
                                              Hashtable tableElements, PrintWriter writer,
                                              boolean inline)
  {
    // Without a row the value is taken as null, so the element is declared as text.
    Object value = (row != null) ? row.getAttribute(attrDef.getIndex()) : null;
    if (value instanceof XMLDomainWriter)
    {
      ((XMLDomainWriter)value).printXMLDefinition(tableElements, writer, inline);
      // ANY lets the element hold whatever content the domain writes.
      writer.println("<!ELEMENT " + tagName + " ANY>");
    }
    else
    {
      writer.println("<!ELEMENT " + tagName + " (#PCDATA)>");
    }
    // Recorded under the tag name so the caller's set shows this element as declared.
    tableElements.put(tagName, tagName);
    // The ? makes the element optional in its parent's content model, which fits getXMLContentNode
    // giving no node for a null value.
    return tagName + "?";
  }
}
