/*
 * Subclasses supply attribute storage, the definitions, the element tag and the XML nodes of each
 * attribute, and this class assembles them. writeXML builds a detached element in a fresh
 * document; the stylesheet variants pass it through an XSL transform, and readXML transforms its
 * input before handing it to the subclass reader. printXMLDefinition writes one ELEMENT
 * declaration per tag, recursing through the attribute definitions.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.io.PrintWriter;

import java.util.Hashtable;

import oracle.jbo.NoDefException;
import oracle.jbo.Row;
import oracle.jbo.common.JboXMLUtil;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the server rows (entity rows and view rows): attribute lookup by name, the attribute
 * errors kept back in bundled exception mode, and the XML form of a row.
 */
public abstract class RowImpl implements Row
{
  // attribute name -> AttrValException kept back until the row is validated
  protected HashMap mDeferredExceptions;

  protected abstract Object getAttributeInternal(int index);

  protected abstract void setAttributeInternal(int index, Object value);

  abstract AttributeDefImpl[] getAttributeDefImpls();

  abstract String getXMLElementTag();

  /**
   * Appends the XML nodes of the given attributes (and, depth permitting, of the details) to
   * the element of this row.
   */
  protected abstract void appendXMLElementNodes(Document doc, Node e, int skipCount,
                                                long flags, AttributeDefImpl[] idefs);

  /**
   * Returns the index of the named attribute; an unknown name throws NoDefException.
   */
  protected int findAttrAndGetIndex(String name)
  {
    int index = getAttributeIndexOf(name);
    if (index < 0)
      throw new NoDefException(131, name, getStructureDef().getFullName());
    return index;
  }

  /**
   * The attribute errors kept back, or null when there are none.
   */
  protected ArrayList getAllExceptions()
  {
    // Returns null rather than an empty list when nothing was kept back, so callers test for null.
    if (mDeferredExceptions == null || mDeferredExceptions.size() == 0)
      return null;
    // A copy, so errors deferred or cleared later do not change the returned list.
    return new ArrayList(mDeferredExceptions.values());
  }

  public Node writeXML(int depth, long options)
  {
    XMLDocument doc = new XMLDocument();
    Element e = doc.createElement(getXMLElementTag());
    // Appended so the subclass code works on an element inside a document, then removed so the
    // returned node has no parent; it still belongs to doc.
    doc.appendChild(e);
    appendXMLElementNodes(doc, e, depth, options, getAttributeDefImpls());
    doc.removeChild(e);
    return e;
  }

  /**
   * Writes the row with its attributes only; the attribute rules are those of the row set.
   */
  public Node writeXML(long options, com.sun.java.util.collections.HashMap attrMap)
  {
    return writeXML(0, options);
  }

  public Node writeXML(int depth, long options, XSLStylesheet stylesheet)
  {
    return transform(writeXML(depth, options), stylesheet);
  }

  public Node writeXML(long options, com.sun.java.util.collections.HashMap attrMap,
                       XSLStylesheet stylesheet)
  {
    return transform(writeXML(options, attrMap), stylesheet);
  }

  public void readXML(Element elem, int depth, XSLStylesheet stylesheet)
  {
    // Without a stylesheet the element is read as given.
    if (stylesheet != null)
      elem = (Element)transform(elem, stylesheet);
    readXML(elem, depth);
  }

  private static Node transform(Node node, XSLStylesheet stylesheet)
  {
    if (stylesheet == null)
      return node;
    XMLDocument doc = new XMLDocument();
    // Imported deep into a new document because the transform runs on a whole document; the input
    // node and its tree stay unchanged.
    doc.appendChild(doc.importNode(node, true));
    return JboXMLUtil.processXSL(doc, stylesheet).getDocumentElement();
  }

  /**
   * Prints the DTD of this row's element and returns its tag.
   */
  public String printXMLDefinition(Hashtable tableElements, PrintWriter writer, int level)
  {
    String tag = getXMLElementTag();
    if (tableElements.get(tag) != null)
      return tag;
    // The tag is recorded before the attributes are printed, so a nested row with the same tag met
    // during the recursion returns at once instead of looping, and each element is declared only
    // once.
    tableElements.put(tag, tag);
    AttributeDefImpl[] attrs = getAttributeDefImpls();
    StringBuffer content = new StringBuffer();
    for (int i = 0; i < attrs.length; i++)
    {
      // Each nested level gets one less depth; an attribute that returns null adds nothing to the
      // content model.
      String attrTag = attrs[i].printXMLDefinition(this, tableElements, writer, level - 1);
      if (attrTag != null)
        content.append(content.length() > 0 ? ", " : "").append(attrTag);
    }
    // For attribute tags A and B under tag Row the line is <!ELEMENT Row (A, B)>; with no
    // attributes the parentheses are empty.
    writer.println("<!ELEMENT " + tag + " (" + content + ")>");
    return tag;
  }
}
