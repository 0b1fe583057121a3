/*
 * Stands in for a view object while work is batched: on the client each setter stores its value
 * and sets a change flag, and doInit creates or finds the impl view object, replays the variable
 * operations and only the flagged settings, then initialises every row set. The phase methods
 * beforeSend, doInit, doInit2, doWork, doWorkPart2, doFinish and afterSend each act on the view
 * object and then go to every row set in mRowSets. mObjStat carries the life cycle: 0 for new, 1
 * for found by name, 3 for a client object not yet bound and 4 once bound lazily, 5 after a sync,
 * -1 after an error and 100 after remove.
 */
package oracle.jbo.common.ws;

import com.sun.java.util.collections.HashMap;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.NoObjException;
import oracle.jbo.Row;
import oracle.jbo.RowMatch;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A view object of the working set. Its query clauses and settings are kept on the client and
 * sent with the next sync; its row set calls go to its default row set, and its rows are read on
 * the bound impl view object.
 */
public class WSViewObjectImpl extends WSRowSetIteratorBase implements ViewObject, WSRowSet
{
  /**
   * Indices of the change flags kept by the base class, one per client setting; CHANGE_VO_END is
   * their count, returned by getNumChangeFlags, so a new setting takes the next index and END
   * moves up by one.
   */
  private static final int CHANGE_VO_WHERE_CLAUSE = 0;
  private static final int CHANGE_VO_ORDER_BY_CLAUSE = 1;
  private static final int CHANGE_VO_SORT_BY = 2;
  private static final int CHANGE_VO_QUERY_OPTIMIZER_HINT = 3;
  private static final int CHANGE_VO_QUERY_MODE = 4;
  private static final int CHANGE_VO_QUERY_TIMEOUT = 5;
  private static final int CHANGE_VO_MAX_FETCH_SIZE = 6;
  private static final int CHANGE_VO_END = 7;

  /**
   * How a new view object is created on the module: from a definition, from a query statement or
   * from query clauses.
   */
  private String mDefFullName;
  private String mQueryStmt;
  private String[] mQueryClauses;

  /**
   * The client's values of the query settings; doInit sends each to the impl only while its change
   * flag is set, and the getters return it instead of the impl's value in that case or when
   * nothing is bound.
   */
  private String mWhereClause;
  private String mOrderByClause;
  private String mSortBy;
  private String mQueryOptimizerHint;
  private int mQueryMode;
  private int mQueryTimeOut;
  private int mMaxFetchSize;

  /**
   * Every row set of this view object, the default one included, in the order the phase methods
   * visit them; it is not transient, so resolveAfterLoad can find the default again through
   * isDefault.
   */
  private ArrayList mRowSets;

  private transient WSRowSetImpl mDefaultRowSet;
  private transient WSApplicationModuleImpl mParent;
  /**
   * Set by setViewObjectImpl from doInit, or directly by the lazy lookup in getViewObjectImpl.
   */
  private transient ViewObject mVO;

  /**
   * An existing view object, found by name (lazily on the client).
   */
  WSViewObjectImpl(String name, WSApplicationModuleImpl parent)
  {
    super(name);
    init(parent, false);
  }

  /**
   * A new view object from a definition (isDefName) or from a query statement.
   */
  WSViewObjectImpl(String name, String defNameOrStmt, boolean isDefName, WSApplicationModuleImpl parent)
  {
    super(name);
    if (isDefName)
      mDefFullName = defNameOrStmt;
    else
      mQueryStmt = defNameOrStmt;
    init(parent, true);
  }

  /**
   * A new view object from query clauses, passed on to the module in this order.
   */
  WSViewObjectImpl(String name, String entityDefFullName, String whereClause, String orderByClause,
                   String havingClause, String groupByClause, WSApplicationModuleImpl parent)
  {
    super(name);
    // doInit reads indices 0 to 4 positionally, so the order of this array has to stay as it is.
    mQueryClauses = new String[] { entityDefFullName, whereClause, orderByClause, havingClause,
                                   groupByClause };
    init(parent, true);
  }

  private void init(WSApplicationModuleImpl parent, boolean isNew)
  {
    // mRowSets and mParent must exist before getDefaultRowSet at the end, which creates the
    // default row set with this view object as owner and adds it to the list.
    mRowSets = new ArrayList(4);
    mParent = parent;
    mId = mParent.registerObject(this);
    // A new object gets 0 so doInit creates it; an existing one gets 3 on the client, where
    // getViewObjectImpl binds it lazily, and 1 elsewhere, where doInit looks it up.
    mObjStat = (isNew) ? 0 : ((isClient()) ? 3 : 1);
    afterCreate();
    getDefaultRowSet();
  }

  int getNumChangeFlags()
  {
    return CHANGE_VO_END;
  }

  public WSObject getParent()
  {
    return mParent;
  }

  int registerObject(Object obj)
  {
    // Ids handed out here come from the module's registry, the same one init uses for mId.
    return mParent.registerObject(obj);
  }

  public boolean isOnLine()
  {
    return mParent.isOnLine();
  }

  /**
   * On the client an existing view object binds lazily to the impl module's view object of the
   * same name.
   */
  ViewObject getViewObjectImpl()
  {
    // The lookup is tried once: afterwards the status is 4 if found or 1 if not, so a missing view
    // object is not searched again here; with no impl module nothing changes.
    if (mVO == null && mObjStat == 3 && mParent != null && isClient())
    {
      ApplicationModule am = mParent.getApplicationModuleImpl();
      if (am != null)
      {
        mVO = am.findViewObject(mName);
        mObjStat = (mVO != null) ? 4 : 1;
      }
    }
    return mVO;
  }

  void setViewObjectImpl(ViewObject vo)
  {
    // The listeners are registered before the impl is mapped back to this object; a null vo skips
    // the mapping.
    mVO = vo;
    registerWSListeners();
    if (mVO != null)
      mParent.registerImplToWSObject(mVO, this);
  }

  public Object getImplObject()
  {
    // Goes through getViewObjectImpl, so on the client asking for the impl can bind it.
    return getViewObjectImpl();
  }

  public RowSetIterator getRowSetIterator()
  {
    return getViewObjectImpl();
  }

  public void markForError(Exception e, boolean objBound)
  {
    // An unbound failure sets -1, which every phase method checks first, and detaches the object
    // from the module, leaving mParent null.
    if (!objBound)
    {
      mObjStat = -1;
      mParent.removeChild(this);
      mParent = null;
    }
  }

  /**
   * The row set the view object's row set calls go to (made again after it was closed).
   */
  WSRowSetImpl getDefaultRowSet()
  {
    // removeRowSet clears mDefaultRowSet when it removes that row set, so the next call builds a
    // new default and appends it at the end of mRowSets.
    if (mDefaultRowSet == null)
    {
      mDefaultRowSet = new WSRowSetImpl(getName(), false, true, this);
      mRowSets.add(mDefaultRowSet);
    }
    return mDefaultRowSet;
  }

  void removeRowSet(WSRowSetImpl rs)
  {
    mRowSets.remove(rs);
    if (mDefaultRowSet == rs)
      mDefaultRowSet = null;
  }

  private WSRowSetImpl[] rowSets()
  {
    // Looping over a copy lets a row set leave mRowSets through removeRowSet during a phase
    // without shifting the loop's indices.
    return (WSRowSetImpl[])mRowSets.toArray(new WSRowSetImpl[mRowSets.size()]);
  }

  /**
   * Takes the variable operations and, after the impl's module was activated, marks the row sets
   * to run their queries again.
   */
  void beforeSend(List objList)
  {
    // Read before the status change so a client object still at 3 gets its lazy lookup first; then
    // 3 and 4 fall back to 1, sending doInit down the lookup path.
    ViewObject vo = getViewObjectImpl();
    if (mObjStat == 3 || mObjStat == 4)
      mObjStat = 1;

    getVariableOpers();
    // Only an impl reporting a non-zero activation mode makes the row sets run afterActivation,
    // and that happens before any row set's beforeSend.
    if (vo instanceof WSViewObjectMarshaller)
    {
      int activationMode = ((WSViewObjectMarshaller)vo).getActivationMode();
      if (activationMode != 0)
      {
        WSRowSetImpl[] rss = rowSets();
        for (int i = 0; i < rss.length; i++)
          rss[i].afterActivation(activationMode);
      }
    }

    WSRowSetImpl[] rss = rowSets();
    for (int i = 0; i < rss.length; i++)
      rss[i].beforeSend(objList);
  }

  void afterSend()
  {
    // The variable operations are cleared even for a removed view object.
    resetVariableOpers();
    // A removed view object leaves the module's children here, and its row sets get no afterSend.
    if (mObjStat == 100)
    {
      if (mParent != null)
        mParent.removeChild(this);
      return;
    }
    // Status 5 sends later syncs down the lookup path of doInit, and clearing the change flags
    // makes the getters read the impl's values again.
    mObjStat = 5;
    clearChangeFlags();

    WSRowSetImpl[] rss = rowSets();
    for (int i = 0; i < rss.length; i++)
      rss[i].afterSend();
  }

  /**
   * Creates or finds the impl view object, applies the settings changed on the client, then
   * binds the row sets.
   */
  void doInit()
  {
    if (mObjStat == -1)
      return;

    try
    {
      ApplicationModule am = mParent.getApplicationModuleImpl();
      ViewObject vo;
      if (mObjStat == 0)
      {
        // mDefFullName wins over mQueryStmt, and the query clauses are used only when both are
        // null; each constructor sets just one of the three.
        if (mDefFullName != null)
          vo = am.createViewObject(mName, mDefFullName);
        else if (mQueryStmt != null)
          vo = am.createViewObjectFromQueryStmt(mName, mQueryStmt);
        else
          vo = am.createViewObjectFromQueryClauses(mName, mQueryClauses[0], mQueryClauses[1],
                                                   mQueryClauses[2], mQueryClauses[3],
                                                   mQueryClauses[4]);
      }
      else
      {
        // Every status other than 0, including 5 after an earlier sync and 100 after remove, takes
        // this lookup path.
        vo = am.findViewObject(mName);
        if (vo == null)
          throw new NoObjException(111, mName);

        // A view object removed on the client is removed here and not bound again.
        if (mObjStat == 100)
        {
          vo.remove();
          return;
        }
      }
      setViewObjectImpl(vo);

      // Variable operations go in before the query settings, and the where-clause parameters are
      // refreshed only when applyVariableOpers returns true; the impl has to implement
      // WSRowSetMarshaller for the cast.
      if (applyVariableOpers())
        ((WSRowSetMarshaller)vo).refreshWhereClauseParams();

      // Only settings changed on the client are replayed, so one never set keeps the impl's own
      // value.
      if (getChangeFlag(CHANGE_VO_WHERE_CLAUSE))
        vo.setWhereClause(mWhereClause);
      if (getChangeFlag(CHANGE_VO_ORDER_BY_CLAUSE))
        vo.setOrderByClause(mOrderByClause);
      if (getChangeFlag(CHANGE_VO_SORT_BY))
        vo.setSortBy(mSortBy);
      if (getChangeFlag(CHANGE_VO_QUERY_OPTIMIZER_HINT))
        vo.setQueryOptimizerHint(mQueryOptimizerHint);
      if (getChangeFlag(CHANGE_VO_QUERY_MODE))
        vo.setQueryMode(mQueryMode);
      if (getChangeFlag(CHANGE_VO_QUERY_TIMEOUT))
        vo.setQueryTimeOut(mQueryTimeOut);
      if (getChangeFlag(CHANGE_VO_MAX_FETCH_SIZE))
        vo.setMaxFetchSize(mMaxFetchSize);

      // The row sets start only after the view object is bound and configured; an exception
      // anywhere above skips them and goes to processWSException.
      WSRowSetImpl[] rss = rowSets();
      for (int i = 0; i < rss.length; i++)
        rss[i].doInit();
    }
    catch (Exception e)
    {
      processWSException(e);
    }
  }

  void doInit2()
  {
    // Failed or removed view objects skip this and the later phases, and their row sets are not
    // visited.
    if (mObjStat == -1 || mObjStat == 100)
      return;

    WSRowSetImpl[] rss = rowSets();
    for (int i = 0; i < rss.length; i++)
      rss[i].doInit2();
  }

  void doWork()
  {
    if (mObjStat == -1 || mObjStat == 100)
      return;

    WSRowSetImpl[] rss = rowSets();
    for (int i = 0; i < rss.length; i++)
      rss[i].doWork();
  }

  void doWorkPart2()
  {
    if (mObjStat == -1 || mObjStat == 100)
      return;

    WSRowSetImpl[] rss = rowSets();
    for (int i = 0; i < rss.length; i++)
      rss[i].doWorkPart2();
  }

  void doFinish(boolean isFinal)
  {
    if (mObjStat == -1 || mObjStat == 100)
      return;

    WSRowSetImpl[] rss = rowSets();
    for (int i = 0; i < rss.length; i++)
      rss[i].doFinish(isFinal);
  }

  void collectRowSetIterators(ArrayList rsis)
  {
    // Unlike the phase methods this does not check mObjStat.
    WSRowSetImpl[] rss = rowSets();
    for (int i = 0; i < rss.length; i++)
      rss[i].collectRowSetIterators(rsis);
  }

  /**
   * mParent and the row sets' back references are transient; they are set again after loading.
   */
  void resolveAfterLoad(WSApplicationModuleImpl parent)
  {
    // If no loaded row set reports isDefault, mDefaultRowSet stays null and getDefaultRowSet makes
    // a new one on its next call.
    mParent = parent;
    for (int i = 0; i < mRowSets.size(); i++)
    {
      WSRowSetImpl rs = (WSRowSetImpl)mRowSets.get(i);
      rs.resolveAfterLoad(this);
      if (rs.isDefault())
        mDefaultRowSet = rs;
    }
  }

  /**
   * The bound impl, if the batch mode lets this kind of call through; otherwise the call is
   * refused.
   */
  private ViewObject implFor(String opName, int batchBit)
  {
    ViewObject vo = getViewObjectImpl();
    // A batchBit of 0 skips the mode check; otherwise the bit must be set in getBatchCommMode(),
    // e.g. with only BATCH_ALLOW_INFO set, getQuery goes through while getAttributeDefs, which
    // asks for BATCH_ALLOW_STRUCT, goes to invalidOperation. An unbound view object goes to
    // invalidOperation for every kind.
    if (vo == null || (batchBit != 0 && (getBatchCommMode() & batchBit) == 0))
      invalidOperation(opName);

    return vo;
  }

  private static AttributeDef wrap(AttributeDef def)
  {
    // Impl attribute definitions are handed out wrapped; a new wrapper is made on each call, and
    // null entries stay null.
    return (def != null) ? new WSAttributeDefImpl(def) : null;
  }

  private static AttributeDef[] wrap(AttributeDef[] defs)
  {
    if (defs == null)
      return null;

    WSAttributeDefImpl[] wsDefs = new WSAttributeDefImpl[defs.length];
    for (int i = 0; i < defs.length; i++)
      wsDefs[i] = (defs[i] != null) ? new WSAttributeDefImpl(defs[i]) : null;
    return wsDefs;
  }

  //
  // ViewObject
  //

  public String getFullName()
  {
    // Uses mVO directly, so this never triggers the lazy lookup; unbound, it is the module's full
    // name, a dot and the name, e.g. module AppModule1 and view object EmpView give
    // AppModule1.EmpView.
    return (mVO != null) ? mVO.getFullName() : mParent.getFullName() + '.' + mName;
  }

  public Object getSyncLock()
  {
    return mParent.getSyncLock();
  }

  public String getQuery()
  {
    return implFor("getQuery", WSApplicationModuleImpl.BATCH_ALLOW_INFO).getQuery();
  }

  public String getWhereClause()
  {
    ViewObject vo = getViewObjectImpl();
    // Until a sync clears the flag a client change wins over the impl: after
    // setWhereClause("DEPTNO = 10") on the client this returns that text though the impl still
    // holds its old clause. The getters below follow the same rule.
    return (vo == null || getChangeFlag(CHANGE_VO_WHERE_CLAUSE)) ? mWhereClause : vo.getWhereClause();
  }

  public void setWhereClause(String whereClause)
  {
    mWhereClause = whereClause;
    // Off the client the value goes straight to the bound impl and no flag is set; on the client
    // it waits for doInit. Every setter below works this way.
    if (!isClient())
      getViewObjectImpl().setWhereClause(whereClause);
    else
      setChangeFlag(CHANGE_VO_WHERE_CLAUSE, true);
  }

  public String getOrderByClause()
  {
    ViewObject vo = getViewObjectImpl();
    return (vo == null || getChangeFlag(CHANGE_VO_ORDER_BY_CLAUSE)) ? mOrderByClause : vo.getOrderByClause();
  }

  public void setOrderByClause(String orderByClause)
  {
    mOrderByClause = orderByClause;
    if (!isClient())
      getViewObjectImpl().setOrderByClause(orderByClause);
    else
      setChangeFlag(CHANGE_VO_ORDER_BY_CLAUSE, true);
  }

  public String getSortBy()
  {
    ViewObject vo = getViewObjectImpl();
    return (vo == null || getChangeFlag(CHANGE_VO_SORT_BY)) ? mSortBy : vo.getSortBy();
  }

  public void setSortBy(String sortBy)
  {
    mSortBy = sortBy;
    if (!isClient())
      getViewObjectImpl().setSortBy(sortBy);
    else
      setChangeFlag(CHANGE_VO_SORT_BY, true);
  }

  public String getQueryOptimizerHint()
  {
    ViewObject vo = getViewObjectImpl();
    return (vo == null || getChangeFlag(CHANGE_VO_QUERY_OPTIMIZER_HINT)) ? mQueryOptimizerHint
                                                                        : vo.getQueryOptimizerHint();
  }

  public void setQueryOptimizerHint(String hint)
  {
    mQueryOptimizerHint = hint;
    if (!isClient())
      getViewObjectImpl().setQueryOptimizerHint(hint);
    else
      setChangeFlag(CHANGE_VO_QUERY_OPTIMIZER_HINT, true);
  }

  public int getQueryMode()
  {
    ViewObject vo = getViewObjectImpl();
    return (vo == null || getChangeFlag(CHANGE_VO_QUERY_MODE)) ? mQueryMode : vo.getQueryMode();
  }

  public void setQueryMode(int mode)
  {
    mQueryMode = mode;
    if (!isClient())
      getViewObjectImpl().setQueryMode(mode);
    else
      setChangeFlag(CHANGE_VO_QUERY_MODE, true);
  }

  public void addQueryMode(int mode)
  {
    // ORs the given bits into the current mode, e.g. current 1 with 2 sets 3; on the client the
    // current mode is the impl's until a change is flagged, so the result builds on the impl's
    // value.
    setQueryMode(getQueryMode() | mode);
  }

  public int getQueryTimeOut()
  {
    ViewObject vo = getViewObjectImpl();
    return (vo == null || getChangeFlag(CHANGE_VO_QUERY_TIMEOUT)) ? mQueryTimeOut : vo.getQueryTimeOut();
  }

  public void setQueryTimeOut(int timeOut)
  {
    mQueryTimeOut = timeOut;
    if (!isClient())
      getViewObjectImpl().setQueryTimeOut(timeOut);
    else
      setChangeFlag(CHANGE_VO_QUERY_TIMEOUT, true);
  }

  public int getMaxFetchSize()
  {
    ViewObject vo = getViewObjectImpl();
    return (vo == null || getChangeFlag(CHANGE_VO_MAX_FETCH_SIZE)) ? mMaxFetchSize : vo.getMaxFetchSize();
  }

  public void setMaxFetchSize(int maxFetchSize)
  {
    mMaxFetchSize = maxFetchSize;
    if (!isClient())
      getViewObjectImpl().setMaxFetchSize(maxFetchSize);
    else
      setChangeFlag(CHANGE_VO_MAX_FETCH_SIZE, true);
  }

  public RowMatch getRowMatch()
  {
    return implFor("getRowMatch", WSApplicationModuleImpl.BATCH_ALLOW_INFO).getRowMatch();
  }

  public void setRowMatch(RowMatch rowMatch)
  {
    implFor("setRowMatch", WSApplicationModuleImpl.BATCH_ALLOW_INFO).setRowMatch(rowMatch);
  }

  public ViewCriteria createViewCriteria()
  {
    return implFor("createViewCriteria", WSApplicationModuleImpl.BATCH_ALLOW_INFO).createViewCriteria();
  }

  public void applyViewCriteria(ViewCriteria criteria)
  {
    implFor("applyViewCriteria", WSApplicationModuleImpl.BATCH_ALLOW_INFO).applyViewCriteria(criteria);
  }

  public ViewCriteria getViewCriteria()
  {
    return implFor("getViewCriteria", WSApplicationModuleImpl.BATCH_ALLOW_INFO).getViewCriteria();
  }

  public AttributeDef[] getKeyAttributeDefs()
  {
    return wrap(implFor("getKeyAttributeDefs", WSApplicationModuleImpl.BATCH_ALLOW_STRUCT).getKeyAttributeDefs());
  }

  public AttributeDef[] getAttrDefsForEntityAttr(String entityName, String attrName)
  {
    return wrap(implFor("getAttrDefsForEntityAttr", WSApplicationModuleImpl.BATCH_ALLOW_STRUCT)
                  .getAttrDefsForEntityAttr(entityName, attrName));
  }

  public int[] getAttrIndicesForEntityAttr(String entityName, String attrName)
  {
    return implFor("getAttrIndicesForEntityAttr", WSApplicationModuleImpl.BATCH_ALLOW_STRUCT)
             .getAttrIndicesForEntityAttr(entityName, attrName);
  }

  public AttributeDef addDynamicAttribute(String attrName)
  {
    return wrap(implFor("addDynamicAttribute", WSApplicationModuleImpl.BATCH_ALLOW_STRUCT)
                  .addDynamicAttribute(attrName));
  }

  public AttributeDef findViewLinkAccessor(ViewLink viewLink)
  {
    ViewObject vo = implFor("findViewLinkAccessor", WSApplicationModuleImpl.BATCH_ALLOW_STRUCT);
    // The impl view object only knows impl view links, so a working-set link is swapped for its
    // bound impl link, which is null until that link's doInit has run.
    if (viewLink instanceof WSViewLinkImpl)
      viewLink = (ViewLink)((WSViewLinkImpl)viewLink).getImplObject();

    return wrap(vo.findViewLinkAccessor(viewLink));
  }

  public String[] getViewLinkNames()
  {
    return implFor("getViewLinkNames", WSApplicationModuleImpl.BATCH_ALLOW_INFO).getViewLinkNames();
  }

  public AttributeDef[] getAttributeDefs()
  {
    return wrap(implFor("getAttributeDefs", WSApplicationModuleImpl.BATCH_ALLOW_STRUCT).getAttributeDefs());
  }

  public int getAttributeCount()
  {
    return implFor("getAttributeCount", WSApplicationModuleImpl.BATCH_ALLOW_STRUCT).getAttributeCount();
  }

  public AttributeDef findAttributeDef(String name)
  {
    return wrap(implFor("findAttributeDef", WSApplicationModuleImpl.BATCH_ALLOW_STRUCT).findAttributeDef(name));
  }

  public AttributeDef lookupAttributeDef(String name)
  {
    return wrap(implFor("lookupAttributeDef", WSApplicationModuleImpl.BATCH_ALLOW_STRUCT).lookupAttributeDef(name));
  }

  public AttributeDef getAttributeDef(int index)
  {
    return wrap(implFor("getAttributeDef", WSApplicationModuleImpl.BATCH_ALLOW_STRUCT).getAttributeDef(index));
  }

  public int getAttributeIndexOf(String name)
  {
    return implFor("getAttributeIndexOf", WSApplicationModuleImpl.BATCH_ALLOW_STRUCT).getAttributeIndexOf(name);
  }

  public RowSet createRowSet(String name)
  {
    WSRowSetImpl rs = new WSRowSetImpl(name, true, false, this);
    // A row set created here joins mRowSets at once, so every later phase visits it.
    mRowSets.add(rs);
    return rs;
  }

  public RowSet[] getRowSets()
  {
    // Returns a copy, so changes to the array do not touch mRowSets.
    return rowSets();
  }

  /**
   * A row set not yet in the working set is added to be found on the impl by name.
   */
  public RowSet findRowSet(String name)
  {
    for (int i = 0; i < mRowSets.size(); i++)
    {
      WSRowSetImpl rs = (WSRowSetImpl)mRowSets.get(i);
      // A null name never matches and so always adds a new row set; otherwise the first row set
      // with that name is returned.
      if (name != null && name.equals(rs.getName()))
        return rs;
    }

    WSRowSetImpl rs = new WSRowSetImpl(name, false, false, this);
    mRowSets.add(rs);
    return rs;
  }

  public void clearCache()
  {
    implFor("clearCache", WSApplicationModuleImpl.BATCH_ALLOW_CACHE).clearCache();
  }

  public boolean isReadOnly()
  {
    return implFor("isReadOnly", WSApplicationModuleImpl.BATCH_ALLOW_INFO).isReadOnly();
  }

  public boolean isInternal()
  {
    return implFor("isInternal", WSApplicationModuleImpl.BATCH_ALLOW_INFO).isInternal();
  }

  public boolean isNameGenerated()
  {
    return implFor("isNameGenerated", WSApplicationModuleImpl.BATCH_ALLOW_INFO).isNameGenerated();
  }

  public void readRowXML(Element elem, int options)
  {
    implFor("readRowXML", WSApplicationModuleImpl.BATCH_ALLOW_XML).readRowXML(elem, options);
  }

  public void readRowXML(Element elem, int options, XSLStylesheet stylesheet)
  {
    implFor("readRowXML", WSApplicationModuleImpl.BATCH_ALLOW_XML).readRowXML(elem, options, stylesheet);
  }

  /**
   * A view object never sent is dropped at once; any other one is removed by the next sync.
   */
  public void remove()
  {
    // Only a view object never sent (status 0) leaves the module at once; for any other, status
    // 100 makes doInit remove the impl and afterSend then drop it from the module.
    if (mObjStat == 0 && mParent != null)
      mParent.removeChild(this);

    mObjStat = 100;
  }

  //
  // RowSet: the view object is its default row set
  //

  public ViewObject getViewObject()
  {
    // The view object acts as its own row set, so getViewObject and getRowSet return this while
    // the calls below go to the default row set.
    return this;
  }

  public ApplicationModule getApplicationModule()
  {
    // mParent is null after an unbound error, so this then returns null.
    return mParent;
  }

  public RowSet getRowSet()
  {
    return this;
  }

  public void closeRowSetIterator()
  {
    // Only the default row set is closed; the other row sets in mRowSets are not touched.
    getDefaultRowSet().closeRowSetIterator();
  }

  public Hashtable getProperties()
  {
    return getDefaultRowSet().getProperties();
  }

  public boolean isExecuteQuery()
  {
    return getDefaultRowSet().isExecuteQuery();
  }

  public boolean isRefreshDataModel()
  {
    return getDefaultRowSet().isRefreshDataModel();
  }

  public void executeQuery2(boolean resetCurrency, boolean force)
  {
    getDefaultRowSet().executeQuery2(resetCurrency, force);
  }

  public void executeQuery()
  {
    getDefaultRowSet().executeQuery();
  }

  public boolean isExecuted()
  {
    return getDefaultRowSet().isExecuted();
  }

  public boolean cancelQuery()
  {
    return getDefaultRowSet().cancelQuery();
  }

  public long getEstimatedRowCount()
  {
    return getDefaultRowSet().getEstimatedRowCount();
  }

  public boolean isFetchComplete()
  {
    return getDefaultRowSet().isFetchComplete();
  }

  public boolean isMaxFetchSizeExceeded()
  {
    return getDefaultRowSet().isMaxFetchSizeExceeded();
  }

  public void closeRowSet()
  {
    getDefaultRowSet().closeRowSet();
  }

  public RowSetIterator createRowSetIterator(String name)
  {
    return getDefaultRowSet().createRowSetIterator(name);
  }

  public RowSetIterator[] getRowSetIterators()
  {
    return getDefaultRowSet().getRowSetIterators();
  }

  public RowSetIterator findRowSetIterator(String name)
  {
    return getDefaultRowSet().findRowSetIterator(name);
  }

  public RowSetIterator[] getMasterRowSetIterators()
  {
    return getDefaultRowSet().getMasterRowSetIterators();
  }

  public boolean setMasterRowSetIterator(RowSetIterator master)
  {
    return getDefaultRowSet().setMasterRowSetIterator(master);
  }

  public boolean removeMasterRowSetIterator(RowSetIterator master)
  {
    return getDefaultRowSet().removeMasterRowSetIterator(master);
  }

  public Object[] getWhereClauseParams()
  {
    return getDefaultRowSet().getWhereClauseParams();
  }

  public void setWhereClauseParams(Object[] values)
  {
    // Bind values go to the default row set, not to the query settings that doInit replays on the
    // view object.
    getDefaultRowSet().setWhereClauseParams(values);
  }

  public void setWhereClauseParam(int index, Object value)
  {
    getDefaultRowSet().setWhereClauseParam(index, value);
  }

  public void defineNamedWhereClauseParam(String name, Object defaultValue, int[] indices)
  {
    getDefaultRowSet().defineNamedWhereClauseParam(name, defaultValue, indices);
  }

  public void removeNamedWhereClauseParam(String name)
  {
    getDefaultRowSet().removeNamedWhereClauseParam(name);
  }

  public Object getNamedWhereClauseParam(String name)
  {
    return getDefaultRowSet().getNamedWhereClauseParam(name);
  }

  public void setNamedWhereClauseParam(String name, Object value)
  {
    getDefaultRowSet().setNamedWhereClauseParam(name, value);
  }

  public void skipNamedWhereClauseParam(String name)
  {
    getDefaultRowSet().skipNamedWhereClauseParam(name);
  }

  public boolean isForwardOnly()
  {
    return getDefaultRowSet().isForwardOnly();
  }

  public void setForwardOnly(boolean forwardOnly)
  {
    getDefaultRowSet().setForwardOnly(forwardOnly);
  }

  public byte getAccessMode()
  {
    return getDefaultRowSet().getAccessMode();
  }

  public void setAccessMode(byte accessMode)
  {
    getDefaultRowSet().setAccessMode(accessMode);
  }

  public Object getProperty(String name)
  {
    return getDefaultRowSet().getProperty(name);
  }

  public Object refreshProperty(String name)
  {
    return getDefaultRowSet().refreshProperty(name);
  }

  public boolean isAssociationConsistent()
  {
    return getDefaultRowSet().isAssociationConsistent();
  }

  public void setAssociationConsistent(boolean consistent)
  {
    getDefaultRowSet().setAssociationConsistent(consistent);
  }

  public Node writeXML(long options, HashMap attrMap)
  {
    return getDefaultRowSet().writeXML(options, attrMap);
  }

  public Node writeXML(long options, HashMap attrMap, XSLStylesheet stylesheet)
  {
    return getDefaultRowSet().writeXML(options, attrMap, stylesheet);
  }

  public Node writeXML(int depth, long options)
  {
    return getDefaultRowSet().writeXML(depth, options);
  }

  public Node writeXML(int depth, long options, XSLStylesheet stylesheet)
  {
    return getDefaultRowSet().writeXML(depth, options, stylesheet);
  }

  public void readXML(Element elem, int depth)
  {
    getDefaultRowSet().readXML(elem, depth);
  }

  public void readXML(Element elem, int depth, XSLStylesheet stylesheet)
  {
    getDefaultRowSet().readXML(elem, depth, stylesheet);
  }

  public int setRangeSize(int size)
  {
    // Range calls act on the default row set's range alone, not on the other row sets of this view
    // object.
    return getDefaultRowSet().setRangeSize(size);
  }

  public int getRangeSize()
  {
    return getDefaultRowSet().getRangeSize();
  }

  public int getRangeStart()
  {
    return getDefaultRowSet().getRangeStart();
  }

  public int setRangeStart(int start)
  {
    return getDefaultRowSet().setRangeStart(start);
  }

  public int scrollRange(int amount)
  {
    return getDefaultRowSet().scrollRange(amount);
  }

  public int scrollRangeTo(Row row, int index)
  {
    return getDefaultRowSet().scrollRangeTo(row, index);
  }

  public int getIterMode()
  {
    return getDefaultRowSet().getIterMode();
  }

  public void setIterMode(int mode)
  {
    getDefaultRowSet().setIterMode(mode);
  }

  public boolean isRowValidation()
  {
    return getDefaultRowSet().isRowValidation();
  }

  public void setRowValidation(boolean validate)
  {
    getDefaultRowSet().setRowValidation(validate);
  }

  public RowSet[] getDetailRowSets()
  {
    return getDefaultRowSet().getDetailRowSets();
  }

  public RowSet createDetailRowSet(String rowSetName, String accessorName)
  {
    // Like every call from closeRowSetIterator down, this uses only the default row set's state.
    return getDefaultRowSet().createDetailRowSet(rowSetName, accessorName);
  }
}
