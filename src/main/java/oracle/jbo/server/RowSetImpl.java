package oracle.jbo.server;

import com.sun.java.util.collections.HashMap;

import java.io.PrintWriter;
import java.util.Hashtable;

import oracle.jbo.Row;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.RowSetHelper;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the server row sets: besides the iterator helpers it writes its rows as XML and the
 * definition of their elements, reading the rows through an iterator of its own so that the
 * current row of the row set does not move.
 */
public abstract class RowSetImpl extends RowSetHelper implements RowSet
{
  /**
   * The rows as an element of the view object's XML tag, to depth levels of details.
   */
  public Node writeXML(int depth, long options)
  {
    XMLDocument doc = new XMLDocument();
    Element elem = doc.createElement(((ViewObjectImpl)getViewObject()).getXMLElementTag());
    doc.appendChild(elem);
    getXMLElementNode(doc, elem, depth, options, null);
    doc.removeChild(elem);
    return elem;
  }

  /**
   * The rows with the attributes that the rules name (checked against the view definition).
   */
  public Node writeXML(long options, HashMap attrMap)
  {
    ViewObjectImpl vo = (ViewObjectImpl)getViewObject();
    XMLDocument doc = new XMLDocument();
    Element elem = doc.createElement(vo.getXMLElementTag());
    doc.appendChild(elem);
    getXMLElementNode(doc, elem, -2, options,
                      ViewRowImpl.validateVOAttrXMLRules(vo.getViewDef().getFullName(), attrMap));
    doc.removeChild(elem);
    return elem;
  }

  public Node writeXML(int depth, long options, XSLStylesheet stylesheet)
  {
    return JboXMLUtil.writeAndProcessXML(this, depth, options, stylesheet);
  }

  public Node writeXML(long options, HashMap attrMap, XSLStylesheet stylesheet)
  {
    return JboXMLUtil.writeAndProcessXML(this, options, attrMap, stylesheet);
  }

  /**
   * Updates, inserts or deletes the rows of this row set as the element describes.
   */
  public void readXML(Element elem, int depth)
  {
    if (!isExecuted())
      executeQuery();
    ((ViewObjectImpl)getViewObject()).updateRowSetFromXML(elem, depth, this);
  }

  public void readXML(Element elem, int depth, XSLStylesheet stylesheet)
  {
    JboXMLUtil.processAndReadXML(this, elem, depth, stylesheet);
  }

  /**
   * Prints the definition of the row element and returns its tag: through the first row when
   * there is one, else from the attribute definitions alone.
   */
  public String printXMLDefinition(Hashtable tableElements, PrintWriter writer, int level)
  {
    RowSetIterator iter = createRowSetIterator(null);
    try
    {
      Row row = iter.first();
      if (row instanceof RowImpl)
        return ((RowImpl)row).printXMLDefinition(tableElements, writer, level);
    }
    finally
    {
      iter.closeRowSetIterator();
    }
    ViewObjectImpl vo = (ViewObjectImpl)getViewObject();
    String tag = vo.getViewDef().getXMLRowElementTag();
    if (tableElements.get(tag) != null)
      return tag;
    tableElements.put(tag, tag);
    ViewAttributeDefImpl[] attrs = vo.getViewAttributeDefImpls();
    StringBuffer content = new StringBuffer();
    for (int i = 0; i < attrs.length; i++)
    {
      String attrTag = attrs[i].printXMLDefinition(null, tableElements, writer, level - 1);
      if (attrTag != null)
        content.append(content.length() > 0 ? ", " : "").append(attrTag);
    }
    writer.println("<!ELEMENT " + tag + " (" + content + ")>");
    return tag;
  }

  /**
   * Appends one element per row to parent: to depth levels of details, or with the attributes
   * the map names when one is given.
   */
  public void getXMLElementNode(Document doc, Node parent, int depth, long options, HashMap attrMap)
  {
    RowSetIterator iter = createRowSetIterator(null);
    try
    {
      while (iter.hasNext())
      {
        RowImpl row = (RowImpl)iter.next();
        Node node = (attrMap != null) ? row.writeXML(options, attrMap) : row.writeXML(depth, options);
        parent.appendChild(doc.importNode(node, true));
      }
    }
    finally
    {
      iter.closeRowSetIterator();
    }
  }
}
