/*
 * Reads definition settings from a DOM element. The typed readers all build on readString. The
 * child-list methods filter the element's child nodes first by DOM type and then by name, and
 * readStringArrayList and loadPropertiesMap use those lists to read nested lists and NamedData
 * properties. Every call wraps the DOM nodes anew, so two calls give distinct wrapper objects for
 * the same node.
 */
package oracle.jbo.mom.xml;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import oracle.jbo.mom.PropertyNameValueDef;
import oracle.jbo.mom.Tags;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An element of a parsed definition document. Its settings are attributes of the element, read
 * as string, boolean or int. Nested definitions are child elements. A list of strings is a child
 * element holding one Item element per string, the string in the Item's Value attribute:
 * <pre>
 *   &lt;KeyAttributes&gt;&lt;Item Value="Id"/&gt;&lt;/KeyAttributes&gt;
 * </pre>
 * Properties are NamedData child elements (see PropertyNameValueDef):
 * <pre>
 *   &lt;NamedData NDName="LABEL" NDType="java.lang.String" NDValue="Name"/&gt;
 * </pre>
 */
public class DefElement extends DefNode
{
  DefElement(Element elem)
  {
    super(elem);
  }

  /**
   * Returns the attribute's text, or null when the element has no such attribute. An attribute
   * written empty gives "".
   */
  public String readString(String name)
  {
    // The cast holds because the constructor only accepts an Element.
    Attr attr = ((Element)mNode).getAttributeNode(name);
    return (attr != null) ? attr.getValue() : null;
  }

  /**
   * Returns the class name held by the attribute, or null when it is absent.
   */
  public String readClassName(String name)
  {
    return readString(name);
  }

  /**
   * True only for "true" (in any case); an absent attribute gives false.
   */
  public boolean readBoolean(String name)
  {
    String value = readString(name);
    // Trimming lets " TRUE " count as true; "yes" or "1" give false.
    return value != null && "true".equalsIgnoreCase(value.trim());
  }

  /**
   * An absent or empty attribute gives 0; text that is not a number throws
   * NumberFormatException.
   */
  public int readInt(String name)
  {
    String value = readString(name);
    // Blank text such as "  " also gives 0 instead of failing to parse.
    if (value == null || value.trim().length() == 0)
      return 0;
    // The text is trimmed first, so " 42 " gives 42, while "4.2" or "x" throw.
    return Integer.parseInt(value.trim());
  }

  /**
   * Returns the strings of the list held by the child element of this name; empty when there is
   * no such child.
   */
  public ArrayList readStringArrayList(String name)
  {
    ArrayList values = new ArrayList();
    ArrayList lists = getChildrenList(name);
    // Only the first child of this name is read; later children with the same name are ignored.
    if (lists.size() > 0)
    {
      // An Item without a Value attribute adds null, so list positions stay aligned with the
      // Items.
      ArrayList items = ((DefElement)lists.get(0)).getChildrenList("Item");
      for (int i = 0; i < items.size(); i++)
        values.add(((DefElement)items.get(i)).readString("Value"));
    }
    return values;
  }

  /**
   * All child elements, in document order, as DefElements.
   */
  public ArrayList getChildrenList()
  {
    // Only element nodes are kept, so every entry is a DefElement and the cast in the
    // name-filtered overload holds.
    return getChildrenList(new short[] { Node.ELEMENT_NODE });
  }

  /**
   * The child elements of this name, in document order.
   */
  public ArrayList getChildrenList(String name)
  {
    ArrayList children = getChildrenList();
    ArrayList named = new ArrayList(children.size());
    for (int i = 0; i < children.size(); i++)
    {
      DefElement child = (DefElement)children.get(i);
      // The DOM node name is matched exactly, including case and any namespace prefix.
      if (child.getNodeName().equals(name))
        named.add(child);
    }
    return named;
  }

  /**
   * The child nodes of the given DOM node types, in document order: elements as DefElements,
   * other nodes as DefNodes.
   */
  public ArrayList getChildrenList(short[] nodeTypes)
  {
    ArrayList children = new ArrayList();
    NodeList nodes = mNode.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      // The break after the first matching type adds each node at most once, even if a type
      // appears twice in nodeTypes.
      for (int j = 0; j < nodeTypes.length; j++)
      {
        if (node.getNodeType() == nodeTypes[j])
        {
          // The wrapper kind is chosen by the node's Java type, not by which requested type code
          // matched.
          children.add((node instanceof Element) ? new DefElement((Element)node) : new DefNode(node));
          break;
        }
      }
    }
    return children;
  }

  /**
   * Reads the NamedData children into a map from property name to value; null when there are
   * none.
   */
  public HashMap loadPropertiesMap()
  {
    ArrayList data = getChildrenList(Tags.NAMED_DATA);
    // Null rather than an empty map tells the caller that there were no properties.
    if (data.size() == 0)
      return null;
    HashMap properties = new HashMap(data.size());
    for (int i = 0; i < data.size(); i++)
    {
      PropertyNameValueDef property = new PropertyNameValueDef();
      property.loadFromXMLFile((DefElement)data.get(i));
      // A later NamedData with the same name replaces the earlier value in the map.
      properties.put(property.getName(), property.getValue());
    }
    return properties;
  }
}
