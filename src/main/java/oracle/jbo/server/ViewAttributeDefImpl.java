/*
 * Describes one attribute of a view definition and links it to the source of its value: the entity
 * usage in mEntityRef and the entity attribute or accessor in mAttrDesc. The constructors copy the
 * mapped attribute's settings, then reapply the view's own load, discriminator, column expression
 * and Java type. Query building asks the attribute for its column text, and view rows ask it for
 * the entity instance. The join check comes from the view definition's association references and
 * is cached once built. Long column types switch off the view definition's read-ahead.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;

import java.sql.Types;

import oracle.jbo.Row;

/**
 * An attribute of a view definition. An entity-based attribute maps to an attribute of one of
 * the view's entity usages (its entity reference); its value lives in that usage's entity of
 * the row. An accessor attribute maps to the accessor definition that gives its row set. Other
 * attributes are the view's own (calculated or transient) values.
 */
public class ViewAttributeDefImpl extends AttributeDefImpl
{
  // the entity attribute (or accessor) this attribute maps to; null for the view's own
  AttributeDefImpl mAttrDesc;
  private EntityReference mEntityRef;
  // whether this transient attribute is passivated
  boolean mPassivate;
  private String mAliasName;
  private boolean mReverseAccessor;
  // the entity association references this attribute joins through; built on first use
  private ArrayList mEntityAssocRefs;

  public ViewAttributeDefImpl()
  {
  }

  /**
   * An attribute mapped to the given entity attribute or accessor (attrDef), or the view's own
   * when attrDef is null; sqlExpr, when given, is the expression selected for it.
   */
  public ViewAttributeDefImpl(String name, String sqlExpr, AttributeDefImpl attrDef, int index,
                              byte load, Class javaType, boolean discr, Object defaultValue,
                              ViewDefImpl def, EntityReference entityRef)
  {
    // Base settings come first, as a VARCHAR attribute of def; copyAttribute below then overwrites
    // them from attrDef when one is given.
    initAttributeDef(name, sqlExpr, def, null, (byte)2, false, discr, false, false, false,
                     load, index, Types.VARCHAR, (byte)3, javaType, null);
    mAttrDesc = attrDef;
    mEntityRef = entityRef;
    mAliasName = name;
    if (attrDef != null)
    {
      copyAttribute(attrDef);
      // Reapplied after copyAttribute so that the view's own discriminator flag and load setting
      // replace whatever the copy brought in.
      mDiscrColumn = discr;
      mAttrLoad = load;
      // A given SQL expression replaces the column name; intern makes equal column strings share
      // one instance.
      if (sqlExpr != null)
        mColumnName = sqlExpr.intern();
      if (javaType != null)
        mJavaType = javaType;
    }
    if (defaultValue != null)
      mDefaultValue = convertToJava(defaultValue);
  }

  /**
   * An attribute added to a view object at run time (kind 4, dynamic) or an accessor added for a
   * view link; def, when null, is the view object's definition.
   */
  public ViewAttributeDefImpl(String name, String sqlExpr, AttributeDefImpl attrDef, int index,
                              byte kind, boolean discr, Object defaultValue, Class javaType,
                              ViewDefImpl def, EntityReference entityRef, ViewObjectImpl vo)
  {
    // Delegates with ATTR_LOAD_EACH as the load, then overrides the kind. When def is null it is
    // taken from vo, so vo must then be non-null.
    this(name, sqlExpr, attrDef, index, ATTR_LOAD_EACH, javaType, discr, defaultValue,
         (def != null) ? def : vo.getViewDef(), entityRef);
    mKind = kind;
  }

  public AttributeDefImpl getAttributeDefImpl()
  {
    return mAttrDesc;
  }

  /**
   * The entity attribute this attribute references.
   */
  AttributeDefImpl getReferenceAttribute()
  {
    return mAttrDesc;
  }

  public EntityReference getEntityReference()
  {
    return mEntityRef;
  }

  ViewDefImpl getViewDef()
  {
    return (ViewDefImpl)mDef;
  }

  /**
   * The entity of the given view row that holds this attribute's value, or null for an
   * attribute of no entity usage.
   */
  EntityImpl getEntityInstance(Row row)
  {
    // Rows that are not view rows and attributes with no entity usage both give null, so callers
    // must handle null.
    if (mEntityRef == null || !(row instanceof ViewRowImpl))
      return null;
    return ((ViewRowImpl)row).getEntity(mEntityRef);
  }

  public String getAliasName()
  {
    return mAliasName;
  }

  /**
   * The column as the query names it: over a full SQL query (selected from as a whole) the
   * alias of the column; an entity attribute's column qualified by the usage name; else the
   * attribute's own expression.
   */
  public String getColumnNameForQuery()
  {
    // A full-SQL view selects from the whole query, so the alias is used, falling back to the
    // column name when there is no alias.
    if (getViewDef().isFullSql())
      return (mAliasName != null) ? mAliasName : getColumnName();
    // For example, usage Emp with column SAL gives Emp.SAL, and an object-table reference gives
    // REF(Emp).
    if (mEntityRef != null && mAttrDesc != null && mAttrDesc.getAttributeKind() == ATTR_PERSISTENT)
    {
      return isObjectTableRef() ? "REF(" + mEntityRef.getName() + ")"
                                : mEntityRef.getName() + "." + getColumnName();
    }
    return getColumnName();
  }

  public void setAliasName(String aliasName)
  {
    mAliasName = aliasName;
  }

  boolean isReverseAccessor()
  {
    return mReverseAccessor;
  }

  void setReverseAccessor(boolean reverse)
  {
    mReverseAccessor = reverse;
  }

  ViewLinkDefImpl findViewLinkDefImpl()
  {
    return getViewDef().findViewLinkDefImpl(this);
  }

  /**
   * Whether the transient value of this attribute is passivated for the given view object: when
   * the attribute says so, or its view definition passivates all transients.
   */
  boolean isPassivatableTransientAttribute(ViewObjectImpl vo)
  {
    // Uses the view definition taken from vo, not the one this attribute belongs to.
    return mPassivate || vo.getViewDef().isPassivateTransients();
  }

  private boolean isLongType()
  {
    // Only these three java.sql.Types codes count; CLOB and BLOB do not.
    return mType == Types.LONGVARCHAR || mType == Types.LONGVARBINARY
      || mType == Types.LONGNVARCHAR;
  }

  /**
   * Marks the view definition as holding long data when this attribute is of a long type.
   */
  void updateHasLongFlag()
  {
    // Only sets the flag and never clears it, so one long attribute marks the whole definition.
    if (isLongType())
      getViewDef().setHasLongData(true);
  }

  /**
   * A long column must be read before the result set moves on, so a view definition with one
   * does not read rows ahead.
   */
  void updateFetchAhead()
  {
    // Only turns read-ahead off; nothing here turns it back on.
    if (isLongType())
      getViewDef().setFetchAhead(false);
  }

  /**
   * The entity association references of the view definition that join this attribute's
   * entity usage through this attribute, or null when there are none.
   */
  ArrayList getEntityAssociationReferences()
  {
    EntityAssociationReference[] refs = getViewDef().getEntityAssociationReferences();
    // built once the view definition has resolved its associations
    if (mEntityAssocRefs == null && refs != null)
    {
      // The list is kept even when it ends up empty, so later calls skip the scan but still return
      // null.
      mEntityAssocRefs = new ArrayList(2);
      for (int i = 0; refs != null && mEntityRef != null && i < refs.length; i++)
      {
        // Skips references belonging to other entity usages and those with no accessor.
        if (refs[i].getEntityReference() != mEntityRef || refs[i].getAccessor() == null)
          continue;
        AttributeDefImpl[] joinAttrs = refs[i].getAccessor().getAttributeDefImpls();
        for (int j = 0; j < joinAttrs.length; j++)
        {
          // Compared by identity with this attribute's mapped entity attribute; break stops at the
          // first match, so each reference is added once.
          if (joinAttrs[j] == mAttrDesc)
          {
            mEntityAssocRefs.add(refs[i]);
            break;
          }
        }
      }
    }
    // An empty list is returned as null, so callers need only test for null.
    return (mEntityAssocRefs != null && mEntityAssocRefs.size() > 0) ? mEntityAssocRefs : null;
  }

  /**
   * True when this attribute is a foreign key joining two entity usages of the view.
   */
  boolean isJoinFK()
  {
    // The first call triggers the lazy build in getEntityAssociationReferences.
    return getEntityAssociationReferences() != null;
  }
}
