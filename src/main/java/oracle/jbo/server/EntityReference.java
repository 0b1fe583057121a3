/*
 * Holds one entity usage of a view definition and derives what it takes part in. Insert, delete
 * and lock participation all come from the reference and read-only flags. The view attributes made
 * by createViewAttribute are kept here in creation order, so they can be looked up by entity
 * attribute. Association references are attached one at a time as the joins are set up. The order
 * index stays at -1 until setOrderIndex is called.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;

import oracle.jbo.NoObjException;

/**
 * An entity usage in a view definition: the entity definition under a usage name (the alias of
 * its table in the query), whether it is only a reference (a looked-up row), read only, and the
 * associations joining it to the other usages. The view attributes of the usage have it as
 * parent.
 */
public class EntityReference extends DefObject
{
  private EntityDefImpl mEntityDef;
  private boolean mReference;
  private boolean mReadOnly;
  private boolean mEntireObjectTable;
  private int mOrderIndex = -1;
  /**
   * Created on the first added association, so a usage with no joins keeps it null.
   */
  private ArrayList mAssocRefs;
  private ArrayList mViewAttrs = new ArrayList(8);

  EntityReference(String name, EntityDefImpl entityDef)
  {
    setName(name);
    mEntityDef = entityDef;
  }

  EntityDefImpl getEntityDef()
  {
    return mEntityDef;
  }

  void setReference(boolean reference)
  {
    mReference = reference;
  }

  boolean isReference()
  {
    return mReference;
  }

  void setReadOnly(boolean readOnly)
  {
    mReadOnly = readOnly;
  }

  boolean isReadOnly()
  {
    return mReadOnly;
  }

  void setEntireObjectTable(boolean entire)
  {
    mEntireObjectTable = entire;
  }

  boolean isEntireObjectTable()
  {
    return mEntireObjectTable;
  }

  int getOrderIndex()
  {
    return mOrderIndex;
  }

  void setOrderIndex(int index)
  {
    mOrderIndex = index;
  }

  /**
   * A usage that is not read only takes new entities for new rows.
   */
  boolean isInsertParticipant()
  {
    // Unlike delete and lock participation, the reference flag plays no part here: a writable
    // reference usage still takes part in inserts.
    return !mReadOnly;
  }

  /**
   * A usage that is neither a reference nor read only has its entity removed with the row.
   */
  boolean isDeleteParticipant()
  {
    return !mReference && !mReadOnly;
  }

  /**
   * A usage that is neither a reference nor read only has its entity locked with the row.
   */
  boolean isLockParticipant()
  {
    return !mReference && !mReadOnly;
  }

  boolean hasPrimaryKeys()
  {
    return mEntityDef.getPrimaryKeys().length > 0;
  }

  boolean hasDiscrColumns()
  {
    AttributeDefImpl[] attrs = mEntityDef.getAttributeDefImpls();
    for (int i = 0; i < attrs.length; i++)
    {
      // Stops at the first discriminator attribute; an entity with no attributes yields false.
      if (attrs[i].isDiscrColumn())
        return true;
    }
    return false;
  }

  /**
   * A usage must name an entity definition.
   */
  void verifyReference()
  {
    if (mEntityDef == null)
      throw new NoObjException(21, getName());
  }

  void addEntityAssociationReference(EntityAssociationReference ref)
  {
    if (mAssocRefs == null)
      mAssocRefs = new ArrayList(2);
    mAssocRefs.add(ref);
  }

  ArrayList getAssociationReferencesList()
  {
    // Returns the live list, or null when no association was ever added, so callers must test for
    // null.
    return mAssocRefs;
  }

  /**
   * Makes a view attribute over an attribute of this usage's entity.
   */
  ViewAttributeDefImpl createViewAttribute(String name, String alias, AttributeDefImpl attrDef,
                                           int index, byte attrLoad, Class type, boolean discr,
                                           Object defaultValue, ViewDefImpl viewDef)
  {
    ViewAttributeDefImpl attr = new ViewAttributeDefImpl(name, null, attrDef, index, attrLoad,
                                                         type, discr, defaultValue, viewDef, this);
    // Without an alias, the view attribute name doubles as its alias.
    attr.setAliasName(alias != null ? alias : name);
    // The parent link and the list entry tie the attribute to this usage, so
    // findViewAttrDefByEntityAttrName can find it later.
    attr.setParent(this);
    mViewAttrs.add(attr);
    return attr;
  }

  ViewAttributeDefImpl[] getViewAttributeDefImpls()
  {
    // Copies into a fresh array on each call, so callers cannot change the usage's list through
    // it.
    return (ViewAttributeDefImpl[])mViewAttrs.toArray(new ViewAttributeDefImpl[mViewAttrs.size()]);
  }

  /**
   * The view attribute of this usage over the entity attribute of this name (or this definition).
   */
  ViewAttributeDefImpl findViewAttrDefByEntityAttrName(String name, AttributeDefImpl attrDef)
  {
    for (int i = 0; i < mViewAttrs.size(); i++)
    {
      ViewAttributeDefImpl attr = (ViewAttributeDefImpl)mViewAttrs.get(i);
      AttributeDefImpl eAttr = attr.getAttributeDefImpl();
      // Matches on the identical definition or on an equal entity attribute name. View attributes
      // with no entity attribute are skipped, the first match in creation order wins, and null
      // means none.
      if (eAttr != null && (eAttr == attrDef || eAttr.getName().equals(name)))
        return attr;
    }
    return null;
  }
}
