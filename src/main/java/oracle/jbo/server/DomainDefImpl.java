/*
 * Loads a domain definition from its XML element and finds loaded ones by package-qualified name
 * through MetaObjectManager.
 */
package oracle.jbo.server;

import oracle.jbo.mom.xml.DefElement;

/**
 * The definition of a domain (an attribute value type), loaded from the root element of its XML
 * document. Its properties are the defaults of the attributes of that type:
 * <pre>
 *   &lt;Domain Name="EmailDomain"&gt; &lt;Properties&gt; ... &lt;/Properties&gt; &lt;/Domain&gt;
 * </pre>
 */
public class DomainDefImpl extends DefObject
{
  public static DomainDefImpl findDefObject(String pkgDotName)
  {
    return (DomainDefImpl)MetaObjectManager.findMetaObject(pkgDotName, 41, DomainDefImpl.class,
                                                          false);
  }

  /**
   * Only Name and the Properties are read, and the new definition is not registered here, so later
   * lookups go through findDefObject.
   */
  static DomainDefImpl loadFromXML(DefElement elem)
  {
    DomainDefImpl def = new DomainDefImpl();
    def.setName(elem.readString("Name"));
    def.loadProperties(elem);
    return def;
  }
}
