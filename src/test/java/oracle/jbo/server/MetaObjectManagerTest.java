/*
 * Loads small definition documents under oracle.jbo.server.testdefs through
 * MetaObjectManager.findMetaObject, which calls TestDef.loadFromXML to build each one. A second
 * lookup must return the same cached object, and a name with no document must raise
 * NoDefException. A definition that names a base in Extends must link to that base's cached object
 * and see the base properties it does not override.
 */
package oracle.jbo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import oracle.jbo.NoDefException;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.xml.DefElement;

import org.junit.Test;

public class MetaObjectManagerTest
{
  /**
   * A definition class as the loader finds it: a static loadFromXML(DefElement) that makes the
   * definition, with a base named in Extends.
   */
  static class TestDef extends DefinitionObject
  {
    /**
     * Reads Name, resolves Extends through findMetaObject so the base is loaded or taken from
     * cache first, and sets the base before loadProperties reads this element's own properties.
     */
    static TestDef loadFromXML(DefElement elem)
    {
      TestDef def = new TestDef();
      def.setName(elem.readString("Name"));
      String extName = elem.readString("Extends");
      if (extName != null)
        def.setBaseDefObject((TestDef)MetaObjectManager.findMetaObject(extName, 11, TestDef.class, false));
      def.loadProperties(elem);
      return def;
    }
  }

  @Test
  public void returnsCachedDefinitionTheSecondTime()
  {
    Object first = MetaObjectManager.findMetaObject("oracle.jbo.server.testdefs.Base", 11, TestDef.class, true);
    assertEquals("Base", ((TestDef)first).getName());
    assertSame(first, MetaObjectManager.findMetaObject("oracle.jbo.server.testdefs.Base", 11, TestDef.class, true));
  }

  @Test
  public void nameWithoutDocumentRaisesNoDefException()
  {
    try
    {
      MetaObjectManager.findMetaObject("oracle.jbo.server.testdefs.Missing", 11, TestDef.class, true);
      fail();
    }
    catch (NoDefException ex)
    {
    }
  }

  @Test
  public void extendingDefinitionSeesBaseProperties()
  {
    TestDef ext = (TestDef)MetaObjectManager.findMetaObject("oracle.jbo.server.testdefs.Extended", 11, TestDef.class, true);
    // getFullName gives the whole dotted document name, while getName gives only the Name read
    // from the XML, as Base shows in the first test.
    assertEquals("oracle.jbo.server.testdefs.Extended", ext.getFullName());
    assertSame(MetaObjectManager.findMetaObject("oracle.jbo.server.testdefs.Base", 11, TestDef.class, true),
               ext.getBaseDefObject());
    // LABEL is overridden by the extending document, while the tooltip comes from the base, yet
    // both show in getPropertiesMap.
    assertEquals("Extended label", ext.getPropertiesMap().get("LABEL"));
    assertEquals("Base tooltip", ext.getPropertiesMap().get("TOOLTIP"));
  }
}
