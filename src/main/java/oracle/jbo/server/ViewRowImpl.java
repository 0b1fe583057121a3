/*
 * A view row whose values are split between entity instances, one per entity usage of the view
 * definition, and an array of the view's own values, both held in a ViewRowStorage. locate maps a
 * view attribute index either to an entity slot and attribute index or to a position in that
 * array, and every getter, setter and populate method goes through it. The row's state follows its
 * first entity unless the storage holds one of its own. Its key, entity cache entries and
 * collection membership come from the storage and the owning query collection. The XML methods
 * write and read attribute elements, nesting accessor row sets by depth.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;

import oracle.jbo.AttrValException;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.ReadOnlyAttrException;
import oracle.jbo.Row;
import oracle.jbo.RowReadXMLException;
import oracle.jbo.RowSet;
import oracle.jbo.StructureDef;
import oracle.jbo.ViewObject;
import oracle.jbo.domain.DomainAttributeDef;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A row of a view object. Its values live in its ViewRowStorage: an entity-based attribute is
 * read from and written to the entity of its usage, the view's own attributes are kept in the
 * storage. The row knows its view object and the query collection holding it; its key is made
 * of the values of the view's key attributes.
 */
public class ViewRowImpl extends RowImpl
{
  /**
   * Holds the entities, own values, object id and post state; it is created by init, so every
   * access needs init to have run.
   */
  private ViewRowStorage mStorage;
  private ViewObjectImpl mVO;
  private ViewDefImpl mViewDef;
  private QueryCollection mQC;

  public ViewRowImpl()
  {
  }

  /**
   * Sets the row up for the given collection: the given entities go into the usages that
   * entityIndex names (or by position without it); the other usages get blank entities. A row
   * read from a result set has no defaults set (doDefaults false).
   */
  ViewRowImpl init(int[] entityIndex, EntityImpl[] entityObjects, ViewDefImpl viewDef,
                   QueryCollection collection, ResultSet rset, AttributeList ot,
                   boolean doDefaults)
  {
    mViewDef = viewDef;
    mQC = collection;
    mVO = collection.getViewObjectImpl();
    int entityCount = viewDef.getEntityDefCount();
    // Own-value slots are the calculated attributes plus attributes added to the view object
    // beyond the definition's mapped ones; for example, 2 calculated, 10 attributes and 8 mapped
    // give 4.
    int calcCount = viewDef.getCalculatedAttributeCount() + mVO.getAttributeCount()
                    - viewDef.getMapInfo().length;
    // A negative count is clamped to zero, and the object id is drawn from the collection.
    mStorage = new ViewRowStorage(this, collection.getNextObjId(), entityCount, Math.max(calcCount, 0));
    for (int i = 0; i < entityCount; i++)
    {
      EntityImpl given = null;
      if (entityIndex != null)
      {
        // entityIndex[j] names the usage that entityObjects[j] fills; if an index repeats, the
        // later object wins.
        for (int j = 0; j < entityIndex.length; j++)
        {
          if (entityIndex[j] == i)
            given = entityObjects[j];
        }
      }
      else if (entityObjects != null && entityObjects.length > i)
      {
        given = entityObjects[i];
      }
      // Every usage ends up with an entity; a missing one becomes a blank instance in the view
      // object's transaction.
      mStorage.mEntities[i] = (given != null) ? given
        : viewDef.getEntityDef(i).createBlankInstance(mVO.getDBTransaction());
    }
    // Only a row with no entity usages gets a state here; rows with usages keep the storage's
    // initial state.
    if (entityCount == 0)
      mStorage.mPostState = doDefaults ? Row.STATUS_INITIALIZED : Row.STATUS_UNMODIFIED;
    return this;
  }

  ViewRowStorage getRowStorage()
  {
    return mStorage;
  }

  public ViewObject getViewObject()
  {
    return mVO;
  }

  ViewObjectImpl getViewObjectImpl()
  {
    return mVO;
  }

  QueryCollection getQueryCollection()
  {
    return mQC;
  }

  void setQueryCollection(QueryCollection qc)
  {
    mQC = qc;
  }

  /**
   * Binds a row that has no collection yet to the given one.
   */
  void initQueryCollection(QueryCollection qc)
  {
    // A row that already has a collection keeps it, while setQueryCollection replaces it
    // unconditionally.
    if (mQC == null)
      mQC = qc;
  }

  public StructureDef getStructureDef()
  {
    return mVO;
  }

  AttributeDefImpl[] getAttributeDefImpls()
  {
    return mVO.getViewAttributeDefImpls();
  }

  String getXMLElementTag()
  {
    return mVO.getXMLRowElementTag();
  }

  /**
   * The row's handle: its persistent id.
   */
  public Object getHandle()
  {
    return Integer.valueOf((int)mStorage.getObjId());
  }

  /**
   * Gives the row the persistent id it had when it was passivated.
   */
  void usePersistentId(Long id)
  {
    // Replaces the id init drew from the collection, so the handle matches the passivated row.
    mStorage.setObjId(id.longValue());
  }

  // ---------------------------------------------------------------- entities

  public EntityImpl[] getEntities()
  {
    return mStorage.mEntities;
  }

  public int getEntityCount()
  {
    return mStorage.mEntities.length;
  }

  public EntityImpl getEntity(int index)
  {
    return mStorage.mEntities[index];
  }

  EntityImpl getEntity(EntityReference ref)
  {
    int index = mViewDef.getEntityIndex(ref);
    // A reference this view definition does not use yields null rather than an exception.
    return (index >= 0) ? mStorage.mEntities[index] : null;
  }

  void setEntity(int index, EntityImpl entity)
  {
    mStorage.mEntities[index] = entity;
  }

  /**
   * Makes the usage at the index refer to another entity (null for none).
   */
  void updateReference(int index, EntityImpl entity)
  {
    mStorage.mEntities[index] = entity;
  }

  /**
   * Drops the reference to an entity that was removed.
   */
  void removeReference(EntityImpl entity)
  {
    EntityImpl[] ents = mStorage.mEntities;
    for (int i = 0; i < ents.length; i++)
    {
      // Compared by identity, and every slot holding the entity is cleared.
      if (ents[i] == entity)
        ents[i] = null;
    }
  }

  /**
   * Puts the row's entities into the entity cache. An entity already cached under the same key
   * takes the place of the one read (a deleted one throws DeadEntityAccessException); a usage
   * other than the first whose key is null (no row joined) gets no entity.
   */
  void entityCacheAdd()
  {
    EntityImpl[] ents = mStorage.mEntities;
    DBTransactionImpl txn = mVO.getDBTransactionImpl();
    for (int i = 0; i < ents.length; i++)
    {
      EntityImpl e = ents[i];
      // Empty slots and entities already in the cache are left as they are.
      if (e == null || e.isInCache())
        continue;
      Key key = e.getPrimaryKey();
      if (key == null || key.isNull())
      {
        // The first usage keeps its entity even with a null key; a later usage loses it only while
        // unmodified, so new or changed entities remain.
        if (i > 0 && e.getPostState() == Row.STATUS_UNMODIFIED)
          ents[i] = null;
        continue;
      }
      // A hit replaces the freshly read instance, so rows share the one cached entity for each
      // key; a miss adds the read instance to its entity cache.
      EntityImpl cached = mViewDef.getEntityDef(i).findInCacheByPKExtended(txn, key, true);
      if (cached != null)
        ents[i] = cached;
      else
        e.getEntityCache().add(e);
    }
  }

  /**
   * The key of the entity of usage entityIndex, taken from the view row key: the value of each
   * primary key attribute of that entity from the key attribute of the view mapped to it. Null
   * when a primary key attribute is not among the view's key attributes.
   */
  static Key getEntityKeyFromViewRowKey(Key key, int entityIndex, ViewObjectImpl vo)
  {
    EntityReference ref = vo.getViewDef().getEntityReference(entityIndex);
    AttributeDefImpl[] pks = ref.getEntityDef().getPrimaryKeys();
    AttributeDef[] keyDefs = vo.getKeyAttributeDefs();
    Object[] values = new Object[pks.length];
    for (int p = 0; p < pks.length; p++)
    {
      int k;
      // Searches for the view key attribute mapped to primary key attribute p of this usage; k is
      // its position in the view key.
      for (k = 0; k < keyDefs.length; k++)
      {
        ViewAttributeDefImpl vad = (ViewAttributeDefImpl)keyDefs[k];
        if (vad.getEntityReference() == ref && vad.getAttributeDefImpl() == pks[p])
          break;
      }
      // Also null when the key holds fewer values than that position; for example, a match at k=2
      // in a key of 2 values.
      if (k == keyDefs.length || k >= key.getAttributeCount())
        return null;
      // Values are collected in primary key order, not in view key order.
      values[p] = key.getAttribute(k);
    }
    return new Key(values);
  }

  // ---------------------------------------------------------------- state

  public byte getPostState()
  {
    // A state stored in the storage wins over the entities' states.
    if (mStorage.mPostState != ViewRowStorage.POST_STATE_UNSET)
      return mStorage.mPostState;
    EntityImpl[] ents = mStorage.mEntities;
    for (int i = 0; i < ents.length; i++)
    {
      // Otherwise the first non-null entity's state is the row's, and a row with none counts as
      // unmodified.
      if (ents[i] != null)
        return ents[i].getPostState();
    }
    return Row.STATUS_UNMODIFIED;
  }

  /**
   * Sets the row's state in its collection. For an entity-based row, state 1 (unmodified)
   * returns it to following its entity's state.
   */
  void setPostState(byte state)
  {
    boolean entityBased = false;
    for (int i = 0; i < mStorage.mEntities.length; i++)
      entityBased |= mStorage.mEntities[i] != null;
    // For example, setting unmodified on an entity-based row unsets the storage state, so
    // getPostState reads the entity again; any other state is stored as given.
    mStorage.mPostState = (entityBased && state == Row.STATUS_UNMODIFIED)
      ? ViewRowStorage.POST_STATE_UNSET : state;
  }

  public void setNewRowState(byte state)
  {
    EntityImpl[] ents = mStorage.mEntities;
    boolean entityBased = false;
    for (int i = 0; i < ents.length; i++)
    {
      if (ents[i] != null)
      {
        // Every entity gets the state, and the storage keeps it only for a row without entities.
        ents[i].setNewRowState(state);
        entityBased = true;
      }
    }
    if (!entityBased)
      mStorage.mPostState = state;
  }

  public boolean isDead()
  {
    // Only the first usage decides; without a first entity, the row is dead only by its own stored
    // state.
    EntityImpl e = mStorage.mEntities.length > 0 ? mStorage.mEntities[0] : null;
    return (e != null) ? e.isDead() : mStorage.mPostState == Row.STATUS_DEAD;
  }

  // ---------------------------------------------------------------- attribute access

  private ViewAttributeDefImpl getViewAttr(int index)
  {
    return mVO.getViewAttributeDefImpls()[index];
  }

  /**
   * Where the value of a view attribute lives: {usage index, attribute index in the entity} or
   * {-1, index among the view's own values}.
   */
  private int[] locate(int index)
  {
    MapInfo[] map = mViewDef.getMapInfo();
    // Mapped attributes come first in index order; for example, with 8 mapped and 2 calculated,
    // index 9 is own value 2+9-8=3.
    if (index < map.length)
      return new int[] { map[index].getSourceIndex(), map[index].getIndex() };
    // attributes added to the view object after its definition come after the calculated ones
    return new int[] { -1, mViewDef.getCalculatedAttributeCount() + index - map.length };
  }

  private Object[] calcValues(int calcIndex)
  {
    Object[] vals = mStorage.mCalcAttrs;
    // The array grows on demand for attributes added after the row was made; for example, length 4
    // and index 5 grow it to 6, keeping the old values.
    if (calcIndex >= vals.length)
    {
      Object[] grown = new Object[calcIndex + 1];
      System.arraycopy(vals, 0, grown, 0, vals.length);
      mStorage.mCalcAttrs = vals = grown;
    }
    return vals;
  }

  private boolean isAccessor(ViewAttributeDefImpl attr)
  {
    AttributeDefImpl ad = attr.getAttributeDefImpl();
    // The accessor kind is read from the underlying entity attribute, and a view attribute without
    // one is never an accessor.
    return ad != null && (ad.getAttributeKind() == AttributeDef.ATTR_ASSOCIATED_ROW ||
                          ad.getAttributeKind() == AttributeDef.ATTR_ASSOCIATED_ROWITERATOR);
  }

  protected Object getAttributeInternal(int index)
  {
    int[] loc = locate(index);
    if (loc[0] >= 0)
    {
      EntityImpl e = mStorage.mEntities[loc[0]];
      // An empty usage slot reads as null.
      return (e != null) ? e.getAttributeInternal(loc[1]) : null;
    }
    return calcValues(loc[1])[loc[1]];
  }

  protected void setAttributeInternal(int index, Object value)
  {
    int[] loc = locate(index);
    if (loc[0] >= 0)
    {
      EntityImpl e = mStorage.mEntities[loc[0]];
      // A write to an empty usage slot is dropped without an error.
      if (e != null)
        e.setAttributeInternal(loc[1], value);
      return;
    }
    calcValues(loc[1])[loc[1]] = value;
    // Only own values notify mVO here, and only while the row belongs to a collection.
    if (mQC != null)
      mVO.notifyRowUpdated(mQC, this, new int[] { index }, false);
  }

  public Object getAttribute(int index)
  {
    ViewAttributeDefImpl attr = getViewAttr(index);
    // Accessors skip the invoke path and its error wrapping.
    if (isAccessor(attr))
      return getAccessorValue(attr);
    try
    {
      return getAttrInvokeAccessor(index, attr);
    }
    catch (Exception e)
    {
      throw accessorFailure(e, "27019", attr);
    }
  }

  /**
   * Reads the value of a view attribute; the glue class of a custom row class (GlueCodeGen)
   * overrides it to call the row class's typed getter.
   */
  protected Object getAttrInvokeAccessor(int index, AttributeDefImpl attr) throws Exception
  {
    int[] loc = locate(index);
    if (loc[0] >= 0)
    {
      EntityImpl e = mStorage.mEntities[loc[0]];
      return (e != null) ? e.getAttribute(loc[1]) : null;
    }
    return calcValues(loc[1])[loc[1]];
  }

  /**
   * A JboException thrown by an accessor passes as it is; any other failure becomes an
   * AttrValException (27019 get, 27020 set) with the cause in its details.
   */
  private JboException accessorFailure(Exception e, String errorCode, AttributeDef attr)
  {
    // Reflection failures are unwrapped, so the real cause decides what is thrown.
    Throwable cause = (e instanceof InvocationTargetException)
      ? ((InvocationTargetException)e).getTargetException() : e;
    if (cause instanceof JboException)
      return (JboException)cause;
    AttrValException ax = new AttrValException(121, CSMessageBundle.class, errorCode,
                                               mVO.getName(), attr.getName());
    ax.addToDetails(cause);
    return ax;
  }

  /**
   * The value of an accessor attribute. When the view object retains accessor results, the row
   * set an accessor returned is kept in the row (in the attribute named by
   * ViewObjectImpl.vlAccResultAttrName) and returned again.
   */
  private Object getAccessorValue(ViewAttributeDefImpl attr)
  {
    // Retaining needs a companion attribute; without one, retIndex is -1 and nothing is kept.
    int retIndex = mVO.isViewLinkAccessorRetained()
      ? mVO.getAttributeIndexOf(ViewObjectImpl.vlAccResultAttrName(attr)) : -1;
    // A retained row set is returned without calling the accessor again.
    if (retIndex >= 0 && getAttributeInternal(retIndex) instanceof RetainAccessorDomain)
      return ((RetainAccessorDomain)getAttributeInternal(retIndex)).getRowSet();
    Object value = attr.getAttributeDefImpl().get(this);
    if (retIndex >= 0 && value instanceof RowSet)
      populateAttribute(retIndex, new RetainAccessorDomain((RowSet)value));
    return value;
  }

  public Object getAttribute(String name)
  {
    // The name is resolved by findAttrAndGetIndex, then the index path applies with its accessor
    // and error handling.
    return getAttribute(findAttrAndGetIndex(name));
  }

  public void setAttribute(int index, Object value)
  {
    ViewAttributeDefImpl attr = getViewAttr(index);
    // Checked before any conversion or entity call, so a read-only attribute is never written.
    if (!isAttributeUpdateable(index))
    {
      throw new ReadOnlyAttrException(121, CSMessageBundle.class, "27004",
                                      mVO.getName(), attr.getName());
    }
    try
    {
      setAttrInvokeAccessor(index, value, attr);
    }
    catch (Exception e)
    {
      throw accessorFailure(e, "27020", attr);
    }
  }

  /**
   * Sets the value of a view attribute; the glue class of a custom row class (GlueCodeGen)
   * overrides it to call the row class's typed setter.
   */
  protected void setAttrInvokeAccessor(int index, Object value, AttributeDefImpl attr)
    throws Exception
  {
    int[] loc = locate(index);
    if (loc[0] >= 0)
    {
      EntityImpl e = mStorage.mEntities[loc[0]];
      if (e != null)
        e.setAttribute(loc[1], value);
      return;
    }
    // Own values are converted to the attribute's Java type, then stored through
    // setAttributeInternal, which also notifies the view object.
    setAttributeInternal(index, attr.convertToJava(value));
  }

  public void setAttribute(String name, Object value)
  {
    setAttribute(findAttrAndGetIndex(name), value);
  }

  /**
   * Stores a value without checks or change notices: into the entity for an entity-based
   * attribute, into the row otherwise.
   */
  protected void populateAttribute(int index, Object value)
  {
    int[] loc = locate(index);
    if (loc[0] >= 0)
    {
      EntityImpl e = mStorage.mEntities[loc[0]];
      if (e != null)
        e.populateAttribute(loc[1], value);
      return;
    }
    // Same as setAttributeInternal for own values, but without the notice.
    calcValues(loc[1])[loc[1]] = value;
  }

  /**
   * Stores a value as a change of the row, without checks: an entity-based attribute is marked
   * changed in its entity.
   */
  protected void populateAttributeAsChanged(int index, Object value)
  {
    int[] loc = locate(index);
    if (loc[0] >= 0)
    {
      EntityImpl e = mStorage.mEntities[loc[0]];
      if (e != null)
        e.populateAttributeAsChanged(loc[1], value);
      return;
    }
    // Own values keep no change marks here, so for them this matches populateAttribute.
    calcValues(loc[1])[loc[1]] = value;
  }

  /**
   * Reads the selected attributes from the current row of the result set, in select order.
   */
  void populate(ResultSet rs)
  {
    ViewAttributeDefImpl[] attrs = mVO.getViewAttributeDefImpls();
    DBTransactionImpl txn = mVO.getDBTransactionImpl();
    // Result set columns are 1-based, and col advances only for attributes actually read,
    // following the select list order.
    int col = 1;
    for (int i = 0; i < attrs.length; i++)
    {
      byte kind = attrs[i].getAttributeKind();
      // an accessor of the entity is no column, whatever kind the view gave its attribute
      if (isAccessor(attrs[i]))
        continue;
      // Only selected persistent and SQL-derived attributes have a column; for example, selected
      // attributes P, then a calculated one, then D read columns 1 and 2.
      if ((kind == AttributeDef.ATTR_PERSISTENT || kind == AttributeDef.ATTR_SQL_DERIVED) && attrs[i].isSelected())
        populateAttribute(i, attrs[i].loadFromResultSet(rs, col++, txn));
    }
  }

  Object[] getCalcAttrs()
  {
    return mStorage.mCalcAttrs;
  }

  void setCalcAttrs(Object[] values)
  {
    mStorage.mCalcAttrs = values;
  }

  public int getAttributeCount()
  {
    return mVO.getAttributeCount();
  }

  public int getAttributeIndexOf(String name)
  {
    return mVO.getAttributeIndexOf(name);
  }

  public String[] getAttributeNames()
  {
    AttributeDef[] defs = mVO.getAttributeDefs();
    String[] names = new String[defs.length];
    for (int i = 0; i < defs.length; i++)
      names[i] = defs[i].getName();
    return names;
  }

  public Object[] getAttributeValues()
  {
    int count = getAttributeCount();
    Object[] values = new Object[count];
    // Values come through getAttribute, so accessor attributes return their rows and custom
    // getters run.
    for (int i = 0; i < count; i++)
      values[i] = getAttribute(i);
    return values;
  }

  /**
   * An entity-based attribute is updateable when its entity's attribute is and the view
   * attribute allows it; the view's own attributes when their updateable flag is not 0.
   */
  public boolean isAttributeUpdateable(int index)
  {
    ViewAttributeDefImpl attr = getViewAttr(index);
    // A read-only view attribute is never updateable, whatever its entity allows.
    if (attr.getUpdateableFlag() == AttributeDef.READONLY)
      return false;
    int[] loc = locate(index);
    if (loc[0] >= 0)
    {
      EntityImpl e = mStorage.mEntities[loc[0]];
      // An empty usage slot makes the attribute not updateable.
      return e != null && e.isAttributeUpdateable(loc[1]);
    }
    return true;
  }

  // ---------------------------------------------------------------- key

  public Key getKey()
  {
    AttributeDef[] keyDefs = mVO.getKeyAttributeDefs();
    // A view with no key attributes gives a key with no values that still carries the signature
    // and handle.
    Object[] values = new Object[keyDefs != null ? keyDefs.length : 0];
    for (int i = 0; i < values.length; i++)
      values[i] = getAttributeInternal(keyDefs[i].getIndex());
    return new Key(values, mVO.getSignature(), getHandle());
  }

  // ---------------------------------------------------------------- life cycle

  /**
   * Sets the defaults of the view's own attributes.
   */
  protected void initDefaults()
  {
    ViewAttributeDefImpl[] attrs = mVO.getViewAttributeDefImpls();
    for (int i = 0; i < attrs.length; i++)
    {
      // Only own values get defaults here; entity-based attributes are skipped.
      if (locate(i)[0] < 0 && attrs[i].getDefaultValue() != null)
        populateAttribute(i, attrs[i].getDefaultValue());
    }
  }

  /**
   * Runs the create of each entity of the new row with the initial values.
   */
  void callCreate(AttributeList values)
  {
    EntityImpl[] ents = mStorage.mEntities;
    for (int i = 0; i < ents.length; i++)
    {
      // Each entity receives the same value list.
      if (ents[i] != null)
        ents[i].callCreate(values);
    }
  }

  public void validate()
  {
    EntityImpl[] ents = mStorage.mEntities;
    for (int i = 0; i < ents.length; i++)
    {
      // Entities of reference usages are not validated by this row.
      if (ents[i] != null && !mViewDef.getEntityReference(i).isReference())
        ents[i].validate();
    }
  }

  public void lock()
  {
    EntityImpl[] ents = mStorage.mEntities;
    for (int i = 0; i < ents.length; i++)
    {
      // Only usages marked as lock participants are locked.
      if (ents[i] != null && mViewDef.getEntityReference(i).isLockParticipant())
        ents[i].lock();
    }
  }

  public void refresh(int refreshMode)
  {
    EntityImpl[] ents = mStorage.mEntities;
    for (int i = 0; i < ents.length; i++)
    {
      // Every entity is refreshed, references included.
      if (ents[i] != null)
        ents[i].refresh(refreshMode);
    }
  }

  /**
   * Removes the row: the entities of its usages that are not references are removed (which takes the row out
   * of its collections); a row of no entity leaves its collection directly.
   */
  public void remove()
  {
    EntityImpl[] ents = mStorage.mEntities;
    boolean removed = false;
    for (int i = 0; i < ents.length; i++)
    {
      if (ents[i] != null && !mViewDef.getEntityReference(i).isReference())
      {
        // Reference usages are not removed, so a row whose only entities are references leaves its
        // collection directly.
        ents[i].remove();
        removed = true;
      }
    }
    if (!removed)
      leaveCollection(0);
  }

  public void removeFromCollection()
  {
    leaveCollection(1);
  }

  /**
   * Takes the row out of its collection but keeps it, so it can be inserted again.
   */
  public void removeAndRetain()
  {
    leaveCollection(2);
    // The state is set after leaving, and set even when the row had no collection.
    mStorage.mPostState = Row.STATUS_DELETED;
  }

  /**
   * removeType is passed on as given: 0 from remove, 1 from removeFromCollection, 2 from
   * removeAndRetain.
   */
  private void leaveCollection(int removeType)
  {
    QueryCollection qc = mQC;
    if (qc == null)
      return;
    int index = qc.indexOf(this);
    // A row not found in its collection is left alone.
    if (index >= 0)
      qc.removeRow(this, index, true, removeType);
  }

  // ---------------------------------------------------------------- XML

  /**
   * The attribute rules of a view's XML: they map the full name of a view definition to the
   * names (String[]) of the attributes written for its rows. Returns a copy.
   */
  static HashMap validateVOAttrXMLRules(String voName, HashMap attrRules)
  {
    // The map itself is new, but the name arrays are shared with the given map.
    return (attrRules != null) ? (HashMap)attrRules.clone() : null;
  }

  /**
   * One element per given attribute (skipping null values unless the flags ask for them); an
   * accessor's rows are written inside its element while depth (skipCount) is above 0.
   */
  protected void appendXMLElementNodes(Document doc, Node e, int skipCount, long flags,
                                       AttributeDefImpl[] idefs)
  {
    for (int i = 0; i < idefs.length; i++)
    {
      Element attrNode;
      // Accessors are written only while skipCount is above 0, each nested level one lower; at 0
      // they are left out, and flags other than 0 write null values as marked elements.
      if (isAccessor((ViewAttributeDefImpl)idefs[i]))
        attrNode = (skipCount > 0)
          ? renderAccessorInXMLElement(doc, idefs[i], skipCount - 1, flags, null) : null;
      else
        attrNode = renderAttributeInXMLElement(doc, idefs[i], flags != 0);
      if (attrNode != null)
        e.appendChild(attrNode);
    }
  }

  /**
   * The row with the attributes that the rules name for its view definition; an accessor named
   * writes its rows by the same rules.
   */
  public Node writeXML(long options, HashMap attrMap)
  {
    // A definition without rules in the map writes an empty row element.
    String[] names = (String[])attrMap.get(mViewDef.getFullName());
    XMLDocument doc = new XMLDocument();
    Element e = doc.createElement(getXMLElementTag());
    doc.appendChild(e);
    for (int i = 0; names != null && i < names.length; i++)
    {
      ViewAttributeDefImpl attr = getViewAttr(findAttrAndGetIndex(names[i]));
      // Accessors get depth 0 and the same map, so nested rows follow the rules for their own
      // definitions.
      Element attrNode = isAccessor(attr) ? renderAccessorInXMLElement(doc, attr, 0, options, attrMap)
                                          : renderAttributeInXMLElement(doc, attr, options != 0);
      if (attrNode != null)
        e.appendChild(attrNode);
    }
    // The element is detached from its scratch document before it is returned.
    doc.removeChild(e);
    return e;
  }

  /**
   * The element of an accessor holding the rows it returns, or null when it returns none.
   */
  private Element renderAccessorInXMLElement(Document doc, AttributeDefImpl attr, int depth,
                                             long flags, HashMap attrMap)
  {
    // Goes through getAttribute, so a retained row set is reused.
    Object value = getAttribute(attr.getIndex());
    if (value == null)
      return null;
    Element elem = doc.createElement(attr.getXMLElementTag());
    if (value instanceof RowSetImpl)
    {
      ((RowSetImpl)value).getXMLElementNode(doc, elem, depth, flags, attrMap);
    }
    else if (value instanceof RowImpl)
    {
      RowImpl row = (RowImpl)value;
      // With rules, the row is written by them; without rules, by depth.
      Node rowNode = (attrMap != null) ? row.writeXML(flags, attrMap) : row.writeXML(depth, flags);
      // The row's node belongs to another document, so it is deep-imported before being appended.
      elem.appendChild(doc.importNode(rowNode, true));
    }
    return elem;
  }

  /**
   * The element of one attribute value, or null for a null value unless withNulls.
   */
  Element renderAttributeInXMLElement(Document doc, AttributeDefImpl attr, boolean withNulls)
  {
    // Reads the raw value, bypassing accessors and custom getters.
    Object value = getAttributeInternal(attr.getIndex());
    if (value == null && !withNulls)
      return null;
    Element elem = doc.createElement(attr.getXMLElementTag());
    if (value == null)
      elem.setAttribute(AttributeDefImpl.XML_NULL_ATTR_TAG, "true");
    else
      elem.appendChild(DomainAttributeDef.getXMLContentNode(doc, value,
        attr.getProperty("XML_CDATA") != null, false));
    return elem;
  }

  /**
   * Reads the value of one attribute from its element under the row node.
   */
  void readAttributeFromXMLElement(Node rowNode, AttributeDefImpl attr, boolean asChanged)
  {
    NodeList nl = ((XMLElement)rowNode).getChildrenByTagName(attr.getXMLElementTag());
    // A missing element leaves the value unchanged, and only the first matching element is read.
    if (nl.getLength() == 0)
      return;
    Object value = attr.getXMLContentValue((Element)nl.item(0), false);
    if (asChanged)
      populateAttributeAsChanged(attr.getIndex(), value);
    else
      populateAttribute(attr.getIndex(), value);
  }

  /**
   * Reads the given attributes from the row element; returns whether any was read.
   */
  boolean readAttrsFromXML(Element eln, AttributeDefImpl[] idefs, int flags, ArrayList exceptions)
  {
    boolean read = false;
    for (int i = 0; i < idefs.length; i++)
    {
      try
      {
        if (((XMLElement)eln).getChildrenByTagName(idefs[i].getXMLElementTag()).getLength() > 0)
        {
          // Flags of 0 mark values as changed; any other flags store them as loaded.
          readAttributeFromXMLElement(eln, idefs[i], flags == 0);
          read = true;
        }
      }
      catch (JboException e)
      {
        // Without a list, the first failure stops the loop; with one, failures are collected and
        // reading continues.
        if (exceptions == null)
          throw e;
        exceptions.add(e);
      }
    }
    return read;
  }

  public void readXML(Element elem, int depth)
  {
    // All attributes are read as changes, and the first error is thrown.
    readAttrsFromXML(elem, getAttributeDefImpls(), 0, null);
  }

  /**
   * Updates the matching row from a row element, or, when there is none, inserts a new row
   * into the row set with the element's values. Errors come back as a RowReadXMLException
   * (null when there were none).
   */
  static Object updateRowFromXML(RowSetImpl rs, int readMode, Element rowElem,
                                 AttributeDefImpl[] attrs, boolean keyAvail, ViewRowImpl row,
                                 boolean bundleErrors, XmlDocumentReader xmlReader)
  {
    ArrayList exceptions = new ArrayList(1);
    try
    {
      // The remove action deletes the matching row; for a row not found, the element is ignored.
      if ("remove".equals(rowElem.getAttribute("bc4j-action")))
      {
        if (row != null)
          row.remove();
        return null;
      }
      if (row == null)
      {
        // A new row is inserted before values are set, so setAttribute runs on a row already in
        // the row set.
        row = (ViewRowImpl)rs.createRow();
        rs.insertRow(row);
      }
      ArrayList updateable = new ArrayList(attrs.length);
      for (int i = 0; i < attrs.length; i++)
      {
        // Read-only attributes are left out rather than failing with ReadOnlyAttrException.
        if (row.isAttributeUpdateable(attrs[i].getIndex()))
          updateable.add(attrs[i]);
      }
      AttributeDefImpl[] upd =
        (AttributeDefImpl[])updateable.toArray(new AttributeDefImpl[updateable.size()]);
      for (int i = 0; i < upd.length; i++)
      {
        NodeList nl = ((XMLElement)rowElem).getChildrenByTagName(upd[i].getXMLElementTag());
        if (nl.getLength() == 0)
          continue;
        try
        {
          row.setAttribute(upd[i].getIndex(),
                           upd[i].getXMLContentValue((Element)nl.item(0), false));
        }
        catch (JboException e)
        {
          // Without bundling, the error reaches the outer catch, which returns it instead of
          // throwing.
          if (!bundleErrors)
            throw e;
          exceptions.add(e);
        }
      }
      // with a depth (readMode) above 0, the rows writeXML nests in an accessor's element are read
      // into the accessor's row set, one level less deep
      for (int i = 0; readMode > 0 && i < attrs.length; i++)
      {
        NodeList nl = ((XMLElement)rowElem).getChildrenByTagName(attrs[i].getXMLElementTag());
        // Only accessor attributes with an element present are fetched.
        Object value = (nl.getLength() > 0 && row.isAccessor((ViewAttributeDefImpl)attrs[i]))
          ? row.getAttribute(attrs[i].getIndex()) : null;
        if (value instanceof RowSetImpl)
          ((RowSetImpl)value).readXML((Element)nl.item(0), readMode - 1);
      }
    }
    catch (JboException e)
    {
      // An unbundled error is returned as the result, not thrown; bundled errors end up in the
      // RowReadXMLException.
      if (!bundleErrors)
        return e;
      exceptions.add(e);
    }
    // The key is null when no row was found or created.
    return (exceptions.size() > 0)
      ? new RowReadXMLException(row != null ? row.getKey() : null, rowElem.getTagName(), exceptions)
      : null;
  }
}
