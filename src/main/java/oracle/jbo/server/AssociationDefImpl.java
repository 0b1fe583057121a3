/*
 * Serves an accessor attribute by turning a row into the related rows at the other end of its
 * association or view link. Callers set the association or its name and the two end names after
 * construction; the association is then found lazily and the ends are looked up by those names.
 * get sends the row one of two ways. View rows on a view link go through the row's own view
 * object. Entity rows go through the entity to find or create an accessor query under a cached
 * name. Each path binds the row's join values and hands back either the row set or its first row.
 */
package oracle.jbo.server;

import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;

/**
 * An accessor attribute: the rows at the other end of an association or view link, seen from a
 * row at this end. An accessor whose type is a row iterator (kind 6) gives a row set of the
 * related rows; any other type (kind 2) gives the single related row.
 */
public class AssociationDefImpl extends AttributeDefImpl
{
  private Association mAssociation;
  private String mAssociationName;
  private String mEndName;
  private String mOtherEndName;
  private String mAssociationVOName;

  public AssociationDefImpl(String name, RowDef def, Class type)
  {
    setName(name.intern());
    setDef(def);
    setJavaType(type);
    setUpdateableFlag(READONLY);
    // A null type, or any type that is not a RowIterator, gives the single-row kind.
    setAttributeKind((type != null && RowIterator.class.isAssignableFrom(type)) ? ATTR_ASSOCIATED_ROWITERATOR : ATTR_ASSOCIATED_ROW);
  }

  /**
   * The association clause of an accessor query is added when the query is built, never set into
   * its where clause beforehand.
   */
  static boolean isAssocWhereEarlySet()
  {
    return false;
  }

  void setAssociation(Association assoc)
  {
    mAssociation = assoc;
  }

  void setAssociationName(String name)
  {
    mAssociationName = name;
  }

  /**
   * The association or view link; an entity accessor finds its association by name on first use.
   */
  Association getAssociation()
  {
    // The lookup runs only when no association was set but a name was. A found association is
    // kept, and a failed lookup is tried again on the next call.
    if (mAssociation == null && mAssociationName != null)
      mAssociation = EntityAssociation.findEntityAssociation(mAssociationName);
    return mAssociation;
  }

  EntityAssociation getEntityAssociation()
  {
    Association assoc = getAssociation();
    // View links give null here.
    return (assoc instanceof EntityAssociation) ? (EntityAssociation)assoc : null;
  }

  void setEndName(String name)
  {
    mEndName = name;
  }

  void setOtherEndName(String name)
  {
    mOtherEndName = name;
  }

  String getOtherEndName()
  {
    return mOtherEndName;
  }

  void setAssociationVOName(String name)
  {
    mAssociationVOName = name;
  }

  /**
   * The end of the row holding this accessor.
   */
  AssociationEnd getAssociationEnd()
  {
    return getAssociation().findEndByName(mEndName);
  }

  /**
   * The end of the rows this accessor returns.
   */
  AssociationEnd getOtherAssociationEnd()
  {
    return getAssociation().findEndByName(mOtherEndName);
  }

  AttributeDefImpl[] getAttributeDefImpls()
  {
    return getAssociationEnd().getAttributeDefImpls();
  }

  AttributeDefImpl[] getOtherAttributeDefImpls()
  {
    return getOtherAssociationEnd().getAttributeDefImpls();
  }

  /**
   * True when the row holding this accessor is composed in the row at the other end.
   */
  boolean hasContainer()
  {
    // Without an association there is no container, and the end is never looked up.
    return getAssociation() != null && getAssociationEnd().hasContainer();
  }

  /**
   * The container of the entity: the entity at the other end whose key the entity's join
   * attributes hold; null when they hold no complete key or no such entity exists.
   */
  Object getContainer(EntityImpl entity)
  {
    if (!hasContainer())
      return null;
    AttributeDefImpl[] attrs = getAttributeDefImpls();
    Object[] values = new Object[attrs.length];
    for (int i = 0; i < attrs.length; i++)
    {
      values[i] = entity.getAttributeValue(attrs[i]);
      // One missing join value stops the search: for two join attributes with the second null,
      // null is returned and no lookup is made.
      if (values[i] == null)
        return null;
    }
    // The other end's owner must be an entity definition. The join values form the key looked up
    // there, within the entity's transaction.
    EntityDefImpl other = (EntityDefImpl)getOtherAssociationEnd().getOwner();
    return other.findByPrimaryKey(entity.getDBTransactionImpl(), new Key(values));
  }

  /**
   * The bind values of the accessor query: the row's values of this end's join attributes, or
   * the values given. With binding style 2 (by name) each value is paired with its name.
   */
  Object[] getParamValues(RowDef def, int bindingStyle, Row row, Object[] values)
  {
    AttributeDefImpl[] attrs = getAttributeDefImpls();
    Object[] params = new Object[attrs.length];
    for (int i = 0; i < attrs.length; i++)
    {
      // Supplied values replace the row's, matched to the join attributes by position, so the
      // array must be at least as long.
      Object value = (values != null) ? values[i] : row.getAttribute(attrs[i].getIndex());
      // The name comes from the other end's attribute at the same position, because
      // getAssociationClause binds those columns.
      params[i] = (bindingStyle == 2) ? new Object[] {getBindName(i), value} : value;
    }
    return params;
  }

  private String getBindName(int i)
  {
    return ViewDefImpl.appendBindingNameForAttr(null, getOtherAttributeDefImpls()[i]).toString();
  }

  /**
   * The where clause of the accessor query: each join attribute of the other end equal to a bind
   * variable, numbered after the noBindVars variables already in the clause.
   */
  String getAssociationClause(ViewLinkDefImpl vlDef, boolean isReverse, int noBindVars)
  {
    AssociationEnd other = getOtherAssociationEnd();
    AttributeDefImpl[] attrs = other.getAttributeDefImpls();
    // A view link takes its style from the other end's owner. An entity association takes it from
    // this accessor's own definition.
    int style = ((vlDef != null) ? other.getOwner() : getDef()).getBindingStyle();
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < attrs.length; i++)
    {
      if (i > 0)
        s.append(" AND ");
      // View attributes use their query column name, and entity attributes are qualified with the
      // owner's alias.
      if (attrs[i] instanceof ViewAttributeDefImpl)
        s.append(attrs[i].getColumnNameForQuery());
      else
        s.append(other.getOwner().getAliasName()).append('.').append(attrs[i].getColumnName());
      s.append(" = ");
      // For example, with noBindVars 2, style 1 and two join attributes, this builds "X.A = :3 AND
      // X.B = :4", where X is the alias and A and B are the columns.
      Association.appendBindVariable(s, style, noBindVars + i + 1, attrs[i]);
    }
    return s.toString();
  }

  private String getAccessorVOName()
  {
    // Built once and cached, so every call shares one query name. For example, association
    // "Assoc", other end "Emps" and accessor "EmpList" give "_Assoc_Emps_EmpList".
    if (mAssociationVOName == null)
      mAssociationVOName = "_" + getAssociation().getName() + "_" + mOtherEndName + "_" + getName();
    return mAssociationVOName;
  }

  /**
   * Resolves the accessor for an entity: the query over the other end is found or made in the
   * root application module, then a row set bound to the entity's join values is made on it.
   */
  Object get(Row row)
  {
    // View rows on a view link never reach the entity path below.
    if (row instanceof ViewRowImpl && getAssociation() instanceof ViewLinkDefImpl)
      return getForViewRow((ViewRowImpl)row);
    // Rows that are neither such view rows nor entities are resolved by the superclass.
    if (!(row instanceof EntityImpl))
      return super.get(row);
    EntityImpl entity = (EntityImpl)row;
    String voName = getAccessorVOName();
    Association assoc = getAssociation();
    RowIterator rs;
    if (assoc instanceof ViewLinkDefImpl)
    {
      ViewLinkDefImpl vlDef = (ViewLinkDefImpl)assoc;
      ViewDefImpl viewDef = (ViewDefImpl)getOtherAssociationEnd().getOwner();
      // The query is looked up by name first, so it is created and set up only on the first call.
      ViewObjectImpl vo = entity.findEntityViewLinkAccessorVO(this, voName, viewDef, vlDef);
      if (vo == null)
      {
        vo = entity.createEntityViewLinkAccessorVO(this, voName, viewDef, vlDef);
        vo.setViewLinkAccessorInfo(new ViewLinkAccessorInfo(this, vlDef, false));
      }
      rs = entity.createEntityViewLinkAccessorRS(this, vo, row, null);
    }
    else
    {
      EntityAssociation ea = (EntityAssociation)assoc;
      ViewObjectImpl vo = entity.findAssociationAccessorVO(this, voName, ea);
      if (vo == null)
      {
        vo = entity.createAssociationAccessorVO(this, voName, ea);
        vo.setViewLinkAccessorInfo(new ViewLinkAccessorInfo(this, null, false));
        // The association's attributes are added only when the query is created; a query found by
        // name is reused as it stands.
        vo.addEntityAssocAttrs(this, false);
      }
      rs = entity.createAssociationAccessorRS(this, vo, row, null);
    }
    return result(rs);
  }

  /**
   * Resolves a view link accessor for a view row: the query over the other end's view
   * definition is found or made in the root application module, then a row set bound to the
   * row's join values is made on it.
   */
  private Object getForViewRow(ViewRowImpl row)
  {
    ViewObjectImpl vo = row.getViewObjectImpl();
    ViewLinkDefImpl vlDef = (ViewLinkDefImpl)getAssociation();
    ViewDefImpl viewDef = (ViewDefImpl)getOtherAssociationEnd().getOwner();
    String voName = getAccessorVOName();
    ViewObjectImpl accVO = vo.findViewLinkAccessorVO(this, voName, viewDef, vlDef);
    if (accVO == null)
    {
      accVO = vo.createViewLinkAccessorVO(this, voName, viewDef, vlDef);
      accVO.setViewLinkAccessorInfo(new ViewLinkAccessorInfo(this, vlDef, false));
      // The last argument tells whether this accessor sits at the link's destination end.
      accVO.addViewLinkAttrs(null, vlDef, getAssociationEnd() == vlDef.getDestinationEnd());
    }
    return result(vo.createViewLinkAccessorRS(this, accVO, row, null));
  }

  /**
   * The row set for a row iterator accessor (kind 6), else its first row.
   */
  private Object result(RowIterator rs)
  {
    if (getAttributeKind() == ATTR_ASSOCIATED_ROWITERATOR)
      return rs;
    // For the single-row kind the row set is closed after its first row is read, so the set is not
    // left open. The cast expects the iterator to be a RowSet.
    Row first = rs.first();
    ((oracle.jbo.RowSet)rs).closeRowSet();
    return first;
  }
}
