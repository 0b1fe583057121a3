/*
 * Holds one end of an association or view link and turns its settings into what joins and queries
 * need. An end either comes from its XML element through loadFromXML, keeping only the owner and
 * attribute names, or is built at run time with the owner and attributes already resolved. The
 * owner, the join attributes and the intersection-table attributes are each resolved on first use
 * and then cached, in that order of dependence. Through the owning association it finds its owner
 * definition, and it builds the select and from lists of a query over that owner, adding the
 * intersection table when the end names one.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;

import oracle.jbo.mom.xml.DefElement;

/**
 * One end of an association or view link, read from an AssociationEnd element:
 * <pre>
 *   &lt;AssociationEnd Name="Emps" Owner="model.Emp" Cardinality="-1" HasContainer="true"
 *                   CascadeDelete="false" DeleteContainee="false" CascadeUpdate="false"
 *                   LockTopContainer="false" UpdateHistoryColumn="false"&gt;
 *     &lt;Attributes&gt;&lt;Item Value="Deptno"/&gt;&lt;/Attributes&gt;
 *   &lt;/AssociationEnd&gt;
 * </pre>
 * Owner is the full name of the definition owning the end, Attributes the names of its join
 * attributes in that definition. Cardinality -1 means many. HasContainer marks the end whose
 * rows are composed in the other end's row. An end joined to the other through an intersection
 * table (many to many) names it in DBObjectName and AliasName, and in IntersectAttributes the
 * columns of that table holding this end's attribute values, in the same order.
 */
public class AssociationEnd
{
  private String mName;
  /**
   * The association this end belongs to; getOwner asks it to resolve mOwnerName.
   */
  private Association mAssociation;
  private boolean mSource;
  private String mOwnerName;
  /**
   * Null for an end loaded from XML until getOwner resolves it.
   */
  private RowDef mOwner;
  /**
   * Names read from Attributes; only used to build mAttrs, which run-time ends are given directly.
   */
  private ArrayList mAttrNames;
  private AttributeDefImpl[] mAttrs;
  /**
   * 1 for one, -1 for many.
   */
  private int mCardinality;
  private boolean mHasContainer;
  private boolean mCascadeDelete;
  private boolean mDeleteContainee;
  private boolean mCascadeUpdate;
  private boolean mLockTopContainer;
  private boolean mUpdateHistoryColumn;
  // the intersection table, its alias, and its columns by this end's attribute
  String mDBObjectName;
  private String mAliasName;
  private ArrayList mIntersectColumns;
  private AttributeDefImpl[] mIntersectAttrs;

  /**
   * Only loadFromXML uses this, and then fills every field itself.
   */
  private AssociationEnd()
  {
  }

  /**
   * An end made at run time, joining the given attributes of owner.
   */
  AssociationEnd(Association assoc, boolean isSource, String name, RowDef owner,
                 AttributeDefImpl[] attrs)
  {
    mAssociation = assoc;
    mSource = isSource;
    mName = name;
    mOwner = owner;
    mOwnerName = owner.getFullName();
    mAttrs = attrs;
    // Run-time ends take no cardinality argument: the source side is one (1), the destination side
    // is many (-1).
    mCardinality = isSource ? 1 : -1;
  }

  static AssociationEnd loadFromXML(DefElement elem, Association assoc, boolean isSource)
  {
    AssociationEnd end = new AssociationEnd();
    end.mAssociation = assoc;
    end.mSource = isSource;
    end.mName = elem.readString("Name");
    end.mOwnerName = elem.readString("Owner");
    end.mAttrNames = elem.readStringArrayList("Attributes");
    String card = elem.readString("Cardinality");
    // Without a Cardinality attribute the end counts as one. The value is trimmed first, so " -1"
    // parses to -1; text that is not a number throws NumberFormatException here.
    end.mCardinality = (card != null) ? Integer.parseInt(card.trim()) : 1;
    end.mHasContainer = elem.readBoolean("HasContainer");
    end.mCascadeDelete = elem.readBoolean("CascadeDelete");
    end.mDeleteContainee = elem.readBoolean("DeleteContainee");
    end.mCascadeUpdate = elem.readBoolean("CascadeUpdate");
    end.mLockTopContainer = elem.readBoolean("LockTopContainer");
    end.mUpdateHistoryColumn = elem.readBoolean("UpdateHistoryColumn");
    end.mDBObjectName = elem.readString("DBObjectName");
    end.mAliasName = elem.readString("AliasName");
    end.mIntersectColumns = elem.readStringArrayList("IntersectAttributes");
    return end;
  }

  public String getName()
  {
    return mName;
  }

  Association getAssociation()
  {
    return mAssociation;
  }

  boolean isSource()
  {
    return mSource;
  }

  /**
   * The definition owning this end, looked up on first use.
   */
  public RowDef getOwner()
  {
    // Resolved by name through the association. A null result is not stored as found, so a later
    // call looks it up again.
    if (mOwner == null)
      mOwner = mAssociation.findEndOwner(mOwnerName);
    return mOwner;
  }

  /**
   * The join attributes of this end, in the order declared.
   */
  public AttributeDefImpl[] getAttributeDefImpls()
  {
    // Built once, in the order of the Attributes list, from the owner's definitions. An end built
    // at run time already has mAttrs and never reaches this.
    if (mAttrs == null)
    {
      RowDef owner = getOwner();
      AttributeDefImpl[] attrs = new AttributeDefImpl[mAttrNames.size()];
      for (int i = 0; i < attrs.length; i++)
        attrs[i] = (AttributeDefImpl)owner.findAttributeDef((String)mAttrNames.get(i));
      mAttrs = attrs;
    }
    return mAttrs;
  }

  public int getCardinality()
  {
    return mCardinality;
  }

  public boolean hasContainer()
  {
    return mHasContainer;
  }

  public boolean isCascadeDelete()
  {
    return mCascadeDelete;
  }

  public boolean isDeleteContainee()
  {
    return mDeleteContainee;
  }

  public boolean isCascadeUpdate()
  {
    return mCascadeUpdate;
  }

  public boolean isLockTopContainer()
  {
    return mLockTopContainer;
  }

  public boolean isUpdateHistoryColumn()
  {
    return mUpdateHistoryColumn;
  }

  /**
   * True when the join attributes are exactly the owner entity's primary key.
   */
  public boolean isPrimaryKeys()
  {
    // A view definition or other non-entity owner never counts as its primary key.
    if (!(getOwner() instanceof EntityDefImpl))
      return false;
    AttributeDefImpl[] keys = ((EntityDefImpl)getOwner()).getPrimaryKeys();
    AttributeDefImpl[] attrs = getAttributeDefImpls();
    // Only the count and the key flag of each attribute are compared, not the order. With key
    // (Deptno, Loc), join attributes (Loc, Deptno) still give true.
    if (keys.length != attrs.length)
      return false;
    for (int i = 0; i < attrs.length; i++)
    {
      if (!attrs[i].isPrimaryKey())
        return false;
    }
    return true;
  }

  /**
   * The intersection table, or null when the ends are joined directly.
   */
  public String getDBObjectName()
  {
    return mDBObjectName;
  }

  /**
   * The alias of the intersection table.
   */
  public String getAliasName()
  {
    return mAliasName;
  }

  /**
   * The columns of the intersection table that hold this end's attribute values, as attributes
   * of the same types.
   */
  AttributeDefImpl[] getIntersectAttrs()
  {
    // Built once, and only when IntersectAttributes was given; otherwise this stays null. Each
    // copy takes its type from the join attribute at the same index and then gets the intersection
    // column as its name. For Attributes (Deptno) and IntersectAttributes (DEPT_ID), the result is
    // one attribute typed like Deptno with column DEPT_ID. There must be no more intersection
    // columns than join attributes, or attrs[i] goes out of bounds.
    if (mIntersectAttrs == null && mIntersectColumns != null)
    {
      AttributeDefImpl[] attrs = getAttributeDefImpls();
      AttributeDefImpl[] cols = new AttributeDefImpl[mIntersectColumns.size()];
      for (int i = 0; i < cols.length; i++)
      {
        cols[i] = new AttributeDefImpl();
        cols[i].copyAttribute(attrs[i]);
        cols[i].setColumnName((String)mIntersectColumns.get(i));
      }
      mIntersectAttrs = cols;
    }
    return mIntersectAttrs;
  }

  /**
   * The select list of a query over the owning entity: its selected columns and expressions in
   * attribute order, qualified by the alias.
   */
  String getAssociationSelect()
  {
    // The cast requires an entity owner; any other owner throws ClassCastException.
    EntityDefImpl owner = (EntityDefImpl)getOwner();
    AttributeDefImpl[] attrs = owner.getAttributeDefImpls();
    String alias = owner.getAliasName();
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < attrs.length; i++)
    {
      byte kind = attrs[i].getAttributeKind();
      // Only persistent and SQL-derived attributes that are selected take part; all others are
      // skipped.
      if ((kind != AttributeDefImpl.ATTR_PERSISTENT && kind != AttributeDefImpl.ATTR_SQL_DERIVED) ||
          !attrs[i].isSelected())
        continue;
      // The separator goes only between entries, so no selected attribute gives an empty string.
      if (s.length() > 0)
        s.append(", ");
      // Only persistent columns get the alias. SQL-derived ones are written unqualified, so alias
      // Dept with persistent DEPTNO and derived SAL*12 gives "Dept.DEPTNO, SAL*12".
      if (kind == AttributeDefImpl.ATTR_PERSISTENT)
        s.append(alias).append('.');
      s.append(attrs[i].getColumnName());
    }
    return s.toString();
  }

  /**
   * The from list of a query over the owning entity.
   */
  String getAssociationFrom()
  {
    EntityDefImpl owner = (EntityDefImpl)getOwner();
    StringBuffer s = new StringBuffer();
    // The owner's source and alias, e.g. "DEPT Dept", followed by any intersection table.
    s.append(owner.getSource()).append(' ').append(owner.getAliasName());
    appendIntersectFrom(s);
    return s.toString();
  }

  /**
   * Appends the intersection table and its alias, when the end names one.
   */
  void appendIntersectFrom(StringBuffer s)
  {
    // A null or empty table name adds nothing; the alias is optional. For EMP_DEPT with alias ED,
    // "DEPT Dept" becomes "DEPT Dept, EMP_DEPT ED".
    if (mDBObjectName != null && mDBObjectName.length() > 0)
    {
      s.append(", ").append(mDBObjectName);
      if (mAliasName != null)
        s.append(' ').append(mAliasName);
    }
  }
}
