/*
 * Keeps a tree of application module wrappers that records data-model calls and ships them to a
 * bound implementation module in one batched sync. Each node holds separate lists of view object,
 * view link, component object and child module wrappers. Only the root node (no parent) keeps the
 * shared state: the id map, the impl-to-wrapper map, activation objects, the sync-needed flag,
 * sync mode and batch mode; child nodes forward those calls up the parent chain. A sync goes
 * through the root's sendRequests, which prepares the worker module, adds locale, fetch-attribute,
 * sort and refresh requests, walks the tree with beforeSend, hands the message to the marshaller
 * and always finishes with afterSend. doInit, doWork and doFinish walk the same tree to bind and
 * drive the implementation objects, and beginRequest/endRequest bracket one request's checkout and
 * release of the session cookie's module.
 */
package oracle.jbo.common.ws;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import oracle.adf.share.ADFContext;
import oracle.jbo.ApplicationModule;
import oracle.jbo.ApplicationPoolSvcMsgContext;
import oracle.jbo.AttributeDef;
import oracle.jbo.ComponentObject;
import oracle.jbo.Exportable;
import oracle.jbo.JboException;
import oracle.jbo.JboExceptionHandler;
import oracle.jbo.JboWarning;
import oracle.jbo.LocaleContext;
import oracle.jbo.NoObjException;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.Session;
import oracle.jbo.SessionData;
import oracle.jbo.SortCriteria;
import oracle.jbo.Transaction;
import oracle.jbo.VariableManager;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.client.remote.ViewUsageImpl;
import oracle.jbo.common.ClientDocument;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.JboServiceMessage;
import oracle.jbo.common.ObjectMarshaller;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.common.RowSetHelper;
import oracle.jbo.common.SvcMsgRequestParams;
import oracle.jbo.common.SvcMsgResponseException;
import oracle.jbo.common.ampool.RemotePoolCookie;
import oracle.jbo.common.ampool.SessionCookie;
import oracle.jbo.common.ampool.SessionCookieImpl;
import oracle.svcmsg.Request;
import oracle.svcmsg.ServiceMessage;

public class WSApplicationModuleImpl extends WSObject implements Exportable,
                                                                 java.io.Serializable,
                                                                 Session,
                                                                 ApplicationModule
{
  /**
   * Bit flags for mBatchCommMode. A delegating call tests one flag and calls invalidOperation
   * instead of forwarding when that flag is clear. BATCH_ALLOW_INFO gates the name, property,
   * locale and definition lookups, BATCH_ALLOW_PASSIVATION the snapshot and passivation calls, and
   * BATCH_ALLOW_CACHE gates clearVOCaches.
   */
  public static final int BATCH_ALLOW_XTN = 0x0001;
  public static final int BATCH_ALLOW_RANGE_SET = 0x0002;
  public static final int BATCH_ALLOW_INFO = 0x0004;
  public static final int BATCH_ALLOW_CACHE = 0x0008;
  public static final int BATCH_ALLOW_PASSIVATION = 0x0010;
  public static final int BATCH_ALLOW_XML = 0x0020;
  public static final int BATCH_ALLOW_MASTER_DETL = 0x0040;
  public static final int BATCH_ALLOW_STRUCT = 0x0080;
  public static final int BATCH_ALLOW_RANGE = 0x0100;
  /**
   * ORs all nine flags, 0x0001 through 0x0100, into 0x01FF, so by default every gated call is
   * forwarded to the impl.
   */
  public static final int BATCH_DEFAULT = (BATCH_ALLOW_XTN | BATCH_ALLOW_RANGE_SET |
                                           BATCH_ALLOW_INFO | BATCH_ALLOW_CACHE |
                                           BATCH_ALLOW_PASSIVATION | BATCH_ALLOW_XML |
                                           BATCH_ALLOW_MASTER_DETL | BATCH_ALLOW_STRUCT |
                                           BATCH_ALLOW_RANGE);


  private String mName;          // The name of the AM in the context of the parent WSAM
  private String mDefFullName;   // The definition name of the AM as registered with the factory.
  /**
   * Each of the four child lists holds one wrapper type only; addChild and removeChild pick the
   * list by instanceof, and the tree walks visit them in a fixed order: view objects, view links,
   * component objects, then child modules.
   */
  private ArrayList mApplicationModules;
  private ArrayList mViewObjects;
  private ArrayList mViewLinks;
  private ArrayList mComponentObjects;
  private int       mSyncMode;  // All AMs bound to the WS must have the same syncMode.
  // The sync mode of the root-level WSAM applies to the entire working set.
  private String    mAMFullName;

  /**
   * Set through setSyncIteratorState, for example by endRequest before its failover flush, and
   * cleared in afterSend after every send.
   */
  private boolean   mIsSyncIteratorState = false;
  /**
   * Class name to list of attribute names, built up by fetchAttributeProperties. sendRequests
   * turns it into one request at the front of the next message, then clears it and
   * mFetchAttrLocale, so each batch is sent once.
   */
  private HashMap   mFetchAttrsMap;
  private Locale    mFetchAttrLocale;
  /**
   * View object full name to its SortCriteria array; a later call for the same view object
   * replaces the earlier entry. It is sent and cleared in the next sendRequests.
   */
  private HashMap   mSortCriteriaMap;
  /**
   * Last locale accepted by setLocale. sendRequests sends it with every message, even when
   * setLocale could not forward it to the impl.
   */
  private Locale    mLocale;
  /**
   * Tri-state cache filled lazily by isClient: -1 until first asked, then fixed at 1 or 0.
   */
  private int       mIsClient;

  /**
   * While true, beforeSend skips the children, getAllRowSetIterators returns an empty list and
   * getActiveObjects returns null.
   */
  private boolean   mResetStateInProg; // Set to 'true' in prepareResetState() and set back to 'false' inside afterSend().

  /**
   * The three registries are used only on the root; addChildAM moves a grafted root's registries
   * into its new parent. Being transient, they and the parent link are left out of Java
   * serialization.
   */
  private transient HashMap   mObjects;
  private transient HashMap   mImplToWSObject;
  private transient ArrayList mObjsFromActivation;
  /**
   * Restored by resolveAfterLoad, and replaced by addChildAM when this node is grafted under
   * another root.
   */
  private transient WSApplicationModuleImpl mParent;
  /**
   * The implementation module this node is bound to. It stays null until the constructor,
   * setApplicationModuleImpl or createWorkerApplicationModule sets it; while null, most delegating
   * calls go to invalidOperation.
   */
  private transient ApplicationModule       mAM;
  private transient SessionCookie           mSessionCookie;
  /**
   * Guards createWorkerApplicationModule so the worker module is built once per session cookie.
   */
  private transient boolean                 mWorkerAMInitialized;
  /**
   * Set by resetState(int) and read then cleared by endRequest, which releases the module
   * differently when a reset happened.
   */
  private transient boolean                 mReset;
  /**
   * Set by doBeginRequest when the cookie reports an activation; the next sendRequests then calls
   * syncMarshaller before sending, and afterSend clears it.
   */
  private transient boolean mSyncMarshaller;
  /**
   * Read and written only on the root; setIsSyncNeeded and isSyncNeeded on a child forward to the
   * root's copy.
   */
  private transient boolean mIsSyncNeeded;

  /**
   * Set by beginRequest and consumed by doBeginRequest, so the module checkout happens at most
   * once per beginRequest.
   */
  private transient boolean mDeferredBeginRequest;

  /**
   * Only the root's value is read or written; getBatchCommMode and setBatchCommMode on a child go
   * to the root.
   */
  private transient int mBatchCommMode = BATCH_DEFAULT;

  /**
   * Key in the endRequest parameter map; when the map is passed, its value must be an Integer
   * whose bit 2 chooses the release mode.
   */
  public static final String END_REQUEST_RELEASE_LEVEL = "__jbo.endrequest_release_level__";

  //This HashMap caches the proxy XXXCustomVOImpl for VO
  private transient HashMap mProxyVOMap;

  /**
   * Sets the child lists, caches, flags and batch mode to their starting values. Each constructor
   * calls it first, before mParent or mAM is assigned and before registerObject lazily creates the
   * id map.
   */
  private void initFields()
  {
    mApplicationModules = new ArrayList(4);  //pre-size for perf
    mViewObjects = new ArrayList(4);
    mViewLinks = new ArrayList(4);
    mComponentObjects = new ArrayList(4);

    mSyncMode             = 0;
    mFetchAttrsMap        = null;
    mSortCriteriaMap      = null;
    mIsClient             = -1;
    mResetStateInProg     = false;
    mObjects              = null;
    mImplToWSObject       = null;
    mObjsFromActivation   = null;
    mParent               = null;
    mAM                   = null;
    mSessionCookie        = null;
    mWorkerAMInitialized  = false;
    mReset                = false;
    mSyncMarshaller       = false;
    mIsSyncNeeded         = false;
    mDeferredBeginRequest = false;

    mBatchCommMode        = BATCH_DEFAULT;

    // Created here too, although findproxyForVO also recreates it when null, because the field is
    // transient.
    mProxyVOMap = new HashMap();
  }

  /**
   * Builds a root node already bound to an implementation module. Both the impl and the working
   * set get the same sync mode, the impl is told it is bound to this working set, and
   * registerObject gives this node its id in its own registry. afterCreate then runs doInit unless
   * the impl's session reports a client.
   */
  public WSApplicationModuleImpl(ApplicationModule am)
  {
    initFields();
    mAM = am;
    mObjStat = 1;
    mId = registerObject(this);

    // Bind the impl AM to this working set right away.
    mAM.setSyncMode(2);
    this.setSyncMode(2);

    ((WSApplicationModuleMarshaller)mAM).setBoundToWorkingSet(true);
    ((WSApplicationModuleMarshaller)mAM).bindToWorkingSet(this);
    afterCreate();
  }

  /**
   * Builds a root node for a session cookie with no impl yet. Because mAM is null, isClient caches
   * 1 and afterCreate skips doInit; the worker module is created lazily by
   * createWorkerApplicationModule on the first send.
   */
  public WSApplicationModuleImpl(SessionCookie sc)
  {
    initFields();
    mSessionCookie = sc;
    // Piggyback and reference counting are set on the cookie before any module is checked out, and
    // the environment entry marks the cookie's session as bound to a working set.
    mSessionCookie.setIgnorePiggyback(true);
    mSessionCookie.setReferenceCounting(true);

    mSessionCookie.setEnvironment("__jbo_bound_to_working_set__","true");

    mObjStat = 1;
    mId = registerObject(this);
    afterCreate();
  }

  /**
   * Child node for a module expected to exist already: mObjStat 1 makes doInit look it up by name.
   * mParent is assigned before registerObject, so the id comes from the root's counter and lands
   * in the root's map.
   */
  protected WSApplicationModuleImpl(String name, WSApplicationModuleImpl parent)
  {
    initFields();
    mName = name;
    mParent = parent;
    mObjStat = 1;
    mId = registerObject(this);
    afterCreate();
  }

  /**
   * Child node for a module still to be created: mObjStat 0 makes doInit create it from
   * defFullName through the parent's impl.
   */
  protected WSApplicationModuleImpl(String name, String defFullName, WSApplicationModuleImpl parent)
  {
    initFields();
    mName = name;
    mDefFullName = defFullName;
    mParent = parent;
    mObjStat = 0;
    mId = registerObject(this);
    afterCreate();
  }

  /**
   * For a child node mAM is still null here, so isClient caches 1 and doInit is skipped; the child
   * is bound later, when its parent's doInit walks mApplicationModules.
   */
  void afterCreate()
  {
    if(!isClient())
      doInit();
  }

  public SessionCookie getSessionCookie()
  {
    return mSessionCookie;
  }

  /**
   * A root is on line only when it has no session cookie, which holds for the impl-bound root and
   * for any root after closeWSApplicationModule. Children ask the root. sendRequests detaches
   * after each send when this returns false.
   */
  public boolean isOnLine()
  {
    if (mParent == null)
      return (mSessionCookie == null) ? true : false;

    return mParent.isOnLine();
  }

  /**
   * Like the next four methods, forwards to the bound impl's marshaller and returns null, -1 or
   * nothing when no impl is bound.
   */
  public String getResponseName()
  {
    if (mAM != null)
      return ((WSApplicationModuleMarshaller)mAM).getResponseName();

    return null;
  }

  public int getRemoteObjectId(Object marshalledImplObject)
  {
    if (mAM != null)
      return ((WSApplicationModuleMarshaller)mAM).getRemoteObjectId(marshalledImplObject);

    return -1;
  }

  public Object marshal(Object obj)
  {
    if (mAM != null)
      return ((WSApplicationModuleMarshaller)mAM).marshal(obj);

    return null;
  }

  public void setDataModelRefresh(boolean needsRefresh)
  {
    if (mAM != null)
      ((WSApplicationModuleMarshaller)mAM).setDataModelRefresh(needsRefresh);
  }

  public void addResponse(java.io.Serializable resp)
  {
    if (mAM != null)
      ((WSApplicationModuleMarshaller)mAM).addResponse(resp);
  }

  /**
   * Records a failure from doInit, doWork or doFinish. The wrapper counts as bound when it already
   * has an impl object; markForError detaches it only when it is not bound. The exception is
   * queued as a response carrying the wrapper id, not rethrown, so the parent's loop goes on to
   * the next sibling.
   */
  void processWSException(Exception ex, WSObject wsObj)
  {
    if (Diagnostic.isOn())
      Diagnostic.printStackTrace(ex);

    boolean objBound = wsObj.getImplObject() != null;
    wsObj.markForError(ex, objBound);
    SvcMsgResponseException rspExc = new SvcMsgResponseException(
                                       "WorkingSetException",
                                       ex, wsObj.getId(), true, objBound);
    addResponse(rspExc);
  }


  /**
   * Unlike its neighbours, throws IllegalStateException rather than returning null when no impl is
   * bound.
   */
  public oracle.jbo.common.ObjectMarshaller getObjectMarshaller()
  {
    if(mAM != null)
      return ((WSApplicationModuleMarshaller)mAM).getObjectMarshaller();

    throw new java.lang.IllegalStateException();
  }

  public WSObject getParent()
  {
    return mParent;
  }

  public HashMap getObjects()
  {
    return mObjects;
  }

  /**
   * Returns null between prepareResetState and the next afterSend, so callers see no active
   * objects during a reset.
   */
  public HashMap getActiveObjects() {
    return mResetStateInProg ? null : mObjects;
  }

  public boolean isSyncIteratorState()
  {
    return mIsSyncIteratorState;
  }

  public void setSyncIteratorState(boolean syncIt)
  {
    mIsSyncIteratorState = syncIt;
  }

  public ApplicationModule getApplicationModuleImpl()
  {
    return mAM;
  }

  /**
   * Also records the impl-to-wrapper pair in the root's map, so getWSObjectFromImpl can later find
   * this node from its impl.
   */
  void setApplicationModuleImpl(ApplicationModule amImpl)
  {
    mAM = amImpl;
    registerImplToWSObject(mAM, this);
  }

  public Object getImplObject()
  {
    return getApplicationModuleImpl();
  }

  public void setImplObject(Object o)
  {
    setApplicationModuleImpl((ApplicationModule)o);
  }

  /**
   * Only an unbound failure has any effect: mObjStat -1 makes doInit, doWork and doFinish return
   * at once for this node and its subtree, and the node leaves its parent's lists and registries.
   * A node whose impl exists stays attached.
   */
  public void markForError(Exception e, boolean objBoundInServer)
  {
    // If this object could not be bound, mark it as failed and
    // detach it from its parent.
    if  (!objBoundInServer)
    {
      mObjStat = -1;

      if (mParent != null)
        mParent.removeChild(this);

      mParent = null;
    }
  }

  /**
   * Does nothing when unbound; sendRequests calls it after each send while the root is off line.
   */
  public void detach()
  {
    if (mAM == null)
      return;

    ((WSApplicationModuleMarshaller)mAM).detach();
  }

  public String getAMFullName()
  {
    return mAMFullName;
  }

  /**
   * Handled only on the root. The first wrapper registered for an impl keeps the entry, because a
   * later put happens only when the lookup returns null. The wrapper is also added to the id map
   * under its own id.
   */
  void registerImplToWSObject(Object implObj, WSObject wsObj)
  {
    if (mParent == null)
    {
      if (mImplToWSObject == null)
        mImplToWSObject = new HashMap(4);

      if (mImplToWSObject.get(implObj) == null)
        mImplToWSObject.put(implObj, wsObj);

      registerWSObject(wsObj);
    }
    else
      mParent.registerImplToWSObject(implObj, wsObj);
  }

  /**
   * Wrappers with an id of zero or less, and null wrappers, are not added. On the root the id is
   * boxed as the map key; a second wrapper with the same id replaces the first.
   */
  void registerWSObject(WSObject wsObj)
  {
    if (wsObj == null || wsObj.getId() <= 0)
      return;

    if (mParent == null)
    {
      if (mObjects == null)
        mObjects = new HashMap(4);

      mObjects.put(new Integer(wsObj.getId()), wsObj);
    }
    else
      mParent.registerWSObject(wsObj);
  }

  WSObject getWSObjectFromImpl(Object implObj)
  {
    if (mParent == null)
      return mImplToWSObject != null ? (WSObject)mImplToWSObject.get(implObj) : null;
    else
      return mParent.getWSObjectFromImpl(implObj);
  }

  /**
   * On the root, hands out the next value of the inherited mIdCtr counter: with the counter at 5
   * the object gets id 5 and the counter moves to 6. Each registration marks the working set as
   * needing a sync, so the next syncIfNeeded will send.
   */
  int registerObject(Object obj)
  {
    if (mParent == null)
    {
      int id = mIdCtr++;

      if (mObjects == null)
        mObjects = new HashMap(4);

      mObjects.put(new Integer(id), obj);
      setIsSyncNeeded(true);
      return id;
    }

    return mParent.registerObject(obj);
  }

  /**
   * Collected on the root only; sendRequests empties the list before each send.
   */
  public void registerObjFromActivation(Object obj)
  {
    if (mParent == null)
    {
      if (mObjsFromActivation == null)
        mObjsFromActivation = new ArrayList(4);

      mObjsFromActivation.add(obj);
    }
    else
      mParent.registerObjFromActivation(obj);
  }

  /** Remove the object from lists that maintain its Id and reference and update the
   *  mImplToWSObject map if the object has a reference to one.
   */
  void removeChild(Object kid)
  {
    // The id entry is removed from this node's own mObjects, which is filled only on a root.
    if (kid instanceof WSObject)
    {
      WSObject w = (WSObject)kid;
      if (mObjects != null)
        mObjects.remove(new Integer(w.getId()));

      // The impl map lives on the root, so it is fetched there whatever node removes the child.
      HashMap implMap = getRootWSApplicationModule().mImplToWSObject;
      if (w.getImplObject() != null && implMap != null)
        implMap.remove(w.getImplObject());
    }

    // Removal from the type list uses equals, matching the instanceof order that addChild uses.
    if (kid instanceof WSApplicationModuleImpl)
      mApplicationModules.remove(kid);
    else if (kid instanceof WSViewObjectImpl)
      mViewObjects.remove(kid);
    else if (kid instanceof WSViewLinkImpl)
      mViewLinks.remove(kid);
    else if (kid instanceof WSComponentObjectImpl)
      mComponentObjects.remove(kid);
  }

  /**
   * Grafts kidAM, which must be a root with its own registries, under this node. This node's own
   * id entry is set aside, and its registries must then be empty or a JboException is thrown. It
   * then adopts the kid's maps and list, puts its own entry back and clears the kid's, so the kid
   * forwards to the new root. Example: {7→this} loses 7, becomes empty, takes the kid's map, and
   * gets 7 back.
   */
  public void addChildAM(WSApplicationModuleImpl kidAM)
  {
    Object myRegistration = mObjects.remove(new Integer(mId));

    if (mObjects != null && !mObjects.isEmpty())
      throw new JboException("Internal error: addChildAM called on a WSAM whose mObjects is not empty");

    mObjects = kidAM.mObjects;

    // Put back this WSApplicationModuleImpl's registration
    if (myRegistration != null)
      mObjects.put(new Integer(mId), myRegistration);

    if (mImplToWSObject != null && !mImplToWSObject.isEmpty())
      throw new JboException("Internal error: addChildAM called on a WSAM whose mImplToWSObject is not empty");

    mImplToWSObject = kidAM.mImplToWSObject;

    if (mObjsFromActivation != null && !mObjsFromActivation.isEmpty())
      throw new JboException("Internal error: addChildAM called on a WSAM whose mObjsFromActivation is not empty");

    mObjsFromActivation = kidAM.mObjsFromActivation;

    kidAM.mObjects = null;
    kidAM.mImplToWSObject = null;
    kidAM.mObjsFromActivation = null;

    kidAM.mParent = this;
    addChild(kidAM);
  }


  /**
   * Any object that is not one of the four wrapper types is ignored without error.
   */
  protected void addChild(Object kid)
  {
    if (kid instanceof WSApplicationModuleImpl)
      mApplicationModules.add(kid);
    else if (kid instanceof WSViewObjectImpl)
      mViewObjects.add(kid);
    else if (kid instanceof WSViewLinkImpl)
      mViewLinks.add(kid);
    else if (kid instanceof WSComponentObjectImpl)
      mComponentObjects.add(kid);
  }

  /**
   * The flag stays set until this node's afterSend clears it, so it covers exactly one send.
   */
  public void prepareResetState()
  {
    mResetStateInProg = true;
  }

  /**
   * The name and full name are captured from the impl before the reset check, so getAMFullName is
   * current even during a reset. The children then get the request list in the fixed order: view
   * objects, view links, component objects, child modules.
   */
  void beforeSend(List wsReqs)
  {
    if (mAM != null)
    {
      if (mName == null)
         mName = mAM.getName();

      mAMFullName = mAM.getFullName();
    }

    if (mResetStateInProg)
      return;

    for (int i = 0; i < mViewObjects.size(); ++i)
      ((WSViewObjectImpl)mViewObjects.get(i)).beforeSend(wsReqs);

    for (int i = 0; i < mViewLinks.size(); ++i)
      ((WSViewLinkImpl)mViewLinks.get(i)).beforeSend(wsReqs);

    for (int i = 0; i < mComponentObjects.size(); ++i)
      ((WSComponentObjectImpl)mComponentObjects.get(i)).beforeSend(wsReqs);

    for (int i = 0; i < mApplicationModules.size(); ++i)
      ((WSApplicationModuleImpl)mApplicationModules.get(i)).beforeSend(wsReqs);
  }

  /**
   * A node marked removed (mObjStat 100) only detaches from its parent and keeps its flags.
   * setIsSyncNeeded(false) clears the root's flag, since the state just sent is now in step.
   * During a reset the flag is cleared and the children are not visited, matching beforeSend.
   */
  void afterSend()
  {
    // remove an AM that was marked as removed
    if(mObjStat == 100)
    {
      if (mParent != null)
        mParent.removeChild(this);
      return;
    }

    mIsSyncIteratorState = false;
    mSyncMarshaller = false;
    setIsSyncNeeded(false);

    if (mResetStateInProg)
    {
      mResetStateInProg = false;
      return;
    }

    for (int i = 0; i < mViewObjects.size(); ++i)
      ((WSViewObjectImpl)mViewObjects.get(i)).afterSend();

    for (int i = 0; i < mViewLinks.size(); ++i)
      ((WSViewLinkImpl)mViewLinks.get(i)).afterSend();

    for (int i = 0; i < mComponentObjects.size(); ++i)
      ((WSComponentObjectImpl)mComponentObjects.get(i)).afterSend();

    for (int i = 0; i < mApplicationModules.size(); ++i)
      ((WSApplicationModuleImpl)mApplicationModules.get(i)).afterSend();
  }

  /**
   * Binds this node and its subtree to implementation objects. A child creates its impl when
   * mObjStat is 0 and otherwise looks it up by name, throwing NoObjException when absent; with
   * mObjStat 100 it removes that impl and stops. The root keeps the mAM it already has. Children
   * are initialised in the fixed order, and a second pass calls doInit2 on the view objects after
   * this node's view links, component objects and child modules have run doInit.
   */
  public void doInit()
  {
    // Exit from this AM and all its kids, if it was marked as failed in the previous sync.
    if (mObjStat == -1)
      return;

    try
    {
      if (mParent != null)
      {
        ApplicationModule amParentImpl = mParent.getApplicationModuleImpl();
        ApplicationModule amImpl = null;

        if (mObjStat == 0)
          amImpl = amParentImpl.createApplicationModule(mName, mDefFullName);
        else
        {
          amImpl = amParentImpl.findApplicationModule(mName);
          if (amImpl == null)
            throw new NoObjException(101, mName);

          if(mObjStat == 100)
          {
            amImpl.remove();
            return;
          }
        }

        setApplicationModuleImpl(amImpl);
      }

      setSyncMode(getSyncMode());

      for (int i = 0; i < mViewObjects.size(); ++i)
        ((WSViewObjectImpl)mViewObjects.get(i)).doInit();

      for (int i = 0; i < mViewLinks.size(); ++i)
        ((WSViewLinkImpl)mViewLinks.get(i)).doInit();

      for (int i = 0; i < mComponentObjects.size(); ++i)
        ((WSComponentObjectImpl)mComponentObjects.get(i)).doInit();

      for (int i = 0; i < mApplicationModules.size(); ++i)
        ((WSApplicationModuleImpl)mApplicationModules.get(i)).doInit();

      for (int i = 0; i < mViewObjects.size(); ++i)
	((WSViewObjectImpl)mViewObjects.get(i)).doInit2();
    }
    catch (Exception ex)
    {
      processWSException(ex, this);
    }
  }

  /**
   * Removed or failed nodes are skipped. Every view object runs doWork before any runs
   * doWorkPart2, then child modules recurse; view links and component objects are not visited. Any
   * exception stops the rest of this node's walk and is queued by processWSException.
   */
  public void doWork()
  {
     if (mObjStat == -1 || mObjStat == 100)
       return;

     try
     {
       // Do the VO's first.
       for(int i = 0 ; i < mViewObjects.size(); ++i)
       {
          WSViewObjectImpl wsVOImpl = (WSViewObjectImpl)mViewObjects.get(i);
          wsVOImpl.doWork();
        }
       
       for(int i = 0 ; i < mViewObjects.size(); ++i)
       {
          WSViewObjectImpl wsVOImpl = (WSViewObjectImpl)mViewObjects.get(i);
          wsVOImpl.doWorkPart2();
        }
        
       //  Now the AM's
        for(int i = 0 ; i < mApplicationModules.size(); ++i)
          ((WSApplicationModuleImpl)mApplicationModules.get(i)).doWork();
     }
     catch(Exception ex)
     {
       processWSException(ex, this);
     }
  }

  /**
   * Same traversal as doWork but a single pass; isDel is passed unchanged to every view object and
   * child module.
   */
  public void doFinish(boolean isDel)
  {
    if (mObjStat == -1 || mObjStat == 100)
      return;

    try
    {
      // Do the VO's first.
      for(int i = 0 ; i < mViewObjects.size(); ++i)
      {
        WSViewObjectImpl wsVOImpl = (WSViewObjectImpl)mViewObjects.get(i);
        wsVOImpl.doFinish(isDel);
      }

      // Now the AM's
      for(int i = 0 ; i < mApplicationModules.size(); ++i)
        ((WSApplicationModuleImpl)mApplicationModules.get(i)).doFinish(isDel);
    }
    catch(Exception ex)
    {
      processWSException(ex, this);
    }
  }

  /**
   * Returns an empty list during a reset. Otherwise collects iterators depth first: this node's
   * view objects before those of its child modules.
   */
  public ArrayList getAllRowSetIterators()
  {
    if (mResetStateInProg)
      return new ArrayList(0);

    return collectRowSetIterators(new ArrayList(4));
  }

  ArrayList collectRowSetIterators(ArrayList rsis)
  {
    for (int i = 0; i < mViewObjects.size(); ++i)
      ((WSViewObjectImpl)mViewObjects.get(i)).collectRowSetIterators(rsis);

    for (int i = 0; i < mApplicationModules.size(); ++i)
      ((WSApplicationModuleImpl)mApplicationModules.get(i)).collectRowSetIterators(rsis);

    return rsis;
  }

  /**
   * The new child has mObjStat 0, so nothing exists on the impl side until doInit creates it.
   */
  public ApplicationModule createApplicationModule(String amName, String amDefFullName)
  {
    WSApplicationModuleImpl wsAM = new WSApplicationModuleImpl(amName, amDefFullName, this);
    addChild(wsAM);
    return wsAM;
  }

  public static boolean isEmpty(String s) {
    return (s == null || s.equals(""));
  }

  public ApplicationModule findApplicationModule(String amName)
  {
    return findApplicationModuleWSInternal(amName, true);
  }

  /**
   * Resolves a dotted module name one part at a time, creating a wrapper for any missing part, so
   * it never returns null; an empty name returns the root. Example: "Sub.Inner" finds or creates
   * child "Sub", then resolves "Inner" from it. Only at the first level, if no child matches and
   * this node's impl is a root module named like the first part or "Root", the rest is resolved
   * from this node instead: "AppModule.Sub" on a root impl named "AppModule" resolves "Sub" here.
   */
  ApplicationModule findApplicationModuleWSInternal(String amName, boolean checkRootNames)
  {
    if(isEmpty(amName))
    {
      // Empty name: return the root AM.
      WSApplicationModuleImpl wsAM = this;
      while (wsAM.getParent() != null)
        wsAM = (WSApplicationModuleImpl)wsAM.getParent();

      return wsAM;
    }

    String topName = null;
    String inner = null;
    topName = JboNameUtil.getFirstPartOfName(amName);
    inner = JboNameUtil.getRemainingPartOfName(amName);
    WSApplicationModuleImpl wsAM = findWSApplicationModule(topName);

    if (wsAM == null)
    {
      // If the first name part names this root AM, resolve the rest of the
      // name from here instead of creating a child AM.
      if(checkRootNames)
      {
        ApplicationModule amImpl = this.getApplicationModuleImpl();
        if (amImpl != null &&
            amImpl.isRoot() &&
            (topName.equals(amImpl.getName()) ||
             topName.equals("Root")) )
        {
          return this.findApplicationModuleWSInternal(inner, false);
        }
      }

      wsAM = new WSApplicationModuleImpl(topName, this);
      addChild(wsAM);
    }

    if(inner == null)
    {
        return wsAM;
    }

    return wsAM.findApplicationModuleWSInternal(inner, false);
  }

  /**
   * Exact, case-sensitive match against child names in the order they were added; a null name
   * matches nothing.
   */
  public WSApplicationModuleImpl findWSApplicationModule(String amName)
  {
    WSApplicationModuleImpl wsAM;
    for (int i = 0; i < mApplicationModules.size(); ++i)
    {
      wsAM = (WSApplicationModuleImpl)mApplicationModules.get(i);
      String wsAMName = wsAM.getName();
      if (amName != null && amName.equals(wsAMName))
        return wsAM;
    }
    return null;
  }

  public String[] getApplicationModuleNames()
  {
    return getApplicationModuleNames(true, false);
  }

  /**
   * Answered by the impl only when one is bound and BATCH_ALLOW_INFO is set; otherwise
   * invalidOperation is called and, if it returns, null comes back. The other info getters below
   * follow the same rule.
   */
  public String[] getApplicationModuleNames(boolean fullNameFirst, boolean includeFactoryMaps)
  {
    if(mAM == null || (getBatchCommMode() & BATCH_ALLOW_INFO) == 0)
    {
      invalidOperation("getApplicationModuleNames");
      return null;
    }

    return mAM.getApplicationModuleNames(fullNameFirst, includeFactoryMaps);
  }


  /**
   * Lists only the child modules already in this working set, in the order they were added, not
   * those known to the impl.
   */
  public String[] getWSApplicationModuleNames()
  {
    // For now just return the AMs that are in the working set.
    String amNames[] = new String[mApplicationModules.size()];
    for(int i = 0; i < mApplicationModules.size(); ++i)
    {
      amNames[i] = ((ApplicationModule)mApplicationModules.get(i)).getName();
    }
    return amNames;
  }

  /**
   * The request carries this node itself as its object parameter.
   */
  public Request createRequest()
  {
    return new SvcMsgRequestParams(143,
                                   Integer.MAX_VALUE, "WorkingSetRequest")
                          .setObjectParam(this);
  }

  /**
   * Wraps the single working-set request in a message; sync sends it through sendRequests, which
   * adds the other requests.
   */
  public ServiceMessage createSyncMessage()
  {
    JboServiceMessage req = new JboServiceMessage("WorkingSetSync", 2);
    req.addRequest(createRequest());
    return req;
  }

  public void setIsSyncNeeded(boolean needToSync)
  {
    if (mParent == null)
      mIsSyncNeeded = needToSync;
    else
      mParent.setIsSyncNeeded(needToSync);
  }

  /**
   * On the root, a sync is also needed when the marshaller still has pending data posts, even if
   * no new object was registered.
   */
  public boolean isSyncNeeded()
  {
    if (mParent == null)
    {
      if (mIsSyncNeeded)
        return true;

      if((mAM != null) && ((WSApplicationModuleMarshaller)mAM).hasPendingDataPosts())
        return true;

      return false;
    }

    return mParent.isSyncNeeded();
  }

  public void syncIfNeeded()
  {
    if (isSyncNeeded())
      sync();
  }

  /**
   * The root sends only when it has no impl (cookie mode) or its impl's session is a client, so an
   * impl-bound server-side root does nothing here. Children forward to the root.
   */
  public void sync()
  {
    if (mParent == null)
    {
      if (mAM == null || isClient())
        sendRequests("syncWorkingSet", createSyncMessage());
    }
    else
      mParent.sync();
  }



  /**
   * A child forwards to the root and returns null. On the root, the locale request goes in at
   * index 0, then the fetch-attribute request and then the sort request are each put at index 0,
   * and refresh requests are appended. Example: [W] ends as [sort, fetch, locale, W, …,
   * refresh_X]. afterSend runs in the finally block even when sending fails, so the flags are
   * cleared either way.
   */
  public ServiceMessage sendRequests(String opName, ServiceMessage sMsg)
  {
    List wsReqs = sMsg.getRequests();
    ServiceMessage response = null;

    if (mParent != null)
      mParent.sendRequests(opName, sMsg);
    else
    {
      SvcMsgRequestParams req;
      doBeginRequest();
      try
      {
        // Called for its side effect only: it caches the client flag while mAM may still be null,
        // before createWorkerApplicationModule binds the worker.
        isClient();

        createWorkerApplicationModule();

        req = new SvcMsgRequestParams(146,
                                      Integer.MAX_VALUE, null);
        req.setObjectParam(mLocale);
        wsReqs.add(0, req);

        // beforeSend receives the list after the locale request is in place and before the fetch
        // and sort requests are put in front.
        beforeSend(wsReqs);

        if (mFetchAttrsMap != null)
        {
           req = new SvcMsgRequestParams(159,
                                         Integer.MAX_VALUE, null);
          req.setObjectParams(new Object[]{mFetchAttrsMap, mFetchAttrLocale});
          wsReqs.add(0, req);

          mFetchAttrsMap = null;
          mFetchAttrLocale = null;
        }

        if (mSortCriteriaMap != null)
        {
           req = new SvcMsgRequestParams(217,
                                         Integer.MAX_VALUE, null);
          req.setObjectParams(new Object[]{mSortCriteriaMap});
          wsReqs.add(0, req);

          mSortCriteriaMap = null;
        }

        ArrayList rsis = this.getAllRowSetIterators();
        WSRowSetIteratorImpl rsi;
        for(int i = 0; i < rsis.size(); ++i)
        {
          rsi = (WSRowSetIteratorImpl)rsis.get(i);

          // Each iterator that reports it needs a refresh gets one request, named "refresh_" plus
          // its full name and added at the end, after the children's beforeSend.
          if (rsi.needsRefresh())
          {
             String rsiName = rsi.getFullName();
             req = new SvcMsgRequestParams(20,
                                           rsiName, "refresh_"+rsiName);
            req.setIntParams(new int[]{-1});
            req.setBooleanParams(new boolean[]{true});
            wsReqs.add(req);
          }
        }
        
        //  Clear the objects registered from activation
        if(null != mObjsFromActivation)
        {
            mObjsFromActivation.clear();
        }

        // Set when doBeginRequest saw an activated cookie; the marshaller is resynchronised with
        // this message before it is sent.
        if (mSyncMarshaller)
          ((WSApplicationModuleMarshaller)mAM).syncMarshaller(sMsg);

        response = ((WSApplicationModuleMarshaller)mAM).sendWorkingSetRequests(opName, this, sMsg);
      }
      finally
      {
        // An off-line root is detached after every send, successful or not.
        if (!isOnLine())
          detach();

        afterSend();
      }
    }

    return response;
  }

  /**
   * Batch mode is stored only on the root, so setting it on any node changes the working set as a
   * whole.
   */
  public void setBatchCommMode(int val)
  {
    if (isRoot())
      mBatchCommMode = val;
    else
      getRootWSApplicationModule().setBatchCommMode(val);
  }

  public int getBatchCommMode()
  {
    if (isRoot())
      return mBatchCommMode;
    else
      return getRootWSApplicationModule().getBatchCommMode();
  }

  /**
   * Sync mode is likewise held only on the root.
   */
  public void setSyncMode(int syncMode)
  {
    if (isRoot())
      mSyncMode = syncMode;
    else
      getRootWSApplicationModule().setSyncMode(syncMode);
  }

  public int getSyncMode()
  {
    if (isRoot())
      return mSyncMode;
    else
      return getRootWSApplicationModule().getSyncMode();
  }

  /**
   * The same wrapper constructor is used with true here for a definition name and with false in
   * createViewObjectFromQueryStmt for a query statement.
   */
  public ViewObject createViewObject(String voName,
                                     String voDefFullName)
  {
    WSViewObjectImpl wsVO = new WSViewObjectImpl(voName, voDefFullName, true, this);
    addChild(wsVO);
    return wsVO;
  }

  /**
   * The wrapper is queued like any other child; its impl is built from the entity definition and
   * clauses during doInit.
   */
  public ViewObject createViewObjectFromQueryClauses(String voName,
                                                     String entityDefFullName,
                                                     String whereClause,
                                                     String orderByClause,
                                                     String havingClause,
                                                     String groupByClause)
  {
    WSViewObjectImpl wsVO = new WSViewObjectImpl(voName, entityDefFullName, whereClause, orderByClause, havingClause, groupByClause, this);
    addChild(wsVO);
    return wsVO;
  }

  public ViewObject createViewObjectOnEntity(String entityName,
                                             String entityDefFullName)
  {
    return null;
  }

  public ViewObject createViewObjectOnRowSet(String rsName, RowSet rowSet)
  {
     return null;
  }

  public ViewObject createViewObjectFromQueryStmt(String voName, String stmt)
  {
    WSViewObjectImpl wsVO = new WSViewObjectImpl(voName, stmt, false, this);
    addChild(wsVO);
    return wsVO;
  }

  /**
   * A qualified name such as "Sub.EmpView" splits into module "Sub" and view object "EmpView"; the
   * module is found or created through findApplicationModule and asked for the view object. An
   * unqualified name is found or created in this node. In both cases a cached or newly built proxy
   * replaces the wrapper when findproxyForVO returns one.
   */
  public ViewObject findViewObject(String voInstanceName)
  {
    String amName = null;
    String voName = null;

    amName = JboNameUtil.getContainerPartOfName(voInstanceName);
    voName    = JboNameUtil.getLastPartOfName(voInstanceName);

    if ( amName != null ) // qualified name: look up the VO in the named AM
    {
        ApplicationModule amImpl = findApplicationModule(amName);
        ViewObject vo = amImpl.findViewObject(voName);
        if(vo instanceof WSViewObjectImpl)
        {
            ViewObject proxy = findproxyForVO((WSViewObjectImpl)vo);
            if(proxy == null)
                return vo;
            else
                return proxy;
        }
        else
            return vo;
    }

    WSViewObjectImpl wsVO = findWSViewObject(voName);
    if (wsVO == null)
    {
      wsVO = new WSViewObjectImpl(voName, this);
      addChild(wsVO);
      ViewObject proxy = findproxyForVO(wsVO);
      if(proxy!=null)
          return proxy;
    }
    else
    {
      ViewObject proxy = findproxyForVO(wsVO);
      if(proxy!=null)
          return proxy;
    }
    return wsVO;
  }

  /**
   * Returns the proxy cached for the wrapper, or builds and caches one when the wrapper's impl is
   * a ViewUsageImpl, using that impl's interface name. Otherwise it returns null and caches
   * nothing, so a later call checks again once the impl is bound.
   */
  private ViewObject findproxyForVO(WSViewObjectImpl impl)
  {
      if (mProxyVOMap == null)
          mProxyVOMap = new HashMap();
      ViewObject proxy = (ViewObject)mProxyVOMap.get(impl);
      if(proxy !=null)
          return proxy;
      ViewObject voImp = impl.getViewObjectImpl();
      if(voImp!=null && voImp instanceof oracle.jbo.client.remote.ViewUsageImpl)
      {
          proxy = (ViewObject)WSProxy.createCustomVoProxy(impl, ((ViewUsageImpl)voImp).getInterfaceName());
          mProxyVOMap.put(impl, proxy);
          return proxy;
      }
      return null;
  }

  /**
   * Exact match by name over this node's view object wrappers only; it creates nothing.
   */
  public WSViewObjectImpl findWSViewObject(String voName)
  {
    WSViewObjectImpl wsVO;
    for (int i = 0; i < mViewObjects.size(); ++i)
    {
      wsVO = (WSViewObjectImpl)mViewObjects.get(i);
      String wsVOName = wsVO.getName();
      if (voName != null && voName.equals(wsVOName))
        return wsVO;
    }
    return null;
  }

  public String[] getViewObjectNames()
  {
    return getViewObjectNames(true, false);
  }

  public String[] getViewObjectNames(boolean fullNameFirst, boolean includeFactoryMaps)
  {
    if(mAM == null || (getBatchCommMode() & BATCH_ALLOW_INFO) == 0)
    {
      invalidOperation("getViewObjectNames");
      return null;
    }

    return mAM.getViewObjectNames(fullNameFirst, includeFactoryMaps);
  }

  public String[] getWSViewObjectNames()
  {
    String voNames[] = new String[mViewObjects.size()];
    for(int i = 0; i < mViewObjects.size(); ++i)
    {
      voNames[i] = ((ViewObject)mViewObjects.get(i)).getName();
    }
    return voNames;
  }

  /**
   * Source and destination must be working-set view object wrappers, or the casts throw
   * ClassCastException.
   */
  public ViewLink createViewLink(String vlName, String vlDefFullName,
                                 ViewObject s, ViewObject d)
  {
    WSViewLinkImpl wsVL = new WSViewLinkImpl(vlName, vlDefFullName,
                                             true, (WSViewObjectImpl)s, (WSViewObjectImpl)d, this);
    addChild(wsVL);
    return wsVL;
  }

  public ViewLink createViewLinkFromEntityAssocName(String vlName,
                                                    String entityDefFullName,
                                                    ViewObject s, ViewObject d)
  {
    WSViewLinkImpl wsVL = new WSViewLinkImpl(vlName, entityDefFullName,
                                             false, (WSViewObjectImpl)s, (WSViewObjectImpl)d, this);
    addChild(wsVL);
    return wsVL;
  }

  public ViewLink createViewLinkBetweenViewObjects(String vlName,
                                                   String vlDefFullName,
                                                   ViewObject source,
                                                   AttributeDef sdefs[],
                                                   ViewObject dest,
                                                   AttributeDef ddefs[],
                                                   String assocName)
  {
    // The attribute arrays must be created as WSAttributeDefImpl arrays; an AttributeDef array
    // fails the cast even if its elements are of that type.
    WSViewLinkImpl wsVL = new WSViewLinkImpl(vlName, vlDefFullName, (WSViewObjectImpl)source, (WSAttributeDefImpl[])sdefs,
                                             (WSViewObjectImpl)dest, (WSAttributeDefImpl[])ddefs, assocName, this);
    addChild(wsVL);
    return wsVL;
  }

  /**
   * Creates a wrapper for an unknown name, so the result is never null; the impl view link is
   * bound at doInit.
   */
  public ViewLink findViewLink(String vlInstanceName)
  {
    WSViewLinkImpl wsVL = findWSViewLink(vlInstanceName);
    if (wsVL == null)
    {
      wsVL = new WSViewLinkImpl(vlInstanceName, this);
      addChild(wsVL);
    }

    return wsVL;
  }

  public WSViewLinkImpl findWSViewLink(String vlInstanceName)
  {
    WSViewLinkImpl wsVL;
    for (int i = 0; i < mViewLinks.size(); ++i)
    {
      wsVL = (WSViewLinkImpl)mViewLinks.get(i);
      String wsVLName = wsVL.getName();
      if (vlInstanceName != null && vlInstanceName.equals(wsVLName))
        return wsVL;
    }
    return null;
  }

  public String[] getViewLinkNames()
  {
    return getViewLinkNames(true, false);
  }

  public String[] getViewLinkNames(boolean fullNameFirst, boolean includeFactoryMaps)
  {
    if(mAM == null || (getBatchCommMode() & BATCH_ALLOW_INFO) == 0)
    {
      invalidOperation("getViewLinkNames");
      return null;
    }

    return mAM.getViewLinkNames(fullNameFirst, includeFactoryMaps);

  }

  public String[] getWSViewLinkNames()
  {
    String vlNames[] = new String[mViewLinks.size()];
    for(int i = 0; i < mViewLinks.size(); ++i)
    {
      vlNames[i] = ((ViewLink)mViewLinks.get(i)).getName();
    }
    return vlNames;
  }

  /**
   * Component objects follow the same create and find-or-create pattern as view links.
   */
  public ComponentObject createComponentObject(String optName, String optDefFullName) {
      WSComponentObjectImpl wsOPT = new WSComponentObjectImpl(optName, optDefFullName, this);
      addChild(wsOPT);
      return wsOPT;
  }

  public ComponentObject findComponentObject(String optInstanceName) {
      WSComponentObjectImpl wsOPT = findWSComponentObject(optInstanceName);
      if(wsOPT == null){
          wsOPT = new WSComponentObjectImpl(optInstanceName, this);
          addChild(wsOPT);
      }
      return wsOPT;
  }

  public WSComponentObjectImpl findWSComponentObject(String optInstanceName) {
      WSComponentObjectImpl wsComponentObject;
      for( int i = 0; i < mComponentObjects.size(); ++i) {
          wsComponentObject = (WSComponentObjectImpl)mComponentObjects.get(i);
          String optName = wsComponentObject.getName();
          if(optInstanceName != null && optInstanceName.equals(optName))
              return wsComponentObject;
      }
      return null;
  }
  
  public boolean isRoot()
  {
    return mParent == null;
  }

  /**
   * Walks mParent links up to the node that has none.
   */
  public WSApplicationModuleImpl getRootWSApplicationModule()
  {
    WSApplicationModuleImpl wsAM = this, parent = null;
    while ((parent = wsAM.mParent) != null)
      wsAM = parent;
    return wsAM;
  }

  /**
   * An unbound node first syncs, which may bind it; if it is still unbound, the parent answers.
   */
  public Transaction getTransaction()
  {
    if (mAM == null)
      sync();

    return (mAM != null) ? mAM.getTransaction() : mParent.getTransaction();
  }

  public Session getSession()
  {
    return this;
  }

  public Object getSyncLock()
  {
    if (mAM == null)
      sync();

    return mAM != null ? mAM.getSyncLock() : mParent.getSyncLock();
  }

  /**
   * Uses BATCH_ALLOW_CACHE rather than BATCH_ALLOW_INFO.
   */
  public void clearVOCaches(String voName, boolean hasChanges)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_CACHE) != 0)
      mAM.clearVOCaches(voName, hasChanges);
    else
      invalidOperation("clearVOCaches");
  }

  public RowSetIterator findRSIForEntity(RowSetIterator rsi[], int initEid)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
       return mAM.findRSIForEntity(rsi, initEid);
    else
       invalidOperation("findRSIForEntity");

    return null;
  }

  /**
   * For an unknown name, the impl first applies the parameters, then a wrapper is created and
   * returned without a proxy lookup. For a known wrapper, the named where-clause values are
   * updated on its default row set, clearing old values when asked, and the proxy is returned when
   * one exists.
   */
  public ViewObject findViewObjectWithParameters(String vo, VariableManager varMgr,
                                                 boolean clearOldParams)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
    {
      WSViewObjectImpl wsVO = findWSViewObject(vo);
      if (wsVO == null)  {
        mAM.findViewObjectWithParameters(vo, varMgr, clearOldParams);
        wsVO = new WSViewObjectImpl(vo, this);
        addChild(wsVO);
      }
      else {
        RowSetHelper.updateNamedWhereParamValues(wsVO.getDefaultRowSet(), (VariableValueManager)varMgr, clearOldParams);

        ViewObject proxy = findproxyForVO(wsVO);
        if(proxy!=null)
            return proxy;
        
      }

      return wsVO;
    }
    else
    {
      invalidOperation("findViewObjectWithParameters");
      return null;
    }
  }

  /**
   * The impl chooses the view object; a working-set wrapper result is swapped for its proxy when
   * one exists.
   */
  public ViewObject findViewObjectUsingEntity(ViewObject vos[], String errorEntityCode, String errorAttrName)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
    {
      ViewObject resVO = mAM.findViewObjectUsingEntity(vos, errorEntityCode, errorAttrName);
      if(resVO instanceof WSViewObjectImpl)
      {
          ViewObject proxy = findproxyForVO((WSViewObjectImpl)resVO);
          if(proxy != null)
              return proxy;
      }
      return resVO;
    }
    else
    {
      invalidOperation("findViewObjectUsingEntity");
      return null;
    }
  }

  public Object[] transformExceptionParams(ViewObject viewObjs[],
                                             String errorEntityCode,
                                             String errorAttrName,
                                             Object exceptionParams[])
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
      return mAM.transformExceptionParams(viewObjs, errorEntityCode, errorAttrName, exceptionParams);
    else
    {
      invalidOperation("transformExceptionParams");
      return null;
    }
  }


  public JboExceptionHandler getExceptionHandler()
  {
    if (mAM != null)
      return mAM.getExceptionHandler();
    else
    {
      invalidOperation("getExceptionHandler");
      return null;
    }
  }
  
  public void setExceptionHandler(JboExceptionHandler excHandler)
  {
    if(mAM != null)
      mAM.setExceptionHandler(excHandler);
    else
      invalidOperation("setExceptionHandler");
  }

  public void addWarning(JboWarning warn)
  {
    if(mAM != null)
      mAM.addWarning(warn);
    else
      invalidOperation("addWarning");
  }

  public ClientDocument getStyles(String flag)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
      return mAM.getStyles(flag);
    else
    {
      invalidOperation("getStyles");
      return null;
    }
  }

  public void setStyles(String flag, ClientDocument clientDoc)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
       mAM.setStyles(flag, clientDoc);
    else
      invalidOperation("setStyles");
  }

  /**
   * The passivation and snapshot calls below need BATCH_ALLOW_PASSIVATION and return -1 after
   * invalidOperation when refused.
   */
  public int reserveSnapshotId(int userKey)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_PASSIVATION) != 0)
       return mAM.reserveSnapshotId(userKey);
    else
    {
      invalidOperation("reserveSnapshotId");
      return -1;
    }
  }

  public int getMostRecentStackId()
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_PASSIVATION) != 0)
      return mAM.getMostRecentStackId();
    else
    {
      invalidOperation("getMostRecentStackId");
      return -1;
    }
  }

  public int reservePassivationId()
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_PASSIVATION) != 0)
      return mAM.reservePassivationId();
    else
    {
      invalidOperation("reservePassivationId");
      return -1;
    }
  }

  public int passivateState(int passKey, byte[] snaps)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_PASSIVATION) != 0)
      return mAM.passivateState(passKey, snaps);
    else
    {
      invalidOperation("passivateState");
      return -1;
    }
  }

  public int passivateState(byte[] snaps)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_PASSIVATION) != 0)
      return mAM.passivateState(snaps);
    else
    {
      invalidOperation("passivateState");
      return -1;
    }
  }

  public int passivateState(int passKey, byte[] snaps, int flags)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_PASSIVATION) != 0)
      return mAM.passivateState(passKey, snaps, flags);
    else
    {
      invalidOperation("passivateState");
      return -1;
    }
  }

  public int passivateState(byte[] snaps, int flags)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_PASSIVATION) != 0)
      return mAM.passivateState(snaps, flags);
    else
    {
      invalidOperation("passivateState");
      return -1;
    }
  }

  /**
   * Not gated by batch mode: an unbound node syncs first so the worker module exists, then calls
   * the impl directly.
   */
  public String passivateStateForUndo(String undoId, byte[] snaps, int passLevel)
  {
    if (mAM == null)
    {
      sync();
    }

    return mAM.passivateStateForUndo(undoId, snaps, passLevel);
  }

  public byte[] activateState(int snapId, boolean removeState, SessionData sessData)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_PASSIVATION) != 0)
      return mAM.activateState(snapId, removeState, sessData);
    else
    {
      invalidOperation("activateState");
      return null;
    }
  }

  /**
   * This overload and the next one are refused whatever the binding or batch mode.
   */
  public byte[] activateState(int passKey, boolean remove)
  {
    invalidOperation("activateState");
    return null;
  }

  public byte[] activateState(int passKey, SessionData sessData, int passLevel)
  {
    invalidOperation("activateState");
    return null;
  }

  /**
   * Syncs first to bind an impl if needed, and syncs again after the activation before returning
   * the bytes.
   */
  public byte[] activateStateForUndo(String undoId, int passLevel)
  {
    if (mAM == null)
    {
      sync();
    }

    byte[] result = mAM.activateStateForUndo(undoId, passLevel);
    sync();

    return result;
  }

  public boolean isValidIdForUndo(String undoId)
  {
    if (mAM == null)
    {
      sync();
    }
    return mAM.isValidIdForUndo(undoId);
  }

  /**
   * Pool messages, session preparation, resetState(boolean) and removeState are refused at all
   * times.
   */
  public ApplicationPoolSvcMsgContext doPoolMessage(ApplicationPoolSvcMsgContext poolWrapper)
  {
    invalidOperation("doPoolMessage");
    return null;
  }

  public void prepareSession(SessionData serverHints)
  {
    invalidOperation("prepareSession");
  }

  public void resetState(boolean syncOtherObj)
  {
    invalidOperation("resetState");
  }

  /**
   * The level argument is not used; the impl always gets 8. mReset makes the next endRequest take
   * its reset release path.
   */
  public void resetState(int level)
  {
    if (mAM != null)
      mAM.resetState(8);

    mReset = true;
  }

  public void removeState(int snapId)
  {
    invalidOperation("removeState");
  }

  public void setStoreForPassiveState(byte answer)
  {
    if( mAM != null && (getBatchCommMode() & BATCH_ALLOW_PASSIVATION) != 0)
      mAM.setStoreForPassiveState(answer);
    else
      invalidOperation("setStoreForPassiveState");
  }

  /**
   * Merges per class name; attrNames, when not null, needs a row for each class name. Example:
   * with {"Emp": [a]}, adding [a, b] for "Emp" gives [a, b] with no duplicate. A null row stores a
   * null list, and a later non-null row then starts a new list. The locale is overwritten by each
   * call, or set to null when lCtx is null.
   */
  public void fetchAttributeProperties(String className[], String attrNames[][], LocaleContext lCtx)
  {
    if (mFetchAttrsMap == null)
      mFetchAttrsMap = new HashMap(8);

    for (int i=0; i < className.length; ++i)
    {
      String[] attrs = (attrNames != null)? attrNames[i] : null;
      ArrayList attrList = (ArrayList)mFetchAttrsMap.get(className[i]);

      if (attrList == null)
      {
        if (attrs != null)
        {
          attrList = new ArrayList(attrs.length);
          for (int j=0; j < attrs.length; ++j)
            attrList.add(attrs[j]);
        }

        mFetchAttrsMap.put(className[i], attrList);
      }
      else
      {
        if (attrs != null)
        {
          for (int j=0; j < attrs.length; ++j)
            if (!attrList.contains(attrs[j]))
              attrList.add(attrs[j]);
        }
        else
          mFetchAttrsMap.put(className[i], null);
      }
    }

    mFetchAttrLocale = (lCtx != null)? lCtx.getLocale() : null;
    setIsSyncNeeded(true);
  }

  /**
   * Only the view object's full name is kept as the key, and the criteria go out with the next
   * sync.
   */
  public void applyVOSortCriteria(ViewObject vo, SortCriteria[] crit)
  {
    // just store the values; they are sent with the next sync.
    if (mSortCriteriaMap == null)
         mSortCriteriaMap = new HashMap(10);

    mSortCriteriaMap.put(vo.getFullName(), crit);
    setIsSyncNeeded(true);
  }

  //
  // Session Methods
  //
  public String getDefName()
  {
    // Unbound, the definition name is the last part of mDefFullName, or null when that is null.
    if (mAM != null)
      return mAM.getDefName();

    return mDefFullName == null ? null : JboNameUtil.getLastPartOfName(mDefFullName);
  }

  public String getDefFullName()
  {
    return mAM != null ? mAM.getDefFullName() : mDefFullName;
  }

  public String getName()
  {
    return mAM != null ? mAM.getName() : mName;
  }

  /**
   * Unbound, the name is built from the parent's: a parent "Root" and name "Sub" give "Root.Sub".
   */
  public String getFullName()
  {
    return mAM != null ? mAM.getFullName() : mParent.getFullName() + '.' + mName;
  }

  /**
   * A node still waiting to be created (mObjStat 0) leaves its parent's lists at once. Any other
   * node stays and is marked 100, so the next doInit removes its impl and afterSend then detaches
   * it.
   */
  public void remove()
  {
    if (mObjStat==0 && mParent != null)
       mParent.removeChild(this);

    mObjStat = 100;
  }

  /**
   * After the cookie has timed out and been cleared, isOnLine returns true for this root.
   */
  public void closeWSApplicationModule()
  {
    if(mSessionCookie != null)
    {
      ((SessionCookieImpl)mSessionCookie).timeout();
      mSessionCookie = null;
    }
  }

  public Object getProperty(String name)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
           return mAM.getProperty(name);
    else
    {
      invalidOperation("getProperty");
      return null;
    }
  }

  public Object refreshProperty(String name)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
           return mAM.refreshProperty(name);
    else
    {
      invalidOperation("refreshProperty");
      return null;
    }
  }

  public Hashtable getProperties()
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
           return mAM.getProperties();
    else
    {
      invalidOperation("getProperties");
      return null;
    }
  }

  /**
   * Binds this node to the impl, then restores the parent links of its whole subtree with this
   * node as the root.
   */
  public void resolve(ApplicationModule amImpl)
  {
    setApplicationModuleImpl(amImpl);
    resolveAfterLoad(null);
  }

  /**
   * Sets this node's transient mParent and then each child's, visiting the children in the fixed
   * order.
   */
  void resolveAfterLoad(WSApplicationModuleImpl parentAM)
  {
    mParent = parentAM;

    for (int i = 0; i < mViewObjects.size(); ++i)
      ((WSViewObjectImpl)mViewObjects.get(i)).resolveAfterLoad(this);

    for (int i = 0; i < mViewLinks.size(); ++i)
      ((WSViewLinkImpl)mViewLinks.get(i)).resolveAfterLoad(this);
    
    for (int i = 0; i < mComponentObjects.size(); ++i)
      ((WSComponentObjectImpl)mComponentObjects.get(i)).resolveAfterLoad(this);

    for (int i = 0; i < mApplicationModules.size(); ++i)
      ((WSApplicationModuleImpl)mApplicationModules.get(i)).resolveAfterLoad(this);
   }

  public WSApplicationModuleMarshaller getWSApplicationModuleMarshaller()
  {
      return null;
  }

  /**
   * A String key has its first character upper-cased, so "empView" is looked up as "EmpView",
   * first as a view object and then as a view link on the impl; other keys, or names not found
   * there, go to the inherited get.
   */
  public Object get(Object key)
  {
    if (key instanceof String)
    {
      String name = JboNameUtil.toUpperCaseFirstChar((String)key);

      ViewObject vo = getApplicationModuleImpl().findViewObject(name);

      if (vo != null)
        return vo;
      else
      {
        ViewLink vl = getApplicationModuleImpl().findViewLink(name);
        if (vl != null)
          return vl;
      }
    }

    return super.get(key);
  }

  public String getVersion()
  {
    if(mAM != null)
      return mAM.getSession().getVersion();
    else
    {
      invalidOperation("getVersion");
      return null;
    }
  }

  public Locale getLocale()
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
      return mAM.getSession().getLocale();
    else
    {
      invalidOperation("getLocale");
      return null;
    }
  }

  /**
   * Does nothing for null or an unchanged locale. mLocale is stored before the gate check, so even
   * a refused change is sent with the next sync.
   */
  public void setLocale(Locale locale)
  {
    if (locale != null && (mLocale == null || !mLocale.equals(locale)))
    {
      mLocale = locale;
      if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
        mAM.getSession().setLocale(locale);
      else
        invalidOperation("setLocale");
    }
  }

  public String[] getPackageNames()
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
      return mAM.getSession().getPackageNames();
    else
    {
      invalidOperation("getPackageNames");
      return null;
    }
  }

  public String[] getApplicationModuleDefNames(String pkgName)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
      return mAM.getSession().getApplicationModuleDefNames(pkgName);
    else
    {
      invalidOperation("getApplicationModuleDefNames");
      return null;
    }
  }

  public String[] getAllApplicationModuleDefNames()
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
      return mAM.getSession().getAllApplicationModuleDefNames();
    else
    {
      invalidOperation("getAllApplicationModuleDefNames");
      return null;
    }
  }

  public String[] getViewDefNames(String pkgName)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
      return mAM.getSession().getViewDefNames(pkgName);
    else
    {
      invalidOperation("getViewDefNames");
      return null;
    }
  }

  public String[] getAllViewDefNames()
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
      return mAM.getSession().getAllViewDefNames();
    else
    {
      invalidOperation("getAllViewDefNames");
      return null;
    }
  }

  public String[] getEntityDefNames(String pkgName)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
      return mAM.getSession().getEntityDefNames(pkgName);
    else
    {
      invalidOperation("getEntityDefNames");
      return null;
    }
  }

  public String[] getAllEntityDefNames()
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
      return mAM.getSession().getAllEntityDefNames();
    else
    {
      invalidOperation("getAllEntityDefNames");
      return null;
    }
  }

  public String[] getEntityAssociationDefNames(String pkgName)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
      return mAM.getSession().getEntityAssociationDefNames(pkgName);
    else
    {
      invalidOperation("getEntityAssociationDefNames");
      return null;
    }
  }

  public String[] getAllEntityAssociationDefNames()
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
      return mAM.getSession().getAllEntityAssociationDefNames();
    else
    {
      invalidOperation("getAllEntityAssociationDefNames");
      return null;
    }
  }

  public String[] getViewLinkDefNames(String pkgName)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
      return mAM.getSession().getViewLinkDefNames(pkgName);
    else
    {
      invalidOperation("getViewLinkDefNames");
      return null;
    }
  }

  public String[] getAllViewLinkDefNames()
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
      return mAM.getSession().getAllViewLinkDefNames();
    else
    {
      invalidOperation("getAllViewLinkDefNames");
      return null;
    }
  }

  public void loadPackage(String pkgName)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
       mAM.getSession().loadPackage(pkgName);
    else
      invalidOperation("loadPackage");
  }
  public Hashtable getEnvironment()
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
       return mAM.getSession().getEnvironment();

    invalidOperation("getEnvironment");
    return null;
  }

  public LocaleContext getLocaleContext()
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
       return mAM.getSession().getLocaleContext();

    invalidOperation("getLocaleContext");
    return null;
  }

  public Hashtable getUserData()
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
       return mAM.getSession().getUserData();

    invalidOperation("getUserData");
    return null;
  }

  public String[] getUserRoles()
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
       return mAM.getSession().getUserRoles();

    invalidOperation("getUserRoles");
    return null;
  }

  public boolean isUserInRole(String role)
  {
    if (mAM != null && (getBatchCommMode() & BATCH_ALLOW_INFO) != 0)
       return mAM.getSession().isUserInRole(role);

    invalidOperation("isUserInRole");
    return false;
  }

  /**
   * The cached answer depends on whether mAM was bound at the first call and does not change when
   * an impl is bound later.
   */
  public boolean isClient()
  {
    // -1: not yet known, 1: client, 0: server
    if (mIsClient == -1)
    {
      if (mAM == null)
        mIsClient = 1;
      else
        mIsClient = (mAM.getSession().isClient() ? 1 : 0);
    }

    return mIsClient != 0;
  }
  
  /**
   * Querying the AM impl for the client proxy interface. If we don't find one, we revert to
   * the regular JUP style ApplicationModule.
   */
  public ApplicationModule getCustomApplicationModule()
  {
    // Creates the worker module first when unbound. Returns this node when the marshaller names no
    // proxy interface, or when it names the plain ApplicationModule interface; otherwise it
    // returns a proxy for that interface around this node.
    if(mAM == null)
      createWorkerApplicationModule();

    ApplicationModule ctProxyObj = this;

    if(mAM != null)
    {
      String proxyInterface = ((WSApplicationModuleMarshaller)mAM).getClientProxyInterfaceName();

      if(proxyInterface == null)
        return ctProxyObj;
      
      if(!proxyInterface.equals(ApplicationModule.class.getName()))
        ctProxyObj = WSProxy.createCustomAMProxy(this, proxyInterface);
    } 

    return ctProxyObj;
  }
  
  /**
   * Runs only for a cookie-based root whose worker is not yet built. A remote pool cookie builds
   * the worker directly. Otherwise failover is switched off and the passivation id cleared, so the
   * checkout does not activate state. The checked-out session module then builds a worker bound to
   * the cookie. The worker is then put in sync mode 2 and bound to this working set, as in the
   * impl-bound constructor.
   */
  private void createWorkerApplicationModule()
  {
    ApplicationModule sessAM = null;
    int activatedPassivationId = -1;
    Object oldFailoverValue = null;
    boolean saveAndRestoreFailoverNeeded = false;
   
    try
    {
      if ((mSessionCookie != null) && !(mWorkerAMInitialized))
      {
        if (mSessionCookie instanceof oracle.jbo.common.ampool.RemotePoolCookie) 
        {
          mAM = ((oracle.jbo.common.ampool.RemotePoolCookie)
                              mSessionCookie).createWorkerApplicationModule();        
        }
        else
        {
          // Turn failover off until the worker AM has been activated.
          oldFailoverValue = mSessionCookie.getEnvironment(PropertyMetadata.ENV_DO_FAILOVER.pName);
          mSessionCookie.setEnvironment(PropertyMetadata.ENV_DO_FAILOVER.pName, "false");
          saveAndRestoreFailoverNeeded = true;
          activatedPassivationId = mSessionCookie.getPassivationId();
          mSessionCookie.setPassivationId(-1);
          sessAM =  mSessionCookie.useApplicationModule(true);
          
          mAM =  ((WSApplicationModuleMarshaller)sessAM).createWorkerApplicationModule(mSessionCookie);
        }
        
        mAM.setSyncMode(2);

        ((WSApplicationModuleMarshaller)mAM).setBoundToWorkingSet(true);
        ((WSApplicationModuleMarshaller)mAM).bindToWorkingSet(this);
        mWorkerAMInitialized = true;
      }
    }
    finally
    {
      // An AM checked out of the cookie is released and any passivated state activated; a failed
      // checkout only gets the failover setting and passivation id back. The remote pool path
      // skips both.
      if (sessAM != null)
      {
        // The checked-out session module is released with level 3 once the worker exists.
        mSessionCookie.releaseApplicationModule(3);
        
        // If the cookie held a passivation id, it is restored with activation required and
        // piggyback allowed, and a sync runs. On the success path mWorkerAMInitialized is already
        // true, so that nested sendRequests does not rebuild the worker. The marshaller is then
        // told activation happened, and piggyback is ignored again even if the sync throws.
        if (activatedPassivationId != -1)
        {
          try
          {
            mSessionCookie.setPassivationId(activatedPassivationId);
            mSessionCookie.setActivationRequired(true);
            mSessionCookie.setIgnorePiggyback(false);
            this.sync();
            ApplicationModule implApp = this.getApplicationModuleImpl();
            if(implApp != null && implApp instanceof WSApplicationModuleMarshaller)
              ((WSApplicationModuleMarshaller)implApp).afterActivation(1);
          }
          finally
          {
            mSessionCookie.setIgnorePiggyback(true); // restore to how it was at beginning of method
          }
        }
        if (saveAndRestoreFailoverNeeded)
        { 
          mSessionCookie.setEnvironment(PropertyMetadata.ENV_DO_FAILOVER.pName, oldFailoverValue);
        }
      }
      else if (saveAndRestoreFailoverNeeded)
      {
        // When the checkout itself failed, only the passivation id and the failover setting are
        // put back.
        if (activatedPassivationId != -1)
          mSessionCookie.setPassivationId(activatedPassivationId);
        mSessionCookie.setEnvironment(PropertyMetadata.ENV_DO_FAILOVER.pName, oldFailoverValue);
      }
    }

  }

  /**
   * Every call is routed through the root's bound module, with this node passed along as the
   * caller.
   */
  public Object invokeExportedMethod(String methodName, 
                                     String[] arguments, 
                                     Object[] types)
  {
    WSApplicationModuleImpl wsAMImpl = getRootWSApplicationModule();
    return wsAMImpl.doInvokeExportedMethod(this, 
                                           methodName, 
                                           arguments, 
                                           types);
  }
  
  
  Object doInvokeExportedMethod(Object callerObj, 
                                String methodName, 
                                String[] arguments, 
                                Object[] types)
  {
    
    // Builds the worker module first when none is bound, so the marshaller cast below has an impl
    // to use.
    if(mAM == null)
       createWorkerApplicationModule();
    
    return ((WSApplicationModuleMarshaller)mAM).invokeMethod(callerObj, 
                                                             methodName, 
                                                             arguments, 
                                                             types);
  }
  
  /**
   * Returns the custom proxy for the named VO, or null if the VO is neither
   * a working set VO nor a proxy.
   */
  public ViewObject findCustomViewObject(String vo, String className)
  {
    // A result that is already a proxy is returned as is; a wrapper gets a proxy for className
    // through the overload below; anything else gives null.
    ViewObject vo2 = this.findViewObject(vo);
    if(vo2 instanceof WSViewObjectImpl)
    {
        return findCustomViewObject((WSViewObjectImpl)this.findViewObject(vo), className);
    }
    else if(vo2 instanceof Proxy)
    {
        return vo2;
    }
    return null;
  }
  
  public ViewObject findCustomViewObject(WSViewObjectImpl voImpl, String className)
  {
      // A cached or ViewUsageImpl-based proxy takes precedence over className; only when there is
      // none is a proxy built for className and cached for the wrapper.
      ViewObject  voProxy = this.findproxyForVO(voImpl);
      if(voProxy!=null)
          return voProxy;
      else
      {
          voProxy = (ViewObject)WSProxy.createCustomVoProxy(voImpl, className);
          mProxyVOMap.put(voImpl, voProxy);
          return voProxy;
      }
  }

    /**
     * Returns -1 when no impl is bound, and setReleaseLevel does nothing in that case.
     */
    public int getReleaseLevel() {
        if(mAM!=null)
            return mAM.getReleaseLevel();
        return -1;
    }

    public void setReleaseLevel(int level) {
        if(mAM!=null)
            mAM.setReleaseLevel(level);
    }

    public void beginRequest(HashMap param)
    {
      // When neither condition holds, doBeginRequest runs on the next sendRequests instead.
      mDeferredBeginRequest = true;

      // If either of these are true, the application module is prepared right away;
      // otherwise it is prepared lazily on the next request sent.
      if (mSessionCookie.isFailoverEnabled() || mSessionCookie.isApplicationModuleReserved())
        doBeginRequest();
    }

    /**
     * Checks out the cookie's module once per beginRequest. An activated cookie makes the next
     * send resync the marshaller, and the current ADF environment's request, when there is one, is
     * written to the cookie.
     */
    private void doBeginRequest()
    {
        if(mDeferredBeginRequest)
        {
          mDeferredBeginRequest = false;
          mSessionCookie.useApplicationModule();
          if(mSessionCookie.wasActivated())
            mSyncMarshaller = true;

          // Add the HTTP context if any
          ADFContext adfCtx = ADFContext.getCurrent();
          if(adfCtx.hasEnvironment()){
            mSessionCookie.writeValue(adfCtx.getEnvironment().getRequest());
          }
        }
    }
    
    public void endRequest(HashMap param)
    {
      // The reset flag and the pending begin are cleared first, whether or not anything is
      // released.
      boolean wasProcessed = mReset;
      mReset = false;
      mDeferredBeginRequest = false;
      // Nothing is released unless this thread holds a reference on the cookie. Without a reset,
      // failover first flushes through a sync with iterator state included. A param value with bit
      // 2 set, such as 6, releases with 0; without that bit, such as 4, or with no map, it
      // releases with 3. After a reset it releases with 1.
      if(mSessionCookie.getThreadRefCount() > 0)
      {
        // If the session was not reset, release according to the requested release level
        if(!wasProcessed)
        {
            // If failover enabled, do a final sync() to flush remaining data changes
            if(this.mSessionCookie.isFailoverEnabled())
            {
              this.setSyncIteratorState(true);
              sync();
            }
            
            int releaseLevel = 0;
            if(param != null)
              releaseLevel = ((Integer)param.get(END_REQUEST_RELEASE_LEVEL)).intValue();
            if((releaseLevel & 2) > 0)
              mSessionCookie.releaseApplicationModule(0);
            else
              mSessionCookie.releaseApplicationModule(3);
        }
          
        else
          mSessionCookie.releaseApplicationModule(1);
      }
    }

  /**
   * Always returns null.
   */
  public Class getMessageBundleClass() {
    return null;
  }
}
