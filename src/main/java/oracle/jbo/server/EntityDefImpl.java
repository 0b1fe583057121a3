/*
 * Builds an entity definition from its XML element, including any inherited definition named by
 * Extends. Entity caches and entities then use it for attribute lookups by index, name or column,
 * for lists derived from attribute flags, for finding and reading entities by key, for validation,
 * and for cascading key changes to composed details. Attributes and association accessors share
 * one index-ordered list, so an attribute's index is its position in that list.
 * resolveAssociations resolves the association-dependent data lazily, when the first entity cache
 * is made or when the foreign keys are requested. Most derived lists are rebuilt on every call
 * rather than stored.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;

import oracle.jbo.AttrValException;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DeadEntityAccessException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.NoDefException;
import oracle.jbo.RowAlreadyDeletedException;
import oracle.jbo.RowCreateException;
import oracle.jbo.RowValException;
import oracle.jbo.StructureDef;
import oracle.jbo.common.JBOClass;
import oracle.jbo.domain.LobInterface;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.rules.JboValidatorContext;
import oracle.jbo.rules.JboValidatorInterface;

/**
 * The definition of an entity: its table (DBObjectName), its attributes with their columns, types
 * and key flags, its association accessors and its validators, loaded from the root element of
 * the entity's XML document:
 * <pre>
 *   &lt;Entity Name="Dept" DBObjectName="DEPT" AliasName="Dept"&gt;
 *     &lt;Attribute Name="Deptno" ColumnName="DEPTNO" Type="oracle.jbo.domain.Number"
 *                SQLType="NUMERIC" PrimaryKey="true" IsNotNull="true" IsPersistent="true"/&gt;
 *     &lt;AccessorAttribute Name="Emps" Association="model.DeptEmpAssoc"
 *                AssociationEnd="Dept" AssociationOtherEnd="Emps" Type="oracle.jbo.RowIterator"/&gt;
 *     &lt;Validator Class="model.DeptRule"/&gt;
 *   &lt;/Entity&gt;
 * </pre>
 * The attribute index is the position among Attribute and AccessorAttribute elements.
 */
public class EntityDefImpl extends RowDef implements StructureDef
{
  /** Attribute definitions in index order, association accessors included. */
  ArrayList mAttrAccessors = new ArrayList(10);
  /**
   * The table name, from DBObjectName; an extending definition that gives none keeps its base's
   * value.
   */
  String mSource;
  /**
   * Key attributes in index order, rebuilt by resolveAttrs; the array stays empty until loading
   * ends.
   */
  AttributeDefImpl[] mPrimaryKeys = new AttributeDefImpl[0];
  /**
   * The object identifier attribute, or null; when several are flagged, the last one wins.
   */
  AttributeDefImpl mOIDAttribute;
  int mBatchThreshold;
  /** Set on the first removal that cascades to the details, see EntityImpl.vetoRemoveWithDetails. */
  boolean mCascadeDelete;

  /**
   * Custom entity class from RowClass, or null to use EntityImpl.
   */
  private Class mRowClass;
  /**
   * Custom cache class from CollClass, or null to use EntityCache.
   */
  private Class mCollClass;
  private boolean mUseGlueCode;
  private boolean mUpdateChangedColumns;
  private boolean mAssociationAccessorRetained;
  private AttributeDefImpl mChangeIndicator;
  /**
   * Entity-level validators; an extending definition appends its own after those of its base.
   */
  private ArrayList mValidators = new ArrayList(2);
  /**
   * Null until resolveAssociations runs, so read it through getForeignKeyAttrs.
   */
  private AttributeDefImpl[] mForeignKeyAttrs;
  private boolean mAssociationsResolved;
  /**
   * Unique per definition among all definitions created in this class loader.
   */
  private final int mEntityDefId;

  /**
   * The last id handed out; only read and written under the class lock.
   */
  private static int sLastEntityDefId;
  private static Class entityDefImplClass;
  private static Class entityImplClass;
  private static Class entityCacheClass;

  protected EntityDefImpl()
  {
    // Locking the class keeps ids unique when definitions load on several threads, and the
    // pre-increment makes the first id 1.
    synchronized (EntityDefImpl.class)
    {
      // id 0 stands for rows that come from no entity
      mEntityDefId = ++sLastEntityDefId;
    }
  }

  public static EntityDefImpl findDefObject(String pkgDotName)
  {
    // The class object is resolved by name on the first call and cached in a static field.
    return (EntityDefImpl)MetaObjectManager.findMetaObject(pkgDotName, 21,
      entityDefImplClass != null ? entityDefImplClass :
      (entityDefImplClass = ViewDefImpl.classForName("oracle.jbo.server.EntityDefImpl")), true);
  }

  static EntityDefImpl loadFromXML(DefElement elem)
  {
    try
    {
      EntityDefImpl def;
      String defClass = elem.readString("DefClass");
      // DefClass names a subclass to instantiate instead of EntityDefImpl; newInstance needs an
      // accessible no-argument constructor on it.
      if (defClass != null)
        def = (EntityDefImpl)JBOClass.findCustomClass(defClass, EntityDefImpl.class).newInstance();
      else
        def = new EntityDefImpl();
      def.loadFromXML(elem, null);
      return def;
    }
    catch (Exception e)
    {
      // Any exception from reading, class lookup or instantiation is converted by loadFailure.
      throw loadFailure(e);
    }
  }

  /**
   * A definition that Extends another loads the base's document into this object first; its own
   * attributes then customize the inherited ones of the same name or are appended.
   */
  private void loadFromXML(DefElement elem, String name) throws Exception
  {
    // The derived definition's Name is passed down, so the base document loaded into this object
    // keeps the derived name.
    if (name == null)
      name = elem.readString("Name");
    String extName = elem.readString("Extends");
    if (extName != null && extName.length() > 0)
    {
      // Example: Emp Extends BaseEmp, whose attributes Id and Name take indexes 0 and 1; an Emp
      // Attribute named Name then customizes index 1, and one named Salary becomes index 2.
      loadFromXML(MetaObjectManager.loadBaseElement(extName), name);
      setBaseDefObject(findDefObject(extName));
    }
    setName(name);

    String s = elem.readString("DBObjectName");
    // Only a DBObjectName that is present overrides the table, so an extending definition
    // otherwise keeps its base's table.
    if (s != null)
      mSource = s;
    s = elem.readString("AliasName");
    setAliasName(s != null ? s : name);
    s = elem.readString("BindingStyle");
    // Oracle maps to 1, OracleName to 2, and any other value or absence to 0.
    setBindingStyle("Oracle".equals(s) ? 1 : ("OracleName".equals(s) ? 2 : 0));
    s = elem.readString("MsgBundleClass");
    if (s != null)
      setMessageBundleClass(JBOClass.findCustomClass(s, null));
    s = elem.readString("RowClass");
    if (s != null)
      mRowClass = JBOClass.findCustomClass(s, getEntityImplClass());
    s = elem.readString("CollClass");
    if (s != null)
      mCollClass = JBOClass.findCustomClass(s, getEntityCacheClass());
    // These flags are assigned at every level, so the most derived element's values are the ones
    // kept.
    mUseGlueCode = elem.readBoolean("UseGlueCode");
    mUpdateChangedColumns = elem.readBoolean("UpdateChangedColumns");
    mAssociationAccessorRetained = elem.readBoolean("AssociationAccessorRetained");
    mBatchThreshold = elem.readInt("BatchThreshold");
    loadProperties(elem);

    ArrayList children = elem.getChildrenList();
    for (int i = 0; i < children.size(); i++)
    {
      DefElement child = (DefElement)children.get(i);
      String tag = child.getNodeName();
      if (tag.equals("Attribute"))
      {
        // An attribute already loaded from the base is customized in place and keeps its index;
        // its Validator children are not read here.
        AttributeDefImpl base = getAttributeDefImpl(child.readString("Name"));
        if (base != null)
        {
          base.loadAttributeCustomizations(child, base);
          continue;
        }
        // A new attribute takes the next index, which is the list size before it is added.
        AttributeDefImpl attr = AttributeDefImpl.loadFromXML(child, this, mAttrAccessors.size());
        attr.setParent(this);
        mAttrAccessors.add(attr);
        loadValidators(child, attr, true);
      }
      else if (tag.equals("AccessorAttribute"))
      {
        String type = child.readString("Type");
        AssociationDefImpl accessor = new AssociationDefImpl(child.readString("Name"), this,
          JBOClass.findDataClass(type != null ? type : "oracle.jbo.RowIterator"));
        // The accessor takes the next index, like an attribute, but stays unbound to its
        // association until resolveAssociations runs.
        accessor.setIndex(mAttrAccessors.size());
        accessor.setAssociationName(child.readString("Association"));
        accessor.setEndName(child.readString("AssociationEnd"));
        accessor.setOtherEndName(child.readString("AssociationOtherEnd"));
        mAttrAccessors.add(accessor);
      }
    }
    // The entity validators of each level are appended, base first.
    loadValidators(elem, null, false);
    // This runs at the end of every level, so the last run, for the most derived element, sees all
    // attributes.
    resolveAttrs();
  }

  private void resolveAttrs()
  {
    ArrayList keys = new ArrayList(2);
    for (int i = 0; i < mAttrAccessors.size(); i++)
    {
      AttributeDefImpl attr = (AttributeDefImpl)mAttrAccessors.get(i);
      if (attr.isPrimaryKey())
        keys.add(attr);
      if (attr.isObjectTableOID())
        mOIDAttribute = attr;
    }
    // Key order follows attribute index, and findByPrimaryKey relies on that order when it pairs
    // key values with key attributes.
    mPrimaryKeys = (AttributeDefImpl[])keys.toArray(new AttributeDefImpl[keys.size()]);
  }

  /**
   * Reads the Validator children of elem: each names a class implementing JboValidatorInterface.
   * Attribute validators run when the attribute is set, entity validators when the entity is
   * validated.
   */
  void loadValidators(DefElement elem, AttributeDefImpl attr, boolean forAttribute)
  {
    ArrayList vals = elem.getChildrenList("Validator");
    for (int i = 0; i < vals.size(); i++)
    {
      // Each named class must implement JboValidatorInterface and is instantiated once, so one
      // validator object serves all entities of this definition.
      Class cls = JBOClass.findCustomClass(((DefElement)vals.get(i)).readString("Class"),
                                           JboValidatorInterface.class);
      JboValidatorInterface val = (JboValidatorInterface)JBOClass.newInstance(cls);
      if (forAttribute)
        attr.addValidator(val);
      else
        mValidators.add(val);
    }
  }

  /**
   * Binds the association accessors to their associations; called when the first entity cache of
   * this definition is made, once all definitions it names can be loaded.
   */
  synchronized void resolveAssociations()
  {
    // The flag is set before the work, so a re-entrant call on the same thread returns at once;
    // synchronized stops two caches from resolving the same definition together.
    if (mAssociationsResolved)
      return;
    mAssociationsResolved = true;
    ArrayList fks = new ArrayList(2);
    AssociationDefImpl[] accessors = getAssociationDefImpls();
    for (int i = 0; i < accessors.length; i++)
    {
      AssociationDefImpl ad = accessors[i];
      // Accessors whose association did not resolve are skipped.
      if (ad.getAssociation() == null)
        continue;
      AssociationEnd end = ad.getAssociationEnd();
      AssociationEnd other = ad.getOtherAssociationEnd();
      AttributeDefImpl[] attrs = end.getAttributeDefImpls();
      // a composed entity's own end holds the foreign key to its container
      if (end.hasContainer())
      {
        // The contains check keeps an attribute used by several container ends only once.
        for (int k = 0; k < attrs.length; k++)
          if (!fks.contains(attrs[k]))
            fks.add(attrs[k]);
      }
      // key changes of a container cascade to its composed details
      if (other.hasContainer() && end.isCascadeUpdate())
      {
        for (int k = 0; k < attrs.length; k++)
          attrs[k].setCascadeUpdateParticipant(true);
      }
    }
    // After this line the field always holds an array, which is empty when no end has a container.
    mForeignKeyAttrs = (AttributeDefImpl[])fks.toArray(new AttributeDefImpl[fks.size()]);
  }

  /**
   * Creates a new entity in the transaction: its defaults are set and create() runs with the
   * given values.
   */
  public EntityImpl createInstance(DBTransactionImpl txn, AttributeList nameValuePair)
  {
    // initDefaults runs before callCreate, so create starts from an entity that already holds its
    // defaults.
    EntityImpl entity = createBlankInstance(txn);
    entity.initDefaults();
    entity.callCreate(nameValuePair);
    return entity;
  }

  EntityImpl createBlankInstance(DBTransaction txn)
  {
    EntityImpl entity;
    try
    {
      // Uses the RowClass when one is given, else EntityImpl; any instantiation failure becomes a
      // RowCreateException naming this definition.
      entity = (EntityImpl)getRowClass().newInstance();
    }
    catch (Exception e)
    {
      throw new RowCreateException(true, getName(), e);
    }
    entity.init(txn, this);
    return entity;
  }

  /**
   * Finds the entity of this key in the transaction's cache, or reads it from the table and puts
   * it in the cache. Returns null when no row has this key.
   */
  public EntityImpl findByPrimaryKey(DBTransactionImpl txn, Key key)
  {
    // Only the caches are searched first, and an entity found there is returned even when it is
    // deleted.
    EntityImpl entity = findByPKExtended(txn, key, false);
    if (entity != null)
      return entity;
    entity = createBlankInstance(txn);
    // Key values are paired with mPrimaryKeys by position and converted to each attribute's type,
    // so the key must list its values in key index order. Example: keys Deptno at index 0 and Loc
    // at index 3 take values[0] and values[1].
    Object[] values = key.getKeyValues();
    for (int i = 0; i < mPrimaryKeys.length; i++)
      entity.populateAttribute(mPrimaryKeys[i].getIndex(), mPrimaryKeys[i].convertToJava(values[i]));
    try
    {
      // A RowAlreadyDeletedException from populate means there is no row; the blank entity is then
      // dropped without being cached.
      entity.populate();
    }
    catch (RowAlreadyDeletedException e)
    {
      return null;
    }
    // Only an entity that was read successfully is added to the transaction's cache.
    txn.findEntityCache(this).add(entity);
    return entity;
  }

  /**
   * Looks the key up in the caches of this definition and of the definitions extending it, without
   * reading the database.
   * @param checkDeleted throw DeadEntityAccessException when the entity found is deleted
   */
  EntityImpl findInCacheByPKExtended(DBTransactionImpl txn, Key key, boolean checkDeleted)
  {
    EntityCache ec = txn.lookupEntityCache(this);
    EntityImpl entity = (ec != null) ? ec.get(key) : null;
    // Extending definitions are searched depth-first without the deletion check, which is applied
    // once, here, to whatever is found.
    if (entity == null && getExtendedDefObjects() != null)
    {
      ArrayList subs = getExtendedDefObjects();
      for (int i = 0; entity == null && i < subs.size(); i++)
        entity = ((EntityDefImpl)subs.get(i)).findInCacheByPKExtended(txn, key, false);
    }
    // Post states 3 and above are deleted or dead.
    if (entity != null && checkDeleted && entity.getPostState() >= EntityImpl.STATUS_DELETED)
      throw new DeadEntityAccessException(getName(), key);
    return entity;
  }

  EntityImpl findByPKExtended(DBTransactionImpl txn, Key key, boolean checkDeleted)
  {
    return findInCacheByPKExtended(txn, key, checkDeleted);
  }

  /**
   * Iterates over the entities of this definition in the transaction's cache.
   */
  Iterator getAllEntityInstancesIterator(DBTransaction txn)
  {
    // The iterator runs over the copy made by getRowList, so changes to the cache during iteration
    // are not seen.
    return ((DBTransactionImpl)txn).findEntityCache(this).getRowList().iterator();
  }

  /**
   * Checks the mandatory attributes and runs the entity validators. Outside bundled exception mode
   * the first failure is thrown; in it all failures are thrown together.
   */
  void validate(EntityImpl entity)
  {
    // In bundled mode every failure is collected into one RowValException; otherwise the first
    // failure is thrown and nothing after it runs.
    boolean bundled = entity.getDBTransactionImpl().isBundledExceptionMode();
    ArrayList exceptions = null;
    // The loop position is also the attribute index, which isAttributePopulated receives.
    for (int i = 0; i < mAttrAccessors.size(); i++)
    {
      AttributeDefImpl attr = (AttributeDefImpl)mAttrAccessors.get(i);
      // Only mandatory persistent and transient attributes are checked; accessors and other kinds
      // are skipped.
      if (!attr.isMandatory() ||
          (attr.mKind != AttributeDef.ATTR_PERSISTENT && attr.mKind != AttributeDef.ATTR_TRANSIENT))
        continue;
      // an attribute of a database row that was never read is not known to be empty
      if (entity.getPostState() != EntityImpl.STATUS_NEW && !entity.isAttributePopulated(i))
        continue;
      if (entity.getAttributeValue(attr) == null)
      {
        AttrValException ex = new AttrValException(121, CSMessageBundle.class, "27014",
                                                   getFullName(), attr.getName());
        if (!bundled)
          throw ex;
        if (exceptions == null)
          exceptions = new ArrayList(4);
        exceptions.add(ex);
      }
    }
    for (int i = 0; i < mValidators.size(); i++)
    {
      // Every validator runs with a new context that names this entity; only JboException is
      // caught, so other runtime exceptions propagate at once.
      try
      {
        ((JboValidatorInterface)mValidators.get(i)).validate(
          new JboValidatorContext(121, entity, getFullName(), null, null, entity));
      }
      catch (JboException ex)
      {
        if (!bundled)
          throw ex;
        if (exceptions == null)
          exceptions = new ArrayList(4);
        exceptions.add(ex);
      }
    }
    // Reached only in bundled mode when something failed; the attribute and validator failures are
    // thrown together under the entity's key.
    if (exceptions != null)
      throw new RowValException(CSMessageBundle.class, "27024", getFullName(), entity.getKey(),
                                exceptions, true);
  }

  /**
   * Before a key attribute of a container changes, records the composed details that hold the old
   * value, by accessor.
   */
  void collectCascadeUpdateMap(EntityImpl entity, int index, HashMap map)
  {
    AssociationDefImpl[] accessors = getAssociationDefImpls();
    for (int i = 0; i < accessors.length; i++)
    {
      AssociationDefImpl ad = accessors[i];
      // An accessor already in the map is skipped, so when several key attributes change, the
      // details are recorded once, before the first change. Only accessors whose other end is a
      // container and whose own end cascades updates qualify.
      if (map.containsKey(ad) || ad.getAssociation() == null ||
          !ad.getOtherAssociationEnd().hasContainer() || !ad.getAssociationEnd().isCascadeUpdate())
        continue;
      AttributeDefImpl[] attrs = ad.getAttributeDefImpls();
      for (int k = 0; k < attrs.length; k++)
      {
        // The accessor qualifies only when the changed attribute is one of its join attributes.
        if (attrs[k].getIndex() == index)
        {
          ArrayList details = new ArrayList(4);
          Object o = ad.get(entity);
          // A row iterator is reset and drained into the list, a single row is added as it is, and
          // null adds nothing but still records an empty list.
          if (o instanceof oracle.jbo.RowIterator)
          {
            oracle.jbo.RowIterator ri = (oracle.jbo.RowIterator)o;
            ri.reset();
            while (ri.hasNext())
              details.add(ri.next());
          }
          else if (o != null)
            details.add(o);
          map.put(ad, details);
          break;
        }
      }
    }
  }

  /**
   * Gives the details recorded by collectCascadeUpdateMap the container's new key values.
   */
  void doCascadeUpdate(EntityImpl entity, HashMap map)
  {
    // Must run after the container's key attributes hold their new values, since those values are
    // read here.
    for (Iterator it = map.keySet().iterator(); it.hasNext(); )
    {
      AssociationDefImpl ad = (AssociationDefImpl)it.next();
      AttributeDefImpl[] a0 = ad.getAttributeDefImpls();
      AttributeDefImpl[] a1 = ad.getOtherAttributeDefImpls();
      ArrayList details = (ArrayList)map.get(ad);
      for (int j = 0; j < details.size(); j++)
      {
        EntityImpl detail = (EntityImpl)details.get(j);
        // The two ends' attributes are paired by position: detail attribute a1[k] gets container
        // attribute a0[k], converted to the detail attribute's type. Example: a0 {Dept.Deptno} and
        // a1 {Emp.Deptno} copy the new department number into each recorded employee.
        for (int k = 0; k < a0.length; k++)
          detail.setAttributeValueInternal(a1[k].getIndex(),
            a1[k].convertToJava(entity.getAttributeInternal(a0[k].getIndex())));
      }
    }
  }

  public String getSource()
  {
    return mSource;
  }

  AttributeDefImpl[] getPrimaryKeys()
  {
    return mPrimaryKeys;
  }

  public AttributeDef[] getAttributeDefs()
  {
    return getAttributeDefImpls();
  }

  AttributeDefImpl[] getAttributeDefImpls()
  {
    // Returns a new array on each call, so callers may change it.
    return (AttributeDefImpl[])mAttrAccessors.toArray(new AttributeDefImpl[mAttrAccessors.size()]);
  }

  public int getAttributeCount()
  {
    return mAttrAccessors.size();
  }

  public AttributeDef getAttributeDef(int index)
  {
    return (AttributeDef)mAttrAccessors.get(index);
  }

  AttributeDefImpl getAttributeDefImpl(int index)
  {
    return (AttributeDefImpl)mAttrAccessors.get(index);
  }

  public AttributeDefImpl getAttributeDefImpl(String name)
  {
    // A null name finds nothing.
    for (int i = 0; name != null && i < mAttrAccessors.size(); i++)
    {
      AttributeDefImpl attr = (AttributeDefImpl)mAttrAccessors.get(i);
      if (attr.getName().equals(name))
        return attr;
    }
    return null;
  }

  public AttributeDef lookupAttributeDef(String name)
  {
    return getAttributeDefImpl(name);
  }

  public AttributeDef findAttributeDef(String name)
  {
    AttributeDef def = lookupAttributeDef(name);
    // Unlike lookupAttributeDef, a missing name throws NoDefException.
    if (def == null)
      throw new NoDefException(131, name, getName());
    return def;
  }

  AttributeDefImpl getAttributeDefImplByColumnName(String columnName)
  {
    for (int i = 0; i < mAttrAccessors.size(); i++)
    {
      AttributeDefImpl attr = (AttributeDefImpl)mAttrAccessors.get(i);
      // Column names match ignoring case, and attributes without a column never match.
      if (attr.mColumnName != null && attr.mColumnName.equalsIgnoreCase(columnName))
        return attr;
    }
    return null;
  }

  /**
   * The association accessors (attribute kind 2) in index order; empty when there are none.
   */
  AssociationDefImpl[] getAssociationDefImpls()
  {
    // Rebuilt on every call by scanning all attributes.
    ArrayList list = new ArrayList(2);
    for (int i = 0; i < mAttrAccessors.size(); i++)
    {
      if (mAttrAccessors.get(i) instanceof AssociationDefImpl)
        list.add(mAttrAccessors.get(i));
    }
    return (AssociationDefImpl[])list.toArray(new AssociationDefImpl[list.size()]);
  }

  /**
   * The association accessor at this position among the accessors.
   */
  AssociationDefImpl getAssociationDefImpl(int index)
  {
    // The index counts accessors only, not attribute indexes. Example: attributes Deptno, Dname,
    // Emps, Loc give accessor 0 as Emps, whose attribute index is 2.
    return getAssociationDefImpls()[index];
  }

  /**
   * The attributes holding the key of this entity's container (an empty array for an entity that
   * is composed in none).
   */
  AttributeDefImpl[] getForeignKeyAttrs()
  {
    // Makes sure the foreign keys were computed, so this never returns the null held before
    // resolution.
    resolveAssociations();
    return mForeignKeyAttrs;
  }

  AttributeDefImpl getChangeIndicatorColumn()
  {
    return mChangeIndicator;
  }

  void setChangeIndicatorColumn(AttributeDefImpl attr)
  {
    mChangeIndicator = attr;
  }

  AttributeDefImpl[] getRetrievedOnInsertAttributes()
  {
    return selectAttrs(EntityImpl.DML_INSERT, false);
  }

  AttributeDefImpl[] getRetrievedOnInsertPrimaryKeys()
  {
    return selectAttrs(EntityImpl.DML_INSERT, true);
  }

  AttributeDefImpl[] getRetrievedOnUpdateAttributes()
  {
    return selectAttrs(EntityImpl.DML_UPDATE, false);
  }

  AttributeDefImpl[] getRetrievedOnUpdatePrimaryKeys()
  {
    return selectAttrs(EntityImpl.DML_UPDATE, true);
  }

  /**
   * The persistent attributes read back after an insert (1) or update (2), keys or non-keys.
   */
  private AttributeDefImpl[] selectAttrs(int dml, boolean keys)
  {
    ArrayList list = new ArrayList(2);
    for (int i = 0; i < mAttrAccessors.size(); i++)
    {
      AttributeDefImpl attr = (AttributeDefImpl)mAttrAccessors.get(i);
      boolean retrieved = (dml == EntityImpl.DML_INSERT) ? attr.isRetrievedOnInsert() : attr.isRetrievedOnUpdate();
      // Only persistent attributes count, and keys and non-keys are returned separately.
      if (retrieved && attr.isPrimaryKey() == keys && attr.mKind == AttributeDef.ATTR_PERSISTENT)
        list.add(attr);
    }
    return (AttributeDefImpl[])list.toArray(new AttributeDefImpl[list.size()]);
  }

  AttributeDefImpl[] getUniqueKeys()
  {
    ArrayList list = new ArrayList(2);
    for (int i = 0; i < mAttrAccessors.size(); i++)
    {
      // Attributes flagged unique, in index order.
      if (((AttributeDefImpl)mAttrAccessors.get(i)).mUnique)
        list.add(mAttrAccessors.get(i));
    }
    return (AttributeDefImpl[])list.toArray(new AttributeDefImpl[list.size()]);
  }

  boolean hasHistory()
  {
    // Builds the full list only to test whether it is empty.
    return getHistoryAttributeDefImpls().length > 0;
  }

  AttributeDefImpl[] getHistoryAttributeDefImpls()
  {
    ArrayList list = new ArrayList(2);
    for (int i = 0; i < mAttrAccessors.size(); i++)
    {
      if (((AttributeDefImpl)mAttrAccessors.get(i)).getHistoryKind() != AttributeDefImpl.HISTORY_NOT_DEFINED)
        list.add(mAttrAccessors.get(i));
    }
    return (AttributeDefImpl[])list.toArray(new AttributeDefImpl[list.size()]);
  }

  boolean hasLOBAttrs()
  {
    return getLOBAttrs().size() > 0;
  }

  /**
   * The persistent attributes whose type is a large object domain.
   */
  ArrayList getLOBAttrs()
  {
    ArrayList list = new ArrayList(2);
    for (int i = 0; i < mAttrAccessors.size(); i++)
    {
      AttributeDefImpl attr = (AttributeDefImpl)mAttrAccessors.get(i);
      // Attributes without a Java type are excluded before the type test.
      if (attr.mKind == AttributeDef.ATTR_PERSISTENT && attr.getJavaType() != null &&
          LobInterface.class.isAssignableFrom(attr.getJavaType()))
        list.add(attr);
    }
    return list;
  }

  /**
   * True when the only key is the ROWID column.
   */
  boolean isRowIDPrimaryKey()
  {
    // The column is compared ignoring case, and a composite key never counts.
    return mPrimaryKeys.length == 1 &&
      EntityImpl.ORACLE_ROWID_COLUMN.equalsIgnoreCase(mPrimaryKeys[0].mColumnName);
  }

  AttributeDefImpl getOIDAttribute()
  {
    return mOIDAttribute;
  }

  boolean isOIDInPrimaryKey()
  {
    return mOIDAttribute != null && mOIDAttribute.isPrimaryKey();
  }

  /**
   * Index of the object table REF attribute, or -1.
   */
  int getRefAttrIndex()
  {
    // The first REF attribute in index order wins.
    for (int i = 0; i < mAttrAccessors.size(); i++)
    {
      if (((AttributeDefImpl)mAttrAccessors.get(i)).isObjectTableRef())
        return i;
    }
    return -1;
  }

  /**
   * A REF attribute that is not based on an object identifier is generated from the key.
   */
  boolean isRefPKBased()
  {
    return getRefAttrIndex() >= 0 && !isOIDInPrimaryKey();
  }

  boolean isUpdateChangedColumns()
  {
    return mUpdateChangedColumns;
  }

  boolean isAssociationAccessorRetained()
  {
    return mAssociationAccessorRetained;
  }

  public Class getRowClass()
  {
    // EntityImpl unless RowClass named a subclass.
    return mRowClass != null ? mRowClass : getEntityImplClass();
  }

  public boolean isUseGlueCode()
  {
    return mUseGlueCode;
  }

  Class getCollClass()
  {
    // EntityCache unless CollClass named a subclass.
    return mCollClass != null ? mCollClass : getEntityCacheClass();
  }

  int getEntityDefId()
  {
    return mEntityDefId;
  }

  private static Class getEntityImplClass()
  {
    // Resolved by name on first use and cached in a static field.
    return entityImplClass != null ? entityImplClass :
      (entityImplClass = ViewDefImpl.classForName("oracle.jbo.server.EntityImpl"));
  }

  private static Class getEntityCacheClass()
  {
    return entityCacheClass != null ? entityCacheClass :
      (entityCacheClass = ViewDefImpl.classForName("oracle.jbo.server.EntityCache"));
  }
}
