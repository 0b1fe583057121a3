/*
 * Builds an association from its XML element by reading its name, its two ends and its properties,
 * and resolves each end's owner as an entity definition. findEntityAssociation looks up loaded
 * associations by package-qualified name. getAttributeDefImplsByEndName gives the join attributes
 * of one named end.
 */
package oracle.jbo.server;

import oracle.jbo.mom.xml.DefElement;

/**
 * An association between two entities, loaded from the root element of its XML document:
 * <pre>
 *   &lt;Association Name="DeptEmpAssoc"&gt;
 *     &lt;AssociationEnd Name="Dept" Owner="model.Dept" Cardinality="1" CascadeUpdate="true"&gt;
 *       &lt;Attributes&gt;&lt;Item Value="Deptno"/&gt;&lt;/Attributes&gt;
 *     &lt;/AssociationEnd&gt;
 *     &lt;AssociationEnd Name="Emps" Owner="model.Emp" Cardinality="-1" HasContainer="true"&gt;
 *       &lt;Attributes&gt;&lt;Item Value="Deptno"/&gt;&lt;/Attributes&gt;
 *     &lt;/AssociationEnd&gt;
 *   &lt;/Association&gt;
 * </pre>
 */
public class EntityAssociation extends Association
{
  /**
   * The class of this type, resolved by name on the first lookup and kept for later ones.
   */
  private static Class entityAssociationClass;

  public EntityAssociation()
  {
  }

  public static EntityAssociation findEntityAssociation(String pkgDotName)
  {
    return (EntityAssociation)MetaObjectManager.findMetaObject(pkgDotName, 22,
      entityAssociationClass != null ? entityAssociationClass :
      (entityAssociationClass = ViewDefImpl.classForName("oracle.jbo.server.EntityAssociation")),
      true);
  }

  static EntityAssociation loadFromXML(DefElement elem)
  {
    EntityAssociation assoc = new EntityAssociation();
    try
    {
      assoc.setName(elem.readString("Name"));
      assoc.loadEnds(elem);
      assoc.loadProperties(elem);
    }
    catch (Exception e)
    {
      // Any failure while reading the element, including a bad end, is rethrown through
      // loadFailure, so callers get that exception rather than a half-loaded association.
      throw loadFailure(e);
    }
    return assoc;
  }

  /**
   * Ends name their Owner by package-qualified entity name, so end owners are always looked up as
   * entity definitions.
   */
  protected RowDef findEndOwner(String ownerName)
  {
    return EntityDefImpl.findDefObject(ownerName);
  }

  /**
   * The join attributes of the end of this name, or null when there is no such end.
   */
  AttributeDefImpl[] getAttributeDefImplsByEndName(String endName)
  {
    AssociationEnd end = findEndByName(endName);
    return (end != null) ? end.getAttributeDefImpls() : null;
  }
}
