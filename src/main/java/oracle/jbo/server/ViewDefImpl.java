package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;

import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.DeadEntityAccessException;
import oracle.jbo.InvalidAttrKindException;
import oracle.jbo.InvalidObjNameException;
import oracle.jbo.JboException;
import oracle.jbo.NameClashException;
import oracle.jbo.NoDefException;
import oracle.jbo.NoObjException;
import oracle.jbo.PersistenceException;
import oracle.jbo.ReadOnlyViewObjectException;
import oracle.jbo.RowCreateException;
import oracle.jbo.StructureDef;
import oracle.jbo.VariableValueManager;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefNode;

public class ViewDefImpl extends RowDef implements StructureDef {

  // Fetch modes. -1 marks the static default as not yet determined.
  // 'setFetchMode(byte)' stores 2 (default) as 0 (as needed).
  static final byte FETCH_UNINITIALIZED = -1;
  static final byte FETCH_AS_NEEDED = 0;
  static final byte FETCH_ALL = 1;
  static final byte FETCH_DEFAULT = 2;

  /**
   * The following tables map the strings used in the XML metadata for
   * the special fetch modes and max fetch sizes to their constant values:
   *
   * FetchMode(bytes): FETCH_AS_NEEDED (0), FETCH_ALL (1), FETCH_DEFAULT (2)
   * MaxFetchSize(ints): MAX_FETCH_UNLIMITED (-1), MAX_FETCH_DEFAULT (-2)
   *
   * Constants for the map:
   */
  static final String XML_FETCH_AS_NEEDED = "FETCH_AS_NEEDED";
  static final String XML_FETCH_ALL = "FETCH_ALL";
  static final String XML_FETCH_DEFAULT = "FETCH_DEFAULT";

  static final int MAX_FETCH_UNLIMITED = -1;
  static final int MAX_FETCH_DEFAULT = -2;

  // Default fetch size, used when the metadata specifies no value.
  static final short DEFAULT_FETCH_SIZE = 1;

  /** Map of XML Strings to special fetch MODE values. */
  static final HashMap XML_FETCH_MODE_TABLE =
    new HashMap(5);

  /** Map of XML Strings to special fetch SIZE values. */
  static final HashMap XML_MAX_FETCH_SIZE_TABLE =
    new HashMap(5);

  /**
   * Constants for the fetch map follow
   */
  static final String XML_MAX_FETCH_UNLIMITED = "MAX_FETCH_UNLIMITED";
  static final String XML_MAX_FETCH_DEFAULT = "MAX_FETCH_DEFAULT";

  static {
    /*
     * Initialize the Hashmap containing special FetchMode values:
     * FETCH_AS_NEEDED FETCH_ALL FETCH_DEFAULT
     */
    XML_FETCH_MODE_TABLE.put(XML_FETCH_AS_NEEDED, new Byte(FETCH_AS_NEEDED));
    XML_FETCH_MODE_TABLE.put(XML_FETCH_ALL, new Byte(FETCH_ALL));
    XML_FETCH_MODE_TABLE.put(XML_FETCH_DEFAULT, new Byte(FETCH_DEFAULT));

    /*
     * Initialize the Hashmap containing special MaxFetchSize values.
     * MAX_FETCH_UNLIMITED and MAX_FETCH_DEFAULT
     */
    XML_MAX_FETCH_SIZE_TABLE.put(XML_MAX_FETCH_UNLIMITED,
                                 new Integer(MAX_FETCH_UNLIMITED));
    XML_MAX_FETCH_SIZE_TABLE.put(XML_MAX_FETCH_DEFAULT,
                                 new Integer(MAX_FETCH_DEFAULT));
  }
  /*
   * Flags for the generation of the select, from and where clauses
   */
  public static final int CLAUSE_GENERATE_RT  = 1;
  public static final int CLAUSE_ADDITIVE     = 2;

  private static final short[] NODETYPES_TEXT_CDATA = {
    org.w3c.dom.Node.TEXT_NODE, org.w3c.dom.Node.CDATA_SECTION_NODE
  };
  // Values of the Passivate setting in the XML metadata.
  private static final String XML_ENUM_PASSIVATE_ALL  = "All";
  private static final String XML_ENUM_PASSIVATE_NONE = "None";

  static final byte PASSIVATE_DEFAULT = 0;
  static final byte PASSIVATE_TRANISENTS_TOO = 1;
  static final byte PASSIVATE_DISABLED = 2;

  /**
   * Shared by all instances and set by the first constructor call.
   */
  private static byte mDefaultFetchMode =
    FETCH_UNINITIALIZED; // static default

  boolean mHasAllEOPKs = true;
  // entity usages of this view definition
  private ArrayList mEOInfoRefs = new ArrayList(4);
  oracle.jbo.server.ViewAttributeDefImpl[] mEORefAttrs;
  /*
   * Keeps track of whether any of the entity usages have discriminator columns
   */
  private boolean mEOHasDiscrColumns;
  /*
   * Map of Entity Defs to view attributes for notify changes posted on
   * Entity Objects
   */
  HashMap mEDefToVOAttrsMap;
  /*
   * Map of entity attributes to view attributes for notify changes
   * posted on Entity Objects
   */
  HashMap mEAttrToVOAttrsMap;

  /**
   * Holds the key names until resolveAttrs turns them into key flags, and is null afterwards.
   */
  ArrayList mKeyAttrs;
  ArrayList mAttrRefs = new ArrayList(20);

  /*
   * The following maps a view link accessor to the appropriate view link
   */
  HashMap mViewLinkAccessors = new HashMap(4);
  /**
   * Null once processViewLinkAccessors has run.
   */
  ArrayList
  mViewLinkAccessorList = new ArrayList(4); // maintain the ordering of the view link accessors
  EntityAssociationReference[] mEOAssocRefs;
  private String mQueryStr;
  private boolean mFullSql;
  private boolean mQueryThruEntity;
  // associated java implementation for the view row class
  Class mRowClass;
  // primary keys
  ArrayList mPrimaryKeys = new ArrayList(4);
  // an array which maps each view attribute index into the attr index and
  // entity reference index
  MapInfo mMapInfo[];
  // how many calculated attributes we found
  private int mCalcAttrCount;
  /**
   * How the SQL clauses should be generated (CLAUSE_GENERATE_RT,
   * CLAUSE_ADDITIVE).
   */
  int mSelectFlags;
  int mFromFlags;
  int mWhereFlags;
  String mSelect;
  String mFrom;
  String mWhere;
  private String mOrderBy;
  private String mOptimizerHint;
  private ArrayList mAssocBindVars;
  // passivation policy
  byte mPassivate;
  // enables/disables fetch ahead for the given view object
  private boolean mFetchAhead = true;
  private boolean mCallOut = true;
  /**
   * Recomputed by resolveAttrs.
   */
  private boolean mReadOnly = true;
  /*
   * This tells us if only a single VO is created based on this VO definition. False
   * means we allow multiple instances to be created.
   */
  private boolean mDefaultVO;
  // DEF_RESOLVE Flags
  static final int DEF_RESOLVE_EREFS_ATTRS = 0x01;
  static final int DEF_RESOLVE_DONE        = 0x02;
  /**
   * Bit set of the DEF_RESOLVE flags. DEF_RESOLVE_DONE alone means fully resolved.
   */
  int mDefResolved;
  /*
   * Indicate if the view link accessor implementations are resolved.
   */
  private boolean mViewLinksResolved;
  // the following is for temporary indexing by name
  private HashMap mTempEOInfoRefsVTable;
  /**
   * Dropped by processViewLinkAccessors.
   */
  private HashMap mTempAttrRefsVTable;
  /**
   * Next free attribute index while loading.
   */
  private int mTempAttrIndex;
  private int mNumInheritedAttrs;
  /**
   * Next free usage order index while loading.
   */
  private short mRefIndex;
  private short mNumInheritedERefs;
  // fetch mode of this view object
  private byte  mFetchMode;
  // fetch size of this view object
  private short mFetchSize = 1;
  // Max fetch size of this view object
  private int   mMaxFetchSize = -1;
  /*
   * Whether glue code is generated for a custom row class
   */
  private boolean mUseGlueCode = true;
  /*
   * Page iteration mode.
   */
  private int mIterMode = 1;
  /*
   * Flag to determine if accessor row sets need to be retained.
   */
  private boolean mViewLinkAccessorRetained;
  /*
   * Max number of rows to fetch per node.
   */
  private int  mMaxRowsPerNode = -1;
  /**
   * -1 means use the default, as for mMaxRowsPerNode.
   */
  private int  mMaxActiveNodes = -1;
  // For finderView VO's the jndiName in the env to lookup the home
  private String mEJBHomeJNDIName;
  /*
   * URL of the AppsProvider containing the EjbHome to use for this finderView.
   */
  private String mEJBAppProviderURL;
  /*
   * cached copy of the ejb home for this view def
   */
  private Object mEJBHome;
  /*
   * Flag to indicate if this VO def is for using with a ViewFinderImpl
   */
  private boolean mIsFinderView;
  /*
   * custom client proxy class name for this RowDef
   */
  private String mRowClientProxyClassName;
  private String mRowInterfaceName;
  // cache boolean to determining long data type.
  private boolean mHasLongDataType;

  /**
   * Pending associations, kept until processEntityAssociations turns them into references.
   */
  private ArrayList mTempEntityAssocs;



  protected ViewDefImpl() {
    // The static default is computed once, by the first instance, from the environment property.
    // It is matched after uppercasing against "AS.NEEDED", "ALL" and "DEFAULT". A missing or
    // unknown value gives FETCH_AS_NEEDED.
    if (mDefaultFetchMode == FETCH_UNINITIALIZED) {
      // this is the first VODef instantiated, check environment
      String fetchModeEnv =
        PropertyMetadata.ENV_FETCH_MODE.getProperty();

      if (fetchModeEnv == null) {
        // no environment override: use default of AS.NEEDED.
        mDefaultFetchMode = FETCH_AS_NEEDED;
      }
      else {
        // turn environment value to uppercase for matching:
        fetchModeEnv = fetchModeEnv.toUpperCase();

        if (fetchModeEnv.equals("AS.NEEDED")) {
          mDefaultFetchMode = FETCH_AS_NEEDED;
        }
        else if (fetchModeEnv.equals("ALL")) {
          mDefaultFetchMode = FETCH_ALL;
        }
        else if (fetchModeEnv.equals("DEFAULT")) {
          mDefaultFetchMode = FETCH_DEFAULT;
        }
        else {
          if (Diagnostic.isOn()) {
            Diagnostic.println("Fetch mode environment value [" +
                               fetchModeEnv + "] is not recognized");
          }
          mDefaultFetchMode = FETCH_AS_NEEDED;
        }
      }
      if (Diagnostic.isOn())
        Diagnostic.println("ViewObjectImpl's default fetch mode = " +
                           mDefaultFetchMode);
    }

    //Apply the applicable default fetch mode to this object:
    mFetchMode = mDefaultFetchMode;
    setAliasName("");
  }

  public ViewDefImpl(String name) {
    this();
    setName(name);
  }

  static ViewDefImpl findDefObjectNoSub(String pkgDotName) {
    // Same lookup as findDefObject except for the final flag passed to findMetaObject, which is
    // false here.
    return (ViewDefImpl)MetaObjectManager.findMetaObject(pkgDotName,
      11,
      viewDefImplClass!=null?viewDefImplClass:
      (viewDefImplClass = classForName("oracle.jbo.server.ViewDefImpl")), false);
  }

  public static ViewDefImpl findDefObject(String pkgDotName) {
    return (ViewDefImpl)MetaObjectManager.findMetaObject(pkgDotName,
      11,
      viewDefImplClass!=null?viewDefImplClass:
      (viewDefImplClass = classForName("oracle.jbo.server.ViewDefImpl")), true);
  }

  /**
   * Returns the attribute count of the named view definition, or 0 if it
   * is not found.
   */
  public static int getMaxAttrConst(String pkgDotName) {
    if (pkgDotName != null) {
      // getAttributeCount can register pending accessor stubs, so this lookup has side effects on
      // the definition.
      ViewDefImpl def = findDefObjectNoSub(pkgDotName);
      if (def != null)
        return def.getAttributeCount();
    }
    return 0;
  }

  protected AttributeDefImpl[] getAttributeDefImpls() {
    // Resolves the definition and the accessors first, so the returned array includes accessor
    // attributes. A new array is returned on each call.
    resolveDefObject();
    processViewLinkAccessors();
    return (ViewAttributeDefImpl[])mAttrRefs.
           toArray(new ViewAttributeDefImpl[mAttrRefs.size()]);
  }

  public AttributeDef[] getAttributeDefs() {
    return getAttributeDefImpls();
  }

  public AttributeDef findAttributeDef(String name) {
    AttributeDef def = lookupAttributeDef(name);
    if (def != null)
      return def;
    else {
      throw new NoDefException(131, name, this.getName());
    }
  }

  public AttributeDef lookupAttributeDef(String name) {
    // Names are compared with ==, so a match requires the stored attribute name to be the interned
    // string. name must not be null.
    String vName = name.intern();

    for (int i=0; i<mAttrRefs.size(); i++) {
      if (((ViewAttributeDefImpl)mAttrRefs.get(i)).getName() == vName) {
        return (AttributeDef)mAttrRefs.get(i);
      }
    }
    // resolve an unresolved accessor stub and remove it from the
    // mViewLinkAccessorList when it is looked up by name
    Object accessor = mViewLinkAccessors.get(vName);
    if (accessor != null && accessor instanceof TempViewLinkAccr) {
      if (accessor instanceof TempViewLinkAccr && mViewLinkAccessorList != null) {
        int pos = mViewLinkAccessorList.indexOf(vName);
        if (pos >= 0) {
          mViewLinkAccessorList.remove(pos);
        }
      }
      return resolveViewLinkAccessorAttribute((TempViewLinkAccr)accessor);
    }
    return null;
  }

  void setViewAttributeDefImpls(ViewAttributeDefImpl[] attrs) {
    // The array is copied into the existing list. The ArrayList overload below adopts the caller's
    // list instead.
    mAttrRefs.clear();

    for (int i = 0; i < attrs.length; i++) {
      mAttrRefs.add(attrs[i]);
    }
    // resolveDefObject does nothing when the definition is already resolved, so attributes set
    // afterwards are not resolved again.
    resolveDefObject();
  }

  void setViewAttributeDefImpls(ArrayList attrs) {
    mAttrRefs = attrs;
    resolveDefObject();
  }

  protected EntityReference[] getEntityReferences() {
    // Returns null, not an empty array, when there are no usages.
    if (mEOInfoRefs.size() == 0)
      return null;
    return (EntityReference[])mEOInfoRefs.toArray(new
      EntityReference[mEOInfoRefs.size()]);
  }

  public boolean isManageRowsByKey() {
    // rows are managed by key when the view has at least one entity usage
    return mEOInfoRefs.size() > 0;
  }

  protected EntityReference getEntityReference(String name) {
    for (int i = 0; i < mEOInfoRefs.size(); i++) {
      EntityReference relRef = (EntityReference)mEOInfoRefs.get(i);
      // Case-insensitive, and the first match wins.
      if (relRef.getName().equalsIgnoreCase(name))
        return relRef;
    }
    return null;
  }

  protected EntityReference getEntityReference(int index) {
    if (index < 0 || index >= mEOInfoRefs.size())
      return null;
    return (EntityReference)mEOInfoRefs.get(index);
  }

  void setEntityReferences(EntityReference[] entityRefs) {
    mEOInfoRefs.clear();

    for (int i = 0; i < entityRefs.length; i++) {
      EntityReference eRef = entityRefs[i];

      // Usages without an order index get their position. Every usage is reparented to this
      // definition.
      if (eRef.getOrderIndex() < 0)
        eRef.setOrderIndex(i);
      mEOInfoRefs.add(eRef);
      eRef.setParent(this);
      // The discriminator flag is only ever set here, never cleared, even though the list is.
      if (eRef.hasDiscrColumns())
        mEOHasDiscrColumns = true;
    }

  }

  ViewAttributeDefImpl[] getEntityReferenceAttributes() {
    processEntityAssociations();
    // Null when no associations have been processed.
    return mEORefAttrs;
  }

  EntityAssociationReference[] getEntityAssociationReferences() {
    return mEOAssocRefs;
  }

  void setEntityAssociationReferences(EntityAssociationReference[] refs) {
    mEOAssocRefs = refs;
  }

  StmtWithBindVars getQueryStmt(int noBindVars) {
    if (!isFullSql() && mQueryStr == null) {
      StringBuffer queryStr = new StringBuffer(100);
      queryStr.append("SELECT ");
      if (mOptimizerHint != null)
        queryStr.append("/*+ ").append(mOptimizerHint).append(" */ ");

      String s = getSelectClause();
      if (s != null && s.length() > 0)
        queryStr.append(s);

      queryStr.append(" FROM ");
      s = getFromClause();
      if (s != null && s.length() > 0)
        queryStr.append(s);

      StmtWithBindVars whereClause =
        getWhereClause(noBindVars);
      noBindVars = whereClause.mNoBindVars;

      // mWhere holds the same string that getWhereClause just returned.
      if (whereClause.mStmt.length() > 0)
        queryStr.append(" WHERE ").append(mWhere);

      if (mOrderBy != null && mOrderBy.length() > 0)
        queryStr.append(" ORDER BY ").append(mOrderBy);

      mQueryStr = queryStr.toString();
    }
    return new StmtWithBindVars(mQueryStr, noBindVars);
  }

  public String getQuery() {
    return mQueryStr;
  }

  // Set the query. A non-empty query makes this a full SQL (custom query)
  // definition.
  public void setQuery(String queryStr) {
    // The clauses are cleared so that they don't get out of sync with
    // the query string.
    setSelectClause(null);
    setFromClause(null);
    setWhereClause(null);

    // Enforce supplied query unless null or 0-length query passed
    if (queryStr != null && queryStr.trim().length() != 0) {
      setFullSql(true);
    }
    else {
      setFullSql(false);
    }

    // A null query clears the cache, so getQueryStmt rebuilds from the clauses. Any non-null value
    // is returned by getQueryStmt as stored.
    mQueryStr = queryStr;
  }

  public void setQueryHint(String hint) {
    mOptimizerHint = hint;
  }

  /**
   * Returns the optimizer hint used in the generated query.
   */
  public String getQueryHint() {
    return mOptimizerHint;
  }

  int getEntityIndex(EntityReference entityRef) {
    for (int i = 0; i < mEOInfoRefs.size(); i++) {
      EntityReference ref = (EntityReference)mEOInfoRefs.get(i);
      if (ref == entityRef)
        return i;
    }
    return -1;
  }

  int getEntityDefCount() {
    return mEOInfoRefs.size() ;
  }

  EntityDefImpl getEntityDef(int index) {
    return ((EntityReference)mEOInfoRefs.get(index)).getEntityDef();
  }

  EntityDefImpl[] getEntityDefs() {
    int count = getEntityDefCount();
    if (count == 0)
      return null;

    EntityDefImpl[] defs = new EntityDefImpl[count];
    for (int i = 0; i < count; i++)
      defs[i] = getEntityDef(i);
    return defs;
  }

  EntityDefImpl getEntityDef(String name) {
    int edcnt = getEntityDefCount();
    for (int i = 0; i < edcnt; i++) {
      EntityDefImpl eDefImpl = getEntityDef(i);
      if (eDefImpl.getFullName().equalsIgnoreCase(name)) {
        return eDefImpl;
      }
    }
    return null;
  }

  MapInfo[] getMapInfo() {
    // Built lazily once and not rebuilt when attributes change later.
    if (mMapInfo == null)
      createMap();
    return mMapInfo;
  }

  public int getCalculatedAttributeCount() {
    if (mMapInfo == null)
      createMap();
    return mCalcAttrCount;
  }

  AttributeDefImpl[] getPrimaryKeys() {
    return (AttributeDefImpl[])mPrimaryKeys.
           toArray(new AttributeDefImpl[mPrimaryKeys.size()]);
  }

  /*
    Registers the not yet resolved view link accessors as attributes
    and adds the number of newly registered ones to the attribute count.
   */
  public int getAttributeCount() {
    // Repeated calls may add fewer or no stubs, and after the accessors are resolved
    // prepareViewLinkAccessors returns 0.
    int newlyAdded = prepareViewLinkAccessors();
    return mAttrRefs.size() + newlyAdded;
  }

  public AttributeDef getAttributeDef(int index) {
    resolveDefObject();
    processViewLinkAccessors();
    return (AttributeDef)mAttrRefs.get(index);
  }

  public void setRowClass(Class rowClass) {
    mRowClass = rowClass;
  }

  public Class getRowClass() {
    return  this.mRowClass != null ? mRowClass : 
                                     (viewRowImplClass != null ? viewRowImplClass : (viewRowImplClass =
              classForName("oracle.jbo.server.ViewRowImpl")));
  }
  public String getRowClientProxyClassName() {
      return mRowClientProxyClassName;
  }
  
  protected void setRowClientProxyClassName(String clientProxyClassName) {
      mRowClientProxyClassName = clientProxyClassName;
  }

  public String getRowInterfaceName() {
      return mRowInterfaceName;
  }
    
  protected void setRowInterfaceName(String rowInterfaceName) {
      mRowInterfaceName = rowInterfaceName;
  }
  
  protected String getEffectiveRowClientProxyClassName() {
      if (mRowClientProxyClassName != null) {
          return mRowClientProxyClassName;
      }

      ViewDefImpl baseDef = (ViewDefImpl) this.getBaseDefObject();
      if (baseDef != null) {
          return baseDef.getEffectiveRowClientProxyClassName();
      }

      return null;
    }
  

  /*
    In the following op, entityIndex tells us where the data should go.
    entityObjects is an array which holds the entities given for the new row.
   */
  ViewRowImpl newInstance(int[] entityIndex, EntityImpl[] entityObjects,
                          ViewObjectImpl component, ViewRowSetImpl rowSet,
                          AttributeList ot) {
    // Read-only view objects are rejected before any row object is created.
    if (component.isReadOnly())
      throw new ReadOnlyViewObjectException(component.getName());

    ViewRowImpl row = createBlankInstance(entityIndex, entityObjects, component,
                                          rowSet.getQueryCollection(),
                                          null /*discrResultSet*/, ot,
                                          true /*init defaults*/);
    for (int i = 0; i < row.getEntityCount(); i++) {
      boolean doDefault = true;
      // Usage 0 always takes part in an insert. Later usages that are not insert participants are
      // detached from the new row instead of being defaulted.
      if ( (i > 0) && !getEntityReference(i).isInsertParticipant()) {
        row.updateReference(i, null /*eoImpl*/);
      }
      else { // Don't call "initDefaults()" for an entity that was given
        // in the parameters. This can be given either with an index array
        // or a 1:1 array:
        if (entityIndex != null) {
          // entityIndex[j] names the usage that entityObjects[j] belongs to. Example: entityIndex
          // {2} with entityObjects {eo} skips the defaults of usage 2 only. Without an index
          // array, entityObjects is read positionally.
          for (int j = 0; j < entityIndex.length; j++) {
            if ( (entityIndex[j] == i) && entityObjects[j] != null) {
              doDefault = false;
              break;
            }
          }
        }
        else if (entityObjects != null && entityObjects.length > i &&
                 entityObjects[i] != null) {
          doDefault = false;
        }
        if (doDefault) {
          row.getEntity(i).initDefaults();
        }
      }
    }
    // Row-level defaults run after the defaults of every entity.
    row.initDefaults();
    return row;
  }

  /*
    This is the standard way to create an instance of a View Row from a
    ResultSet. The ResultSet is only passed on when there are discriminator
    columns.
   */
  ViewRowImpl createInstanceFromResultSet(ViewObjectImpl component,
                                          QueryCollection coll, ResultSet rset) {

    ViewRowImpl row = null;
    // The result set is passed on only when a usage has discriminator columns.
    row = createBlankInstance(null, null, component, coll,
                              mEOHasDiscrColumns ? rset : null,
                              null /*cData*/, false /*doDefaults*/);

    if (row != null) {
      row.populate(rset);

      try {
        row.entityCacheAdd();
      }
      catch (DeadEntityAccessException deae) {
        // the row is skipped if its entity was deleted
        if (Diagnostic.isOn() && coll.isRangePaging()) {
          Diagnostic.println("*** Ignore deleted row error for range query.");
        }
        // Returns null when the row's entity was deleted, so callers must skip null rows.
        return null;
      }

    }
    return row;
  }

  /**
   * Same as the three-argument form but never adds the row to the entity cache.
   */
  ViewRowImpl createInstanceFromResultSet(ViewObjectImpl component,
                                          QueryCollection coll, ResultSet rset,
                                          boolean noEntityCacheAddYet) {

    ViewRowImpl row = null;
    row = createBlankInstance(null, null, component, coll,
                              mEOHasDiscrColumns ? rset : null,
                              null /*cData*/, false /*doDefaults*/);
    if (row != null) {
      row.populate(rset);
    }
    return row;
  }

  ViewRowImpl createBlankInstance(int[] entityIndex, EntityImpl[] entityObjects,
                                  ViewObjectImpl component,
                                  QueryCollection collection, ResultSet rset,
                                  AttributeList ot, boolean doDefaults) {
    try {
      // A plain ViewRowImpl is used when no row class is set. Otherwise the current row class,
      // possibly the glue class, is instantiated reflectively, and instantiation failures become
      // RowCreateException.
      return ( (mRowClass == null) ? new ViewRowImpl() :
              (ViewRowImpl)getRowClass().newInstance()).
        init(entityIndex, entityObjects, this, collection, rset, ot, doDefaults);
    }
    catch (InstantiationException e) {
      throw new RowCreateException(false, component.getName(), e);
    }
    catch (IllegalAccessException e) {
      throw new RowCreateException(false, component.getName(), e);
    }
  }

  public void setComponentClass(Class cls) {
    mComponentClass = cls;
  }

  public Class getComponentClass() {
    return  this.mComponentClass != null ? mComponentClass : 
                                           (viewObjectImplClass != null ? viewObjectImplClass : (viewObjectImplClass =
              classForName("oracle.jbo.server.ViewObjectImpl")));
  }

  // Return the full attribute name that would be used in SQL.
  // This is the combo of the entity usage name and the attribute name
  String getFullAttributeDefImplName(int viewAttributeDefImplNum) {
    return getFullAttributeDefImplName( (ViewAttributeDefImpl)mAttrRefs.get(
      viewAttributeDefImplNum));
  }

  // Return the full attribute name that would be used in SQL.
  // This is the combo of the entity usage name and the attribute name
  String getFullAttributeDefImplName(ViewAttributeDefImpl attr) {
    // Only valid for entity attributes. Example: usage E and entity attribute Sal give "E.Sal",
    // which uses the attribute name, not its column name.
    return attr.getEntityReference().getName() + "." +
           attr.getAttributeDefImpl().getName();
  }

  public int getSelectClauseFlags() {
    return mSelectFlags;
  }

  public void setSelectClauseFlags(int flags) {    
    if (mSelectFlags != flags)
    {
        // The cached clause is cleared only when the generate flag turns on for a non-full-SQL
        // definition. Turning it off keeps the generated text. The cached mQueryStr is not cleared
        // either way.
        boolean wasHasSubclause = (mSelectFlags & CLAUSE_GENERATE_RT) != 0;
        boolean hasSubclause = (flags & CLAUSE_GENERATE_RT) != 0;        
        mSelectFlags = flags;
        if ( !isFullSql() && !wasHasSubclause && hasSubclause )
        {
            mSelect = null; // FORCE RE-GENERATE CLAUSE
        }
    }
  }

  public int getFromClauseFlags() {
    return mFromFlags;
  }

  public void setFromClauseFlags(int flags) {    
    if (mFromFlags != flags)
    {
        // Same rule as setSelectClauseFlags.
        boolean wasHasSubclause = (mFromFlags & CLAUSE_GENERATE_RT) != 0;
        boolean hasSubclause = (flags & CLAUSE_GENERATE_RT) != 0; 
        mFromFlags = flags;
        if ( !isFullSql() && !wasHasSubclause && hasSubclause )
        {
            mFrom = null; // FORCE RE-GENERATE CLAUSE
        }
    }
  }

  public int getWhereClauseFlags() {
    return mWhereFlags;
  }

  public void setWhereClauseFlags(int flags) {
    if (mWhereFlags != flags)
    {
        // Same rule as setSelectClauseFlags.
        boolean wasHasSubclause = (mWhereFlags & CLAUSE_GENERATE_RT) != 0;
        boolean hasSubclause = (flags & CLAUSE_GENERATE_RT) != 0; 
        mWhereFlags = flags;
        if ( !isFullSql() && !wasHasSubclause && hasSubclause )
        {
            mWhere = null; // FORCE RE-GENERATE CLAUSE
        }
    }
  }

  public String getSelectClause() {
    // The result is cached, including "" when nothing is generated. Because buildDefaultSelect
    // returns null for an empty list, that case is rebuilt on every call.
    if (mSelect == null)
    {
        boolean genSelect = !isFullSql() && 
                            (mSelectFlags & CLAUSE_GENERATE_RT) != 0 &&
                            getEntityDefCount() > 0; // No select if no entities!
        if ( genSelect )
          mSelect = buildDefaultSelect(getAttributeDefs());
        else
          mSelect = "";
    }
    return mSelect;
  }

  public void setSelectClause(String Select) {
    mSelect = Select;
  }

  public String getFromClause() {
    if (mFrom == null)
    {
        boolean genFrom = !isFullSql() && 
                          (mFromFlags & CLAUSE_GENERATE_RT) != 0 &&
                          getEntityDefCount() > 0; // No from if no entities!
        if ( genFrom )
            mFrom = buildDefaultFrom();
        else
            mFrom = "";
    }
    return mFrom;
  }

  public void setFromClause(String From) {
    mFrom = From;
  }

  protected StmtWithBindVars getWhereClause(int noBindVars) {
    if (mWhere == null)
    {
        // At least two usages are needed, since the generated WHERE clause only joins usages
        // through their associations.
        boolean genWhere = !isFullSql() && 
                           (mWhereFlags & CLAUSE_GENERATE_RT) != 0 &&
                           getEntityDefCount() > 1; // No join without a second entity
        if ( genWhere )
          mWhere = buildDefaultWhere();
        else
          mWhere = "";
    }
    // The bind variable count passes through unchanged.
    return new StmtWithBindVars(mWhere, noBindVars);
  }

  public void setWhereClause(String Where) {
    mWhere = Where;
  }

  public String getOrderByClause() {
    return mOrderBy;
  }

  public void setOrderByClause(String Order) {
    mOrderBy = Order;
  }

  /**
   * Builds one MapInfo per attribute: an attribute index within the entity plus a usage index, or
   * a running calculated index with usage index -1. Kinds 0 and 1 always map to their usage; if
   * that usage is not in mEOInfoRefs, the usage index ends up equal to the usage count. Kind 3
   * maps to the entity only when its usage belongs to this view. Example: attributes [entity,
   * calculated, entity, calculated] get calculated indexes 0 and 1, and mCalcAttrCount becomes 2.
   */
  private void createMap() {
    MapInfo[] map = new MapInfo[mAttrRefs.size()];
    int calcCount = 0;
    ViewAttributeDefImpl attr;
    AttributeDefImpl attrDef;
    int entityIndex; // attribute index within its entity, or calculated index
    int defRefIndex; // entity reference index within the view

    for (int i = 0, cnt = mAttrRefs.size(); i < cnt; i++) {
      attr = (ViewAttributeDefImpl)mAttrRefs.get(i);

      attrDef = attr.getAttributeDefImpl();

      switch (attrDef != null ? attrDef.getAttributeKind() : -1) {
      case 0:
      case 1: {
        int refCount = mEOInfoRefs.size();
        int refIdx;
        for (refIdx = 0; refIdx < refCount &&
             mEOInfoRefs.get(refIdx) != attr.getEntityReference(); refIdx++) {}
        defRefIndex = refIdx;
        entityIndex = attrDef.getIndex();
        break;
      }
      case 3: {
        // mapped to the entity only if its usage belongs to this view
        int refCount = mEOInfoRefs.size();
        int refIdx;
        for (refIdx = 0; refIdx < refCount &&
             mEOInfoRefs.get(refIdx) != attr.getEntityReference(); refIdx++) {}
        if (refIdx < refCount) {
          defRefIndex = refIdx;
          entityIndex = attrDef.getIndex();
        }
        else {
          defRefIndex = -1;
          entityIndex = calcCount++;
        }
        break;
      }
      case -1:
      case 2:
      case 6:
        defRefIndex = -1;
        entityIndex = calcCount++; // compute which calculated index it is
        break;
      default:
        // Attribute kinds other than -1 and 0 to 3 and 6 are rejected.
        throw new InvalidAttrKindException(attr.getName());
      } // end switch

      map[i] = new MapInfo(entityIndex, defRefIndex);
    } // end for
    mCalcAttrCount = calcCount;
    mMapInfo = map;
  }

  private String entityAssociationsToSQL() {

    if (mEOAssocRefs == null || mEOAssocRefs.length == 0) {
      return "";
    }

    int i, k;
    int joinCount = 0;
    StringBuffer s = new StringBuffer();
    for (i = 0; i < mEOAssocRefs.length; i++) {

      EntityAssociation assoc =
        mEOAssocRefs[i].getEntityAssociation();

      // Each association adds one equality per attribute pair, all joined with AND. Example:
      // usages E and D joined on DEPTNO give "E.DEPTNO = D.DEPTNO". The two attribute arrays are
      // indexed in step.
      String p1 = mEOAssocRefs[i].getEntityReference().getName() + ".";
      String p2 =
        mEOAssocRefs[i].getOtherEntityReference().getName() + ".";
      AttributeDefImpl[] a1 = assoc.getAttributeDefImpls();
      AttributeDefImpl[] a2 = assoc.getOtherAttributeDefImpls();

      for (k = 0; k < a1.length; k++) {
        if (joinCount++ > 0)
          s.append(" AND ");
        s.append(p1).append(a1[k].getColumnName()).append(" = ").
          append(p2).append(a2[k].getColumnName());
      }

    }

    return s.toString();
  }

  // The default from clause lists the sources of all entity usages.
  public String buildDefaultFrom() {
    // Example: usages E on EMP and D on DEPT give "EMP E, DEPT D", plus any intersection source
    // appended after a usage that is the target of its first association.
    EntityReference[] entityRefs = getEntityReferences();
    StringBuffer s = new StringBuffer();

    if (entityRefs == null || entityRefs.length == 0)
      return "";

    // Associations must be processed first, so each usage's association list is filled.
    processEntityAssociations();

    String entitySrc;
    EntityReference entity;

    int k;
    int referenceCount = 0;

    k = 0;
    do {
      if (referenceCount++ > 0)
        s.append(", ");
      entity = entityRefs[k];
      entitySrc = entity.getEntityDef().getSource();

      s.append(entitySrc).append(" ").append(entity.getName());

      ArrayList entityAssocs = entity.getAssociationReferencesList();

      if (entityAssocs != null && entityAssocs.size() > 0) {
        EntityAssociationReference entityAssoc =
          (EntityAssociationReference)entityAssocs.get(0);
        // Add the intersection source when this usage is the target
        // of the association.
        if (entityAssoc != null &&
            entityAssoc.getOtherEntityReference() == entity) {

          AssociationEnd otherEnd =
            entityAssoc.getEntityAssociation().findEndByName(entityAssoc.
              getOtherEndName());

          if (otherEnd != null)
            otherEnd.appendIntersectFrom(s);

        }

      }

    }
    while (++k < entityRefs.length);
    return s.toString();
  }

  private String buildDefaultWhere() {
    processEntityAssociations();
    return entityAssociationsToSQL();
  }

  private void addToAssocBindVars(EntityReference ref, AttributeDefImpl[] attrs) {
    if (attrs == null)
      return;
    String refName = ref.getName() + ".";
    for (int i = 0; i < attrs.length; i++) {
      mAssocBindVars.add(refName + attrs[i].getName());
    }
  }

  /**
   * This method returns the fetching mode of this view object. A view object's
   * fetch mode is either FETCH_AS_NEEDED or FETCH_ALL. In AS_NEEDED mode, the
   * rows are fetched only as they are needed. In FETCH_ALL mode, the
   * entire result set is fetched.
   */
  public byte getFetchMode() {
    return mFetchMode;
  }

  /**
   *This method sets the fetch mode for a view object. The method getFetchMode
   * describes these fetch modes in detail.
   *@param fetchMode FETCH_AS_NEEDED, FETCH_ALL or FETCH_DEFAULT
   */
  public void setFetchMode(byte fetchMode) {
    switch (fetchMode) {
    case FETCH_AS_NEEDED:
    case FETCH_ALL:
      mFetchMode = fetchMode;
      break;
    case FETCH_DEFAULT:
      // the default mode is stored as "as needed"
      mFetchMode = FETCH_AS_NEEDED;
      break;
    default:
      // Values other than 0, 1 and 2 are rejected.
      throw new IllegalArgumentException();
    }
  }

  /**
   * This method returns the fetching size of this view object. A view object's
   * fetch size is an integer >= 1.
   */
  public short getFetchSize() {
    return mFetchSize;
  }

  /**
   *This method sets the fetch size for a view object.
   * @param fetchSize an integer "size" > 0.
   */
  public void setFetchSize(short fetchSize) {
    // Values must be at least 1, so the range is 1 to 32767.
    if (fetchSize <= 0) {
      throw new IllegalArgumentException();
    }
    else {
      mFetchSize = fetchSize;
    }
  }

  /**
   * This method returns the maximum number of rows to fetch at runtime.
   * A view object's  max fetch size is an integer >= -1.
   * -1 means unlimited, 0 means no rows should ever be fetched at runtime.
   */
  public int getMaxFetchSize() {
    return mMaxFetchSize;
  }

  /**
   *This method sets the max fetch size for a view object.
   * [getMaxFetchSize() describes the options.]
   * @param maxSize an integer >= -1.
   */
  public void setMaxFetchSize(int maxSize) {
      // Values below -1 are rejected. -1 means unlimited and 0 means no rows.
      if (maxSize < MAX_FETCH_UNLIMITED) {
          throw new IllegalArgumentException();
      }
      else {
          mMaxFetchSize = maxSize;
      }
  }

  /**
   * Returns whether glue code is generated for a custom row class.
   */
  public boolean isUseGlueCode() {
    return mUseGlueCode;
  }

  /**
   * Sets whether glue code is generated for a custom row class.
   */
  public void setUseGlueCode(boolean val) {
    mUseGlueCode = val;
  }

  public void setMaxRowsPerNode(int max) {
    mMaxRowsPerNode = max;
  }

  public int getMaxRowsPerNode() {

    // a negative value means use the ViewObjectImpl default,
    // otherwise the value is at least 5
    if (mMaxRowsPerNode < 0) {
      return ViewObjectImpl.mDefaultMaxRowsPerNode;
    }
    else {
      // Example: 3 becomes 5, 10 stays 10, and any negative value gives the ViewObjectImpl
      // default.
      return (mMaxRowsPerNode < 5) ? 5 : mMaxRowsPerNode;
    }
  }

  public void setMaxActiveNodes(int max) {
    mMaxActiveNodes = max;
  }

  public int getMaxActiveNodes() {
    // if Def's Value is set, use it (at least 2).
    // Otherwise use the ViewObjectImpl default when ViewObjectImpl.mUsePersColl
    // is set, else -1.
    if (mMaxActiveNodes < 0) {
      return !ViewObjectImpl.mUsePersColl ? -1 :
        ViewObjectImpl.mDefaultMaxActiveNodes;
    }
    else {
      // Example: 1 becomes 2. A negative value gives -1 unless ViewObjectImpl.mUsePersColl is set.
      return (mMaxActiveNodes < 2) ? 2 : mMaxActiveNodes;
    }
  }

  void setCallOut(boolean callOut) {
    mCallOut = callOut;
  }

  boolean getCallOut() {
    return mCallOut;
  }
  protected boolean hasPrimaryEntity() {
    return mEOInfoRefs.size() > 0;
  }

  protected void finishedLoading() {
    if (mUseGlueCode) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("ViewDef: " + getFullName() + " using glue class");
      }
      generateGlueClass();
    }
  }

  static ViewDefImpl loadFromXML(DefElement elem) {
    ViewDefImpl def;
    // DefClass names a custom subclass, looked up relative to ViewDefImpl. Any failure to create
    // it becomes PersistenceException 26000 with the cause in its details.
    String defClass = elem.readString("DefClass");
    if (defClass != null)
    {
        Class objClass = viewDefImplClass != null ? viewDefImplClass :
          (viewDefImplClass = classForName("oracle.jbo.server.ViewDefImpl"));
        Class customClass = JBOClass.findCustomClass(defClass, objClass);
        try 
        {   
            def = (ViewDefImpl)customClass.newInstance();
        }
        catch (Exception e)
        {
            PersistenceException je = new PersistenceException("26000", (Object[]) null);
            je.addToDetails(e);
            throw je;
        }    
    }
    else
        def = new ViewDefImpl();

    def.loadFromXML(elem, def, null);
    def.resolveDefObject();
    return def;
  }

  protected void resolveReferences() {
    // Accessors are bound only for a custom row class without glue code.
    if (mUseGlueCode || mRowClass == null)
      return;

    for (int i = 0; i < mAttrRefs.size(); i++) {
      ((ViewAttributeDefImpl)mAttrRefs.get(i)).initAccessors(mRowClass);
    }
  }

  private void generateGlueClass() {

    if (mRowClass == null) {
      return;
    }
    // Glue code is only needed if the user specified a RowClass that is different
    // from the default of ViewRowImpl
    if (mRowClass == (viewRowImplClass != null ? viewRowImplClass :
                        (viewRowImplClass = classForName("oracle.jbo.server.ViewRowImpl")))) {
      return;
    }
    // A glue class already loaded by the row class's loader is reused instead of being generated
    // again.
    String name = mRowClass.getName() + "__Glue__";
    Class glueCls = GlueCodeGen.loadClass(name, mRowClass.getClassLoader());
    if (glueCls != null) {
      mRowClass = glueCls;
      return;
    }

    ArrayList getArray = new ArrayList(10);
    ArrayList getIndexArray = new ArrayList(10);
    ArrayList getTypeArray = new ArrayList(10);
    ArrayList setArray = new ArrayList(10);
    ArrayList setIndexArray = new ArrayList(10);
    ArrayList setTypeArray = new ArrayList(10);
    for (int i = 0; i < mAttrRefs.size(); i++) {
      ViewAttributeDefImpl attr = (ViewAttributeDefImpl)mAttrRefs.get(i);
      String getName = "get" + attr.getName();
      Class type = attr.getJavaType();

      // Collect the getters and setters declared in the custom row class
      if (JboNameUtil.findMethod(mRowClass, getName, new Class[]{}, (
                                 viewRowImplClass!=null?viewRowImplClass:
                                 (viewRowImplClass = classForName("oracle.jbo.server.ViewRowImpl"))))!= null)
      {
        getArray.add(getName);
        getIndexArray.add( new Integer(attr.getIndex()));
        getTypeArray.add(type);
      }
      String setName = "set" + attr.getName();
      if (JboNameUtil.findMethod(mRowClass, setName, new Class[]
                                 {type},
                                 (viewRowImplClass!=null?viewRowImplClass:
                                  (viewRowImplClass = classForName("oracle.jbo.server.ViewRowImpl")))) != null) {
        setArray.add(setName);
        setIndexArray.add( new Integer(attr.getIndex()));
        setTypeArray.add(type);
      }

    }
    // The get and set arrays are parallel: entry i of the name, index and type arrays describes
    // the same attribute.
    String[] getMethods = new String[getArray.size()];
    int[] getAttrs = new int[getIndexArray.size()];
    Class[] getTypes = new Class[getTypeArray.size()];
    String[] setMethods = new String[setArray.size()];
    int[] setAttrs = new int[setIndexArray.size()];
    Class[] setTypes = new Class[setTypeArray.size()];
    getArray.toArray(getMethods);
    for (int i = 0; i < getIndexArray.size(); i++) {
      getAttrs[i] = ( (Integer)getIndexArray.get(i)).intValue();
    }
    getTypeArray.toArray(getTypes);
    setArray.toArray(setMethods);
    for (int i = 0; i < setIndexArray.size(); i++) {
      setAttrs[i] = ( (Integer)setIndexArray.get(i)).intValue();
    }
    setTypeArray.toArray(setTypes);
    Class gluecls = GlueCodeGen.generateClass(name,
                                              mRowClass.getName(),
                                              "getAttrInvokeAccessor",
                                              getMethods,
                                              getAttrs,
                                              getTypes,
                                              "getAttributeInternal",
                                              "setAttrInvokeAccessor",
                                              setMethods,
                                              setAttrs,
                                              setTypes, "setAttributeInternal",
                                              mRowClass.getClassLoader());
    // From now on the row class is the generated glue class. createBlankInstance instantiates it.
    mRowClass = gluecls;
  }

  static ViewDefImpl loadFromXML(DefElement elem, ViewDefImpl def,
                                 String name) {

    try {
      if (name == null)
        name = elem.readString("Name");
      String extName = elem.readString("Extends");
      if (extName != null && extName.length() > 0) {
        DefElement delem = MetaObjectManager.loadBaseElement(extName);
        // The base element is loaded into this same def object first, recursively, with the
        // extending name passed down. So the base's usages, attributes and keys become the
        // inherited part and the outermost name wins.
        def = loadFromXML(delem, def, name);
        // the extending definition has to be resolved again
        def.mDefResolved = 0;
        // Everything loaded so far is treated as inherited. This makes new attributes get indexes
        // after the base's, and the count also reserves indexes for pending view link accessor
        // stubs.
        def.mTempAttrIndex=def.getAttributeCount();
        ViewDefImpl bdef = findDefObjectNoSub(extName);
        if (name != null)
          def.setName(name);

        def.setBaseDefObject(bdef);
      }
      else {
        if (name != null)
          def.setName(name);
      }

      def.setMessageBundleClass(elem.readClassName("MsgBundleClass"));

      def.setFullSql(elem.readBoolean("CustomQuery"));
      // Load the entity usages first, in the order they are declared
      ArrayList entityUsages = elem.getChildrenList("EntityUsage");
      // Entity usages must be loaded before the attributes, because doAddEntityAttribute looks up
      // the usage by name in the temp table and throws NoObjException if it is absent.
      int size = entityUsages == null ? 0 : entityUsages.size();
      EntityReference[] eRefs = new EntityReference[size];
      for (int i = 0; i < size; i++)
        def.loadEntityReference((DefElement)entityUsages.get(i));
      
      // Binding style of the bind variables: "Oracle", "OracleName" or default
      String styleString1 = elem.readString("BindingStyle");
      // "Oracle" maps to 1, "OracleName" to 2, and anything else or a missing value to 0.
      int style = 0;
      
      if (styleString1 != null)
      {
        if (styleString1.equals("Oracle"))
          style = 1;
        else if (styleString1.equals ("OracleName"))
          style = 2;
        else
          style = 0;      
      }

      def.setBindingStyle (style);
      
      String maxRowsPerNode = elem.readString("MaxRowsPerNode");
      if (maxRowsPerNode != null) {
        // A non-numeric value throws NumberFormatException. The outer catch wraps it as
        // PersistenceException 26000.
        def.setMaxRowsPerNode(new Integer(maxRowsPerNode).intValue());
      }
      String maxActiveNodes = elem.readString("MaxActiveNodes");
      if (maxActiveNodes != null) {
        def.setMaxActiveNodes( (new Integer(maxActiveNodes)).intValue());
      }

      String queryStmt = null;

      if (def.isFullSql()) {
        /*
          Load the user defined query
         */
        DefElement query = null;
        ArrayList children = elem.getChildrenList();
        for (int i = 0, n = children.size(); i < n; i++) {
          query = (DefElement)children.get(i);
          if (query.getNodeName().equals("SQLQuery"))
            break;
        }
        if (query != null) {
          ArrayList texts = query.getChildrenList(NODETYPES_TEXT_CDATA);
          int count = texts.size();
          if (count > 0) {
            // Only the last text or CDATA child is used, so a query split across several text
            // nodes keeps just its final piece.
            DefNode node = (DefNode)texts.get(count - 1);
            queryStmt = node.getNodeValue();
          }
        }
        // Get rid of the leading line breaks
        if (queryStmt != null) {
          int i;
          // Leading CR/LF characters are counted, and the rest is trimmed only if at least one was
          // found. Example: "\n\n  SELECT 1 \n" becomes "SELECT 1", while "  SELECT 1" is kept
          // unchanged.
          for (i = 0; i < queryStmt.length(); i++){
            char c = queryStmt.charAt(i);
            if (!((c == '\n') || (c == '\r'))){
              break;
            }
          }
          if (i > 0) {
            queryStmt = queryStmt.substring(i).trim();
          }
          def.setQuery(queryStmt);
        }
      }
      else {
        // Clearing the cached query makes getQueryStmt build it from the clauses.
        def.mQueryStr = null;
        int selectFlags = elem.readInt("SelectListFlags");
        // Flags are applied before the clauses are stored. Turning the generate flag on clears a
        // clause, so the reverse order would drop a clause set just before.
        def.setSelectClauseFlags(selectFlags);
        int fromFlags = elem.readInt("FromListFlags");
        def.setFromClauseFlags(fromFlags);
        int whereFlags = elem.readInt("WhereFlags");
        def.setWhereClauseFlags(whereFlags);
        String clause;
        clause = elem.readString("SelectList");
        // If CLAUSE_GENERATE_RT was not set, the stored clause is used.
        // Otherwise the runtime builds it.
        if (clause != null && ( (selectFlags & CLAUSE_GENERATE_RT) == 0)) {
          // A stored clause is used only when the generate flag is off. Otherwise the clause stays
          // null and is built lazily by getSelectClause.
          def.setSelectClause(clause);
        }

        // Same as with the select list.
        clause = elem.readString("FromList");
        if (clause != null && ( (fromFlags & CLAUSE_GENERATE_RT) == 0)) {
          def.setFromClause(clause);
        }

        // Same as with the select list.
        clause = elem.readString("Where");
        if (clause != null && ( (whereFlags & CLAUSE_GENERATE_RT) == 0)) {
          def.setWhereClause(clause);
        }
      }

      String s = elem.readString("OrderBy");
      if (s != null)
        def.setOrderByClause(s);

      s = elem.readString("QueryHint");
      if (s != null)
        def.setQueryHint(s);

      def.loadProperties(elem);

      // Custom classes for the view object and the view row
      s = elem.readString("ComponentClass");
      if (s != null)
        def.setComponentClass(JBOClass.findCustomClass(s,(viewObjectImplClass!=null?viewObjectImplClass:
                                  (viewObjectImplClass = classForName("oracle.jbo.server.ViewObjectImpl")))));
      s = elem.readString("RowClass");
      if (s != null)
        def.setRowClass(JBOClass.findCustomClass(s,(viewRowImplClass!=null?viewRowImplClass:
                                            (viewRowImplClass = classForName("oracle.jbo.server.ViewRowImpl")))));

      def.setComponentInterfaceName(elem.readString("ComponentInterface"));
      def.setClientProxyClassName(elem.readString("ClientProxyName"));
      
      def.setRowClientProxyClassName(elem.readString("ClientRowProxyName"));
      def.setRowInterfaceName(elem.readString("RowInterface"));

      // Fetch-mode:
      String fetchMode = null;
      if ( (fetchMode = elem.readString("FetchMode")) != null) {
        try {
          // Only the names FETCH_AS_NEEDED, FETCH_ALL and FETCH_DEFAULT are accepted. Any other
          // name, or any failure while setting the mode, becomes PersistenceException 26005.
          def.setFetchMode( ( (Byte)XML_FETCH_MODE_TABLE.get(fetchMode)));
        }
        catch (Exception e) {
          throw new PersistenceException("26005", (Object[]) null);
        }
      }

      // Fetch-size:
      String fetchSize = null;
      if ( (fetchSize = elem.readString("FetchSize")) != null) {
        try {
          // The value must parse as a short and be greater than 0. Otherwise PersistenceException
          // 26006 is thrown.
          def.setFetchSize(Short.parseShort(fetchSize));
        }
        catch (Exception e) {
          throw new PersistenceException("26006", (Object[]) null);
        }
      }

      // Max Fetch Size:
      String maxFetchSize = null;
      if ( (maxFetchSize = elem.readString("MaxFetchSize")) != null) {
        try {
          // A special name from the table is used first; any other text is parsed as an integer. A
          // failure in either path becomes PersistenceException 26007.
          Integer maxSize = (Integer)XML_MAX_FETCH_SIZE_TABLE.get(maxFetchSize);
          if (maxSize == null) { // not one of the special values
            def.setMaxFetchSize(Integer.parseInt(maxFetchSize));
          }
          else {
            def.setMaxFetchSize(maxSize.intValue());
          }

        }
        catch (Exception e) {
          throw new PersistenceException("26007", (Object[]) null);
        }
      }

      // Pagination iterator mode: full or range paging
      s = elem.readString("PageIterMode");
      // Only the exact string "Full" selects 1. A missing or different value gives 0, overriding
      // the field's initial value of 1.
      def.setIterMode("Full".equals(s) ? 1 : 0);

      def.setViewLinkAccessorRetained(elem.readBoolean("ViewLinkAccessorRetained"));

      def.mEJBHomeJNDIName = elem.readString("EJBHomeJNDIName");

      def.mEJBAppProviderURL = elem.readString("EJBAppProviderURL");

      // EJB Finder View --
      def.mIsFinderView = elem.readBoolean("IsFinderView");


      def.setUseGlueCode(elem.readBoolean("UseGlueCode"));

      // passivation policy
      def.mPassivate = PASSIVATE_DEFAULT;
      // Only "All" and "None" are recognized. Any other value keeps PASSIVATE_DEFAULT.
      s =  elem.readString("Passivate");
      if ( s != null ) {
        if ( XML_ENUM_PASSIVATE_ALL.equals(s) )
          def.mPassivate = PASSIVATE_TRANISENTS_TOO;
        else if ( XML_ENUM_PASSIVATE_NONE.equals(s) )
          def.mPassivate = PASSIVATE_DISABLED;
      }

      def.loadAttributes(elem);
      def.loadEntityImports(elem);
      // Key attribute names are only stored here. resolveAttrs, called through resolveDefInternal
      // below, turns them into key flags, so this must come before resolution.
      def.loadKey(elem);
      // Accessors are loaded as unresolved stubs. prepareViewLinkAccessors and
      // processViewLinkAccessors later reserve their indexes and resolve them.
      def.loadViewLinkAccessors(elem);

      def.resolveDefInternal();
      // Custom definitions are loaded after resolution, so a subclass sees resolved usages and
      // attributes.
      def.loadCustomDef(elem);

      // EJB Finder View: cache the EJB home
      def.lookupEJBHome();
      def.loadVariables(elem);
    }
    catch (JboException je) {
      // JboExceptions pass through unchanged. Every other exception is wrapped as
      // PersistenceException 26000, with the cause added to its details.
      throw je;
    }
    catch (Exception e) {
      PersistenceException je = new PersistenceException("26000", (Object[]) null);
      je.addToDetails(e);
      throw je;
    }
    return def;
  }

  // Finds a temporary Reference
  private EntityReference getEOUsageFromVTable(String name) {
    return (mTempEOInfoRefsVTable != null) ?
      (EntityReference)mTempEOInfoRefsVTable.get(name)
      : null;
  }

  // Sets the temporary references
  private void putEOUsageInVTable(EntityReference eRef) {
    if (mTempEOInfoRefsVTable == null)
      mTempEOInfoRefsVTable = new HashMap(4);
    mTempEOInfoRefsVTable.put(eRef.getName(), eRef);
  }

  // Finds a temporary Attribute
  private ViewAttributeDefImpl getAttrDefFromVTable(String name) {
    return (mTempAttrRefsVTable != null) ?
      (ViewAttributeDefImpl)mTempAttrRefsVTable.get(name)
      : null;
  }

  // Sets the temporary attribute reference
  private void putAttrDefInVTable(ViewAttributeDefImpl attr) {
    if (mTempAttrRefsVTable == null)
      mTempAttrRefsVTable = new HashMap(20);
    mTempAttrRefsVTable.put(attr.getName(), attr);
  }

  boolean isDefResolved() {
    return mDefResolved == DEF_RESOLVE_DONE;
  }

  /**
   * Resolves this view definition if it is not resolved yet.
   */
  public void resolveDefObject() {
    // Marks the definition resolved and drops the temp usage table, which is no longer needed once
    // the usages are placed.
    if ((mDefResolved & DEF_RESOLVE_DONE) != DEF_RESOLVE_DONE) {
      resolveDefInternal();

      mDefResolved = DEF_RESOLVE_DONE;
      mTempEOInfoRefsVTable = null;

      // a full sql definition without attributes stays unresolved
      if (mFullSql && mAttrRefs.size() == 0) {
        mDefResolved =
          0;
      }
    }
  }

  /**
   * Builds the entity references and view attributes from the temporary
   * tables filled while loading.
   */
  void resolveDefInternal() {
    if ( (mDefResolved & DEF_RESOLVE_EREFS_ATTRS) == DEF_RESOLVE_EREFS_ATTRS)
      return;

    // Place the entity references by their order index.
    int cnt = mTempEOInfoRefsVTable != null ? mTempEOInfoRefsVTable.size() : 0;
    if (cnt > 0) {
      EntityReference[] refs = new EntityReference[cnt];
      EntityReference entityRef;
      String name;

      Iterator i;
      for (i = mTempEOInfoRefsVTable.keySet().iterator(); i.hasNext(); ) {
        name = (String)i.next();
        entityRef = getEOUsageFromVTable(name);
        // Usages are placed by order index, not by table order, so the order indexes in the temp
        // table must be exactly 0..cnt-1 with no gaps or duplicates. An index of cnt or more
        // throws, and a gap leaves a null slot in the array.
        refs[entityRef.getOrderIndex()] = entityRef;
      }
      setEntityReferences(refs);
    }

    ViewAttributeDefImpl attr;
    EntityReference entityRef, attrRef;
    if ( (cnt =
          mTempAttrRefsVTable != null ? mTempAttrRefsVTable.size() : 0) > 0) {

      mAttrRefs.clear();

      // mAttrRefs is sized to the table size before set(index) is used, so every attribute index
      // must be below that size. Attributes land at their own index regardless of iteration order.
      JboEnvUtil.setSizeInArrayList(mAttrRefs, mTempAttrRefsVTable.size());

      String name;
      // attributes of an entity usage that was replaced are recreated on the new usage
      ViewAttributeDefImpl newAttr;
      for (Iterator i = mTempAttrRefsVTable.keySet().iterator(); i.hasNext(); ) {
        newAttr = null;
        name = (String)i.next();
        attr = getAttrDefFromVTable(name);
        entityRef = attr.getEntityReference();
        if (entityRef != null) {
          attrRef = getEOUsageFromVTable(entityRef.getName());
          // The usage found by name is a different object when an extending definition redeclared
          // an inherited usage under the same name. The inherited attribute is then rebuilt on the
          // new usage, keeping its name, alias, index, load, type, discriminator flag and default
          // value.
          if (!entityRef.equals(attrRef)) {
            newAttr = attrRef.createViewAttribute(attr.getName(),
              attr.getAliasName(),
              attr.getAttributeDefImpl(),
              attr.getIndex(),
              attr.getAttrLoad(),
              attr.getJavaType(),
              attr.isDiscrColumn(), attr.getDefaultValue(), this);
            attr = newAttr;
          }
        }
        mAttrRefs.set(attr.getIndex(), attr);
      }
    }
    resolveAttrs();
    mDefResolved |= DEF_RESOLVE_EREFS_ATTRS;
    // now that the ViewDefImpl is resolved, we set our number of inherited view attributes.
    mNumInheritedAttrs = mTempAttrIndex;
    // Everything registered up to this point counts as inherited. calcAttrIndex and
    // doAddEntityUsage use these counts to allow redefinition below them and to reject duplicates
    // at or above them.
    mNumInheritedERefs = mRefIndex;
  }

  private void loadAttributes(DefElement elem) throws Exception {
    ViewAttributeDefImpl attr = null;
    ArrayList attrElems = elem.getChildrenList("ViewAttribute");

    for (int i = 0; i < attrElems.size(); i++) {
      DefElement attrElem = (DefElement)attrElems.get(i);

      String name = attrElem.readString("Name");
      String entityUsage = attrElem.readString("EntityUsage");
      String alias = attrElem.readString("AliasName");

      if (entityUsage != null) { // this is an entity attribute
        String entityAttr = attrElem.readString("EntityAttrName");

        byte  load = AttributeDefImpl.convertAttrLoadStringToEnum(attrElem.readString("AttrLoad"));
        byte  updateable = AttributeDefImpl.convertUpdateableStringToFlag(attrElem.readString("IsUpdateable"));
        boolean persistent = attrElem.readBoolean("IsPersistent");
        boolean selected   = attrElem.readBoolean("IsSelected");
        boolean queryable  = attrElem.readBoolean("IsQueriable");
        boolean discr = attrElem.readBoolean("DiscrColumn");
        String  defVal = attrElem.readString("DefaultValue");
        // an empty default value is treated as no default value
        if (defVal != null && defVal.length() == 0) {
          defVal = null;
        }
        String expr = attrElem.readString("Expression");

         attr = doAddEntityAttribute(name, entityUsage, entityAttr,
          alias, load, updateable, persistent,
          selected, queryable, discr, defVal, expr);

      }
      else { // this is a user defined attribute
        attr = new ViewAttributeDefImpl();
        // User-defined attributes get their index from calcAttrIndex, so redefining an inherited
        // name keeps its index.
        attr.loadUserDefinedAttr(attrElem, this, calcAttrIndex(name));
        attr.mPassivate = attrElem.readBoolean("Passivate");

        attr.setAliasName(alias);
        putAttrDefInVTable(attr);
      }
      // set the hasLongData flag and the attribute fetch ahead behavior
      if (attr != null){
        attr.updateHasLongFlag();
        attr.updateFetchAhead();
      }

      attr.loadProperties(attrElem);
    }
  }

  /**
   * Rules for the index of a new attribute. A name not yet in the temp table gets the next free
   * index. A name already present reuses its index if it was inherited (index below
   * mNumInheritedAttrs). If it was added after the inheritance point it is a clash, which is
   * tolerated only in 323-compatible mode. Example: a base defines indexes 0..2 and mTempAttrIndex
   * is 3; redefining the attribute at index 1 gives 1, a new name gives 3, and adding that new
   * name a second time throws NameClashException.
   */
  private int calcAttrIndex(String name) {
    // Calculate the index within the map based upon the
    // current inheritance hierarchy.
    int index;
    AttributeDefImpl attr = getAttrDefFromVTable(name);
    if (attr != null) {
      if (attr.getDef() == this && attr.getIndex() >= mNumInheritedAttrs) {
        if (MetaObjectManager.getSingleton().is323Compatible()) {
          // when allowing 323 packages, ignore name clashing.
          index = attr.getIndex();
        }else{
          throw new NameClashException(131, name);
        }
      }else{
        index = attr.getIndex();
      }
    }
    else {
      index = mTempAttrIndex++;
    }
    return index;
  }

  // Adds a view attribute for each attribute of the entity usage.
  public void addAllEntityAttributes(String eRefName) {
    if (eRefName == null || eRefName.length() == 0) {
      throw new InvalidObjNameException(126, eRefName);
    }
    EntityReference eRef = getEOUsageFromVTable(eRefName);
    if (eRef == null) {
      throw new NoObjException(126, eRefName);
    }
    EntityDefImpl eDef = eRef.getEntityDef();
    AttributeDef[] attributes = eDef.getAttributeDefs();

    for (int i = 0; i < attributes.length; i++) {
      AttributeDef entityDefAttribute = attributes[i];
      // the view attribute is named like the entity attribute
      addEntityAttribute(entityDefAttribute.getName(), eRefName,
                         entityDefAttribute.getName(), true);
    }
  }

  public AttributeDefImpl addEntityAttribute(String name, String eRefName,
                                      String eAttrName, boolean isPersistent) {
    // Defaults: attribute load 0, updateable flag 2, selected and queryable, no discriminator, no
    // default value and no expression.
    return (AttributeDefImpl)doAddEntityAttribute(name, eRefName, eAttrName,
      null, (byte) 0,
      (byte) 2, isPersistent, true, true, false,
      null, null);

  }

  private ViewAttributeDefImpl doAddEntityAttribute(String name, String eRefName,
                                              String eAttrName,
                                              String alias, byte load,
                                              byte updateable, boolean isPersistent, boolean selected,
                                              boolean isQueryable, boolean isDiscr, Object defaultValue,
                                              String expr) {
    // The index is taken before the arguments are checked.
    int counter = calcAttrIndex(name);

    if (eRefName == null || eRefName.length() == 0) {
      throw new InvalidObjNameException(126, eRefName);
    }
    if (eAttrName == null || eAttrName.length() == 0) {
      throw new PersistenceException("26010",
                                     new String[] {this.getName(), eAttrName});
    }
    EntityReference eRef = getEOUsageFromVTable(eRefName);
    if (eRef == null) {
      throw new NoObjException(126, eRefName);
    }

    AttributeDefImpl entityAttr = eRef.getEntityDef().getAttributeDefImpl(
      eAttrName);

    if (entityAttr == null) {
        throw new PersistenceException("26010",
                                       new String[] {this.getName(), eAttrName});
    }

    AttributeDefImpl entityAttrAsAttribute = entityAttr;
    ViewAttributeDefImpl attr = eRef.createViewAttribute(name,
      alias,
      entityAttrAsAttribute,
      counter,
      load,
      entityAttrAsAttribute.getJavaType(),
      isDiscr,
      defaultValue, this /*VOdef*/);

    // The view attribute may only be less updateable than the entity attribute.
    attr.setUpdateableFlag(updateable);
    // The view attribute may only be less updateable than its entity attribute. Example: a
    // requested 2 over an entity flag of 0 becomes 0.
    if (attr.getUpdateableFlag() > entityAttrAsAttribute.getUpdateableFlag()) {
        attr.setUpdateableFlag(entityAttrAsAttribute.getUpdateableFlag());
    }
    // Persistent attributes get kind 0. Non-persistent ones get 0 when the entity attribute is of
    // kind 1, and 5 otherwise.
    int kind = isPersistent ? 0 :
      (entityAttrAsAttribute.getAttributeKind() == 1) ?
       0 : 5;
    attr.setAttributeKind( (byte)kind);
    attr.setSelected(selected);
    attr.setQueriable(isQueryable);
    if (expr != null) {
        attr.setColumnName(expr);
    }
    // Place in temp table to do "final verifications and links" on.
    putAttrDefInVTable(attr);
    return attr;
  }

  public AttributeDefImpl addViewAttribute(String name, String expr,
                                    Class cls) {

    int index = calcAttrIndex(name);

    ViewAttributeDefImpl attr = new ViewAttributeDefImpl();
    // Interned so that lookups by == find it.
    attr.setName(name.intern());
    attr.setDef(this);
    attr.setParent(this);
    attr.setJavaType(cls);
    attr.setIndex(index);

    if (expr != null) {
      // With an expression the attribute gets kind 1; without one, kind 3.
      attr.setAttributeKind((byte) 1);
      attr.setColumnName(expr);
    }
    else {
      attr.setAttributeKind((byte) 3);
    }

    putAttrDefInVTable(attr);
    return attr;
  }

  public void addEntityUsage(String name, String pkgDotBaseName,
                             boolean reference,
                             String association, String associationEnd,
                             String sourceUsage) {
    addEntityUsage(name, pkgDotBaseName, reference, false, association, associationEnd,
                   sourceUsage);
  }

  public void addEntityUsage(String name, String pkgDotBaseName,
                             boolean reference, boolean readOnly, String association, String associationEnd,
                             String sourceUsage) {
      doAddEntityUsage(name, pkgDotBaseName, reference, readOnly, association, associationEnd,
                       sourceUsage);
  }

  /**
   * The entity definition must exist, or NoObjException is thrown. A usage name already in the
   * temp table may be redeclared only if it is inherited (order index below mNumInheritedERefs).
   * The new usage object then replaces it while keeping its order index, which is what makes
   * resolveDefInternal rebuild the inherited attributes on it.
   */
  EntityReference doAddEntityUsage(String name, String pkgDotBaseName,
                                 boolean reference, boolean readOnly,
                                 String association, String associationEnd,
                                 String sourceUsage) {
    EntityDefImpl entityDef = EntityDefImpl.findDefObject(pkgDotBaseName);
    if (entityDef == null) {
      throw new NoObjException(21, pkgDotBaseName);
    }

    int entityIndex;

    // an inherited usage keeps its index, a new one gets the next index
    EntityReference eU = getEOUsageFromVTable(name);
    if (eU != null) {
      entityIndex = eU.getOrderIndex();
      if (entityIndex >= mNumInheritedERefs) {
        throw new NameClashException(126, name);
      }
    }
    else {
      entityIndex = mRefIndex++;
    }

    eU = (EntityReference)ComponentObjectImpl.createRef(name, // alias
      entityDef);
    eU.setReference(reference);
    eU.setReadOnly(readOnly);

    // Associations are resolved later in processEntityAssociations()
    if (association != null && association.length() > 0) {
      // The association is only recorded here. It is turned into an EntityAssociationReference by
      // processEntityAssociations, once all usages it may name exist.
      TempEntityAssoc tmpEntityAssoc = new TempEntityAssoc();
      tmpEntityAssoc.mAssocName = association;
      tmpEntityAssoc.mAssocEndName = associationEnd;
      tmpEntityAssoc.mSrcERefName = sourceUsage;
      tmpEntityAssoc.mDstERef = eU;
      if (mTempEntityAssocs == null) {
        mTempEntityAssocs = new ArrayList(5);
      }
      mTempEntityAssocs.add(tmpEntityAssoc);
    }

    putEOUsageInVTable(eU);

    eU.setOrderIndex(entityIndex);
    return eU;
  }

  public void addEntityUsage(String name, String pkgDotBaseName,
                             boolean reference) {
    addEntityUsage(name, pkgDotBaseName, reference, false, null, null, null);
  }

  public void addEntityUsage(String name, String pkgDotBaseName,
                                boolean reference, boolean readOnly) {
      addEntityUsage(name, pkgDotBaseName, reference, readOnly, null, null, null);
  }


  private void loadEntityReference(DefElement elem) throws Exception {
    EntityReference eRef =
               doAddEntityUsage(elem.readString("Name"), // alias
                              elem.readString("Entity"),
                              elem.readBoolean("Reference"),
                              elem.readBoolean("ReadOnly"),
                              elem.readString("Association"),
                              elem.readString("AssociationEnd"),
                              elem.readString("SourceUsage"));
    
    eRef.setEntireObjectTable(elem.readBoolean("EntireObjectTable"));

  }

  boolean isReadOnly() {
    return mReadOnly;
  }

  boolean hasLongData() {
    return mHasLongDataType;
  }

  void setHasLongData(boolean value) {
    mHasLongDataType = value;
  }
  
  /*
   * Flag if this view def is a simple default view def. Thereby indicating that
   * only a single default VO can be created from this VO Def.
   */
  boolean isDefaultVO() {
    return mDefaultVO;
  }

  void setDefaultVO(boolean val) {
    mDefaultVO = val;
  }

  /**
   * Maps an entity def, and the entity defs extending it, to the view
   * attribute.
   */
  private void initEDefToVOAttrsList(ViewAttributeDefImpl attr,
                                     EntityDefImpl eDef ) {
    ArrayList pAttrs;
    // The attribute is registered for the entity definition and, recursively, for every definition
    // extending it, without duplicates.
    if ((pAttrs = (ArrayList)mEDefToVOAttrsMap.get(eDef)) == null) {
      pAttrs = new ArrayList(1);
      mEDefToVOAttrsMap.put(eDef, pAttrs);
    }
    if (!pAttrs.contains(attr)) {
      pAttrs.add(attr);
    }
    ArrayList extendingDefs = eDef.getExtendedDefObjects();
    if (extendingDefs != null) {
      for (int i = 0; i < extendingDefs.size(); i++) {
        initEDefToVOAttrsList(attr,
                              (EntityDefImpl)extendingDefs.get(i));
      }
    }
  }

  /**
   * Maps an entity attribute, and the attributes extending it, to the view
   * attribute.
   */
  private void initEAttrToVOAttrsList(ViewAttributeDefImpl attr,
                                      AttributeDefImpl eAttrDef) {
    ArrayList pAttrs;
    // Same registration as initEDefToVOAttrsList, for the entity attribute and the attributes
    // extending it.
    if ((pAttrs = (ArrayList)mEAttrToVOAttrsMap.get(eAttrDef)) == null) {
      pAttrs = new ArrayList(1);
      mEAttrToVOAttrsMap.put(eAttrDef, pAttrs);
    }

    if (!pAttrs.contains(attr)) {
      pAttrs.add(attr);
    }
    ArrayList extendingAttrs = eAttrDef.getExtendedDefObjects();
    if (extendingAttrs != null) {
      for (int i = 0; i < extendingAttrs.size(); i++) {
        initEAttrToVOAttrsList(attr,
                               (AttributeDefImpl)extendingAttrs.get(i));
      }
    }
  }


  /**
   * This method verifies the attributes and sets up the attribute lookup
   * tables
   */
  private void resolveAttrs() {

    // Rebuilds the primary key list and both notification maps from scratch on every call.
    boolean updatableCalcFound = false;
    EntityDefImpl eDef;
    AttributeDefImpl eAttrDef;
    ArrayList discrColumnList = new ArrayList(2);

    mPrimaryKeys = new ArrayList(4);

    // maps from entity defs and entity attributes to view attributes
    this.mEDefToVOAttrsMap = new HashMap(8);
    this.mEAttrToVOAttrsMap = new HashMap(20);

    for (int i = 0; i < mAttrRefs.size(); i++) {
      ViewAttributeDefImpl attr = (ViewAttributeDefImpl)mAttrRefs.get(i);

      if (attr.isDiscrColumn()) {
        discrColumnList.add(attr);
      }

      if (attr.getEntityReference() != null) {
        eDef = attr.getEntityReference().getEntityDef();
        eAttrDef = attr.getAttributeDefImpl();
        if (eDef != null ) {
          initEDefToVOAttrsList(attr, eDef);
          initEAttrToVOAttrsList(attr, eAttrDef);
        }
      }

      eAttrDef = attr.getAttributeDefImpl();
      if (eAttrDef != null) {
        if (eAttrDef.isPrimaryKey())
          mPrimaryKeys.add(eAttrDef);
      }
      else {
        if (!updatableCalcFound) {
          // Only attributes without an entity attribute definition are checked here. Kinds 1 and 3
          // count as updatable calculated attributes when their updateable flag is non-zero.
          updatableCalcFound = (attr.mKind == 1) ||
            (attr.mKind == 3) ?
            (attr.mUpdateable != 0) : false;
        }
      }
    }

    referantEntities();

    // The writable decision has three cases. Any updatable calculated attribute, or no attributes
    // at all, makes the definition writable. Otherwise it stays read-only without primary keys.
    // With primary keys, it is writable as soon as one usage is not read-only.
    if (updatableCalcFound || mAttrRefs.size() == 0) {
      mReadOnly = false;
    }
    else {
      if (mPrimaryKeys.size() == 0) {
          mReadOnly = true;
      }
      else {
        int count = mEOInfoRefs.size();
        EntityReference vwImport;
        for (int idx = 0; idx < count; idx++) {
            vwImport = (EntityReference)mEOInfoRefs.get(idx);
            if ( !vwImport.isReadOnly() ) {
                mReadOnly = false;
            }
        }
      }
    }
    // translate the index lists into an int array
    for (Iterator i = mEDefToVOAttrsMap.keySet().iterator(); i.hasNext(); ) {
      // Each attribute list is replaced by the indexes of its view attributes.
      // viewAttrsForEntityDef and viewAttrsForEntityAttr read these int arrays and cast them.
      // Replacing the value of an existing key does not change the key set being iterated.
      Object key = i.next();
      ArrayList list = (ArrayList)mEDefToVOAttrsMap.get(key);
      if (list == null || list.size() <= 0) {
        continue;
      }
      int[] subListIndicies = new int[list.size()];
      for (int j = 0; j < list.size(); j++) {
        subListIndicies[j] = ( (ViewAttributeDefImpl)(list.get(j))).getIndex();
      }
      mEDefToVOAttrsMap.put(key, subListIndicies);
    }
    for (Iterator i = mEAttrToVOAttrsMap.keySet().iterator(); i.hasNext(); ) {
      Object key = i.next();
      ArrayList list = (ArrayList)mEAttrToVOAttrsMap.get(key);
      if (list == null || list.size() <= 0) {
        continue;
      }
      int[] subListIndicies = new int[list.size()];
      for (int j = 0; j < list.size(); j++) {
        subListIndicies[j] = ( (ViewAttributeDefImpl)(list.get(j))).getIndex();
      }
      mEAttrToVOAttrsMap.put(key, subListIndicies);
    }


    // The key attribute names loaded from the metadata are converted
    // into the primary key flags of the attributes.
    if (mKeyAttrs != null && mKeyAttrs.size() > 0 &&
        mKeyAttrs.get(0) instanceof String) {
      AttributeDefImpl keyAttr;
      for (int i = 0; i < mAttrRefs.size(); i++) {
        keyAttr = ( ((AttributeDefImpl)mAttrRefs.get(i)));
        // Every attribute's flag is overwritten, so attributes not listed become non-key.
        // mPrimaryKeys was already filled from the entity attributes above and is not affected by
        // these flags.
        keyAttr.mPrimaryKey = mKeyAttrs.contains(keyAttr.getName());
      }
      mKeyAttrs = null;
    }

    if (discrColumnList.size() > 0) {
        setDiscrColumns( (AttributeDefImpl[]) discrColumnList.
                                          toArray(new AttributeDefImpl[discrColumnList.size()]));
    }
  }

  /**
   * Verifies the entity references and notes whether all of them have
   * primary keys.
   */
  private void referantEntities() {

    EntityReference eRef;
    for (int i=0; i<mEOInfoRefs.size(); i++)
    {
      // mHasAllEOPKs is only ever cleared here, never set back to true.
      eRef = (EntityReference)mEOInfoRefs.get(i);
      eRef.verifyReference();
      if (!eRef.hasPrimaryKeys()) {
        mHasAllEOPKs =  false;
      }
      // Only the first usage decides whether queries go through the entity.
      if (i == 0 && (eRef.getEntityDef() instanceof oracle.jbo.server.EntityDefOverRowSet)) {
        mQueryThruEntity = true;
      }
    }
  }

  private void loadEntityImports(DefElement elem) {
    // the imported entity definitions are only looked up
    ArrayList imports = elem.readStringArrayList("EntityImports");
    if (imports != null) {
        for (int i = 0; i < imports.size(); i++) {
            // Looked up only so the imported definitions are loaded; the results are not kept.
            EntityDefImpl.findDefObject((String)imports.get(i));
        }
    }
  }

  private void loadKey(DefElement elem) {
    ArrayList keys = elem.readStringArrayList("KeyAttributes");
    if (mKeyAttrs == null && keys.size() > 0) {
      mKeyAttrs = new ArrayList(keys.size());
    }
    // Names are appended, so an extending definition adds to the base's key names.
    for (int i = 0; i < keys.size(); i++) {
      mKeyAttrs.add(keys.get(i));
    }
    // the names are kept until the attributes are resolved
  }


  /**
   * This loads the View Link accessors; they are resolved later.
   */
  private void loadViewLinkAccessors(DefElement elem) {
    TempViewLinkAccr temp;

    ArrayList vls = elem.getChildrenList("ViewLinkAccessor");

    for (int i = 0; i < vls.size(); i++) {
      DefElement vl = (DefElement)vls.get(i);

      temp = new TempViewLinkAccr();
      temp.mName = vl.readString("Name");
      temp.mViewLinkName = vl.readString("ViewLink");
      temp.mReversed = vl.readBoolean("Reversed");
      temp.mType = vl.readString("Type");

      // A duplicate name replaces the stub in the map, while the ordered list keeps every
      // occurrence.
      mViewLinkAccessors.put(temp.mName, temp);
      mViewLinkAccessorList.add(temp.mName);
    }
  }

  private AttributeDef resolveViewLinkAccessorAttribute(TempViewLinkAccr temp) {
    // From here on the accessor name maps to the view link. findViewLinkDefImpl relies on that
    // mapping.
    ViewLinkDefImpl viewLink = ViewLinkDefImpl.findDefObject(temp.mViewLinkName);
    // from now on the accessor name maps to the view link def
    mViewLinkAccessors.put(temp.mName, viewLink);

    String srcName, dstName;
    // A reversed accessor swaps the source and destination ends of the view link.
    if (!temp.mReversed) {
      srcName = viewLink.getSourceName();
      dstName = viewLink.getDestinationName();
    }
    else {
      srcName = viewLink.getDestinationName();
      dstName = viewLink.getSourceName();
    }
    AssociationDefImpl assoc = viewLink.findEndAccessorByName(srcName);
    // create the accessor if the view link has none for this end
    if (assoc == null) {
        // The accessor is built from the stub's type, with its ends set from the resolved
        // direction.
        Class customClass = JBOClass.findCustomClass(temp.mType, null);
        try {
            assoc = new AssociationDefImpl(temp.mName, this,
                                           customClass);
            assoc.setAssociation(viewLink);
            assoc.setEndName(srcName);
            assoc.setOtherEndName(dstName);
        }
        catch (JboException je) {
            throw je;
        }
        catch (Exception e) {
            PersistenceException je = new PersistenceException("26000", (Object[]) null);

            je.addToDetails(e);
            throw je;
        }
    }
    int index;
    // reuse the index of an already registered attribute of this name
    ViewAttributeDefImpl attribute2 = getAttrDefFromVTable(temp.mName);
    // The index reserved for the stub is reused. Only an accessor with no reserved index is
    // appended at the end.
    if (attribute2 != null) {
        index = attribute2.getIndex();
    }
    else {
        index = mAttrRefs.size();
    }

    ViewAttributeDefImpl viewAttribute =
        new ViewAttributeDefImpl(temp.mName, // alias
                                 null, // sqlExpr
                                 assoc,
                                 index,
                                 assoc.getAttrLoad(),
                                 JBOClass.findDataClass(temp.mType),
                                 false,
                                 null, // default value
                                 this,
                                 null); // entity ref
    viewAttribute.setReverseAccessor(temp.mReversed);

    if (index < mAttrRefs.size()) {
        mAttrRefs.set(index, viewAttribute);
    }
    else {
        mAttrRefs.add(viewAttribute);
    }
    putAttrDefInVTable(viewAttribute);
    return viewAttribute;
  }

  private EntityReference findEntityReferenceFromAttrName(String attrName) {
    String vName = attrName.intern();

    for (int i=0; i<mAttrRefs.size(); i++) {
      if (((ViewAttributeDefImpl)mAttrRefs.get(i)).getName() == vName) {
        return (EntityReference)((ViewAttributeDefImpl)mAttrRefs.get(i)).getParent();
      }
    }
    return null;
  }

  private synchronized void processViewLinkAccessors() {
    // Resolves the view link accessors only once.
    if (mViewLinksResolved) {      
      return;
    }
    // The flag is set before the loop, and the synchronized method returns at once on later calls,
    // so accessors resolve once.
    mViewLinksResolved = true;
    TempViewLinkAccr temp;
    while ((mViewLinkAccessorList.size() > 0)) {
      String name = (String)mViewLinkAccessorList.get(0);
      Object object = mViewLinkAccessors.get(name);
      // Entries already resolved to a view link are skipped. A duplicate accessor name appears
      // twice in the list but is resolved only on its first occurrence.
      if (object instanceof TempViewLinkAccr) {
        temp = (TempViewLinkAccr)object;
        resolveViewLinkAccessorAttribute(temp);
      }
      mViewLinkAccessorList.remove(0);
    }
    // done with these guys
    mViewLinkAccessorList = null;
    mTempAttrRefsVTable = null;
    
  }

  /**
   * Reserves an attribute index for every pending accessor stub by putting a placeholder
   * attribute, with no attribute definition, into the temp table. Only names not already in the
   * table are counted. Raising mNumInheritedAttrs makes these indexes count as inherited, so
   * resolving the accessor later reuses the index instead of clashing.
   */
  private synchronized int prepareViewLinkAccessors() {
    if (mViewLinksResolved){
        return 0;
    }
    int counter = 0;
    for (int i=0; i<mViewLinkAccessorList.size(); i++) {
      String name = (String)mViewLinkAccessorList.get(i);
      Object object = mViewLinkAccessors.get(name);
      if (object instanceof TempViewLinkAccr) {
        String type = ((TempViewLinkAccr)object).mType;
        int index = calcAttrIndex(name);
        ViewAttributeDefImpl dummy =
          new ViewAttributeDefImpl(name, // name
                                   null, // sqlExpr
                                   null, // attributeDefImpl
                                   index,
                                   (byte)0,
                                   JBOClass.findDataClass(type),
                                   false, //discriminated
                                   null, // default value
                                   this,
                                   null); // entity ref
         if ((mTempAttrRefsVTable!=null)
             && !mTempAttrRefsVTable.containsKey(dummy.getName())){
              counter++;
             }
        putAttrDefInVTable(dummy);
        mNumInheritedAttrs = mTempAttrIndex;
      }
    }
    return counter;
  }

  /*
      Resolves the entity associations collected while loading the entity
      usages into entity association references.
   */
  synchronized void processEntityAssociations() {
    // The temp list is dropped at the end, so associations are processed only once.
    if (mTempEntityAssocs != null) {

      ArrayList lateAttrs = new ArrayList(mTempEntityAssocs.size() * 2);
      ArrayList assocRefs = new ArrayList(mTempEntityAssocs.size());
      for (int i=0;i<mTempEntityAssocs.size();i++) {
        TempEntityAssoc meta = (TempEntityAssoc)mTempEntityAssocs.get(i);

        String eSrcRefName = meta.mSrcERefName;

        if (eSrcRefName == null) {
            // Each association needs a source usage name, and the end name is needed as well
            // below. Both failures throw PersistenceException 26035 naming the destination usage.
            throw new PersistenceException("26035",
                                new Object[] {meta.mDstERef.getName()});
        }
        // the source usage name may be qualified; only its last part is used
        EntityReference eSrcRef =
            getEntityReference(JboNameUtil.getLastPartOfName(eSrcRefName));
        // Outside 323-compatible mode, a missing source usage or association throws. In that mode
        // the entry is silently skipped, and no join or WHERE condition is produced for it.
        if (!MetaObjectManager.getSingleton().is323Compatible() && eSrcRef == null ) {
            throw new NoObjException(126, eSrcRefName);
        }
        EntityAssociation eDomainAssoc = EntityAssociation.findEntityAssociation(meta.mAssocName);
        if (!MetaObjectManager.getSingleton().is323Compatible() && eDomainAssoc == null) {
            throw new NoObjException(125, eSrcRefName);
        }

        if (eSrcRef != null && eDomainAssoc != null) {
            if (meta.mAssocEndName == null) {
                throw new PersistenceException("26035",
                    new Object[] {meta.mDstERef.getName()});
            }
            String tempDstName = JboNameUtil.getLastPartOfName(meta.mAssocEndName);
            AssociationEnd assocEndSide1 = eDomainAssoc.findEndByName(tempDstName);
            EntityReference eDstRef = meta.mDstERef;

            // the association end must belong to the entity of the destination usage
            if (!MetaObjectManager.getSingleton().is323Compatible() &&
                (assocEndSide1.getOwner() != eDstRef.getEntityDef()) && 
                 !(assocEndSide1.getOwner().isBaseDefFor(eDstRef.getEntityDef())) ){
              throw new PersistenceException("26031",
                                             new Object[] {tempDstName,
                                             eDomainAssoc.getName(), eDstRef.getName(),
                                             getName()});
            }


            // The other end is whichever end of the association was not matched by name.
            AssociationEnd assocEndSide2 =
            eDomainAssoc.getDestinationEnd() == assocEndSide1?
            eDomainAssoc.getSourceEnd() : eDomainAssoc.getDestinationEnd();

            EntityAssociationReference eAssoc =
              new EntityAssociationReference(eDomainAssoc,
                                             eSrcRef,
                                             eDstRef,
                                             assocEndSide2.getName(),
                                             tempDstName);
            eSrcRef.addEntityAssociationReference(eAssoc);
            eDstRef.addEntityAssociationReference(eAssoc);
            assocRefs.add(eAssoc);
            AssociationDefImpl joinAssoc =  eAssoc.getAccessor();
            if (joinAssoc != null) {
                AttributeDefImpl[] attributes = joinAssoc.getAttributeDefImpls();
                for (int j = 0; j < attributes.length; j++) {
                    // Attributes of the source usage that match the accessor's attributes are
                    // collected once each into mEORefAttrs.
                    ViewAttributeDefImpl attribute = eSrcRef.findViewAttrDefByEntityAttrName(attributes[j].getName(), attributes[j]);
                    if (attribute != null && !lateAttrs.contains(attribute)) {
                        lateAttrs.add(attribute);
                    }
                }
            }
        }
      }

      mTempEntityAssocs.clear();
      mTempEntityAssocs = null;
      mEORefAttrs = (ViewAttributeDefImpl[])lateAttrs.toArray(new ViewAttributeDefImpl[lateAttrs.size()]);
      setEntityAssociationReferences((EntityAssociationReference[])assocRefs.toArray(new EntityAssociationReference[assocRefs.size()]));
    }
  }

  // Fully generated and customized SQL expr.
  public boolean isFullSql() {
    return mFullSql;
  }

  public void setFullSql(boolean fullSql) {
    mFullSql = fullSql;
  }
  public boolean isQueryThruEntity() {
    return mQueryThruEntity;
  }

  private boolean isForeignKey(AttributeDefImpl attr,
                               AttributeDefImpl[] fromTo) {
    for (int i=0; i<fromTo.length; i++) {
      if (fromTo[i] == attr)
        return true;
    }
    return false;
  }

  void setDefForComponent(ComponentObjectImpl componentObj) {
  }

 /**
  * @return True if the def is dynamic or has no parent
  */
 protected boolean isDynamic() {
    // Also dynamic when there is no parent.
    return super.isDynamic() || getParent() == null;
 }
 
  void unsetDefForComponent(ComponentObjectImpl componentObj) {
    // Only a definition that super.isDynamic() reports as dynamic is removed from its package. One
    // that is dynamic merely for lacking a parent is left alone.
    if ( super.isDynamic() ) {
      this.getPackageDef().removeChild(this, "ViewObject");
    }
  }

  ViewLinkDefImpl findViewLinkDefImpl(ViewAttributeDefImpl attribute) {
    // Valid only after accessors are resolved; before that the map holds stubs and the cast fails.
    return (ViewLinkDefImpl)mViewLinkAccessors.get(attribute.getName());
  }

  int[] viewAttrsForEntityDef(EntityDefImpl eDef) {
    // Null when the entity definition has no mapped view attributes. The map exists only after
    // resolveAttrs.
    return (int[])mEDefToVOAttrsMap.get(eDef);
  }

  int[] viewAttrsForEntityAttr(AttributeDefImpl eAttr) {
    return (int[])mEAttrToVOAttrsMap.get(eAttr);
  }

  static StringBuffer appendBindingNameForAttr(StringBuffer sb, AttributeDef attr) {
    return ((sb != null) ? sb : new StringBuffer()).append("Bind_").append(attr.getName());
  }

  public final boolean isPassivationEnabled() {
    return mPassivate != PASSIVATE_DISABLED;
  }

  final boolean isPassivateTransients() {
    return mPassivate == PASSIVATE_TRANISENTS_TOO;
  }

  boolean isFetchAhead() {
    return mFetchAhead;
  }

  void setFetchAhead(boolean value) {
    mFetchAhead = value;
  }

  /**
   * This method is to be implemented by subclasses of ViewDefImpl to load
   * and initialize definitions that are declared in custom attributes
   */
  protected void loadCustomDef(DefElement elem) throws PersistenceException {}

  /**
   * True if this definition has a query string or a select clause.
   */
  public boolean hasQuery() {
    // May generate and cache the select clause as a side effect.
    String select = getSelectClause();
    if ((mQueryStr != null && mQueryStr.length()>0)
          || (select != null && select.length() > 0)) {
      return true;
    }
    return false;
  }

  public String getXMLRowElementTag() {

    String rowTag = (String)getProperty("XML_ROW_ELEMENT");
    if (rowTag != null)
      return rowTag;
    // Example: a definition named Emp gives "EmpRow" unless XML_ROW_ELEMENT is set.
    return getName() + "Row";
  }

  public String getXMLElementTag() {
    String elemTag = (String)getProperty("XML_ELEMENT");
    if (elemTag != null)
      return elemTag;
    return getName();
  }

  // page iteration mode....
  public int getIterMode() {
    return mIterMode;
  }

  public void setIterMode(int mode) {
    mIterMode = mode;
  }

  /**
   * gets the retention flag for the view link accessor row sets
   */
  public boolean isViewLinkAccessorRetained() {
    return mViewLinkAccessorRetained;
  }

  public void setViewLinkAccessorRetained(boolean value) {
    mViewLinkAccessorRetained = value;
  }

  public String getEJBHomeJNDIName() {
    return mEJBHomeJNDIName;
  }

  public String getEJBAppProviderURL() {
    return mEJBAppProviderURL;
  }

  public boolean isFinderView(){
    return mIsFinderView;
  }

  void lookupEJBHome() {
    // The name is looked up under "java:comp/env/ejb/", so EmpHome becomes
    // "java:comp/env/ejb/EmpHome". A NamingException is wrapped in JboException.
    if (mEJBHomeJNDIName != null) {
      try {
        mEJBHome = (new InitialContext()
                    ).lookup("java:comp/env/ejb/" + mEJBHomeJNDIName);
      }
      catch (NamingException ne) {
        throw new JboException(ne);
      }
    }
  }

  public Object getEJBHome() {
    return mEJBHome;
  }

  // Builds the default select list from the selected entity and
  // calculated attributes.
  public static String buildDefaultSelect(AttributeDef[] attributeDefs) {

    String select = "";
    boolean first = true;
    ViewAttributeDefImpl attributeDefImpl;
    AttributeDefImpl eAttrDefImpl;
    String s, alias;
    EntityReference eUsage;
    int kind;

    for (int i=0;i<attributeDefs.length;i++) {
      attributeDefImpl = (ViewAttributeDefImpl)attributeDefs[i];
      kind = attributeDefImpl.getAttributeKind();
      if ((kind == 0 ||
           kind == 1) &&
          attributeDefImpl.isSelected()) {
        eAttrDefImpl = attributeDefImpl.getAttributeDefImpl();
        alias = attributeDefImpl.getAliasName();
        eUsage = attributeDefImpl.getEntityReference();

        s = attributeDefImpl.getColumnName();
        boolean bUsage = eUsage != null;
        if (bUsage || ( (s != null) && (s.length() > 0))) {
          if (first==false ) {
            // The separator is a comma followed by spaces. Example: usage E with column ENAME and
            // alias Name, then expression SAL*12 with alias Annual, gives "E.ENAME AS Name,
            // SAL*12 AS Annual".
            select += ",         ";
          }
          first = false;
        }

        if (bUsage && (eAttrDefImpl != null) && eAttrDefImpl.isPersistent()) {
          String objTable = eUsage.getName();
          if (objTable == null) {
              objTable = eUsage.getEntityDef().getSource();
          }
          if (eAttrDefImpl.isObjectTableRef()) 
          {
            select = select + "REF(" + objTable +")";
          }
          else if (eUsage.isEntireObjectTable() && !eAttrDefImpl.isObjectTableOID()) 
          {
            // The whole object is selected once, and the attributes right after it with attribute
            // load 2 are skipped, as they are read from that object.
            select = select + "VALUE(" + objTable +")";
            // skip the following attributes that are elements of the object
            while (++i < attributeDefs.length 
                   && ((ViewAttributeDefImpl)attributeDefs[i]).getAttrLoad() == 2)
            {
              // empty loop intentional
            }
            // Steps back one, so the loop's own increment lands on the first attribute that was
            // not skipped.
            i--;
          }
          else 
          {
            select = select + objTable + "." + eAttrDefImpl.getColumnName();
            // " AS alias" is added only when the alias differs from the column name.
            if (!(eAttrDefImpl.getColumnName().equals(alias)))
                select = select + " AS " + alias;          

          }
        }
        else if ( (s != null) && (s.length() > 0)) {
          if (alias == null || alias.length() == 0) {
            // A calculated expression without an alias is selected under the alias "Calculated".
            alias = "Calculated";
          }
          select = select + s + " AS " + alias;
        }
      }
    }
    if (select.length() == 0) {
      // An empty select list is returned as null, not "".
      select = null;
    }
    return select;
  }

  // Variable managers of the parent definition and the entity definitions used.
  protected VariableValueManager[] getVarMgrParents() {
    // Slot 0 holds the parent's manager, or null when the parent is not a DefObject. Slot i+1
    // holds the manager of usage i's entity definition.
    oracle.jbo.common.NamedObjectImpl pPkg = (getParent());

    VariableValueManager pVarDef;
    if (pPkg instanceof DefObject) {
      pVarDef = ((DefObject)pPkg).ensureVariableManager();
    }
    else {
      pVarDef = null;
    }

    VariableValueManager mgrs[] =
         new VariableValueManager[1 + mEOInfoRefs.size()];

    mgrs[0] = pVarDef; // null if the parent is not a DefObject

    for (int i=0 ; i<mEOInfoRefs.size(); i++) {
      EntityReference eRef = (EntityReference)mEOInfoRefs.get(i);
      mgrs[i + 1] = eRef.getEntityDef().ensureVariableManager();
    }

    return mgrs;
  }

  /**
   * Also checks the variables of the entity definitions used.
   */
  public boolean hasVariables() {
    boolean hasVariables =  super.hasVariables();
    if (hasVariables)
        return true;
    EntityDefImpl entityDef;
    // Entity definitions are checked only when the definition itself has no variables.
    for (int i = 0; i < mEOInfoRefs.size(); i++) {
        entityDef = ((EntityReference)mEOInfoRefs.get(i)).getEntityDef();
        if(entityDef.hasVariables()){
            return true;
        }
    }
    return false;
  }
    
    private static Class viewObjectImplClass;
    private static Class viewRowImplClass;
    private static Class viewDefImplClass;
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnf)
        {
            // The checked ClassNotFoundException becomes an unchecked NoClassDefFoundError.
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }

  /**
   * Association recorded by doAddEntityUsage until the source usage can be resolved.
   */
  class TempEntityAssoc {
    EntityReference mDstERef;
    String mSrcERefName;
    String mAssocName;
    String mAssocEndName;
  }

  /**
   * Accessor read from the metadata, held until it is resolved against its view link.
   */
  class TempViewLinkAccr {
    String mName;
    String mViewLinkName;
    boolean mReversed;
    String mType;
  }

}
