package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.io.Serializable;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Locale;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.ComponentObject;
import oracle.jbo.InvalidOperException;
import oracle.jbo.InvalidObjNameException;
import oracle.jbo.JboException;
import oracle.jbo.JboExceptionHandler;
import oracle.jbo.JboWarning;
import oracle.jbo.NameClashException;
import oracle.jbo.NoObjException;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.SQLStmtException;
import oracle.jbo.Session;
import oracle.jbo.SessionData;
import oracle.jbo.SortCriteria;
import oracle.jbo.Transaction;
import oracle.jbo.VariableManager;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.client.remote.PooledRequestHandler;
import oracle.jbo.common.AccTravDef;
import oracle.jbo.common.AccTravInvoke;
import oracle.jbo.common.AccTravQualifier;
import oracle.jbo.common.AppModuleRequestHandler;
import oracle.jbo.common.AppModuleRequestHandlerImpl;
import oracle.jbo.common.ClientDocument;
import oracle.jbo.common.DataCollector;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.common.ObjectMarshaller;
import oracle.jbo.common.RowSetHelper;
import oracle.jbo.common.SvcMsgRequestParams;
import oracle.jbo.common.SvcMsgResponseException;
import oracle.jbo.common.SvcMsgResponseValues;
import oracle.jbo.common.ampool.SessionCookie;
import oracle.jbo.common.ws.WSApplicationModuleImpl;
import oracle.jbo.common.ws.WSApplicationModuleMarshaller;
import oracle.jbo.common.ws.WSObject;
import oracle.jbo.common.ws.WSRowSetIteratorImpl;
import oracle.svcmsg.ServiceMessage;
import oracle.xml.parser.v2.XMLDocument;

/**
 * The server application module: a container of view objects, view links and nested application
 * modules, created from its definition (ApplicationModuleDefImpl). A root module owns the session
 * and the database transaction that its components share; until it connects, its transaction is
 * a NullDBTransactionImpl, whose connect creates the DBTransactionImpl. Names of nested
 * components are paths: "Nested.Emps" is the view object Emps of the nested module Nested.
 */
public class ApplicationModuleImpl extends ComponentObjectImpl
  implements ApplicationModule, WSApplicationModuleMarshaller
{
  /** the passivated states of all modules, by passivation id: Object[] { state, snapshot } */
  private static final HashMap sPassiveStates = new HashMap();
  private static int sLastPassivationId;

  private SessionImpl mSession;
  private DBTransaction mDBTransaction;
  /** components by name, and in the order they were made */
  private HashMap mChildren = new HashMap();
  private ArrayList mViewObjects = new ArrayList();
  private ArrayList mViewLinks = new ArrayList();
  private ArrayList mAppModules = new ArrayList();
  private ArrayList mWarnings = new ArrayList();
  private HashMap mStyles = new HashMap();
  private JboExceptionHandler mExceptionHandler;
  private int mReleaseLevel;
  private int mMostRecentStackId = -1;
  private int mGeneratedNameCount;
  private boolean mLoaded;
  private DOMSerializer mAMSerializer;
  /** events that other sessions of a shared transaction queued for this module */
  int mNumPendingEvents;

  public ApplicationModuleImpl()
  {
  }

  /**
   * Creates a root module from the definition of this full name, in a new session with the given
   * environment (the configuration's properties). Its transaction connects on
   * getTransaction().connect.
   */
  public static ApplicationModule createRootApplicationModule(String defName, Hashtable env)
  {
    ApplicationModuleDefImpl def = ApplicationModuleDefImpl.findDefObject(defName);
    ApplicationModuleImpl am = newInstance(def);
    am.mSession = new SessionImpl(env);
    am.mDBTransaction = new NullDBTransactionImpl(am);
    am.setName(def.getName());
    am.setDef(def);
    am.createComponents();
    return am;
  }

  private static ApplicationModuleImpl newInstance(ApplicationModuleDefImpl def)
  {
    try
    {
      return (ApplicationModuleImpl)def.getComponentClass().newInstance();
    }
    catch (Exception ex)
    {
      throw new JboException(ex);
    }
  }

  /**
   * Makes the view objects, nested modules and view links the definition lists. The links come
   * last, as they may join view objects of nested modules.
   */
  private void createComponents()
  {
    ApplicationModuleDefImpl def = getApplicationModuleDef();
    ArrayList usages = def.getViewUsages();
    for (int i = 0; i < usages.size(); i++)
    {
      String[] usage = (String[])usages.get(i);
      createViewObject(usage[0], usage[1]);
    }
    usages = def.getAppModuleUsages();
    for (int i = 0; i < usages.size(); i++)
    {
      String[] usage = (String[])usages.get(i);
      createApplicationModule(usage[0], usage[1]);
    }
    usages = def.getViewLinkUsages();
    for (int i = 0; i < usages.size(); i++)
    {
      String[] usage = (String[])usages.get(i);
      createViewLink(usage[0], usage[1], findViewObject(usage[2]), findViewObject(usage[3]));
    }
    mLoaded = true;
  }

  public ApplicationModuleDefImpl getApplicationModuleDef()
  {
    return (ApplicationModuleDefImpl)getDef();
  }

  public String getDefName()
  {
    return getDef().getName();
  }

  public String getDefFullName()
  {
    return getDef().getFullName();
  }

  /**
   * A property of the module, or else of its definition.
   */
  public Object getProperty(String name)
  {
    Object value = super.getProperty(name);
    return (value != null || getDef() == null) ? value : getDef().getProperty(name);
  }

  public boolean isRoot()
  {
    return !(getParent() instanceof ApplicationModuleImpl);
  }

  public ApplicationModuleImpl getRootApplicationModule()
  {
    return isRoot() ? this : ((ApplicationModuleImpl)getParent()).getRootApplicationModule();
  }

  public Session getSession()
  {
    return getRootApplicationModule().mSession;
  }

  public Transaction getTransaction()
  {
    return getDBTransaction();
  }

  public DBTransaction getDBTransaction()
  {
    return getRootApplicationModule().mDBTransaction;
  }

  /**
   * The connected transaction; NotConnectedException before the module connects.
   */
  DBTransactionImpl getDBTransactionImpl()
  {
    DBTransaction txn = getDBTransaction();
    if (!(txn instanceof DBTransactionImpl))
      throw new oracle.jbo.NotConnectedException();
    return (DBTransactionImpl)txn;
  }

  boolean hasTransaction()
  {
    return getDBTransaction() instanceof DBTransactionImpl;
  }

  /**
   * All components of a root module lock on the root.
   */
  public Object getSyncLock()
  {
    return getRootApplicationModule();
  }

  boolean isTransactionShared()
  {
    return getApplicationModuleDef().isTransactionShared();
  }

  boolean isLoaded()
  {
    return mLoaded;
  }

  /**
   * The transaction connected: it becomes the module's transaction.
   */
  void txnCreated(DBTransactionImpl txn)
  {
    getRootApplicationModule().mDBTransaction = txn;
  }

  /**
   * The transaction closed for good: the module is not connected any more.
   */
  void txnRemoved(DBTransactionImpl txn)
  {
    ApplicationModuleImpl root = getRootApplicationModule();
    if (root.mDBTransaction == txn)
      root.mDBTransaction = new NullDBTransactionImpl(root);
  }

  /**
   * Called after the transaction (re)connected; does nothing by default.
   */
  protected void afterConnect()
  {
  }

  /**
   * Called before the transaction disconnects; does nothing by default.
   */
  protected void beforeDisconnect()
  {
  }

  void callAfterConnect()
  {
    afterConnect();
  }

  void callBeforeDisconnect()
  {
    beforeDisconnect();
  }

  /**
   * The state of the module's view objects is kept in memory while the connection is closed
   * (disconnect with state retained), and restored when it reconnects.
   */
  void passivateConnectionState(Object unused)
  {
    mConnectionState = getAMSerializer().passivateRootAMToDOM(null, 1);
  }

  void activateConnectionState()
  {
    if (mConnectionState != null)
    {
      XMLDocument state = mConnectionState;
      mConnectionState = null;
      getAMSerializer().activateRootAMFromDOM(state, 1);
    }
  }

  private XMLDocument mConnectionState;

  DOMSerializer getAMSerializer()
  {
    if (mAMSerializer == null)
      mAMSerializer = new DOMSerializer(getRootApplicationModule());
    return mAMSerializer;
  }

  /**
   * Drops the module's state: with bit 0x10 the view objects' row sets (their definitions are
   * set again, which closes them); with bit 1 the entity caches of a transaction left pending.
   * The module counts as loaded afterwards.
   */
  public void resetState(int level)
  {
    synchronized (getSyncLock())
    {
      for (int i = 0; i < mViewObjects.size(); i++)
      {
        ViewObjectImpl vo = (ViewObjectImpl)mViewObjects.get(i);
        vo.resetState();
        if ((level & 0x10) != 0)
          vo.initFromDef();
      }
      for (int i = 0; i < mAppModules.size(); i++)
        ((ApplicationModuleImpl)mAppModules.get(i)).resetState(level);
      if ((level & 1) != 0 && hasTransaction())
        getDBTransactionImpl().clearEntityCachesForResetState();
      mLoaded = true;
    }
  }

  // ---------------------------------------------------------------- components

  /**
   * Adds a component under its name; a name in use throws NameClashException.
   */
  private void addChild(ComponentObjectImpl child, ArrayList list, int objType)
  {
    if (mChildren.get(child.getName()) != null)
      throw new NameClashException(objType, child.getName());
    child.setParent(this);
    mChildren.put(child.getName(), child);
    list.add(child);
  }

  void removeChild(ComponentObjectImpl child)
  {
    if (mChildren.get(child.getName()) == child)
      mChildren.remove(child.getName());
    mViewObjects.remove(child);
    mViewLinks.remove(child);
    mAppModules.remove(child);
  }

  /**
   * A null or empty name is generated from the definition's name and a counter.
   */
  private String checkName(String name, String defName, int objType)
  {
    if (name == null || name.trim().length() == 0)
    {
      if (name != null)
        throw new InvalidObjNameException(objType, name);
      return "_" + JboNameUtil.getLastPartOfName(defName) + "_" + (++mGeneratedNameCount);
    }
    return name;
  }

  /**
   * The component of this path: the last part names the component of the module that the parts
   * before it lead to.
   */
  private Object findChild(String name)
  {
    if (name == null)
      return null;
    int dot = name.indexOf('.');
    if (dot < 0)
      return mChildren.get(name);
    Object am = mChildren.get(name.substring(0, dot));
    return (am instanceof ApplicationModuleImpl)
      ? ((ApplicationModuleImpl)am).findChild(name.substring(dot + 1)) : null;
  }

  public ApplicationModule createApplicationModule(String name, String defFullName)
  {
    synchronized (getSyncLock())
    {
      ApplicationModuleDefImpl def = ApplicationModuleDefImpl.findDefObject(defFullName);
      ApplicationModuleImpl am = newInstance(def);
      am.setName(checkName(name, defFullName, 101));
      am.setDef(def);
      addChild(am, mAppModules, 101);
      am.createComponents();
      return am;
    }
  }

  public ApplicationModule findApplicationModule(String name)
  {
    Object am = findChild(name);
    return (am instanceof ApplicationModuleImpl) ? (ApplicationModule)am : null;
  }

  public ViewObject createViewObject(String name, String defFullName)
  {
    return createViewObject(name, ViewDefImpl.findDefObject(defFullName));
  }

  /**
   * Makes a view object of the definition's component class and adds it under the name.
   */
  ViewObject createViewObject(String name, ViewDefImpl def)
  {
    synchronized (getSyncLock())
    {
      ViewObjectImpl vo;
      try
      {
        vo = (ViewObjectImpl)def.getComponentClass().newInstance();
      }
      catch (Exception ex)
      {
        throw new JboException(ex);
      }
      boolean generated = (name == null || name.length() == 0);
      vo.setName(checkName(generated ? null : name, def.getName(), 111));
      vo.setNameGenerated(generated);
      addChild(vo, mViewObjects, 111);
      vo.setDef(def);
      return vo;
    }
  }

  public ViewObject createViewObjectFromQueryStmt(String name, String sqlStatement)
  {
    synchronized (getSyncLock())
    {
      ViewDefImpl def = new ViewDefImpl(checkName(name, "QueryView", 111));
      def.setQuery(sqlStatement);
      addQueryAttributes(def, sqlStatement);
      def.resolveDefObject();
      return createViewObject(name, def);
    }
  }

  public ViewObject createViewObjectFromQueryClauses(String name, String eoName, String selectClause,
                                                     String fromClause, String whereClause,
                                                     String orderByClause)
  {
    String alias = (eoName != null) ? JboNameUtil.getLastPartOfName(eoName) : null;
    return doCreateViewObjectFromQueryClauses(name, eoName, alias, selectClause, fromClause,
                                              orderByClause, whereClause);
  }

  /**
   * With an entity, its attributes become the view's through a usage of that alias; without one,
   * the view's attributes are the columns of the query the clauses make.
   */
  ViewObject doCreateViewObjectFromQueryClauses(String name, String eoName, String alias,
                                                String selectClause, String fromClause,
                                                String orderByClause, String whereClause)
  {
    synchronized (getSyncLock())
    {
      ViewDefImpl def = new ViewDefImpl(checkName(name, (eoName != null) ? eoName : "QueryView", 111));
      if (eoName != null)
      {
        def.addEntityUsage(alias, eoName, false);
        def.addAllEntityAttributes(alias);
      }
      def.setSelectClause(selectClause);
      def.setFromClause(fromClause);
      def.setWhereClause(whereClause);
      def.setOrderByClause(orderByClause);
      if (eoName == null)
      {
        String query = "SELECT " + selectClause + " FROM " + fromClause;
        if (whereClause != null && whereClause.length() > 0)
          query += " WHERE " + whereClause;
        addQueryAttributes(def, query);
      }
      def.resolveDefObject();
      return createViewObject(name, def);
    }
  }

  /**
   * One attribute per column of the query, named and typed as the database describes it.
   */
  private void addQueryAttributes(ViewDefImpl def, String query)
  {
    PreparedStatement stmt = getDBTransactionImpl().createPreparedStatement(query, 1);
    try
    {
      ResultSetMetaData md = stmt.getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++)
      {
        String column = md.getColumnLabel(i);
        def.addViewAttribute(column, column, JBOClass.forName(md.getColumnClassName(i)));
      }
    }
    catch (Exception ex)
    {
      throw new SQLStmtException(oracle.jbo.CSMessageBundle.class, "27122", query, ex);
    }
    finally
    {
      try
      {
        stmt.close();
      }
      catch (SQLException ex)
      {
      }
    }
  }

  public ViewObject findViewObject(String name)
  {
    synchronized (getSyncLock())
    {
      return doFindViewObject(name);
    }
  }

  ViewObject doFindViewObject(String name)
  {
    Object vo = findChild(name);
    return (vo instanceof ViewObjectImpl) ? (ViewObject)vo : null;
  }

  public ViewObject findViewObjectWithParameters(String name, VariableManager varMgr,
                                                 boolean clearOldParams)
  {
    ViewObject vo = findViewObject(name);
    if (vo == null)
      throw new NoObjException(111, name);
    RowSetHelper.updateNamedWhereParamValues(vo, (VariableValueManager)varMgr, clearOldParams);
    return vo;
  }

  public ViewObject[] getViewObjects()
  {
    return (ViewObject[])mViewObjects.toArray(new ViewObject[mViewObjects.size()]);
  }

  /**
   * Links master to detail through the view link definition of this full name.
   */
  public ViewLink createViewLink(String name, String viewLinkDefName, ViewObject master, ViewObject detail)
  {
    return addViewLink(name, ViewLinkDefImpl.findDefObject(viewLinkDefName), master, detail, null);
  }

  /**
   * Links master to detail through the entity association of this full name, joining the
   * view attributes that map the association's attributes.
   */
  public ViewLink createViewLinkFromEntityAssocName(String name, String entityAssocName,
                                                    ViewObject master, ViewObject detail)
  {
    ViewLinkDefImpl def = ViewLinkDefImpl.createFromEntityAssociation(
      EntityAssociation.findEntityAssociation(entityAssocName),
      ((ViewObjectImpl)master).getViewDef(), ((ViewObjectImpl)detail).getViewDef());
    return addViewLink(name, def, master, detail, null);
  }

  /**
   * Links master to detail on the given attributes, or on the where clause given; with an
   * accessor name, the master's rows get an accessor of that name returning their detail rows.
   */
  public ViewLink createViewLinkBetweenViewObjects(String name, String accessorName, ViewObject master,
                                                   AttributeDef[] masterAttrs, ViewObject detail,
                                                   AttributeDef[] detailAttrs, String assocClause)
  {
    ViewLinkDefImpl def = ViewLinkDefImpl.createFromAttributes(
      ((ViewObjectImpl)master).getViewDef(), masterAttrs,
      ((ViewObjectImpl)detail).getViewDef(), detailAttrs, assocClause);
    return addViewLink(name, def, master, detail, accessorName);
  }

  private ViewLink addViewLink(String name, ViewLinkDefImpl def, ViewObject master, ViewObject detail,
                               String accessorName)
  {
    synchronized (getSyncLock())
    {
      ViewLinkImpl vl = new ViewLinkImpl(def, (ViewObjectImpl)master, (ViewObjectImpl)detail, false);
      vl.setName(checkName(name, def.getName(), 115));
      vl.setDef(def);
      addChild(vl, mViewLinks, 115);
      vl.linkViewObjects(accessorName);
      return vl;
    }
  }

  public ViewLink findViewLink(String name)
  {
    Object vl = findChild(name);
    return (vl instanceof ViewLinkImpl) ? (ViewLink)vl : null;
  }

  public String[] getViewObjectNames(boolean fullNameFirst, boolean includeFactoryMaps)
  {
    return getNames(mViewObjects, fullNameFirst);
  }

  public String[] getViewLinkNames(boolean fullNameFirst, boolean includeFactoryMaps)
  {
    return getNames(mViewLinks, fullNameFirst);
  }

  public String[] getApplicationModuleNames(boolean fullNameFirst, boolean includeFactoryMaps)
  {
    return getNames(mAppModules, fullNameFirst);
  }

  private static String[] getNames(ArrayList list, boolean fullName)
  {
    String[] names = new String[list.size()];
    for (int i = 0; i < names.length; i++)
    {
      NamedObjectImpl child = (NamedObjectImpl)list.get(i);
      names[i] = fullName ? child.getFullName() : child.getName();
    }
    return names;
  }

  /**
   * Clears the query caches of the view object named, or of all when the name is null.
   */
  public void clearVOCaches(String voName, boolean hasChanges)
  {
    synchronized (getSyncLock())
    {
      if (voName != null)
      {
        ViewObject vo = findViewObject(voName);
        if (vo == null)
          throw new NoObjException(111, voName);
        ((ViewObjectImpl)vo).clearCache();
        return;
      }
      for (int i = 0; i < mViewObjects.size(); i++)
        ((ViewObjectImpl)mViewObjects.get(i)).clearCache();
      for (int i = 0; i < mAppModules.size(); i++)
        ((ApplicationModuleImpl)mAppModules.get(i)).clearVOCaches(null, hasChanges);
    }
  }

  /**
   * Clears the caches of the view objects (of this module and the nested ones) that use the
   * entity of this full name, or of all when the name is null.
   */
  void doClearVOCaches(String entityName, boolean clearCache, boolean txnEnd)
  {
    for (int i = 0; i < mViewObjects.size(); i++)
    {
      ViewObjectImpl vo = (ViewObjectImpl)mViewObjects.get(i);
      if (entityName == null || usesEntity(vo, entityName))
        vo.clearCache();
    }
    for (int i = 0; i < mAppModules.size(); i++)
      ((ApplicationModuleImpl)mAppModules.get(i)).doClearVOCaches(entityName, clearCache, txnEnd);
  }

  private static EntityDefImpl findEntityDef(ViewObjectImpl vo, String entityName)
  {
    EntityDefImpl[] eds = (vo.getViewDef() != null) ? vo.getViewDef().getEntityDefs() : null;
    for (int i = 0; eds != null && i < eds.length; i++)
    {
      if (eds[i].getFullName().equals(entityName))
        return eds[i];
    }
    return null;
  }

  private static boolean usesEntity(ViewObjectImpl vo, String entityName)
  {
    return findEntityDef(vo, entityName) != null;
  }

  /**
   * The index of the view attribute of vo that shows the entity attribute, or -1.
   */
  private static int findViewAttrIndex(ViewObjectImpl vo, String entityName, String attrName)
  {
    EntityDefImpl ed = findEntityDef(vo, entityName);
    if (ed == null || attrName == null)
      return -1;
    AttributeDefImpl eAttr = (AttributeDefImpl)ed.lookupAttributeDef(attrName);
    int[] indices = (eAttr != null) ? vo.getViewDef().viewAttrsForEntityAttr(eAttr) : null;
    return (indices != null && indices.length > 0) ? indices[0] : -1;
  }

  /**
   * The first of the view objects that uses the entity and, when attrName is given, shows that
   * entity attribute; null when none does.
   */
  public ViewObject findViewObjectUsingEntity(ViewObject[] viewObjects, String entityName,
                                              String attrName)
  {
    for (int i = 0; viewObjects != null && i < viewObjects.length; i++)
    {
      ViewObjectImpl vo = (ViewObjectImpl)viewObjects[i];
      if (usesEntity(vo, entityName) && (attrName == null || findViewAttrIndex(vo, entityName, attrName) >= 0))
        return vo;
    }
    return null;
  }

  /**
   * The parameters of an entity's error as a client of the view object sees them: the entity's
   * name becomes the view object's, the entity attribute's name the view attribute's.
   */
  public Object[] transformExceptionParams(ViewObject[] viewObjects, String entityName,
                                           String attrName, Object[] params)
  {
    ViewObjectImpl vo = (ViewObjectImpl)findViewObjectUsingEntity(viewObjects, entityName, attrName);
    if (vo == null || params == null)
      return params;
    int attrIndex = findViewAttrIndex(vo, entityName, attrName);
    Object[] result = params.clone();
    for (int i = 0; i < result.length; i++)
    {
      if (entityName.equals(result[i]))
        result[i] = vo.getName();
      else if (attrIndex >= 0 && attrName.equals(result[i]))
        result[i] = vo.getAttributeDef(attrIndex).getName();
    }
    return result;
  }

  /**
   * The first iterator over a view object whose entities include the entity definition of this id.
   */
  public RowSetIterator findRSIForEntity(RowSetIterator[] iterators, int entityId)
  {
    for (int i = 0; iterators != null && i < iterators.length; i++)
    {
      ViewObjectImpl vo = (ViewObjectImpl)iterators[i].getRowSet().getViewObject();
      EntityDefImpl[] eds = vo.getViewDef().getEntityDefs();
      for (int j = 0; eds != null && j < eds.length; j++)
      {
        if (eds[j].getEntityDefId() == entityId)
          return iterators[i];
      }
    }
    return null;
  }

  /**
   * The entity posted under this handle in the transaction.
   */
  public Object getEntityRowFromHandle(int handle)
  {
    return getDBTransactionImpl().getTransPostListener(handle);
  }

  /**
   * The access a session has to an entity attribute: 2 update, 1 update while new, 0 read only.
   * Without a sign-in granting less, every attribute may be updated.
   */
  byte getEntityAttributePermission(String entityName, String attrName)
  {
    return 2;
  }

  public JboExceptionHandler getExceptionHandler()
  {
    return mExceptionHandler;
  }

  public void setExceptionHandler(JboExceptionHandler handler)
  {
    mExceptionHandler = handler;
  }

  /**
   * Warnings are collected on the root module.
   */
  public void addWarning(JboWarning warning)
  {
    ApplicationModuleImpl root = getRootApplicationModule();
    synchronized (root.mWarnings)
    {
      root.mWarnings.add(warning);
    }
  }

  public ClientDocument getStyles(String flag)
  {
    return (ClientDocument)mStyles.get(flag);
  }

  public void setStyles(String flag, ClientDocument styles)
  {
    mStyles.put(flag, styles);
  }

  /**
   * The module runs every call at once: no sync mode or passivation store changes how.
   */
  public void setSyncMode(int syncMode)
  {
  }

  public int getReleaseLevel()
  {
    return mReleaseLevel;
  }

  public void setReleaseLevel(int level)
  {
    mReleaseLevel = level;
  }

  public void setStoreForPassiveState(byte store)
  {
  }

  /**
   * A root module closes its transaction; then the components are removed, a nested module
   * leaves its parent.
   */
  public void remove()
  {
    synchronized (getSyncLock())
    {
      if (isRoot() && hasTransaction())
      {
        DBTransactionImpl txn = getDBTransactionImpl();
        txn.closeTransaction();
        txnRemoved(txn);
      }
      Object[] children = mViewLinks.toArray();
      for (int i = 0; i < children.length; i++)
        ((ComponentObjectImpl)children[i]).remove();
      children = mViewObjects.toArray();
      for (int i = 0; i < children.length; i++)
        ((ComponentObjectImpl)children[i]).remove();
      children = mAppModules.toArray();
      for (int i = 0; i < children.length; i++)
        ((ComponentObjectImpl)children[i]).remove();
      super.remove();
    }
  }

  // ---------------------------------------------------------------- passivation

  public int reservePassivationId()
  {
    synchronized (sPassiveStates)
    {
      return ++sLastPassivationId;
    }
  }

  /**
   * Reserves an id for the stack of states of a user key; it is the most recent one afterwards.
   */
  public int reserveSnapshotId(int userKey)
  {
    mMostRecentStackId = reservePassivationId();
    return mMostRecentStackId;
  }

  public int getMostRecentStackId()
  {
    return mMostRecentStackId;
  }

  public int passivateState(byte[] snapshot)
  {
    return passivateState(reservePassivationId(), snapshot, 0);
  }

  public int passivateState(byte[] snapshot, int flags)
  {
    return passivateState(reservePassivationId(), snapshot, flags);
  }

  public int passivateState(int passivationId, byte[] snapshot)
  {
    return passivateState(passivationId, snapshot, 0);
  }

  /**
   * Writes the state of the root module (view objects, rows, entities) to an XML document kept
   * under the id together with the client's snapshot.
   */
  public int passivateState(int passivationId, byte[] snapshot, int flags)
  {
    synchronized (getSyncLock())
    {
      XMLDocument state = getAMSerializer().passivateRootAMToDOM(null, flags);
      synchronized (sPassiveStates)
      {
        sPassiveStates.put(new Integer(passivationId), new Object[] { state, snapshot });
      }
      return passivationId;
    }
  }

  /**
   * Restores the state kept under the id and returns the client's snapshot; with remove the
   * state is dropped afterwards.
   */
  public byte[] activateState(int passivationId, boolean remove, SessionData sessionData)
  {
    synchronized (getSyncLock())
    {
      Object[] entry;
      synchronized (sPassiveStates)
      {
        entry = (Object[])sPassiveStates.get(new Integer(passivationId));
        if (remove)
          sPassiveStates.remove(new Integer(passivationId));
      }
      if (entry == null)
        throw new NoObjException(111, String.valueOf(passivationId));
      getAMSerializer().activateRootAMFromDOM((XMLDocument)entry[0], 0);
      return (byte[])entry[1];
    }
  }

  /**
   * Keeps the state under the undo id; a null id gets a new one.
   */
  public String passivateStateForUndo(String undoId, byte[] snapshot, int level)
  {
    int id = (undoId != null) ? Integer.parseInt(undoId) : reservePassivationId();
    passivateState(id, snapshot, level);
    return String.valueOf(id);
  }

  public byte[] activateStateForUndo(String undoId, int level)
  {
    return activateState(Integer.parseInt(undoId), false, null);
  }

  public boolean isValidIdForUndo(String undoId)
  {
    try
    {
      synchronized (sPassiveStates)
      {
        return sPassiveStates.get(new Integer(Integer.parseInt(undoId))) != null;
      }
    }
    catch (NumberFormatException ex)
    {
      return false;
    }
  }

  // ---------------------------------------------------------------- working set

  /**
   * The component of this name: a view object, view link or nested module; null when there is
   * none.
   */
  public ComponentObject findComponentObject(String name)
  {
    Object co = findChild(name);
    return (co instanceof ComponentObject) ? (ComponentObject)co : null;
  }

  /**
   * A new component of the definition of this full name: a nested module for an application
   * module definition, else a view object.
   */
  public ComponentObject createComponentObject(String name, String defFullName)
  {
    if ("AppModule".equals(MetaObjectManager.loadBaseElement(defFullName).getNodeName()))
      return (ComponentObject)createApplicationModule(name, defFullName);
    return (ComponentObject)createViewObject(name, defFullName);
  }

  /** the working set this module runs for (kept on the root) */
  private WSApplicationModuleImpl mWorkingSet;
  /** the answer of the batch being run; null outside one */
  private ServiceMessage mWSResponse;
  private boolean mDataModelRefresh;
  private AppModuleRequestHandler mRequestHandler;

  /**
   * A module no longer bound forgets its working set; the binding itself comes with
   * bindToWorkingSet.
   */
  public void setBoundToWorkingSet(boolean bound)
  {
    if (!bound)
      getRootApplicationModule().mWorkingSet = null;
  }

  public void bindToWorkingSet(WSApplicationModuleImpl wsAM)
  {
    getRootApplicationModule().mWorkingSet = wsAM;
  }

  /**
   * Between the batches of a working set that is not on-line the module keeps nothing of it.
   */
  public void detach()
  {
    setBoundToWorkingSet(false);
  }

  public String getResponseName()
  {
    ServiceMessage response = getRootApplicationModule().mWSResponse;
    return (response != null) ? response.getName() : null;
  }

  /**
   * The id of the working set object bound to the given component; -1 if there is none.
   */
  public int getRemoteObjectId(Object implObject)
  {
    WSApplicationModuleImpl ws = getRootApplicationModule().mWorkingSet;
    java.util.Map objects = (ws != null) ? ws.getObjects() : null;
    if (objects != null && implObject != null)
    {
      for (java.util.Iterator it = objects.values().iterator(); it.hasNext(); )
      {
        Object obj = it.next();
        if (obj instanceof WSObject && ((WSObject)obj).getImplObject() == implObject)
          return ((WSObject)obj).getId();
      }
    }
    return -1;
  }

  /**
   * A reference to the view object, row set or iterator: its working set id and name, and whether
   * its rows refresh the client's data model.
   */
  public Object marshal(Object implObject)
  {
    ApplicationModuleImpl root = getRootApplicationModule();
    int oper = (implObject instanceof ViewObject) ? AppModuleRequestHandlerImpl.REF_VO
             : (implObject instanceof RowSet) ? AppModuleRequestHandlerImpl.REF_RS
             : AppModuleRequestHandlerImpl.REF_RSI;
    return new SvcMsgResponseValues(oper, getResponseName())
      .setIntValues(new int[] { getRemoteObjectId(implObject) })
      .setObjectValues(new Object[] { ((RowSetIterator)implObject).getName() })
      .setBooleanValues(new boolean[] { root.mDataModelRefresh });
  }

  public void setDataModelRefresh(boolean refresh)
  {
    getRootApplicationModule().mDataModelRefresh = refresh;
  }

  /**
   * Adds to the answer of the batch being run. Outside a batch no answer carries it: an error is
   * raised at once, anything else is for no one.
   */
  public void addResponse(Serializable response)
  {
    ServiceMessage answer = getRootApplicationModule().mWSResponse;
    if (answer != null)
      answer.addResponse(response);
    else if (response instanceof SvcMsgResponseException)
      throwDetail((SvcMsgResponseException)response);
  }

  private static void throwDetail(SvcMsgResponseException response)
  {
    Exception ex = response.getDetail();
    if (ex instanceof JboException)
      throw (JboException)ex;
    throw new JboException(ex);
  }

  /**
   * Collects the rows in range of a row set and, where the accessor traversal names them, the
   * rows of their accessors.
   */
  public ObjectMarshaller getObjectMarshaller()
  {
    return new ObjectMarshaller()
    {
      public DataCollector findOrCreateDataCollector(final RowSet rowSet)
      {
        return new DataCollector()
        {
          public Object collectDataRows(AccTravDef accTravDef, int rowCountLimit, boolean forceExecute)
          {
            if (forceExecute)
              rowSet.executeQuery();
            return collectRows(rowSet.getAllRowsInRange(), (accTravDef != null)
              ? java.util.Collections.singletonList(accTravDef) : java.util.Collections.EMPTY_LIST, rowCountLimit);
          }
        };
      }
    };
  }

  /**
   * Each row as Object[] { handle, attribute values, rows of the accessors traversed by name }.
   * Every qualifier of the definitions that matches a row is followed; the paths through one
   * accessor go on together in its rows.
   */
  private static java.util.ArrayList collectRows(Row[] rows, java.util.List defs, int rowCountLimit)
  {
    java.util.ArrayList list = new java.util.ArrayList(rows.length);
    for (int i = 0; i < rows.length && (rowCountLimit < 0 || i < rowCountLimit); i++)
    {
      java.util.HashMap accessors = new java.util.HashMap();
      java.util.HashMap nextDefs = new java.util.HashMap();
      for (int d = 0; d < defs.size(); d++)
      {
        AccTravQualifier[] quals = ((AccTravDef)defs.get(d)).getAccTravQualifiers();
        for (int q = 0; quals != null && q < quals.length; q++)
        {
          AccTravInvoke[] invokes = quals[q].isMatch(rows[i]) ? quals[q].getAccTravInvokes() : null;
          for (int j = 0; invokes != null && j < invokes.length; j++)
          {
            if (!nextDefs.containsKey(invokes[j].getAccessorName()))
              nextDefs.put(invokes[j].getAccessorName(), new java.util.ArrayList());
            if (invokes[j].getAccTravDef() != null)
              ((java.util.List)nextDefs.get(invokes[j].getAccessorName())).add(invokes[j].getAccTravDef());
          }
        }
      }
      for (java.util.Iterator it = nextDefs.keySet().iterator(); it.hasNext(); )
      {
        String name = (String)it.next();
        Object value = rows[i].getAttribute(name);
        if (value instanceof RowIterator)
          accessors.put(name, collectRows(((RowIterator)value).getAllRowsInRange(),
                                          (java.util.List)nextDefs.get(name), rowCountLimit));
      }
      Object handle = (rows[i] instanceof ViewRowImpl) ? ((ViewRowImpl)rows[i]).getHandle() : null;
      list.add(new Object[] { handle, rows[i].getAttributeValues(), accessors });
    }
    return list;
  }

  /**
   * The module changes its rows in place: no change waits to be sent to it.
   */
  public boolean hasPendingDataPosts()
  {
    return false;
  }

  /**
   * No change waits on the module's side to go ahead of the message.
   */
  public void syncMarshaller(ServiceMessage message)
  {
  }

  /**
   * Runs a batch of a working set on this module: the locale (146), the sort criteria (217) and
   * attribute properties (159) asked for, the working set itself (143: its objects are bound to
   * the module's and replay what was done to them), and the refreshes of iterators whose range
   * changed (20). Errors of single objects go into the answer while the others go on; the first is
   * raised once the batch is done, unless the working set came from a client module (not bound to
   * any module yet), which takes the errors from the answer.
   */
  public ServiceMessage sendWorkingSetRequests(String opName, WSApplicationModuleImpl wsAM,
                                               ServiceMessage message)
  {
    synchronized (getSyncLock())
    {
      ApplicationModuleImpl root = getRootApplicationModule();
      ServiceMessage answer = new ServiceMessage(opName);
      boolean forClient = (wsAM.getApplicationModuleImpl() == null);
      java.util.ArrayList worked = new java.util.ArrayList();
      root.mWSResponse = answer;
      root.mWorkingSet = wsAM;
      try
      {
        java.util.List requests = message.getRequests();
        for (int i = 0; i < requests.size(); i++)
        {
          SvcMsgRequestParams req = (SvcMsgRequestParams)requests.get(i);
          Object[] params = req.getObjectParams();
          switch (req.getOperation())
          {
          case 146:
            if (params[0] != null)
              getSession().setLocale((Locale)params[0]);
            break;
          case 217:
            applySortCriteria((java.util.Map)params[0]);
            break;
          case 159:
            addResponse(new SvcMsgResponseValues(159, opName)
              .setObjectValues(new Object[] { attributeProperties((java.util.Map)params[0]) }));
            break;
          case 143:
          {
            WSApplicationModuleImpl ws = (WSApplicationModuleImpl)params[0];
            if (ws.getApplicationModuleImpl() != this)
              ws.resolve(this);
            ws.doInit();
            ws.doWork();
            worked.add(ws);
            break;
          }
          case 20:
          {
            RowSetIterator rsi = findWSIterator(wsAM, req.getTargetName());
            if (rsi != null)
            {
              rsi.getAllRowsInRange();
              addResponse((Serializable)marshal(rsi));
            }
            break;
          }
          default:
            throw new InvalidOperException(oracle.jbo.CSMessageBundle.class, "25048",
                                           new Object[] { req.getName() });
          }
        }
        for (int i = 0; i < worked.size(); i++)
          ((WSApplicationModuleImpl)worked.get(i)).doFinish(false);
        for (int i = 0; i < worked.size(); i++)
          ((WSApplicationModuleImpl)worked.get(i)).doFinish(true);
      }
      finally
      {
        root.mWSResponse = null;
      }
      java.util.List responses = answer.getResponses();
      for (int i = 0; !forClient && i < responses.size(); i++)
      {
        if (responses.get(i) instanceof SvcMsgResponseException)
          throwDetail((SvcMsgResponseException)responses.get(i));
      }
      return answer;
    }
  }

  /**
   * The module's iterator bound to the working set iterator of this full name.
   */
  private static RowSetIterator findWSIterator(WSApplicationModuleImpl wsAM, String fullName)
  {
    for (java.util.Iterator it = wsAM.getObjects().values().iterator(); it.hasNext(); )
    {
      Object obj = it.next();
      if (obj instanceof WSRowSetIteratorImpl && ((WSRowSetIteratorImpl)obj).getFullName().equals(fullName))
        return (RowSetIterator)((WSRowSetIteratorImpl)obj).getImplObject();
    }
    return null;
  }

  /**
   * Sorts each view object named (by its full name) on its criteria.
   */
  private void applySortCriteria(java.util.Map criteria)
  {
    for (java.util.Iterator it = criteria.entrySet().iterator(); it.hasNext(); )
    {
      java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
      ViewObject vo = findViewObjectByFullName((String)entry.getKey());
      if (vo == null)
        throw new NoObjException(111, (String)entry.getKey());
      SortCriteria[] crit = (SortCriteria[])entry.getValue();
      StringBuffer sortBy = new StringBuffer();
      for (int i = 0; crit != null && i < crit.length; i++)
      {
        sortBy.append(i > 0 ? ", " : "").append(crit[i].getAttributeName());
        if (crit[i].isDescending())
          sortBy.append(" desc");
      }
      vo.setSortBy(sortBy.toString());
    }
  }

  private ViewObject findViewObjectByFullName(String fullName)
  {
    for (int i = 0; i < mViewObjects.size(); i++)
    {
      ViewObject vo = (ViewObject)mViewObjects.get(i);
      if (vo.getFullName().equals(fullName))
        return vo;
    }
    for (int i = 0; i < mAppModules.size(); i++)
    {
      ViewObject vo = ((ApplicationModuleImpl)mAppModules.get(i)).findViewObjectByFullName(fullName);
      if (vo != null)
        return vo;
    }
    return null;
  }

  /**
   * The properties of the attributes named (all when the list is null) of each view definition
   * named: definition name -> attribute name -> properties.
   */
  private static java.util.HashMap attributeProperties(java.util.Map attrsByDef)
  {
    java.util.HashMap result = new java.util.HashMap();
    for (java.util.Iterator it = attrsByDef.entrySet().iterator(); it.hasNext(); )
    {
      java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
      ViewDefImpl def = ViewDefImpl.findDefObject((String)entry.getKey());
      java.util.List names = (java.util.List)entry.getValue();
      java.util.HashMap attrs = new java.util.HashMap();
      AttributeDef[] defs = def.getAttributeDefs();
      for (int i = 0; i < defs.length; i++)
      {
        if (names == null || names.contains(defs[i].getName()))
          attrs.put(defs[i].getName(), new java.util.HashMap(((AttributeDefImpl)defs[i]).getPropertiesMap()));
      }
      result.put(entry.getKey(), attrs);
    }
    return result;
  }

  /**
   * A working set on a session cookie of this module's pool works with a client module that
   * reaches this module through the cookie: its rows and changes stay on the client until the
   * working set's sync sends them.
   */
  public ApplicationModule createWorkerApplicationModule(SessionCookie cookie)
  {
    return PooledRequestHandler.createInstance(getAppModuleRequestHandler().riGetApplicationModuleInfo(),
                                               cookie).getApplicationModule();
  }

  /**
   * The activation restored the module's own rows: nothing of a client is to be brought in step.
   */
  public void afterActivation(int mode)
  {
  }

  /**
   * The client interface of the definition's custom methods; null when it names none.
   */
  public String getClientProxyInterfaceName()
  {
    return getApplicationModuleDef().getComponentInterfaceName();
  }

  /**
   * Calls the custom method on the component the calling working set object is bound to (this
   * module when there is none), with arguments of the types named.
   */
  public Object invokeMethod(Object caller, String methodName, String[] typeNames, Object[] args)
  {
    Object target = (caller instanceof WSObject && ((WSObject)caller).getImplObject() != null)
      ? ((WSObject)caller).getImplObject() : this;
    try
    {
      return AppModuleRequestHandlerImpl.invokeMethod(target, methodName, typeNames, args);
    }
    catch (java.lang.reflect.InvocationTargetException ex)
    {
      if (ex.getTargetException() instanceof JboException)
        throw (JboException)ex.getTargetException();
      throw new JboException(ex.getTargetException());
    }
    catch (Exception ex)
    {
      throw new JboException(ex);
    }
  }

  /**
   * The handler that runs the client tier's messages on this module.
   */
  public synchronized AppModuleRequestHandler getAppModuleRequestHandler()
  {
    if (mRequestHandler == null)
    {
      String platform = JboEnvUtil.getDeployPlatform(getSession().getEnvironment());
      mRequestHandler = new AppModuleRequestHandlerImpl(this, "LOCAL".equals(platform) ||
                                                              "COLO".equals(platform));
    }
    return mRequestHandler;
  }
}
