/*
 * Parses the definition document named oracle.jbo.mom.testdefs.Dept from the class path through
 * MOMParserMDS and reads it back with the DefElement helpers. It checks typed reads of attributes,
 * child lists filtered by element name or by node type, string lists, and the property maps on the
 * root and on a child. It also pins down the values returned when something is absent.
 */
package oracle.jbo.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.java.util.collections.ArrayList;

import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefNode;

import org.junit.Test;
import org.w3c.dom.Node;

public class MOMParserMDSTest
{
  @Test
  public void readsDefinitionDocumentFromClassPath()
  {
    MOMParserMDS parser = new MOMParserMDS(new DefinitionManager());
    // The document is looked up by a dotted name, in the same style as a class name.
    DefElement root = parser.readAndParse("oracle.jbo.mom.testdefs.Dept").getDocumentElement();

    assertEquals("ViewObject", root.getNodeName());
    assertEquals("Dept", root.readString("Name"));
    assertTrue(root.readBoolean("CustomQuery"));
    assertFalse(root.readBoolean("IsFinderView"));
    assertEquals(3, root.readInt("FetchSize"));
    assertEquals(0, root.readInt("MaxFetchSize"));
    assertNull(root.readString("Where"));

    ArrayList attrs = root.getChildrenList("ViewAttribute");
    assertEquals(2, attrs.size());
    DefElement deptno = (DefElement)attrs.get(0);
    assertEquals("Deptno", deptno.readString("Name"));
    assertEquals("Number", deptno.loadPropertiesMap().get("LABEL"));
    // The second attribute has no properties, and loadPropertiesMap returns null for it rather
    // than an empty map.
    assertNull(((DefElement)attrs.get(1)).loadPropertiesMap());
    // Without a filter, all five children of the root are listed, more than the two ViewAttribute
    // children.
    assertEquals(5, root.getChildrenList().size());

    DefElement query = (DefElement)root.getChildrenList("SQLQuery").get(0);
    // Text is selected by node type so that both plain text and CDATA match; the query must be the
    // first such node.
    ArrayList texts = query.getChildrenList(new short[] { Node.TEXT_NODE, Node.CDATA_SECTION_NODE });
    assertEquals("SELECT DEPTNO, LOC FROM DEPT", ((DefNode)texts.get(0)).getNodeValue());

    ArrayList keys = root.readStringArrayList("KeyAttributes");
    assertEquals(1, keys.size());
    assertEquals("Deptno", keys.get(0));
    // An absent list reads as an empty list, not as null.
    assertEquals(0, root.readStringArrayList("EntityImports").size());

    assertEquals("Departments", root.loadPropertiesMap().get("LABEL"));
  }
}
