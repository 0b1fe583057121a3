/*
 * A thin wrapper around a DOM node that exposes its name and value. DefElement adds element
 * reading on top of the shared mNode.
 */
package oracle.jbo.mom.xml;

import org.w3c.dom.Node;

/**
 * A node of a parsed definition document: an element (see DefElement) or a text or CDATA node.
 */
public class DefNode
{
  protected Node mNode;

  DefNode(Node node)
  {
    mNode = node;
  }

  public String getNodeName()
  {
    return mNode.getNodeName();
  }

  /**
   * The text of a text or CDATA node; null for an element.
   */
  public String getNodeValue()
  {
    return mNode.getNodeValue();
  }
}
