package oracle.jbo.client.remote;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.DeleteEvent;
import oracle.jbo.InsertEvent;
import oracle.jbo.InvalidObjAccessException;
import oracle.jbo.JboException;
import oracle.jbo.JboSyncLock;
import oracle.jbo.Key;
import oracle.jbo.NavigationEvent;
import oracle.jbo.RangeRefreshEvent;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowMatch;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetListener;
import oracle.jbo.RowSetManagementListener;
import oracle.jbo.ScrollEvent;
import oracle.jbo.StructureDef;
import oracle.jbo.UpdateEvent;
import oracle.jbo.Variable;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.AttributeDefValue;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.ObjectMarshaller;
import oracle.jbo.common.PropertiesHelper;
import oracle.jbo.common.RowSetIteratorHelper;
import oracle.jbo.common.StructureDefHelper;
import oracle.jbo.common.SvcMsgIteratorState;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.ViewObjectSubclassDef;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSVariableValueManagerMarshaller;
import oracle.jbo.common.ws.WSViewObjectMarshaller;
import oracle.svcmsg.ServiceMessage;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Client-side proxy for a view object held by a remote application module. Most query and metadata
 * calls go to the module by this object's id (mId). Row navigation and row changes go to a default
 * row set that is created the first time it is needed.
 */
public class ViewUsageImpl extends PropertiesHelper implements ViewObjectDynAttr, 
  WSVariableValueManagerMarshaller, WSRowSetIteratorMarshaller, 
  WSViewObjectMarshaller, InternalListenerManager, RowSetListener, 
  ViewObject, ClientComponentObject {
  /**
   * Lifecycle of this object: UNINITIALIZED until init runs, VALID after init, CLOSED after
   * clearClientSide, REMOVED after remove.
   */
  static final int APPOBJ_STATE_UNINITIALIZED = -1;
  static final int APPOBJ_STATE_VALID = 0;
  static final int APPOBJ_STATE_CLOSED = 1;
  static final int APPOBJ_STATE_REMOVED = 2;

  static final String DEFAULT_INTERFACE_NAME = ViewObject.class.getName();

  protected String mName;
  protected String mFullName;
  protected String mDefName;
  protected String mDefFullName;
  protected int mId;
  protected ApplicationModuleImpl mAM;
  protected StructureDefImpl mStruct;
  protected RowSet mDefaultRowSet;
  /**
   * Row sets are held weakly, so an entry may read as null after its row set has been garbage
   * collected. Every loop over this vector checks for null.
   */
  private WeakVector mRowSets;
  /**
   * Created lazily. It holds strong references only to row sets that were added while in batch
   * mode, which keeps them from being collected.
   */
  private ArrayList mStrongRowSetRefs;
  protected boolean mIsInternal;
  protected boolean mIsReadOnly;
  private boolean mIsNameGenerated;
  protected ArrayList mViewLinks;
  protected ViewCriteria mCriteria;
  /**
   * Separates "criteria not yet fetched" from "fetched and found null", so the module is asked for
   * the criteria at most once.
   */
  protected boolean mCriteriaGotten;
  protected String mRowProxyClassName;
  protected String mInterfaceName;
  private JboSyncLock mSyncLock;
  private int mAppObjState;
  private AttributeDef[] mKeyAttrs;
  private long mSignature;
  /**
   * Stored by afterActivation and cleared the first time getActivationMode reads it.
   */
  private int mActivationMode;
  private HashMap mSubclassDefs;
  private ClientVariableValueManager mVariableManager;
  private Class mMsgBundleClass;
    
  /**
   * Both constructors call this. The state stays UNINITIALIZED until init has registered the
   * object with a module.
   */
  private void initFields() {
    mAM                 = null;
    mRowSets            = new WeakVector(4);
    mStrongRowSetRefs   = null;
    mIsNameGenerated    = false;
    mViewLinks          = new ArrayList(2);
    mCriteria           = null;
    mCriteriaGotten     = false;
    mRowProxyClassName  = null;
    mSyncLock           = null;
    mAppObjState        = APPOBJ_STATE_UNINITIALIZED;
    mActivationMode     = 0;
    mSubclassDefs       = null;
    mVariableManager    = null;
  }

  ViewUsageImpl(ApplicationModuleImpl appModule, int id, String name, String fullName,
                String defName, String defFullName, Class msgBundleClass, boolean readOnly, boolean internal,
                boolean isNameGenerated) {
    // Fields must be reset before init, because init registers this object with the module and
    // sets the state to VALID.
    initFields();
    init(appModule, id, name, fullName, defName, defFullName, msgBundleClass, readOnly);
    // init accepts the bundle class but does not store it, so it has to be kept here.
    mMsgBundleClass = msgBundleClass;
    setInternal(internal);
    setNameGenerated(isNameGenerated);
    // With the default interface name, isCustom reports false.
    setInterfaceName(DEFAULT_INTERFACE_NAME);
  }

  protected ViewUsageImpl() {
    initFields();
  }

  /**
   * While a module is attached, the module's lock is returned, so this object is serialized with
   * everything else that uses the module's lock.
   */
  public final Object getSyncLock() {
    if (mAM != null)
      return mAM.getSyncLock();

    mSyncLock = new JboSyncLock();
    return mSyncLock;
  }

  int getSyncMode()
  {
    if (mAM != null)
      return mAM.getSyncMode();
    else
      return 0;
  }

  boolean isBatchMode()
  {
    // Both sync mode 2 and sync mode 5000 count as batch mode. Any other value is not batch mode,
    // including the 0 returned when no module is attached.
    int mode = getSyncMode();
    return  (mode == 2 ||
             mode == 5000);
  }

  public final boolean isNameGenerated() {
    return mIsNameGenerated;
  }

  final void setNameGenerated(boolean nameGenerated) {
    mIsNameGenerated = nameGenerated;
  }

  /**
   * Return true if we are an internal view usage --
   * view usages created internally by the framework and not
   * meant to be created or manipulated by the client.
   */
  public final boolean isInternal() {
    return mIsInternal;
  }

  final void setInternal(boolean internal) {
    mIsInternal = internal;
  }

  String getRowProxyClassName() {
    return mRowProxyClassName;
  }

  void setRowProxyClassName(String name) {
    mRowProxyClassName = name;
  }

  public String getInterfaceName() {
    return mInterfaceName;
  }

  final void setInterfaceName (String interfaceName) {
    mInterfaceName = interfaceName;
  }

  // Return TRUE if the interface is subclassed. Default interface is oracle.jbo.ViewObject
  final boolean isCustom() {
    return !mInterfaceName.equals (DEFAULT_INTERFACE_NAME);
  }

  /**
   * Create the Row object. If a row proxy class is specified, then instantiate it.
   */
  RowImpl createRowProxy (int slot, Object[] attributes,
                                RowSetIteratorImpl rsi,
                                Object key, byte entityFlags, BitSet updateableFlags,
                                int numEntities, int flags)
  {
    RowImpl row = null;

    // Create row object
    if (mRowProxyClassName == null) {
      row = new RowImpl();
    } else {
      try
      {
        Class rowClass = JBOClass.forName(mRowProxyClassName);
        row = (RowImpl)rowClass.newInstance();
      }
      catch (Exception ce)
      {
        // Emit a diagnostic message.
        Diagnostic.println ("Unable to create row of class=" + mRowProxyClassName
                           + " voName=" + getName() + " Reason=" + ce.getMessage());

        throw new JboException(ce);
      }
    }

    row.initialize (slot, attributes, rsi, key, entityFlags, numEntities, flags);

    // Register this row here also so that any ROTs inside the row may be
    // able to resolve any remoteId references pointing to this row already.
    row.setAttributeUpdateableFlags(null, updateableFlags);
    // This needs an attached module. After clearClientSide has released mAM, this line would
    // throw.
    mAM.registerUnmarshalledRow (row);

    return row;
  }

  /**
   * <p>This initialization method must be called from the constructor of your subclass</p>
   * @param appModule Implementation of the ApplicationModule
   * @param id Server identifier for this Object
   * @param name This is the name of the object in the Application Module
   * @param fullName Full name includes the package name
   * @param defName This is the name of the Definition object describing this object
   * @param defFullName Full name includes the package name
   */
  protected void init(ApplicationModuleImpl appModule, int id, String name,
                      String fullName, String defName, String defFullName, Class msgBundleClass, boolean readOnly)
  {
    // appModule must not be null, because it is used for registration two lines below.
    mAM         = appModule;
    mId         = id;
    mName       = name;
    mFullName   = fullName;
    mDefName    = defName;
    mDefFullName= defFullName;
    mIsReadOnly = readOnly;
    // Registration happens before the state becomes VALID. If it throws, the object stays
    // UNINITIALIZED.
    mAM.registerObject (id, this);
    mAppObjState = APPOBJ_STATE_VALID;
  }

  /***************************************************************************
   * Object attributes used to reflect the attributes of the instance
   ***************************************************************************/

  public String getName()
  {
    return mName;
  }

  /**
   * This is the full name with the package name
   */
  public String getFullName()
  {
    return mFullName;
  }

  /**
   * This is the name of the definition object describing this object
   */
  public String getDefName()
  {
    return mDefName;
  }

  /**
   * This is the fullName of the definition object describing this object
   */
  public String getDefFullName()
  {
    return mDefFullName;
  }

  void detach() {
    // Does nothing for client side viewusage
  }

  void afterActivation(int mode) {
    mActivationMode = mode;
  }

  /**
   * Read-and-clear. A second call returns 0 until afterActivation stores a new mode.
   */
  public int getActivationMode() {
    int ret = mActivationMode;
    mActivationMode=0;
    return ret;
  }

  /**
   * Unregisters and removes the object on the module first, then clears local state. The final
   * state is REMOVED, which replaces the CLOSED state set by clearClientSide.
   */
  public void remove()
  {
    if (mAM != null) {
      mAM.removeAndUnregisterObject (mId);
      // mId is set to -1 before clearClientSide runs, so clearClientSide does not unregister the
      // object a second time.
      mId = -1;
      // The lock is taken while mAM is still set, so it is the module's lock. clearClientSide sets
      // mAM to null inside this block.
      synchronized(getSyncLock()) {
        clearClientSide (true);
      }
    } else
      clearClientSide (true);

    mAppObjState = APPOBJ_STATE_REMOVED;
  }

    public int getRemoteId()
  {
    return mId;
  }
    public byte getROTEntryType()
  {
    return 2;
  }

  /***************************************************************************
   * Properties
   ***************************************************************************/

  /**
   * Return a structure definition object for the structure represented by this object
   * Each column corresponds to one element of the structure.
   */
  public StructureDef getStructDef()
  {
    // The structure is fetched from the module once and then cached. clearClientSide resets it to
    // null.
    if (mStruct == null)
      setAttributeDefInfo (mAM.getAttributeDefInfo (mId));
    return mStruct;
  }

  /**
   * siArray[0] holds the attribute definitions and siArray[1] holds the indices of the key
   * attributes. Only the first call has any effect while mStruct is set.
   */
  void setAttributeDefInfo (Object[] siArray) {
    if (mStruct == null) {
      // mStruct must be assigned before the loop below, because getAttributeDef goes through
      // getStructDef and would otherwise fetch the structure again.
      mStruct = new StructureDefImpl (getName(), mAM, mId, (AttributeDefValue[])siArray[0]);

      int[] keyAttrs = (int[])siArray[1];
      if (keyAttrs == null) {
        // With no key indices, mKeyAttrs stays null. getKeyAttributeDefs then derives the keys
        // from the primary-key flags.
        return;
      }

      mKeyAttrs = new AttributeDef[keyAttrs.length];
      for (int i = 0; i < keyAttrs.length; i++) {
        mKeyAttrs[i] = getAttributeDef (keyAttrs[i]);
      }
    }
  }

  int getMutDomainAttrCount() {
    return ((StructureDefImpl)getStructDef()).getMutDomainAttrCount();
  }

  int getUpdWhileNewAttrCount() {
    return ((StructureDefImpl)getStructDef()).getUpdWhileNewAttrCount();
  }

  /**
   * Return an array of AttributeDef objects, for the columns that make up the data
   * in an instance of this object.
   */
  public AttributeDef[] getAttributeDefs()
  {
    return getStructDef().getAttributeDefs();
  }

  /**
   * Return the number of attributes defined in this ViewUsage. This does not include
   * attributes in the base definition.
   */
  int getLocalAttributeCount()
  {
    // Does not fetch the structure. It returns 0 until the structure has been loaded.
    return (mStruct==null)?0:mStruct.getAttributeCount();
  }

  /**
   * Return the number of attributes defined in this ViewUsage. This includes attributes
   * in the definition and any local attributes defined here.
   */
  public int getAttributeCount()
  {
    return getStructDef().getAttributeCount();
  }

    /**
     * Return the AttributeDef for this view usage corresponding to the attribute name passed in.
     * This includes attributes defined in the definition and any local attributes.
     */
    public AttributeDef findAttributeDef(String attrName)
    {
    return getStructDef().findAttributeDef(attrName);
    }

  /**
   * Return the AttributeDef for this view usage corresponding to the attribute name passed in.
   * This includes attributes defined in the definition and any local attributes.
   * This method is allows template objects to look at their definition's attributes.
   */
  public AttributeDef lookupAttributeDef(String attrName)
    {
    return getStructDef().lookupAttributeDef(attrName);
    }

  /**
   * @param i index of the attribute in this view usage.
   * This includes attributes defined in the definition and any local attributes.
   * Return the AttributeDef on the local view usage object.
   */
  public AttributeDef getAttributeDef(int i)
  {
    return getStructDef().getAttributeDef(i);
  }

  /**
   * @param attrName name of the attribute in this view usage.
   * This includes attributes defined in the definition and any local attributes.
   * Return index position of the attribute on the local view usage object.
   */
  public int getAttributeIndexOf (String attrName)
  {
    return getStructDef().getAttributeIndexOf(attrName);
  }

  /**
    * Return an array of Key attribute AttributeDef objects on which rowkeys are constructed.
    * Note: The order of retrieving the key attribute values for createKey() is the
    * same as that in the array returned by this method.
    */
    public AttributeDef[] getKeyAttributeDefs()
    {
    // Fallback when the module supplied no key indices. The result is cached even when it is
    // empty, so an object with no primary key gets an empty array, never null. For example,
    // attributes Id (primary key), Name and DeptId (primary key) give [Id, DeptId].
    if (mKeyAttrs == null) {
        AttributeDef[] attribs = getStructDef().getAttributeDefs();
      ArrayList keyList = new ArrayList(1);
      for (int ii = 0; ii < attribs.length; ii++) {
        if (attribs[ii].isPrimaryKey()) {
          keyList.add(attribs[ii]);
        }
      }
      mKeyAttrs = (AttributeDef[])keyList.toArray (new AttributeDef[keyList.size()]);
    }
    return mKeyAttrs;
    }

  public AttributeDef[] getAttrDefsForEntityAttr(String entityName, String attributeName) {
    // The module returns view attribute indices. The returned definitions are in the same order as
    // those indices.
    int[] idxArray = getAttrIndicesForEntityAttr(entityName, attributeName);
    AttributeDef[] attrDefArray = new AttributeDef[idxArray.length];
    for (int i=0; i<idxArray.length; i++) {
      attrDefArray[i] = getAttributeDef(idxArray[i]);
    }
    return attrDefArray;
  }

  public int[] getAttrIndicesForEntityAttr(String entityName, String attributeName) {
    return mAM.getAttrIndicesForEntityAttr(mId, entityName, attributeName);
  }

    // Query Related Methods
    /**
     * Sets the where clause for this object.
     * This is a SQL-like where clause describing the rows which will make up this Object
     * Supply a WHERE clause suitable for use in a SQL SELECT, but without the WHERE keyword.
     * for example. str.setWhereClause("dept_id = " + String.valueOf(dept.value));
     * @param whereClause string defining the where clause
     */
  public void setWhereClause(String whereClause)
  {
    mAM.setWhereClause (mId, whereClause);
  }

  /**
   * @return the WHERE clause used by this object.
   */
  public String getWhereClause()
  {
    return mAM.getWhereClause (mId);
  }

  /**
   * This method supplies an array of values for any bind variables that have been
   * added to the where clause of this object's Query.
   * @param params array of params
   */
  public void setWhereClauseParams (Object[] params)
  {
    // Bind parameters are kept on the default row set, which is created here if it does not exist
    // yet. The where clause itself is sent to the module by id.
    getDefaultRowSetImpl().setWhereClauseParams (params);
  }

  /**
   * This method supplies a value for a bind variable that has been
   * added to the where clause of this object's Query.
   * @param index position of parameter value
   * @param params parameter value
   */
  public void setWhereClauseParam (int index, Object params)
  {
    getDefaultRowSetImpl().setWhereClauseParam (index, params);
  }

    /*
     * Defines a where-clause param for the given name
     */
    public void defineNamedWhereClauseParam(String name, Object value, int[] withBraces)
  {
    getDefaultRowSetImpl().defineNamedWhereClauseParam(name,value, withBraces);
  }

    /*
     * Removes a named where-clause param for the given name
     */
    public void removeNamedWhereClauseParam(String name)
  {
    getDefaultRowSetImpl().removeNamedWhereClauseParam(name);
  }

    /**
     * Gets the value for a named where-clause param
     */
    public Object getNamedWhereClauseParam(String name)
  {
    return getDefaultRowSetImpl().getNamedWhereClauseParam(name);
  }

    /**
     * Sets the value for a named where-clause param
     */
    public void setNamedWhereClauseParam(String name, Object value)
  {
    getDefaultRowSetImpl().setNamedWhereClauseParam(name,value);
  }

   /**
    * Use this method if you need to skip setting any named bind variable, in the where clause
    * params, that are about to go out-of-scope, e.g. a JSF page iterator.
    */
    public void skipNamedWhereClauseParam(String name) {
    getDefaultRowSetImpl().skipNamedWhereClauseParam(name);
  }

  /**
   * Return the array of Where Clause Params, set by the user or RowSet.
   */
  public Object[] getWhereClauseParams()
  {
    return getDefaultRowSetImpl().getWhereClauseParams();
  }

  /**
  * Sets the order-by clause for this object
  * Supply a ORDER BY clause suitable for use in a SQL SELECT, but without the ORDER BY keyword.
  * E.g. unitsShipped DESC, shpYear ASC NULLS FIRST
  * @param orderBy string comma separated list of columns (this property can be used as an alternate to sortBy)
  */
  public void setOrderByClause (String orderBy)
  {
    mAM.setOrderByClause (mId, orderBy);
  }

  /**
  * Gets the order-by clause for this object.
  */
  public String getOrderByClause()
  {
    return mAM.getOrderByClause (mId);
  }

  /**
   * Gets the query for this rowset.
   * e.g. SELECT ...... FROM ... WHERE ..... ORDER BY v2.DeptNo DESC NULLS LAST;
   */
  public String getQuery()
  {
    return mAM.getQuery (mId);
  }

  /**
  * assign a RowMatch object to this object
  */
  public void setRowMatch(RowMatch rowMatchObj)
  {
    mAM.setRowMatch (mId, rowMatchObj);
  }

  /**
  * get a RowMatch object to this object
  * returns RowMatch otherwise null
  */
  public RowMatch getRowMatch()
  {
    return mAM.getRowMatch (mId);
  }

    /**
  * Sets the sort by clause.
  */
    public void setSortBy(String sortByClause) {
        mAM.setSortBy(mId,sortByClause);
    }

    /**
  * Gets the sort by clause.
  */
    public String getSortBy() {
        return mAM.getSortBy(mId);
    }

    /**
  * Sets the query mode as defined by QUERY_MODE_* flags
  */
    public void setQueryMode (int queryMode)
    {
        mAM.setQueryMode(mId, queryMode, false);
    }

  /**
   * Add query mode to the current set of query mode flags.
   */
    public void addQueryMode (int queryMode)
    {
        mAM.setQueryMode (mId, queryMode, true);
    }

  /**
  * Gets the query mode as defined by QUERY_MODE_* flags
  */
    public int getQueryMode()
    {
        return mAM.getQueryMode (mId);
    }


  /***************************************************************************
   * Jbo Object Properties
   ***************************************************************************/
  public Hashtable getProperties()
  {
    // Each call replaces the local property table with the module's current copy.
    mProperties = mAM.getVOProperties (mId);
    return mProperties;
  }

  /**
   * A user setting of Properties on a Jbo Object. These properties are name (String) value(Object) pairs stored
   * in a java.util.Hashtable. Internally the name is used to identify each property and perform special handling depending upon the name. See PROPERTY_* set of fields.
   */
  public void setProperty(String name, Object Value)
  {
    // The local table is updated first, then the module.
    super.setProperty (name, Value);
    mAM.setVOProperty (mId, name, Value);
  }

    /**
     * Refreshes a property of a Jbo Object. This should be invoked after
     * the property has changed in some other application hosting the ViewObject.
     */
    public Object refreshProperty(String name){
        if (mProperties == null) {
            // if properties not already loaded, just get property - value set in AM
            return getProperty(name);
        }

        Object value = mAM.refreshVOProperty(mId, name);
        // set refreshed value in property hashtable
        mProperties.put(name, value);

        return value;
    }

  /***************************************************************************
   * Query-related methods
   ***************************************************************************/

  /**
   * Determine whether this Object has been through its "execute" phase; That is, whether
   * it has actually been read from the database. Each view object has a physical
   * existence in each session. Any actions performed on those view objects which affect
   * the whole view object will be in effect in the database. The exception to this is
   * session-specific actions like changing the current row. This must be done explicitly
   * against each view object.
   */
  public boolean  isExecuted()
  {
    return getDefaultRowSetImpl().isExecuted();
  }

  /**
   * Execute the stored Query and store its results. When the
   * query has been executed, isExecuted will return true until the
   * query definition has been changed.
   * @exception JboException Could not retrieve a connection for the database, get prepared statement, ...
   */
  public void executeQuery()
  {
    getDefaultRowSetImpl().executeQuery();
  }

  public String[] getViewLinkNames()
  {
    // getViewLinks merges the module's links into mViewLinks without removing earlier ones. The
    // names therefore include every link held locally.
    getViewLinks();  // Refresh mViewLinks from the server.
    String[] names = new String [mViewLinks.size()];
    for (int ii = 0; ii < mViewLinks.size(); ii++) {
      names[ii] = ((ViewLinkImpl)mViewLinks.get(ii)).getName();
    }
    return names;
  }

  final int getAppObjState()
  {
    return mAppObjState;
  }

  /**
   * This method clears the client-side and also the server-side cache and allows
   * to get a fresh set of rows during an executeQuery() operation. It is not advised
   * to use this method for web applications or other shared ViewObject environments.
   */
  public void clearCache() {
    clearClientCache();
    mAM.clearVOCache(mId);
  }

    void clearClientCache() {
        // Clears only row sets that are still reachable. The module's cache is left untouched
        // here.
        for (int ii = 0; ii < mRowSets.size(); ii++) {
            RowSetImpl rs = (RowSetImpl)mRowSets.elementAt(ii);
            if (rs != null) {
                rs.clearClientCache();
            }
        }
    }

    /**
     * Releases everything this object holds on the client. It is called when the object is closed
     * or removed. Afterwards mAM is null: calls that go through getDefaultRowSetImpl, getRowSets,
     * getViewLinks, getDetailRowSets or applyViewCriteria throw InvalidObjAccessException, and
     * other calls that use mAM fail.
     */
    void clearClientSide (boolean removeDef) {
    // Make sure the variable manager refetches the variable info (if to be reused)
    if (mVariableManager != null)
      mVariableManager.setNeedsRefresh();

    // Clear all of the child ViewLinks
        for (int ii = 0; ii < mViewLinks.size(); ii++) {
            ViewLinkImpl vl = (ViewLinkImpl)mViewLinks.get(ii);
            vl.clearClientSide();
        }

    // The row sets are copied into an array first, and the loop reads only that copy.
    RowSetImpl[] arr = new RowSetImpl[mRowSets.size()];
    mRowSets.copyInto (arr);
        for (int ii = 0; ii < mRowSets.size(); ii++) {
      RowSetImpl rs = arr[ii];
      if (rs != null) {
        rs.clearClientSide (removeDef);
      }
    }
    mViewLinks.clear();
    mRowSets.removeAllElements();
    // The default row set is cleared separately, after the vector has been emptied, whether or not
    // it was in the vector.
    if (mDefaultRowSet != null)
      ((RowSetImpl)mDefaultRowSet).clearClientSide (removeDef);

    // Skipped after remove, which has already set mId to -1 and unregistered the object.
    if (mAM != null && mId != -1)
      mAM.unregisterObject (mId, this);

      mAM = null;
      mDefaultRowSet = null;
      mCriteria = null;
      mCriteriaGotten = false;
    mStruct = null;
    mKeyAttrs = null;
      mAppObjState = APPOBJ_STATE_CLOSED;
    }

    /**
     * Duplicate row sets are ignored. Batch mode is checked when the row set is added, so only row
     * sets added in batch mode get a strong reference.
     */
    void addRowSet (RowSet rs) {
    if (!mRowSets.contains (rs)) {
      mRowSets.addElement (rs);

      // In batch mode keep a strong reference so the rowset is not collected.
            if (isBatchMode()) {
        if (mStrongRowSetRefs == null)
          mStrongRowSetRefs = new ArrayList(4);
        mStrongRowSetRefs.add (rs);
      }
    }
    }

    void setDefaultRowSetImpl(RowSetImpl rs) {
    mDefaultRowSet = rs;
    }

    final RowSetImpl getDefaultRowSetImpl() {
    // Double-checked creation under the sync lock. RowSetImpl.createDefaultRowSet is expected to
    // call setDefaultRowSetImpl on this object, and the assertion checks that it did.
    if (mDefaultRowSet == null) {
        synchronized(getSyncLock()) {
        if (mDefaultRowSet == null) {
            // Once the module has been released, the default row set cannot be recreated and every
            // delegating call fails with error 111.
            if (mAM == null) {
          // AM has been released. Throw an exception.
          throw (new InvalidObjAccessException (111,
          getName()));
        } else {
            RowSetImpl.createDefaultRowSet (this);
            Diagnostic.ASSERT(mDefaultRowSet != null, "Default Row Set is null");
        }
      }
        }
    }
    return (RowSetImpl)mDefaultRowSet;
    }

    public RowSet getRowSet() {
    return this;
    }

    public RowSetIterator getRowSetIterator() {
    return this;
    }

    public Row next() {
    return getDefaultRowSetImpl().next();
    }

    public Row previous() {
    return getDefaultRowSetImpl().previous();
    }

    public Row first() {
    return getDefaultRowSetImpl().first();
    }

    public Row last() {
    return getDefaultRowSetImpl().last();
    }

    public void reset() {
    getDefaultRowSetImpl().reset();
    }

    public boolean hasNext() {
    return getDefaultRowSetImpl().hasNext();
    }

    public boolean hasPrevious() {
    return getDefaultRowSetImpl().hasPrevious();
    }

  public boolean isRangeAtBottom() {
    return getDefaultRowSetImpl().isRangeAtBottom();
    }

  public boolean isRangeAtTop() {
    return getDefaultRowSetImpl().isRangeAtTop();
    }

  /**
   * Return the number of rows which physically exist in the database and are
   * reachable from this iterator.
   * This can only return a non-negative number.
   */
  public int getFetchedRowCount()
  {
    return getDefaultRowSetImpl().getFetchedRowCount();
  }

    /**
     * Return the number of rows which physically exist in the database and are
     * reachable from this iterator. Note: This requires the rowset to be
     * executed if not executed already.
     */
    public int getRowCount()
    {
        return getDefaultRowSetImpl().getRowCount();
    }

    /**
     * Returns an estimation of the total query rows in the database reachable from this iterator.
     * If the iterator is not executed yet, then estimate related to the iterator is returned.
     * If the iterator is executed, then total row count of the query is returned.
     */
    public long getEstimatedRowCount()
    {
        return getDefaultRowSetImpl().getEstimatedRowCount();
    }

    /**
     * Return an array of Objects of same size as number of AttributeDefs
     * in this iterator's ViewObject. This array is used by derived interfaces to store
     * attribute values for transient attributes defined on the specific interface. This is
     * important if multiple interfaces from the same Object need to store separate values
     * for their transient attributes.
     */
  public Object[] getRowFilterValues()
  {
    // These accessors do not create the default row set. When it does not exist, they return null,
    // 1, -1 or false, or do nothing.
    return (mDefaultRowSet == null)?null:getDefaultRowSetImpl().getRowFilterValues();
  }

  /**
   * Set an array of Objects of same size as number of AttributeDefs
   * in this iterator's ViewObject. This array is used by derived interfaces to store
   * attribute values for transient attributes defined on the specific interface. This is
   * important if multiple interfaces from the same Object need to store separate values
   * for their transient attributes.
   */
  public void setRowFilterValues(Object[] filterValues)
  {
    if (mDefaultRowSet != null)
      getDefaultRowSetImpl().setRowFilterValues(filterValues);
  }

  public SvcMsgIteratorState getCliIteratorState() {
    return (mDefaultRowSet == null)?null:getDefaultRowSetImpl().getCliIteratorState();
  }

  public void prepareForBatchMode(SvcMsgIteratorState svcState, boolean allowAttrAccess) {
  }

  // ====================================================
  // Range-specific Methods
  // ====================================================

    /**
     * Sets the range size in this iterator.
     * This is only applicable for range-paging iterators.
     * The range size should be non-negative.
     */
    public int setRangeSize (int rangeSize) {
    return getDefaultRowSetImpl().setRangeSize (rangeSize);
    }

  /**
   * Returns the RangeSize in this iterator's collection.
   */
  public int getRangeSize()
  {
    return (mDefaultRowSet == null)?1:getDefaultRowSetImpl().getRangeSize ();
  }

  /**
   * Returns the range start index in this iterator's collection.
   * Returns -1 if the default row set has not been created yet.
   */
  public int getRangeStart()
  {
    return (mDefaultRowSet == null)?-1:getDefaultRowSetImpl().getRangeStart ();
  }

  /**
   * Sets the range start index in this iterator's collection.
   */
  public int setRangeStart (int rangeIndex)
  {
    return getDefaultRowSetImpl().setRangeStart (rangeIndex);
  }

    /**
     * Scroll the range in slot
     */
    public int scrollRange(int rangesToScroll)
    {
        return getDefaultRowSetImpl().scrollRange(rangesToScroll);
    }


    /**
     * returns the page count of query with range-size particpats
     *
     * @return estimated number of pages based on range-size
     */
    public int getEstimatedRangePageCount() {
        return getDefaultRowSetImpl().getEstimatedRangePageCount();
    }


    public int scrollToRangePage(int pageIndex) {
        return getDefaultRowSetImpl().scrollToRangePage(pageIndex);
    }

    /**
   * Scroll the range to display given row at the given range index.
   */
  public int scrollRangeTo(Row row, int rangeIndex) {
    return getDefaultRowSetImpl().scrollRangeTo(row, rangeIndex);
  }

    /**
     * Finds, sets current and returns a row by its type of Key.
     * @param rowKey Key object
     * @return row or nil if no row is found.
     */
    public Row getRow (Key rowKey)
    {
        return getDefaultRowSetImpl().getRow (rowKey);
    }

  /**
   * Finds and sets current row by its index in the current range.
   */
  public Row getRowAtRangeIndex (int rangeIndex)
  {
    return getDefaultRowSetImpl().getRowAtRangeIndex (rangeIndex);
  }

    /**
     * @return the current row in this iterator's collection.
     */
  public Row getCurrentRow()
  {
    return getDefaultRowSetImpl().getCurrentRow();
  }

    /**
     * @return the position of this row in this iterator's collection.
     */
  public int getCurrentRowIndex()
  {
    return getDefaultRowSetImpl().getCurrentRowIndex();
  }

    /**
     * @return the position of this row in this iterator's collection.
     */
  public int getCurrentRowSlot()
  {
    return getDefaultRowSetImpl().getCurrentRowSlot();
  }

  /**
    * Returns the row iteration mode supported by this interator
    * RowIterator.RANGE_PAGING or RANGE_SCROLLING or ALL_ROWS.
    */
  public int getIterMode()
  {
    return getDefaultRowSetImpl().getIterMode();
  }

  public void setIterMode(int iterMode)
  {
    getDefaultRowSetImpl().setIterMode (iterMode);
  }

  public boolean isRowValidation() {
    return getDefaultRowSetImpl().isRowValidation();
  }

  public void setRowValidation(boolean enable) {
    getDefaultRowSetImpl().setRowValidation (enable);
  }

    /**
     * Sets the current row in this iterator's collection.
     * If the row is not found, the range start offset is set to -1.
     */
    public boolean setCurrentRow(Row row)
    {
        return getDefaultRowSetImpl().setCurrentRow(row);
    }

    /**
     * Sets and makes the row at the given range index current.
     * Note that since currentIndex is counted from the bottom of the range,
     * this requires one scroll operation on the server to determine the
     * actual number of rows in the iterator collection.
     */
    public boolean setCurrentRowAtRangeIndex(int rangeIndex)
    {
        return getDefaultRowSetImpl().setCurrentRowAtRangeIndex(rangeIndex);
    }

    /**
     * Creates and initializes a row in this iterator's collection.
     * @param attrList AttributeList object
     * The initialization may fail if this is a stateful iterator and some
     * of the primary key attributes / transient attributes are not set in
     * the given attribute list.
     */
    public Row createAndInitRow(AttributeList attrList)
    {
        return getDefaultRowSetImpl().createAndInitRow(attrList);
    }

    /**
     * Creates and returns a new row, but does not add it to the collection.
     * The RowSetIterator API insertRow() method should be called separately to add the row.
     */
    public Row createRow()
    {
        return getDefaultRowSetImpl().createRow();
    }

    /**
     * Adds the given row to the collection of rows in this iterator's collection and
     * to the current store of rows in the VO, and makes it the current row.
     * If there is somehow a pre-existing collection of rows for the same Key in this
     * or some other iterator which have not been invalidated, then this is a ViewObject
     * error condition.
     * The row is added into the collection in sorted order.
     * @param row Row object
     */
    public void insertRow(Row row)
    {
        getDefaultRowSetImpl().insertRow(row);
    }

    /**
     * Adds the given row to the collection of rows in this iterator and
     * to the current store of rows in VO. The row is inserted at the
     * given index in the current range.
     */
    public void insertRowAtRangeIndex(int rangeIndex, Row row)
    {
        getDefaultRowSetImpl().insertRowAtRangeIndex(rangeIndex, row);
    }

    /**
     * Removes the current row from the collection.
     * It also deletes the row from the base table if the type of
     * the row is RowIterator.STATEFUL.
     */
    public void removeCurrentRow()
    {
        getDefaultRowSetImpl().removeCurrentRow();
    }

  /**
   * Removes the current row from collection but does not mark it
   * for deletion. The row will be automatically marked for deletion
   * if a transaction action is taken on it.
   */
    public void removeCurrentRowFromCollection()
    {
        getDefaultRowSetImpl().removeCurrentRowFromCollection();
    }

  /**
   * Removes the current row from collection but does not mark it
   * for deletion. The row will be automatically marked for deletion
   * if a transaction action is taken on it.
   */
    public Row removeCurrentRowAndRetain()
    {
        return getDefaultRowSetImpl().removeCurrentRowAndRetain();
    }

    /**
     * Returns the "current index" of this row in the collection.
     * The current index is the absolute index in a range paging
     * iterator which supports a rangeIndex. The current index
     * can be counted from the top or the bottom depending on how this
     * method was called.
     */
    public int getRangeIndexOf(Row row) {
        return getDefaultRowSetImpl().getRangeIndexOf(row);
    }

    /**
     * Return an Enumeration of Rows in this iterator.
     */
    public Enumeration enumerateRowsInRange()
    {
        return getDefaultRowSetImpl().enumerateRowsInRange();
    }

  /**
   * Returns an array of rows as an intersection with an in-memory
   * "filter" of attribute=value. This does not apply to rows
   * which have not already been fetched by this iterator.
   * @param attrName Name of attribute to filter on
   * @param attrValue Value of the attribute to filter on
   */
  public Row[] getFilteredRows(String attrName, Object attrValue)
  {
    return getDefaultRowSetImpl().getFilteredRows(attrName,
                                                  attrValue);
  }

    /**
     * Return an array of Rows in this iterator's range, as an intersection with
     * an in-memory "filter" of attribute / value.
     */
    public Row[] getFilteredRowsInRange(String  attrName,
                                  Object  attrValue)
    {
        return getDefaultRowSetImpl().getFilteredRowsInRange(attrName, attrValue);
    }

    /**
     * Return an array of all Rows in this iterator, from the current index
     * to the end.
     */
    public Row[] getAllRowsInRange()
    {
        return getDefaultRowSetImpl().getAllRowsInRange();

    }

    /**
     * Return an array of subsequent Rows in this iterator. This is a
     * shortcut to the alternate getRangeSet method supplying 2 arguments.
     * This version of the method will retrieve <code>rangeSize</code> rows
     * inclusive of the current row.
     */
    public Row[] getNextRangeSet()
    {
        return getDefaultRowSetImpl().getNextRangeSet();
    }

    /**
     * Return an array of preceeding Rows in this iterator. This is a
     * shortcut to the alternate getRangeSet method supplying 2 arguments.
     * This version of the method will retrieve <code>rangeSize</code> rows
     * before the current row.
     */
    public Row[] getPreviousRangeSet()
    {
        return getDefaultRowSetImpl().getPreviousRangeSet();
    }


  // -----------------------------------
  // The part where row iterator ends
  // -----------------------------------
  public ViewObject getViewObject()
  {
    return this;
  }


  /*******************************************************************************
   ** Interface used to drive Master Detail BC Framework
   *******************************************************************************/


  /**
   * Set the current master rowsetIterator for this iterator. If multiple rowIterators,
   * are the master then repeat this method for each rowiterator.
   * @param newMaster: New master being set
   */
  public boolean setMasterRowSetIterator (RowSetIterator newMaster)
  {
    return getDefaultRowSetImpl().setMasterRowSetIterator (newMaster);
  }

    /**
     * Remove the master row iterators for this iterator
     * @param masterToBeRemoved: Master iterator to be removed
     */
    public boolean removeMasterRowSetIterator (RowSetIterator masterToBeRemoved)
    {
        return getDefaultRowSetImpl().removeMasterRowSetIterator (masterToBeRemoved);
    }

    /**
     * Get the master iterators bound to this iterator
     * @return All the masters
     */
    public RowSetIterator[] getMasterRowSetIterators()
    {
        return getDefaultRowSetImpl().getMasterRowSetIterators();
    }


  /*******************************************************************************
   ** Interface used to define a new Transient Trans Attr
   *******************************************************************************/

  /**
   * Define a Transient Trans Attribute for the given name.
   * Returns null if the attribute could not be added.
   */
    public AttributeDef addDynamicAttribute(String voName) {
    // Update the view def and then in the struct def
    StructureDefHelper structDefHelper = (StructureDefHelper)getStructDef();
    int index = mAM.addDynamicAttribute(mId, voName);
    // return null if the index of the attribute is invalid
    if (index == -1)
      return null;
    AttributeDef def = structDefHelper.addDynamicAttribute (voName, index);
    return (def != null)?def:null;
    }

    public Object getParent()
  {
    return mAM;
  }

  public ApplicationModule getApplicationModule()
  {
    return mAM;
  }


  /**
   * Register this listener on this iterator. These are different from the Management
   * listeners described below and are used to get the standard row change events monitored
   * by the iterator.
   * @param listener RowSetListener which is interested in listening to events
   */
    public void addListener(Object listener)
    {
        // Adding a listener creates the default row set if it does not exist. Removing a listener
        // never creates it.
        getDefaultRowSetImpl().getDefaultRowSetIteratorImpl().addListener(listener);
    }

    /**
     * Registers a new listener on the Iterator. This API is to be used internally by
     * framework classes.
     * @param listener object which is interested in listening to events
     */
    public void addInternalListener(Object listener)
    {
        getDefaultRowSetImpl().getDefaultRowSetIteratorImpl().addInternalListener(listener);
    }

    /**
     * Remove a previously registered interalListener on the Iterator.
     * This API is to be used internally by the framework classes.
     * @param listener object which is interested in listening to events
     */
    public void removeInternalListener(Object listener)
    {
        getDefaultRowSetImpl().getDefaultRowSetIteratorImpl().removeInternalListener(listener);
    }

  /**
   * Remove a previously registered listener on the Iterator.
   * @param listener object which is interested in listening to events
   */
  public void removeListener(Object listener)
  {
    if (mDefaultRowSet != null)
      getDefaultRowSetImpl().removeListener(listener);
  }

  /**
   * Register this management listener with this iterator. Management listeners
   * are used by the framework to maintain a hierarchy of master-detail coordinated
   * rowsets.
   * @param listener RowSetManagementListener which is interested in listening to events
   */
    public void addManagementListener(RowSetManagementListener listener)
    {
        getDefaultRowSetImpl().getDefaultRowSetIteratorImpl().addManagementListener(listener);
    }


  /**
   * Remove this management listener from this iterator.
   * @param listener RowSetManagementListener to be removed from the list for event notification.
   */
  public void removeManagementListener(RowSetManagementListener listener)
  {
        if (mDefaultRowSet != null)
            getDefaultRowSetImpl().removeManagementListener(listener);
  }

  /**
   * Events received as a RowSetListener are passed unchanged to the default row set, which is
   * created if needed.
   */
  public void rangeRefreshed(RangeRefreshEvent e) {
    // Forward the event to internal listener
    ((RowSetListener)getDefaultRowSetImpl()).rangeRefreshed(e);
  }

  public void rangeScrolled(ScrollEvent e) {
    // Forward the event to internal listener
    ((RowSetListener)getDefaultRowSetImpl()).rangeScrolled(e);
  }

  public void rowInserted(InsertEvent e) {
    // Forward the event to internal listener
    ((RowSetListener)getDefaultRowSetImpl()).rowInserted(e);

  }

  public void rowDeleted(DeleteEvent e) {
    // Forward the event to internal listener
    ((RowSetListener)getDefaultRowSetImpl()).rowDeleted(e);

  }

  public void rowUpdated(UpdateEvent e) {
    // Forward the event to internal listener
    ((RowSetListener)getDefaultRowSetImpl()).rowUpdated(e);
  }

  public void navigated(NavigationEvent e) {
    // Forward the event to internal listener
    ((RowSetListener)getDefaultRowSetImpl()).navigated(e);

  }



    public RowSet createRowSet(String rowSetName)
  {
        synchronized (getSyncLock()) {
            return (mAM.createRowSet (this, rowSetName));
        }
  }

    public void closeRowSet()
  {
    if (mDefaultRowSet != null) {
      mDefaultRowSet.closeRowSet();
    }
  }

  public void closeRowSetIterator()
  {
    if (mDefaultRowSet != null) {
      mDefaultRowSet.closeRowSetIterator();
    }
  }

  /**
   * If the default row set is removed, the next getDefaultRowSetImpl call creates a fresh one. The
   * strong reference is dropped only when this runs in batch mode.
   */
  void removeRowSet (RowSet rs) {
        synchronized (getSyncLock()) {
            if (mRowSets.contains (rs)) {
                if (mDefaultRowSet == rs)
                    mDefaultRowSet = null;
                mRowSets.removeElement (rs);

                if (isBatchMode() && mStrongRowSetRefs != null)
                    mStrongRowSetRefs.remove (rs);
            }
        }
  }

  /**
   * Retrieves all the row iterators corresponding to this View Object
   */
    public RowSet[] getRowSets()
  {
    if (mAM == null) {
      throw (new InvalidObjAccessException (111,
                                                getName()));
    }
    // The module may return null, and in that case null is returned, not an empty array. Each
    // entry is replaced by its getRowSet() result.
    RowSet rowSets[] = mAM.getRowSets (mId);
    RowSet rowSetArray[] = null;
        if (rowSets != null) {
      rowSetArray = new RowSet[rowSets.length];
            for (int ii = 0; ii < rowSets.length; ii++) {
        rowSetArray[ii] = rowSets[ii].getRowSet();
      }
    }
    return (rowSetArray);
  }


    public RowSet findRowSet(String name) {
        synchronized (getSyncLock()) {
            // In batch mode no module call is made. Only row sets still held in the local weak
            // vector can be found.
            if (isBatchMode()) {
                // In batch mode, it can find only the rowsets in the cache, but
                // if a rowset is somehow in the cache, then its ok to give it back...
                // But it should give it back without drilling to its implObj
                for (int ii = 0; ii < mRowSets.size(); ii++) {
                    RowSetImpl impl = (RowSetImpl)mRowSets.elementAt(ii);
                    if ( impl != null && impl.getName().equals(name) )
                        return impl.getRowSet();
                }
                return null;
            } else {
                RowSet rs = mAM.findRowSet(this, name);
                return (rs == null)?null:rs.getRowSet();
            }
        }
    }

  public RowSetIterator createRowSetIterator(String name)
  {
    return getDefaultRowSetImpl().createRowSetIterator(name);
  }

    public RowSetIterator[] getRowSetIterators()
  {
    return getDefaultRowSetImpl().getRowSetIterators();
  }

    public RowSetIterator findRowSetIterator(String name)
  {
    return getDefaultRowSetImpl().findRowSetIterator (name);
  }

    // ****
    // Convenience methods for BC Developer
    // ****

    /**
   * @return the number of rows in the range. This is a convenience method which does not
   * have to deal with pre-fetched rows and rows in the db that are not known to this
   * range. For abstract RowSetIterator, only range pages can be counted.
   */
  public int getRowCountInRange() {
    return getDefaultRowSetImpl().getRowCountInRange();
  }

  /**
   * Indicates whether or not the View Object is read-only.
   */
  public boolean isReadOnly()
  {
    return mIsReadOnly;
  }


  /**
   * Add the given viewlink to the viewobject in the viewlink collection.
   */
  protected void addViewLink(ViewLink link)
  {
      if (!mViewLinks.contains(link))
          mViewLinks.add (link);
  }


  /**
   * remove a specified viewlinkimpl from the viewobject viewlink collection.
   */
  protected void removeViewLink(ViewLinkImpl link)
  {
    mViewLinks.remove(link);
  }


  /**
   * Retrieves all the view links corresponding to this View Object
   */
  protected ViewLink[] getViewLinks()
  {
    // Module links are merged into mViewLinks. addViewLink skips links that are already held.
    if (mAM == null) {
      throw (new InvalidObjAccessException (111,
                                                getName()));
    }
    ViewLink[] viewLinks = mAM.getViewLinks (mId);
      for (int ii = 0; ii < viewLinks.length; ii++) {
          addViewLink (viewLinks [ii]);
      }
    return viewLinks;
  }

    /**
     * Return array of the detail row sets for this view object.
     *
     * @return Details[] Array of the detail Detail rowsets
     */
    public RowSet[] getDetailRowSets()
    {
        // Checked explicitly because the default row set may already exist, and then
        // getDefaultRowSetImpl would not notice the released module.
        if (mAM == null) {
            throw(new InvalidObjAccessException(111,
                                                getName()));
        }
        return getDefaultRowSetImpl().getDetailRowSets();
    }


    /**
     *
     * Creates a detail collection based on the detail, source and link definitions provided.
     */
    public RowSet createDetailRowSet(String detailsName,
                                     String viewLinkInstName)
    {
        return getDefaultRowSetImpl().createDetailRowSet(detailsName, viewLinkInstName);
    }



  /**
   * Create a new view criteria structure. So that it can be used as the basis for
   * a query-by-view criteria.
   */
  public ViewCriteria createViewCriteria() {
    ViewCriteria criteria = new ViewCriteria (this);
    return criteria;
  }

  /**
   * Sends the locally held criteria to the module again. It does nothing when none is held.
   */
  void syncCriteria () {
    if (mCriteria != null)
      applyViewCriteria (mCriteria);
  }

  /**
   * This command instructs the view object to change the current QBE criteria,
   * either removing or replacing it. The change will take place when the view
   * object is re-queried. The quickest way to get get the managing iterator to
   * re-execute is to call the findByViewCriteria method.
   */
  public void applyViewCriteria(ViewCriteria criteria)
  {
    if (mAM == null) {
      throw (new InvalidObjAccessException (111, getName()));
    }
    // A null criteria is passed through and removes the criteria. Marking it as gotten stops
    // getViewCriteria from fetching it again from the module.
    mCriteria = criteria;
    mCriteriaGotten = true;
    mAM.applyViewCriteria (mId, mCriteria);
  }

  /**
   * Sets the criteria locally only, with no module call.
   */
  void setViewCriteriaInternal (ViewCriteria criteria) {
    mCriteria = criteria;
    mCriteriaGotten = true;
  }

  /**
   * Retrieves the current QBE criteria, if there is one.
   */
  public ViewCriteria getViewCriteria()
  {
    // In batch mode the module is never asked, and the local value is returned, which may be null.
    if( !isBatchMode() && !mCriteriaGotten) {
      mCriteria = mAM.getViewCriteria (this);
      mCriteriaGotten = true;
    }
    return mCriteria;
  }


    /**
     * Create a key based on the AttributeList
     * that is pased in on the current row set. It uses the rowsetdef to
     * retrieve the key attributes defs for this view definition.
     */
    public Key createKey(AttributeList attrList)
    {
        // Key values are read in the order of getKeyAttributeDefs.
        return RowSetIteratorHelper.createKey(attrList,getKeyAttributeDefs());
    }

    // -----------------------------------
    // These existentiary-specific methods should be in both RowIterator
    // and ViewObject
    // -----------------------------------

    /**
     * Find all rows of this view object whose
     * Key attributes match the rowKey argument passed in. This is present
     * both on the ViewObject and on the RowSetIterator.
     * @param aKey key to match
     * @param aNumRows maximum number of rows to return
     */
    public Row[] findByKey (Key aKey, int aNumRows)
    {
        return getDefaultRowSetImpl().findByKey (aKey, aNumRows);
    }


    /**
     * Finds all rows matching the where-clause predicate.
     * @param criteria
     * @param numRows Maximum number of rows returned
     * @param rangeIndex Offset in the matching set of rows which refer to the current position
     * of the rowIterator. It represents the same thing as matchIndex in the RowMatch clause of
     * a view object. A negative value defaults to a rangeIndex of 0 and initiates a "first" operation.
     * @exception JboException Could not retrieve a connection for the database, get prepared statement, ...
     * @return <code>RowIterator</code> of matching rows.
     */
    public RowIterator findByViewCriteria(ViewCriteria criteria, int numRows, int rangeIndex) {
        return getDefaultRowSetImpl().findByViewCriteria(criteria, numRows, rangeIndex);
    }


    /**
     * Finds all rows matching attributeValues of a target entity attribute.
     * @param entityRefIndex index of an EntityReference
     * @param attributeIndex index of an Entity attr
     */
    public Row[] findByEntity(int entityRefIndex, int attributeIndex)
    {
        return getDefaultRowSetImpl().findByEntity(entityRefIndex, attributeIndex);
    }


    protected byte[] getPiggyback() {
    return mAM.getPiggyback();
    }

    protected ServiceMessage getServiceMessage() {
    return mAM.getServiceMessage();
    }

    protected void processPiggyback(byte[] data) {
    mAM.processPiggyback(data);
    }

    protected ArrayList processServiceMessage(ServiceMessage svcMsg) {
    return mAM.processServiceMessage(svcMsg);
    }

  public boolean isForwardOnly() {
    return getDefaultRowSetImpl().isForwardOnly();
  }

  public void setForwardOnly(boolean forwardOnly) {
    getDefaultRowSetImpl().setForwardOnly (forwardOnly);
  }

  public byte getAccessMode() {
    return getDefaultRowSetImpl().getAccessMode();
  }

  public void setAccessMode(byte accessMode) {
    getDefaultRowSetImpl().setAccessMode (accessMode);
  }

  public boolean isAssociationConsistent() {
    return getDefaultRowSetImpl().isAssociationConsistent();
  }

  public void setAssociationConsistent(boolean associationConsistent) {
    getDefaultRowSetImpl().setAssociationConsistent (associationConsistent);
  }

  public final boolean isMaxFetchSizeExceeded() {
    if (mDefaultRowSet != null)
      return getDefaultRowSetImpl().isMaxFetchSizeExceeded();
    else
      return false;
  }

  public boolean isFetchComplete() {
    return getDefaultRowSetImpl().isFetchComplete();
  }

    public AttributeDef addViewLinkAccessor(String linkAccessorName) {
        AttributeDef result = null;
        // If the structure is already loaded, the accessor is appended at the current attribute
        // count. For example, with 5 attributes it is added at index 5. If the structure is not
        // loaded, fetching it brings the module's definitions, and the accessor is looked up by
        // name.
        if (mStruct != null)
            result =  ((StructureDefHelper)getStructDef()).addViewLinkAccessor(linkAccessorName, getAttributeCount());
        else
            result = getStructDef().findAttributeDef(linkAccessorName);

        return result;
    }

    /**
     * Tells a still-attached module that this id has been collected. A detached object only logs.
     */
    protected void finalize() {
        Diagnostic.println ("--## finlCLI ViewUsageImpl id=" + mId + ", name=" + getName()
                + ", obj=" + this);
        if (mAM != null)
            mAM.objectFinalized(mId);
    }

    public AttributeDef findViewLinkAccessor(ViewLink viewLink) {
        // Find Id of the view link
        int vlId = -1;
        if (mAM != null)
            vlId = mAM.findViewLinkAccessor(mId, ((ViewLinkImpl)viewLink).getRemoteId());

        // -1 means no module is attached or the module has no accessor for this link.
        if (vlId < 0) {
            return null;
        }

        return getAttributeDef(vlId);
    }


  /***************************************************************************
   * WSVariableValueManagerMarshaller
   ***************************************************************************/

  protected ObjectMarshaller getObjectMarshaller() {
    return mAM.getObjectMarshaller();
  }

    /***************************************************************************
     * Persistence / XML methods
     ***************************************************************************/
    public Node writeXML(long mode, HashMap options)
    {
        return getDefaultRowSetImpl().writeXML(mode,options);
    }

    public Node writeXML(int mode, long op)
    {
        return getDefaultRowSetImpl().writeXML(mode,op);
    }

    public void readXML(Element Node, int mode)
    {
        getDefaultRowSetImpl().readXML(Node,mode);
    }

    // The above methods take a XSLStylesheet as an additional parameter

    public Node writeXML(long mode, HashMap options, XSLStylesheet xslStylesheet)
    {
        return JboXMLUtil.writeAndProcessXML(this,mode,options,xslStylesheet);
    }

    public Node writeXML(int mode, long op, XSLStylesheet xslStylesheet)
    {
        return JboXMLUtil.writeAndProcessXML(this,mode,op,xslStylesheet);
    }

    public void readXML(Element Node, int mode, XSLStylesheet xslStylesheet)
    {
        JboXMLUtil.processAndReadXML(this,Node,mode,xslStylesheet);
    }


    /**
     * Refreshes the current row in the range.
    */
    public void readRowXML(Element Node, int mode) {
    mAM.findAndReadRowXML(mId, Node, mode);
    }

    /**
     * Same method except that it takes a XSLStylesheet, that will be processed on the Node
     * before readXML is called on it.
    */
    public void readRowXML(Element Node, int mode, XSLStylesheet xslStylesheet) {
    // The element is taken out of its parent and moved into a new document for the stylesheet. The
    // caller's tree loses this element.
    if( xslStylesheet != null ) {
      XMLDocument xmlDoc = new XMLDocument();
      Node.getParentNode().removeChild(Node);
      try {
        // This might fail for ObjectPool usage...
        xmlDoc.appendChild(Node);
      } catch (Exception e) {
        // appendChild can reject a node owned by another document. The node is adopted and then
        // appended.
        xmlDoc.adoptNode(Node);
        xmlDoc.appendChild(Node);
      }
      Node = JboXMLUtil.processXSL(xmlDoc,xslStylesheet).getDocumentElement();
    }
    readRowXML(Node,mode);
    }

  public int getMaxFetchSize() {
    return mAM.getMaxFetchSize(mId);
  }

  public void setMaxFetchSize(int maxFetchSize) {
    mAM.setMaxFetchSize(mId, maxFetchSize);
  }


  /**
   * A ViewUsageImpl is checked before a RowSetImpl. Any other object is cast directly, so an
   * unrelated type throws ClassCastException.
   */
  public static RowSetIteratorImpl getImplObject(Object obj) {

    RowSetIteratorImpl rsi;

    if (obj instanceof ViewUsageImpl) {

      rsi =  ((ViewUsageImpl)obj).getDefaultRowSetImpl().getDefaultRowSetIteratorImpl();

    } else {
      if (obj instanceof RowSetImpl) {
        rsi =  ((RowSetImpl)obj).getDefaultRowSetIteratorImpl();
      } else { // Impl
        rsi =  (RowSetIteratorImpl)obj;
      }
    }

    return rsi;
  }

    public void setQueryOptimizerHint(String optimizerHint) {
        mAM.setQueryOptimizerHint(mId, optimizerHint);
    }

    public String getQueryOptimizerHint() {
        return mAM.getQueryOptimizerHint(mId);
    }

    void setSignature(long signature) {
        mSignature = signature;
    }
    long getSignature() {
        return mSignature;
    }

  protected ApplicationModuleImpl getApplicationModuleProxy()
  {
    return (ApplicationModuleImpl)getApplicationModule();
  }

    public void findAndSetCurrentRowByKey (Key key, int rangeIndexHint) {
    if (mDefaultRowSet != null) {
      getDefaultRowSetImpl().findAndSetCurrentRowByKey (key, rangeIndexHint);
    }
    }

    /**
     * API to access the "dynamic attribute position offset". This is an internal API meant for
     * usage by the automation layer in Jdev.
     */
  public int getDynamicAttributeOffset() {
    return ((StructureDefImpl)getStructDef()).getDynamicAttributeOffset();
    }
    public int getDynamicAttributeCount() {
    // Dynamic attributes follow the offset. For example, 12 attributes with an offset of 10 means
    // 2 dynamic attributes.
    return getAttributeCount() - getDynamicAttributeOffset();
    }

  /**
   * A null def means this object itself. Otherwise one ViewObjectSubclassDef is cached per def and
   * reused on later calls.
   */
  StructureDef getSubclassDef (ClientViewDef def) {
    if (def == null)
      return this;

    if (mSubclassDefs == null)
      mSubclassDefs = new HashMap(4);

    StructureDef sd = (StructureDef)mSubclassDefs.get (def);
    if (sd == null) {
      sd = new ViewObjectSubclassDef (this, def);
      mSubclassDefs.put (def, sd);
    }
    return sd;
  }

    // ------------------------------
    // Variables
    //-------------------------------

    public VariableValueManager getVariableManager() {
        return mVariableManager;
    }

    public boolean hasVariables() {
        // True once a manager exists, even if it holds no variables.
        boolean hasVars = (mVariableManager!=null)?true:false;
        return hasVars;
    }

  public VariableValueManager ensureVariableManager() {
    // Created lazily with the current module, which is null after clearClientSide.
    if (mVariableManager == null) {
      mVariableManager = new ClientVariableValueManager (mAM, this, null);
    }
    return mVariableManager;
    }

  public java.util.ArrayList getVariableOpers() {
    // null when no manager has been created.
    return (mVariableManager != null) ? mVariableManager.getBatchOpers() : null;
    }
    public void resetVariableOpers() {
    if (mVariableManager != null)
      mVariableManager.resetBatchOpers();
    }

  /**
   * This is public to be able to call from the VC wrapper class.
   */
    public void mergeVariableValues(Variable[] vars, Object[] vals) {
    // Values merged through this public entry are marked as coming from the client.
    mergeVariableValues(vars, vals, true);
    }

  void mergeVariableValues(Variable[] vars, Object[] vals, boolean clientSource) {
    // Null or empty variable arrays do nothing and do not create a manager.
    if (vars != null && vars.length > 0) {
      ensureVariableManager();
      mVariableManager.mergeVariableValues(vars, vals, clientSource);
    }
  }

  public Class getMessageBundleClass() {
      return mMsgBundleClass;
  }

	public int getQueryTimeOut() {
			return mAM.getQueryTimeOut(mId); 
	}
	
	public void setQueryTimeOut(int timeout) {
			mAM.setQueryTimeOut (mId,timeout); 
	}

    public boolean cancelQuery() {
        return mAM.cancelQuery(mId); 
	}

}
