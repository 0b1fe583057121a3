/*
 * Checks StructureDefHelper lookups by name and index, and that dynamic attributes are only added
 * at the end. The helper builds a structure by adding each name at the next index, starting from
 * an empty name table and an empty attribute array.
 */
package oracle.jbo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import oracle.jbo.AttributeDef;
import oracle.jbo.NoDefException;

import org.junit.Test;

public class StructureDefHelperTest
{
  /**
   * A structure whose attributes are added the way dynamic attributes are: at the end, each
   * with the next index.
   */
  private static StructureDefHelper structure(String[] names)
  {
    StructureDefHelper def = new StructureDefHelper()
    {
      // Every attribute that addDynamicAttribute creates is an empty concrete AttributeDefHelper.
      protected AttributeDefHelper getNewAttributeDefHelper()
      {
        return new AttributeDefHelper() { };
      }
    };
    def.setName("Emp");
    // Both containers are set before the first addition, which works on them.
    def.attributes = new Hashtable();
    def.attributeList = new AttributeDef[0];
    for (int i = 0; i < names.length; i++)
    {
      // Passing i keeps each index equal to the current count: 0, 1, 2.
      def.addDynamicAttribute(names[i], i);
    }
    return def;
  }

  @Test
  public void findsAttributesByNameAndByIndex()
  {
    StructureDefHelper def = structure(new String[] { "Empno", "Ename", "Sal" });

    assertEquals(3, def.getAttributeCount());
    assertEquals(2, def.getAttributeIndexOf("Sal"));
    assertSame(def.getAttributeDef(1), def.findAttributeDef("Ename"));
    assertEquals("Empno", def.getAttributeDef(0).getName());
    // A missing name gives -1 from getAttributeIndexOf and null from lookupAttributeDef, while
    // findAttributeDef throws NoDefException.
    assertEquals(-1, def.getAttributeIndexOf("Comm"));
    assertNull(def.lookupAttributeDef("Comm"));
    try
    {
      def.findAttributeDef("Comm");
      fail();
    }
    catch (NoDefException e)
    {
    }
  }

  @Test
  public void addsAttributesOnlyAtTheEnd()
  {
    StructureDefHelper def = structure(new String[] { "Empno" });
    // With one attribute, the next allowed index is 1; index 3 returns null and leaves the count
    // at 1.
    assertNull(def.addDynamicAttribute("Ename", 3));
    assertEquals(1, def.getAttributeCount());
  }
}
