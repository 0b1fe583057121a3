/*
 * Defines a view link between two view definitions, built from XML or at run time from attribute
 * pairs or an entity association. The inherited ends hold the join attributes. This class adds an
 * optional custom where, the entity association and usage names, and accessors declared per end.
 * getAssociationClause turns the ends into the detail query's condition with numbered bind
 * variables. getEntityAssociationReference lazily resolves the entity association against the view
 * definitions that own the ends.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import oracle.jbo.AttributeDef;
import oracle.jbo.RowIterator;
import oracle.jbo.mom.xml.DefElement;

/**
 * The definition of a view link, loaded from the root element of its XML document: the source
 * (master) end and the destination (detail) end, each owned by a view definition and naming the
 * view attributes that join them, in pairs:
 * <pre>
 *   &lt;ViewLink Name="DeptEmpLink"&gt;
 *     &lt;AssociationEnd Name="Dept" Owner="model.DeptView" Cardinality="1" Accessor="Emps"&gt;
 *       &lt;Attributes&gt;&lt;Item Value="Deptno"/&gt;&lt;/Attributes&gt;
 *     &lt;/AssociationEnd&gt;
 *     &lt;AssociationEnd Name="Emps" Owner="model.EmpView" Cardinality="-1"&gt;
 *       &lt;Attributes&gt;&lt;Item Value="Deptno"/&gt;&lt;/Attributes&gt;
 *     &lt;/AssociationEnd&gt;
 *   &lt;/ViewLink&gt;
 * </pre>
 * The detail query gets one condition per pair, the detail attribute equal to the master row's
 * value. Where gives a clause of its own instead (the link is then not an equi-join).
 * EntityAssociation names the entity association the link follows, with the entity usages of its
 * ends in the EntityUsage attribute of each end. Accessor names the accessor attribute the end's
 * owner gets, returning the rows of the other end.
 */
public class ViewLinkDefImpl extends Association
{
  /**
   * Looked up on the first call of findDefObject and reused afterwards.
   */
  private static Class viewLinkDefImplClass;

  private String mWhere;
  private String mEntityAssociationName;
  private String mSourceUsageName;
  private String mDestinationUsageName;
  private EntityAssociationReference mEntityAssociationReference;
  /** accessors by the name of the end owning them */
  private HashMap mEndAccessors = new HashMap(2);

  public ViewLinkDefImpl()
  {
  }

  public static ViewLinkDefImpl findDefObject(String pkgDotName)
  {
    // Finds or loads the definition by its package-qualified name; the class argument is resolved
    // once and cached in viewLinkDefImplClass.
    return (ViewLinkDefImpl)MetaObjectManager.findMetaObject(pkgDotName, 12,
      viewLinkDefImplClass != null ? viewLinkDefImplClass :
      (viewLinkDefImplClass = ViewDefImpl.classForName("oracle.jbo.server.ViewLinkDefImpl")), true);
  }

  static ViewLinkDefImpl loadFromXML(DefElement elem)
  {
    ViewLinkDefImpl def = new ViewLinkDefImpl();
    try
    {
      def.setName(elem.readString("Name"));
      // Ends are loaded first because the accessor reads below use mSourceEnd and mDestinationEnd.
      def.loadEnds(elem);
      def.mWhere = elem.readString("Where");
      def.mEntityAssociationName = elem.readString("EntityAssociation");
      ArrayList ends = elem.getChildrenList("AssociationEnd");
      // The first AssociationEnd child is the source and the second the destination. With fewer
      // than two children the get throws inside the try, and the catch rethrows it.
      def.mSourceUsageName = ((DefElement)ends.get(0)).readString("EntityUsage");
      def.mDestinationUsageName = ((DefElement)ends.get(1)).readString("EntityUsage");
      // Each accessor is owned by its end and returns the other end's rows; when the Accessor
      // attribute is missing, null is read and no accessor is added.
      def.addEndAccessor(((DefElement)ends.get(0)).readString("Accessor"), def.mSourceEnd, def.mDestinationEnd);
      def.addEndAccessor(((DefElement)ends.get(1)).readString("Accessor"), def.mDestinationEnd, def.mSourceEnd);
      def.loadProperties(elem);
    }
    catch (Exception e)
    {
      // Any failure while reading is wrapped by loadFailure and thrown, so no half-built
      // definition is returned.
      throw loadFailure(e);
    }
    return def;
  }

  /**
   * A link made at run time between two view definitions on the attributes given, or on the
   * where clause given when there are none.
   */
  static ViewLinkDefImpl createFromAttributes(ViewDefImpl srcDef, AttributeDef[] srcAttrs,
                                              ViewDefImpl dstDef, AttributeDef[] dstAttrs,
                                              String where)
  {
    ViewLinkDefImpl def = new ViewLinkDefImpl();
    // The name joins the two definition names; for example DeptView and EmpView give
    // DeptViewToEmpView.
    def.setName(srcDef.getName() + "To" + dstDef.getName());
    // Each end is named after its owning definition; a null attribute array becomes an empty one
    // through toImpls.
    def.mSourceEnd = new AssociationEnd(def, true, srcDef.getName(), srcDef, toImpls(srcAttrs));
    def.mDestinationEnd = new AssociationEnd(def, false, dstDef.getName(), dstDef, toImpls(dstAttrs));
    // A non-null where makes isEquiJoin false and replaces the attribute pairs in
    // getAssociationClause.
    def.mWhere = where;
    return def;
  }

  /**
   * A link made at run time along an entity association: each end joins the view attributes
   * that show the association end's entity attributes.
   */
  static ViewLinkDefImpl createFromEntityAssociation(EntityAssociation assoc, ViewDefImpl srcDef,
                                                     ViewDefImpl dstDef)
  {
    // Source view attributes show the association's own attributes, and destination view
    // attributes show its other attributes. A null where keeps the link an equi-join.
    ViewLinkDefImpl def = createFromAttributes(srcDef, viewAttrsFor(srcDef, assoc.getAttributeDefImpls()),
                                               dstDef, viewAttrsFor(dstDef, assoc.getOtherAttributeDefImpls()),
                                               null);
    // The association's name replaces the name createFromAttributes derived.
    def.setName(assoc.getName());
    def.mEntityAssociationName = assoc.getFullName();
    return def;
  }

  private static AttributeDef[] viewAttrsFor(ViewDefImpl viewDef, AttributeDefImpl[] entityAttrs)
  {
    AttributeDef[] attrs = new AttributeDef[entityAttrs.length];
    for (int i = 0; i < attrs.length; i++)
    {
      // When several view attributes show the same entity attribute, only the first is used.
      int[] indices = viewDef.viewAttrsForEntityAttr(entityAttrs[i]);
      if (indices == null || indices.length == 0)
        throw new oracle.jbo.NoObjException(131, entityAttrs[i].getName());
      attrs[i] = viewDef.getAttributeDef(indices[0]);
    }
    return attrs;
  }

  private static AttributeDefImpl[] toImpls(AttributeDef[] attrs)
  {
    AttributeDefImpl[] impls = new AttributeDefImpl[(attrs != null) ? attrs.length : 0];
    for (int i = 0; i < impls.length; i++)
      impls[i] = (AttributeDefImpl)attrs[i];
    return impls;
  }

  private void addEndAccessor(String name, AssociationEnd end, AssociationEnd otherEnd)
  {
    // An end without an Accessor attribute gets no entry, so findEndAccessorByName returns null
    // for it.
    if (name == null)
      return;
    // The accessor returns a RowIterator and records this link along with the names of its own end
    // and the other end.
    AssociationDefImpl accessor = new AssociationDefImpl(name, null, RowIterator.class);
    accessor.setAssociation(this);
    accessor.setEndName(end.getName());
    accessor.setOtherEndName(otherEnd.getName());
    // Keyed by the owning end's name, which is the key findEndAccessorByName looks up.
    mEndAccessors.put(end.getName(), accessor);
  }

  protected RowDef findEndOwner(String ownerName)
  {
    // End owners are resolved as view definitions, which the casts in
    // getEntityAssociationReference rely on.
    return ViewDefImpl.findDefObject(ownerName);
  }

  String getSourceName()
  {
    return mSourceEnd.getName();
  }

  String getDestinationName()
  {
    return mDestinationEnd.getName();
  }

  RowDef getSourceOwner()
  {
    return mSourceEnd.getOwner();
  }

  RowDef getDestinationOwner()
  {
    return mDestinationEnd.getOwner();
  }

  /**
   * The accessor owned by the end of this name, or null when the link declares none.
   */
  AssociationDefImpl findEndAccessorByName(String endName)
  {
    return (AssociationDefImpl)mEndAccessors.get(endName);
  }

  /**
   * A link with a where clause of its own is not an equi-join.
   */
  boolean isEquiJoin()
  {
    return mWhere == null;
  }

  EntityAssociation getEntityAssociation()
  {
    // Looked up by full name on every call, not cached.
    return (mEntityAssociationName != null)
      ? EntityAssociation.findEntityAssociation(mEntityAssociationName) : null;
  }

  /**
   * The entity association between the entity usages of the ends, or null when the link
   * follows none.
   */
  EntityAssociationReference getEntityAssociationReference()
  {
    // Built on the first call that has the association name and both usage names, then cached;
    // while any of them is missing, null is returned each time.
    if (mEntityAssociationReference == null && mEntityAssociationName != null
        && mSourceUsageName != null && mDestinationUsageName != null)
    {
      EntityAssociation assoc = getEntityAssociation();
      // Each usage is looked up in the view definition that owns its end, and the reference takes
      // the association's own end names.
      mEntityAssociationReference = new EntityAssociationReference(assoc,
        ((ViewDefImpl)getSourceOwner()).getEntityReference(mSourceUsageName),
        ((ViewDefImpl)getDestinationOwner()).getEntityReference(mDestinationUsageName),
        assoc.getSourceEnd().getName(), assoc.getDestinationEnd().getName());
    }
    return mEntityAssociationReference;
  }

  /**
   * The where clause the detail view object vo adds: its join attributes each equal to a bind
   * variable (numbered after the noBindVars variables already in the query, in the binding
   * style of its definition), or the link's own where clause. Reversed, the source end is the
   * detail.
   */
  StmtWithBindVars getAssociationClause(ViewObjectImpl vo, int noBindVars, boolean reversed)
  {
    // A custom where is used as given, and noBindVars is passed on unchanged.
    if (mWhere != null)
      return new StmtWithBindVars(mWhere, noBindVars);
    // Normally the destination end's attributes (the other ones) are compared; reversed takes the
    // source end's attributes, since the source is then the detail.
    AttributeDefImpl[] attrs = reversed ? getAttributeDefImpls() : getOtherAttributeDefImpls();
    int style = vo.getViewDef().getBindingStyle();
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < attrs.length; i++)
    {
      if (i > 0)
        s.append(" AND ");
      // An entity-based view attribute is written as its entity usage name, a dot and the entity
      // attribute's column; other attributes use their own column name.
      if (attrs[i] instanceof ViewAttributeDefImpl
          && ((ViewAttributeDefImpl)attrs[i]).getEntityReference() != null)
      {
        ViewAttributeDefImpl va = (ViewAttributeDefImpl)attrs[i];
        s.append(va.getEntityReference().getName()).append('.')
         .append(va.getAttributeDefImpl().getColumnName());
      }
      else
        s.append(attrs[i].getColumnName());
      s.append(" = ");
      // Variables are numbered from noBindVars+1. For example, with 2 variables already in the
      // query and the attributes Deptno and Loc, they get 3 and 4.
      appendBindVariable(s, style, noBindVars + i + 1, attrs[i]);
    }
    // The count returned includes the new variables, so a following clause numbers its variables
    // after them.
    return new StmtWithBindVars(s.toString(), noBindVars + attrs.length);
  }
}
