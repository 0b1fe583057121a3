/*
 * Builds DOM parsers that can strip whitespace-only text, and runs XSL around the XML that row
 * sets write and read. A parser made without whitespace has its getDocument prune the tree through
 * the recursive removeWhitespaceText. The row set helpers send the node through process. Without a
 * stylesheet, process returns the node untouched. With one, it moves the node into a fresh
 * document and returns the root element of processXSL's result. In that case the caller's node is
 * detached from its original tree.
 */
package oracle.jbo.common;

import com.sun.java.util.collections.HashMap;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import oracle.jbo.JboException;
import oracle.jbo.RowSet;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML helpers: the parser for definition and configuration files, and the
 * XSL processing around the XML form of row sets.
 */
public class JboXMLUtil
{
  /**
   * Creates a parser.
   * @param preserveWhitespace false to leave out the text nodes that hold
   *        only whitespace (the indentation between elements)
   */
  public static DOMParser createDOMParser(boolean preserveWhitespace)
  {
    if (preserveWhitespace)
    {
      return new DOMParser();
    }
    // Pruning runs inside getDocument, so every caller of this parser sees the document without
    // whitespace-only text nodes.
    return new DOMParser()
    {
      public XMLDocument getDocument()
      {
        XMLDocument doc = super.getDocument();
        removeWhitespaceText(doc);
        return doc;
      }
    };
  }

  private static void removeWhitespaceText(Node node)
  {
    Node child = node.getFirstChild();
    while (child != null)
    {
      // The next sibling is read before any removal, because a removed node no longer links to its
      // old siblings and the walk would stop early.
      Node next = child.getNextSibling();
      // Only TEXT_NODE is tested, so blank CDATA sections and comments stay; a text node of spaces
      // and newlines trims to length 0 and is dropped.
      if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0)
      {
        node.removeChild(child);
      }
      else
      {
        // Every other child, elements included, is walked the same way, so the pruning reaches
        // every depth.
        removeWhitespaceText(child);
      }
      child = next;
    }
  }

  /**
   * Returns the first child of the node that is of the given node type, or null.
   */
  public static Node getFirstChildByType(Node node, short nodeType)
  {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == nodeType)
      {
        return child;
      }
    }
    return null;
  }

  /**
   * Transforms the document with the stylesheet into a new document.
   */
  public static XMLDocument processXSL(XMLDocument doc, XSLStylesheet xsl)
  {
    try
    {
      XMLDocument result = new XMLDocument();
      xsl.getTemplates().newTransformer().transform(new DOMSource(doc), new DOMResult(result));
      return result;
    }
    catch (Exception ex)
    {
      // Any failure, from getting the templates to the transform itself, reaches the caller as a
      // JboException that wraps the cause.
      throw new JboException(ex);
    }
  }

  /**
   * Writes the row set as XML and, if a stylesheet is given, returns the root
   * of its transformation instead.
   */
  public static Node writeAndProcessXML(RowSet rowSet, long options, HashMap attrXMLRules,
                                       XSLStylesheet xsl)
  {
    return process(rowSet.writeXML(options, attrXMLRules), xsl);
  }

  public static Node writeAndProcessXML(RowSet rowSet, int detailLevel, long options,
                                       XSLStylesheet xsl)
  {
    return process(rowSet.writeXML(detailLevel, options), xsl);
  }

  /**
   * Reads the element into the row set, after transforming it with the
   * stylesheet if one is given.
   */
  public static void processAndReadXML(RowSet rowSet, Element elem, int detailLevel,
                                       XSLStylesheet xsl)
  {
    rowSet.readXML((Element)process(elem, xsl), detailLevel);
  }

  /**
   * Moves the node into a document of its own and returns the root of the
   * document's transformation; returns the node itself without a stylesheet.
   */
  private static Node process(Node node, XSLStylesheet xsl)
  {
    if (xsl == null)
    {
      return node;
    }
    // The node is taken off its parent first, so that it belongs to one tree only and can become
    // the single root element of the new document.
    if (node.getParentNode() != null)
    {
      node.getParentNode().removeChild(node);
    }
    XMLDocument doc = new XMLDocument();
    doc.appendChild(doc.adoptNode(node));
    // The caller gets the root element of the transformed document, not the document itself;
    // processAndReadXML casts it to Element.
    return processXSL(doc, xsl).getDocumentElement();
  }
}
