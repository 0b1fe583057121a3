/*
 * Checks XmlUtil's child and sibling walkers: whitespace between elements is skipped, and matches
 * go by element name, attribute value and text.
 */
package oracle.adf.model.connection.webservice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.w3c.dom.Element;

public class XmlUtilTest
{
  @Test
  public void walksChildrenAndSiblingsByNameAndText() throws Exception
  {
    Element root = XmlUtil.parse("<r> <a>1</a> <a>x</a> <b>2</b> <a id='k'>2</a> </r>").getDocumentElement();
    // The whitespace before the first a is not an element, so firstChild returns that a.
    Element first = XmlUtil.firstChild(root);
    Element last = XmlUtil.firstChildWithNameAndAttr(root, "a", "id", "k");

    assertEquals("1", XmlUtil.text(first));
    // The a elements hold 1, x and 2, so the first a with text 2 is the one with id k.
    assertSame(last, XmlUtil.firstChildWithNameAndText(root, "a", "2"));
    // The <b> between carries the text too, but has another name.
    assertSame(last, XmlUtil.nextSiblingWithNameAndText(first, "a", "2"));
    assertEquals("b", XmlUtil.name(XmlUtil.nextSiblingWithName(first, "b")));
    assertNull(XmlUtil.nextSiblingWithNameAndText(first, "a", "3"));
  }
}
