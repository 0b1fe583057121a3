/*
 * Finds row elements in a change document. Children are looked up by tag and position, and node
 * iterators are rooted at the document root. Those iterators return only elements accepted by the
 * view object's own RowNodeFilter for the row tag or the deleted-row tag.
 */
package oracle.jbo.server;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Reads a document of row changes for a view object (ViewObjectImpl.readFromXml). Under the
 * root, each element tagged with the view's row tag is a row to update or insert; a key element
 * given twice in it holds the old key value, then the new one. Each element tagged with the row
 * tag plus "-Deleted" (as "-Old" marks an old key value) is a row to remove.
 */
public class XmlDocumentReader
{
  static final String DELETED_ROW_SUFFIX = "-Deleted";

  /**
   * The child element of parent with this tag at the given position among those children
   * (0 for the first), or null.
   */
  public Element getChildElement(Element parent, String tag, int index)
  {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      // The && short-circuits, so index is counted down only for element children with the
      // matching tag, and the match where it reaches zero is returned: index 1 returns the second
      // match, and a negative index finds nothing.
      if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag) && index-- == 0)
        return (Element)n;
    }
    return null;
  }

  /**
   * Iterates over the rows to update or insert.
   */
  public NodeIterator createRowNodeIterator(ViewObjectImpl vo, Element root)
  {
    return createIterator(vo, root, vo.getXMLRowElementTag());
  }

  /**
   * Iterates over the rows to remove.
   */
  public NodeIterator createDeletedRowNodeIterator(ViewObjectImpl vo, Element root)
  {
    return createIterator(vo, root, vo.getXMLRowElementTag() + DELETED_ROW_SUFFIX);
  }

  private static NodeIterator createIterator(ViewObjectImpl vo, Element root, String tag)
  {
    // The owner document must implement DocumentTraversal or the cast fails; passing false leaves
    // entity references unexpanded.
    return ((DocumentTraversal)root.getOwnerDocument()).createNodeIterator(
      root, NodeFilter.SHOW_ELEMENT, vo.new RowNodeFilter(root, tag), false);
  }
}
