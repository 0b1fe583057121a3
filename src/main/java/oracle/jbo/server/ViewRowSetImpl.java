/*
 * Manages one set of rows of a view object. It builds a row filter from where-clause parameters
 * and master-row key values, picks a QueryCollection (reusing one cached on the view object where
 * allowed, otherwise creating one), runs the query through the view object, and then tells its
 * iterators to refresh. Navigation, range and current-row calls are forwarded to a default
 * ViewRowSetIteratorImpl that is created on first use; other iterators are tracked in mViews and
 * mViewMap. Master iterators in mMasterViews supply foreign-key values for detail queries and
 * initial values for new rows. Most state changes run under the application module's sync lock and
 * set mHasStateToPassivate, and a pending RowSetStateHolder is replayed on first access.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DeleteEvent;
import oracle.jbo.InvalidObjNameException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.JboEvent;
import oracle.jbo.Key;
import oracle.jbo.NameClashException;
import oracle.jbo.NavigationEvent;
import oracle.jbo.NoDefException;
import oracle.jbo.NoObjException;
import oracle.jbo.RangeRefreshEvent;
import oracle.jbo.ReadOnlyViewObjectException;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowMatch;
import oracle.jbo.RowNotFoundException;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetManagementEvent;
import oracle.jbo.RowSetManagementListener;
import oracle.jbo.SQLStmtException;
import oracle.jbo.UpdateEvent;
import oracle.jbo.Variable;
import oracle.jbo.VariableManager;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.common.SvcMsgIteratorState;
import oracle.jbo.common.VariableValueManagerImpl;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;
import oracle.jbo.domain.NullValue;
import oracle.jbo.domain.WhereClauseParamNoValue;

import org.w3c.dom.Element;

/**
 * A row set backed by a QueryCollection. It serves the row set API directly and forwards
 * iterator-style calls to its default iterator.
 */
public class ViewRowSetImpl extends RowSetImpl implements WSRowSetIteratorMarshaller, WSRowSetMarshaller,
    RowSet
{
  /**
   * The owning view object. close() sets it to null, and close() checks it first, so a second
   * close does nothing.
   */
  protected ViewObjectImpl mQRef = null;
  /**
   * Iterators over this row set, in the order they were added; addViewRowSetIteratorImpl and
   * removeViewRowSetIteratorImpl keep this list and mViewMap in step.
   */
  protected ArrayList mViews = null;
  /**
   * Maps each iterator name to its iterator; findRowSetIterator reads it.
   */
  protected HashMap mViewMap = null;
  /**
   * Suffix counter for generated iterator names; it only grows, so names already tried are never
   * reused.
   */
  private int mRowSetIteratorId;
  /**
   * Iterator that navigation and range calls are forwarded to; null until getDefaultRowSetIterator
   * creates it.
   */
  protected ViewRowSetIteratorImpl mDefaultView = null;

  /**
   * Master iterators whose current rows give the key values for this detail row set; setMasterRSI
   * keeps at most one entry per master view object.
   */
  protected ArrayList mMasterViews = null;
  /**
   * Positional values passed to setWhereClauseParam; refreshWhereClauseParams replays them after
   * the values from variables are rebuilt.
   */
  protected ArrayList mUserParams = null;
  /**
   * When non-null, these values replace master key values in getParameters (and for scan view
   * objects are appended by getRowFilter instead).
   */
  protected Object[] mParamValues = null;
  /**
   * Effective where-clause parameters: plain values by position, or {name, value} pairs when the
   * binding style is 2.
   */
  protected ArrayList mWhereParams = null;
  /**
   * Snapshot of the where parameters taken at the last execute that updated parameters; execute
   * with updateExecuteParams false binds from this snapshot.
   */
  ArrayList mExecuteUserParams = null;
  Object[] mExecuteParamValues = null;

  /**
   * Passivation flag; setPassivationEnabled refuses to change it for internal view objects, but
   * setPassivationEnabledInternal does not.
   */
  boolean mPassivate = false;

  /**
   * Current collection of rows; null until ensureStorage, execute or an estimate call creates it,
   * and reset to null by close, resetQC and failed queries.
   */
  QueryCollection mQC = null;
  private boolean mExecuted = false;
  /**
   * Guard for notifyRefresh: once true, further refresh notices are dropped until something clears
   * it.
   */
  private boolean mNotifiedRefresh = false;
  private boolean mIsDefaultRS = false;
  private boolean mIsNameGenerated = false;
  /**
   * 0 means scrollable, 1 forward-only, and 2 or 3 range paging, as read by isScrollable,
   * isForwardOnly and isRangePaging.
   */
  private byte mAccessMode = 0;
  /**
   * While true, getMasterKeyValues may execute an unexecuted master row set to get a master row;
   * execute sets it and setExecuted clears it.
   */
  private boolean mExecuteMaster = false;
  /**
   * When true, getRowInitValues takes master values from the collection's row filter instead of
   * from the master iterators.
   */
  private boolean mIsOwnedByQC = false;
  /**
   * One of the VIEWLINK_MODE constants; isAssociationConsistent turns it into a consistency flag.
   */
  private byte mViewLinkMode = VIEWLINK_MODE_UNINITIALIZED;
  /**
   * When true, refreshRowSet re-executes for the inserted or updated master row itself rather than
   * relying on the master's current row.
   */
  private boolean mReceiveAllInsertEvents = false;
  /**
   * Set by nearly every state change so that passivation knows this row set has something to save.
   */
  private boolean mHasStateToPassivate = false;
  /**
   * Set when parameters change after the last execute; execute with updateExecuteParams clears it.
   */
  boolean mParamsChanged = false;

  // for RowSet state activation
  private RowSetStateHolder mRowSetState = null;
  
  /**
   * Row-set-level variable manager chained to the view object's; created on demand by
   * ensureVariableManager.
   */
  private VariableValueManager mVariableManager;
  
  // VIEWLINK MODE
  public static final byte VIEWLINK_MODE_UNINITIALIZED = -1;
  /**
   * VIEWLINK_MODE_DEFAULT defers to the view object's default consistency, while INCONSISTENT and
   * CONSISTENT fix the answer of isAssociationConsistent.
   */
  public static final byte VIEWLINK_MODE_INCONSISTENT = 0;
  public static final byte VIEWLINK_MODE_CONSISTENT   = 1;
  public static final byte VIEWLINK_MODE_DEFAULT      = 2;
  
  /**
   * Resets every per-instance flag and parameter list; the constructor calls it first so that the
   * setters that follow start from known defaults.
   */
  private void initFields()
  {
    mRowSetIteratorId = 0;
    mUserParams = new ArrayList(2);
    mWhereParams = new ArrayList(2);
    mPassivate = false;
    mQC = null;
    mExecuted = false;
    mNotifiedRefresh = false;
    mIsDefaultRS = false;
    mIsNameGenerated = false;
    mAccessMode = 0;
    mExecuteMaster = false;
    mIsOwnedByQC = false;
    mReceiveAllInsertEvents = false;
    mHasStateToPassivate = false;
    mParamsChanged = false;
    mRowSetState = null;
    mVariableManager = null;
  }
  
  /**
   * Creates a row set that is not the view object's default row set.
   */
  public ViewRowSetImpl(ViewObjectImpl queryReference,
                        String name,
                        ViewRowSetIteratorImpl masterRSI)
  {
    this(queryReference, name, masterRSI, false);
  }

  /**
   * The order matters: the lists are created before setName and initMasterViews, because
   * setMasterRowSetIterator writes to mMasterViews. The row set registers with the view object
   * before pulling where-clause values from variables.
   */
  ViewRowSetImpl(ViewObjectImpl mQRef, String name,
                 ViewRowSetIteratorImpl masterRSI,
                 boolean isDefaultRowSet)
  {
    initFields();
    setDefaultRS(isDefaultRowSet);
    // A view object with no entity definitions is always inconsistent; other view objects start
    // from the environment default.
    mViewLinkMode = mQRef.getEntityDefCount() == 0 ? VIEWLINK_MODE_INCONSISTENT :
                    getDefaultViewLinkMode ();
    this.mQRef = mQRef;
    mViews = new ArrayList(4);
    mViewMap = new HashMap(4);
    mMasterViews = new ArrayList(2);
    mDefaultView = null;
    if (name==null)
    {
      // One-element array used as an out-parameter so getRowSetName can report whether it
      // generated the name.
      boolean nameGen[] = new boolean[1];
      name = this.mQRef.getRowSetName(null, isDefaultRowSet, nameGen);
      this.setNameGenerated(nameGen[0]);
    }
    setName(name);
    // With a null master iterator, this sets up every view link whose destination is this view
    // object.
    initMasterViews(masterRSI);
    mQRef.addRowSet(this);
    // get the values of the where clause variables
    this.getWhereClauseParamsFromVars();
  }
  
  /**
   * Lock shared by the whole application module; the cast assumes the application module is an
   * ApplicationModuleImpl.
   */
  public final Object getSyncLock()
  {
    return ((ApplicationModuleImpl)getApplicationModule()).getSyncLock();
  }
  
  public final boolean isNameGenerated()
  {
    return this.mIsNameGenerated;
  }
  
  final void setNameGenerated(boolean isNameGen)
  {
    this.mIsNameGenerated = isNameGen;
  }

  /**
   * Reads the jbo.viewlink.consistent environment property once and caches the result in the
   * static field. A missing value, "DEFAULT" or any unrecognised value gives DEFAULT, "false"
   * gives INCONSISTENT and "true" gives CONSISTENT.
   */
  static byte getDefaultViewLinkMode ()
  {
    if (mDefaultViewLinkMode == VIEWLINK_MODE_UNINITIALIZED)
    {
      String mode = PropertyMetadata.ENV_VIEWLINK_MODE.getProperty ();
      String modeDesc = "???";
      if (mode == null)
      {
        mDefaultViewLinkMode = VIEWLINK_MODE_DEFAULT;
        modeDesc = "default";
      }
      else
      if (mode.equals ("DEFAULT"))
      {
        mDefaultViewLinkMode = VIEWLINK_MODE_DEFAULT;
        modeDesc = mode = "default";
      }
      else
      if (mode.equals ("false"))
      {
        mDefaultViewLinkMode = VIEWLINK_MODE_INCONSISTENT;
        modeDesc = mode;
      }
      else
      if (mode.equals ("true"))
      {
        mDefaultViewLinkMode = VIEWLINK_MODE_CONSISTENT;
        modeDesc = mode;
      }
      else
      {
        // An unrecognised value is reported only when diagnostics are on, then treated as the
        // default.
        if (Diagnostic.isOn ())
        {
          Diagnostic.println ("jbo.viewlink.consistent env value [" +
                              mode + "] not recognized");
        }
        mDefaultViewLinkMode = VIEWLINK_MODE_DEFAULT;
        modeDesc = mode + "default";
      }

      if (Diagnostic.isOn ())
        Diagnostic.println ("ViewRowSetImpl's jbo.viewlink.consistent = " +
                            modeDesc + " (" + mDefaultViewLinkMode + ")");
    }

    return mDefaultViewLinkMode;
  }

  /**
   * Static cache for getDefaultViewLinkMode; setting it back to VIEWLINK_MODE_UNINITIALIZED makes
   * the next call read the property again.
   */
  public static byte mDefaultViewLinkMode = VIEWLINK_MODE_UNINITIALIZED;

  public boolean isDefaultRS()
  {
    return this.mIsDefaultRS;
  }
  
  void setDefaultRS(boolean isDefaultRS)
  {
    this.mIsDefaultRS = isDefaultRS;
  }

  /**
   * Marks parameters as changed so the next execute snapshots the new values.
   */
  void setParamValues(Object []paramValues)
  {
    mParamsChanged = true;
    this.mParamValues = paramValues;
  }

  /**
   * Builds a filter from the current (not the last executed) parameters, including nulls and
   * master values.
   */
  RowFilter getRowFilter(Row []whereMasterRows)
  {
    return getRowFilter(true, whereMasterRows, false, false);
  }

  /**
   * For scan view objects, the user parameter values are appended after the regular parameters.
   * For example, params [a, b] and user values [x] give [a, b, x], and null params with [x] give
   * [x].
   */
  private RowFilter getRowFilter(boolean includeNulls,
                                 Row []whereMasterRows,
                                 boolean useExecuteParams,
                                 boolean skipMasterValues)
  {
    Object[] params = getParameters(includeNulls, whereMasterRows, useExecuteParams, skipMasterValues);
    if (getViewObjectImpl().isForScan())
    {
      Object []userParams = useExecuteParams ? this.mExecuteParamValues:this.mParamValues;
      if (userParams != null)
      {
        int sz = params == null ? 0:params.length;
        Object []nparams =  new Object[sz+userParams.length];
        if (sz > 0)
          System.arraycopy(params, 0, nparams, 0, sz);
        System.arraycopy(userParams, 0, nparams, sz, userParams.length);
        params = nparams;
      }
      
    }
    return getViewObjectImpl().buildRowFilter(params);
  }

  /**
   * Returns true only when a new collection was created, and only then adds it to the view
   * object's cache.
   */
  boolean initAndRegisterQC(boolean applyExistingCache, boolean cache,
                            RowFilter rf)
  {
    boolean created = this.initQueryCollection(applyExistingCache, rf);
    if (created)
      mQRef.updateQueryCollectionCache(mQC, rf, cache);
    return created;
  }

  /**
   * Picks the collection for filter rf and returns true when a new one was created. A max fetch
   * size of 0 disables caching and cache reuse. Query-mode bit 1 means range paging, which skips
   * the cache lookup. Otherwise a cached collection for rf is reused unless applyExistingCache is
   * set, the row set is forward-only or the query changed.
   */
  protected boolean initQueryCollection(boolean applyExistingCache,
                                        RowFilter rf)
  {
    synchronized (getSyncLock())
    {
      boolean created = false;
      boolean canCache = true;
      boolean hasMasters = mMasterViews != null && mMasterViews.size() > 0;
      boolean isRangePaging = false;
      if (getViewObjectImpl().getMaxFetchSize() == 0)
      {
        applyExistingCache = false;
        isRangePaging = canCache = false;
      }
      else
      if ((getViewObjectImpl().getQueryMode() & 1) != 0)
      {
        isRangePaging = true;
      }

      // Pending changes are posted before the current collection may be swapped for another one.
      if (canCache && mQC!=null && this.isDirty() && mQRef.isAutoPostChanges())
      {
        ApplicationModuleImpl am = (ApplicationModuleImpl)mQRef.getApplicationModule();
        am.getDBTransaction().postChanges();
      }
      if (!isRangePaging && (canCache || hasMasters))
      {
        QueryCollection oldQC = mQC;
        mQC = null;
        // A cached collection whose association consistency differs from this row set's is
        // rejected, so rows are never shared across consistency modes.
        if (!applyExistingCache && !this.isForwardOnly() &&
            ((!canCache && hasMasters) || !mQRef.isQueryChanged()))
        {
          mQC = mQRef.getCachedQueryCollection(rf);
          if (mQC != null && (mQC.isAssociationConsistent() !=
                              this.isAssociationConsistent()))
            mQC = null;
        }
        if (oldQC != null && oldQC != mQC)
        {
          // An old collection that was never executed and has an equal filter is kept instead of
          // being dropped from the cache.
          if (!applyExistingCache && mQC == null && !oldQC.isExecuted() &&
              rf.equals(oldQC.getRowFilter()))
          {
            mQC = oldQC;
          }
          else
            if (canCache || !hasMasters)
            mQRef.clearQueryCollectionCache(oldQC, applyExistingCache);
        }
      }
      if (mQC == null)
      {
        mQC = new QueryCollection(this);
        mQC.setAssociationConsistent(this.isAssociationConsistent());
        mQC.setRowFilter(rf, getWhereClauseParamArray().size());
        // For scan view objects, the default row set's collection becomes the scan base; any other
        // row set's collection is marked executed and prepared without running a query.
        if (getViewObjectImpl().isForScan())
        {
          if (this.mIsDefaultRS)
            mQC.setScanBase(true);
          else
          {
            mQC.setExecuted(true);
            mQC.prepForQuery(false);
          }
        }
        created = true;
      }
      else
      if (isRangePaging && applyExistingCache)
        mQC.setExecuted(false);
      // A detail collection that cannot be cached is pinned.
      if (!canCache && hasMasters && mQC != null)
        mQC.setPinned(true);

      return created;
    }
  }

  /**
   * Tears down in this order: remove listeners and close iterators, detach from masters, drop the
   * collection from the cache, fire the closed event, then unregister from the view object. mQRef
   * is nulled last because every earlier step reaches the view object through it.
   */
  protected void close()
  {
    if (mQRef != null)
    {
      synchronized (getSyncLock())
      {
        mAccessMode = 0;
        if (mViews != null)
        {
          for (int i = 0; i < mViews.size(); i++)
          {
            // removeListener still works here because mDefaultView is only cleared after the loop.
            removeListener(mViews.get(i));
            ((ViewRowSetIteratorImpl)mViews.get(i)).close();

          }
          mViews.clear();
          mViewMap.clear();
        }
        mDefaultView = null;
        if (mMasterViews != null)
        {
          for (int i = 0; i < mMasterViews.size(); i++)
            ((ViewRowSetIteratorImpl)mMasterViews.get(i)).removeDetailViewRowSet(getRowSet());
          mMasterViews.clear();
        }
        if (mQC != null)
        {
          QueryCollection tmpQC = mQC;
          mQC = null;
          mQRef.clearQueryCollectionCache(tmpQC, false);
        }
        if (hasManagementListeners())
        {
          fireMgmtIteratorClosed(
            new RowSetManagementEvent(this, 1));
        }
        mQRef.removeRowSet(this);
        mQRef = null;
        return;
      }
    }
  }

  public void closeRowSet()
  {
    this.close();
  }
  
  /**
   * Closes only the default iterator; the row set itself stays open.
   */
  public void closeRowSetIterator()
  {
    if (this.mDefaultView != null)
      this.mDefaultView.closeRowSetIterator();
  }

  void setExecuteMaster(boolean executeMaster)
  {
    this.mExecuteMaster = executeMaster;
  }

  /**
   * Returns -1 when there is no collection yet.
   */
  int getQueryTS()
  {
    return (getQueryCollection() == null) ? -1 : getQueryCollection().getQueryTS ();
  }

  // public RowSet API
  public void execute(boolean applyExistingCache, boolean refetchRows)
  {
    this.execute(applyExistingCache, applyExistingCache, refetchRows,
                 true, false, null);
  }

  // public RowSet API
  public void execute(boolean applyExistingCache, boolean refetchRows,
                      Row []whereMasterRows)
  {
    this.execute(applyExistingCache, applyExistingCache, refetchRows,
                 true, false, whereMasterRows);
  }

  /**
   * Core query path, run under the sync lock. It builds the filter, possibly snapshots the
   * parameters, chooses a collection, runs the query, registers a new collection and notifies
   * iterators. When updateExecuteParams is false, the snapshot from the previous execute is bound
   * instead of the current parameters. skipQuery replaces master values with nulls and flags the
   * collection to skip its query.
   */
  void execute(boolean applyExistingCache, boolean cache,
               boolean queryStateChanged, boolean updateExecuteParams,
               boolean skipQuery, Row []masterRows)
  {
    synchronized (getSyncLock())
    {
      // Allows getMasterKeyValues to execute an unexecuted master row set during this call;
      // setExecuted clears it.
      mExecuteMaster = true;
      // An empty array sized to the masters lets getMasterKeyValues record which master row it
      // used at each master index; notifyRefresh later passes these rows to the iterators.
      if (masterRows == null && mMasterViews.size() > 0)
        masterRows = new Row [mMasterViews.size()];
      RowFilter rf;
      if (updateExecuteParams)
      {
        rf = getRowFilter(true, masterRows, false, skipQuery);
        // The value array is shared by reference, while the where-parameter list is cloned, so
        // later setWhereClauseParam calls do not change the executed list.
        this.mExecuteParamValues = mParamValues;
        mExecuteUserParams = (ArrayList)this.getWhereClauseParamArray().clone();
        mParamsChanged = false;
      }
      else // execute with last known parameters only
      {
        // The last executed parameters are used, so master rows are not looked up again for the
        // filter.
        rf = getRowFilter(true, null, true, skipQuery);
      }
      ViewObjectImpl queryRef = getViewObjectImpl();
      queryRef.recalcDefaultAssocConsistent();
      // initQueryCollection is used rather than initAndRegisterQC so that a new collection is
      // added to the cache only after the query succeeds.
      boolean initialized = this.initQueryCollection(applyExistingCache, rf);
      if (skipQuery)
        mQC.setSkipQuery(true);
      ensureStorage();
      try
      {
        // The parameters are built a second time and converted to storage types; this pass also
        // fills masterRows when the filter pass did not.
        queryRef.executeQueryForCollection(mQC,
                                           getParametersAsStorageTypes(masterRows,
                                                                       !updateExecuteParams,
                                                                       skipQuery),
                                           mExecuteUserParams.size());
      }
      catch (SQLStmtException e)
      {
        // On a failed query the collection is discarded but the row set still counts as executed,
        // so callers do not retry on their own; the iterators are reset before the exception is
        // rethrown.
        mQC = null;
        setExecuted();
        resetIterators();
        throw e;
      }
      if (queryStateChanged || mQRef.isQueryChanged())
      {
        // Clearing the guard lets the notifyRefresh call below reach the iterators.
        mNotifiedRefresh = false;
        mQRef.setQueryChanged(false);
      }
      setExecuted();
      if (initialized)
      {
        // Collections of retained view link accessors are pinned before being cached.
        if (getViewObjectImpl().isViewLinkAccessorRetained())
          mQC.setPinned(true);
        mQRef.updateQueryCollectionCache(mQC, rf, true);
      }
      this.notifyRefresh(cache, true, true, true, masterRows);
      mHasStateToPassivate = true;
    }
  }

  // public RowSet API
  public void refreshCache(int flag)
  {
    this.executeQueryForMode((flag | 1) & ~4);
  }

  /**
   * Mode 0 leaves the view object's current query mode in place.
   */
  public void executeQuery()
  {
    this.executeQueryForMode(0);
  }
  
  void executeQueryForMode(int mode) // package
  {
    this.executeQueryForMasters(mode, null);
  }

  /**
   * Executes for the given master rows, pins the resulting collection and returns its filter's
   * where-clause parameters, or null when it has no filter.
   */
  public Object[] executeDetailQuery(Row []masterRows)
  {
    this.executeQueryForMasters(0, masterRows);
    this.getQueryCollection().setPinned(true);
    RowFilter rf = getQueryCollection().getRowFilter();
    return (rf == null) ? null : rf.getWhereClauseParams();
  }

  /**
   * Compares the filter this row set would build for masterRows with one built from params; the
   * view object's RowFilter.equals decides.
   */
  public boolean doesRowFilterMatch(Row []masterRows, Object []params)
  {
    RowFilter rf1 = getRowFilter(masterRows);
    RowFilter rf2 = getViewObjectImpl().buildRowFilter(params);
    return rf1.equals(rf2);
  }

  /**
   * Switches to the cached collection for these master rows when it has already been executed,
   * without querying again; otherwise it executes. In both cases the collection ends up pinned,
   * and the filter's where parameters are returned.
   */
  public Object[] refreshCollection(Row []masterRows, boolean queryStateChanged,
                                     boolean notifyListeners)
  {
    RowFilter rf = getRowFilter(masterRows);
    QueryCollection qc = mQRef.getCachedQueryCollection(rf);
    if (qc != null)
    {
      mExecuted = qc.isExecuted();
    }
    else
    {
      mExecuted = false;
    }
    if (!mExecuted)
    {
      this.execute(false, true, true, true, false, masterRows);
    }
    else
    {
      this.mQC = qc;
      // The guard is cleared so the switch to the cached collection is announced to the iterators.
      mNotifiedRefresh = false;
      this.notifyRefresh(queryStateChanged, notifyListeners, notifyListeners,
                         false, masterRows);
    }
    mQC.setPinned(true);
    return (rf == null) ? null : rf.getWhereClauseParams();
  }

  /**
   * Sets a non-zero scan mode on the view object only for this execute and restores the previous
   * mode in finally, even when the query throws.
   */
  void executeQueryForMasters(int scanMode, Row []masterRows)
  {
    synchronized (getSyncLock())
    {
      ViewObjectImpl queryRef = getViewObjectImpl();
      int curQueryMode = queryRef.getQueryMode();
      try
      {
        if (scanMode != 0)
          queryRef.setQueryMode(scanMode);
        this.execute(true, true, true, true, false, masterRows);
      }
      finally
      {
        if (scanMode != 0)
          queryRef.setQueryMode(curQueryMode);
      }
    }
  }

  /**
   * Executes with skipQuery set, so master values become nulls and the collection is flagged to
   * skip its query.
   */
  public void executeEmptyRowSet()
  {
    this.execute(true, true, true, true, true, null);
  }

  // public RowSet API
  public RowSetIterator createRowSetIterator(String name)
  {
    return createViewRowSetIterator(name, false);
  }

  ViewRowSetIteratorImpl createNewRowSetIterator(String name, boolean isDefault)
  {
    // The isDefault flag is passed straight through to the iterator.
    return new ViewRowSetIteratorImpl(this, name, isDefault);
  }

  /**
   * A row set that is not scrollable may have only one iterator. A null or empty name gives
   * generated names of the form name + "_Iterator" + counter, for example "Emp_Iterator0", then
   * "Emp_Iterator1", until one is free. A given name that is taken throws, unless generateName is
   * set, in which case the loop moves on to generated names. generateName is also passed as the
   * new iterator's default flag.
   */
  ViewRowSetIteratorImpl createViewRowSetIterator(String name,
                                                  boolean generateName)
  {
    if (this.mAccessMode != 0 && this.mViews.size() > 0)
      throw new InvalidOperException(CSMessageBundle.class,
                                     "25011",
                                     new Object[]{getName()});
    boolean nameGenerated = (name == null || name.equals(""));
    while (true)
    {
      if (nameGenerated)
        name = this.getName() + "_Iterator" + mRowSetIteratorId++;
      // Check that the name is valid
      if (!MetaObjectManager.getSingleton().is323Compatible() && !JboNameUtil.isNameValid(name))
      {
        throw new InvalidObjNameException(113, name);
      }
      if (this.findRowSetIterator(name) == null)
      {
        ViewRowSetIteratorImpl rsi =
              createNewRowSetIterator(name, generateName);
        rsi.setNameGenerated(nameGenerated);
        return rsi;
      }
      if (!nameGenerated && !generateName)
        throw new NameClashException(113, name);
      if (generateName)
        nameGenerated = true;
    }
  }

  /**
   * Switches this row set to the collection for the given where-clause values under a temporary
   * view link mode. The previous mode is restored in finally. The old collection gets its previous
   * consistency back, and the new collection keeps the consistency of the temporary mode. Nothing
   * is switched unless the view object has view link destination attributes and the values are
   * non-empty.
   */
  public void setCollectionForRowFilter(Object []whereclauseParms,
                                                byte viewLinkMode)
  {
    byte prevMode = this.getViewLinkMode();
    boolean prevConsistent = this.isAssociationConsistent();
    boolean ach = false;
    QueryCollection prevQC = null;
    QueryCollection newQC = null;
    try
    {
      this.setViewLinkMode(viewLinkMode);
      ach = this.isAssociationConsistent();
      
      ViewObjectImpl ref = this.getViewObjectImpl();
      if (ref.getViewLinkDestinationAttributes() != null &&
          whereclauseParms != null && whereclauseParms.length > 0)
      {
        RowFilter rowFilter = ref.buildRowFilter(whereclauseParms);
        prevQC = this.getQueryCollection();
        // Passing cache=false registers a new collection without the caching flag.
        initAndRegisterQC(false, false, rowFilter);
        newQC = getQueryCollection();
        // Restore the previous association consistency on the original collection.
        if ((prevQC != newQC) && (prevQC != null))
          prevQC.setAssociationConsistent(prevConsistent);
      }
    }
    finally
    {
      this.setViewLinkMode(prevMode); // Reset old view link mode.
      if ((prevQC != newQC) && (newQC != null))
        newQC.setAssociationConsistent(ach);
    }
  }

  /**
   * Copies the iterators into an array in list order.
   */
  public RowSetIterator[] getRowSetIterators()
  {
    RowSetIterator[] rsis = new RowSetIterator[mViews.size()];
    return (RowSetIterator[])mViews.toArray(rsis);
  }

  /**
   * A null or empty name returns this row set's own iterator (or the view object's, for the
   * default row set); other names are checked for syntax and then looked up in mViewMap.
   */
  public RowSetIterator findRowSetIterator(String name)
  {
    if (name == null || name.length() == 0)
      return getRowSetIterator();
    else
    {
      // Check that the name is valid
      if (!MetaObjectManager.getSingleton().is323Compatible() && !JboNameUtil.isNameValid(name))
      {
        throw new InvalidObjNameException(113, name);
      }
      ViewRowSetIteratorImpl rsi = (ViewRowSetIteratorImpl)mViewMap.get(name);
      return (rsi != null ? rsi.getRowSetIterator() : null);
    }
  }

  /**
   * Any pending activation is replayed first, so this check can execute the query as a side
   * effect.
   */
  public boolean isExecuted()
  {
    activateIteratorState(null, true);
    return mExecuted;
  }

  /**
   * Clearing mExecuteMaster stops later master-key lookups from executing master row sets.
   */
  void setExecuted()
  {
    mExecuted = true;
    this.mExecuteMaster = false;
  }

  /**
   * Clearing mNotifiedRefresh together with mExecuted lets the next execute notify iterators
   * again.
   */
  void resetExecuted()
  {
    mExecuted = false;
    mNotifiedRefresh = false;
  }

  public final QueryCollection getQueryCollection()
  {
    return mQC;
  }

  void setQueryCollection(QueryCollection qc)
  {
    mQC = qc;
  }

  public void setOwnedByQC(boolean ownedByQC)
  {
    this.mIsOwnedByQC = ownedByQC;
  }

  public boolean hasDefaultRowSetIterator()
  {
    return mDefaultView != null;
  }
  
  /**
   * Double-checked creation under the sync lock. The default iterator takes the row set's name,
   * and generateName=true both marks it as default and switches to a generated name if that name
   * is taken.
   */
  public ViewRowSetIteratorImpl getDefaultRowSetIterator()
  {
    if (mDefaultView == null)
    {
      synchronized (getSyncLock())
      {
        if (mDefaultView == null)
          mDefaultView = this.createViewRowSetIterator(getName(), true);
      }
    }
    return mDefaultView;
  }

  ViewObjectImpl getViewObjectImpl()
  {
    return mQRef;
  }

  /**
   * Duplicates are ignored. An unnamed iterator is named from the list size after adding, so the
   * third iterator on row set "Emp" becomes "Emp_Iterator3".
   */
  void addViewRowSetIteratorImpl(ViewRowSetIteratorImpl rsi)
  {
    if (!mViews.contains(rsi))
    {
      mViews.add(rsi);
      if (rsi.getName() == null)
      {
        Integer key = new Integer(mViews.size());
        rsi.setName(this.getName() + "_Iterator" + key.toString());
      }
      mViewMap.put(rsi.getName(), rsi);
    }
  }

  /**
   * Adding a listener creates the default iterator; removing one never does.
   */
  public void addListener(Object listener)
  {
    this.getDefaultRowSetIterator().addListener(listener);
  }

  public void removeListener(Object listener)
  {
    if (mDefaultView != null)
      this.getDefaultRowSetIterator().removeListener(listener);
  }
  
  public void addManagementListener(RowSetManagementListener listener)
  {
    this.getDefaultRowSetIterator().addManagementListener(listener);
  }
  
  public void removeManagementListener(RowSetManagementListener listener)
  {
    if (mDefaultView != null)
      this.getDefaultRowSetIterator().removeManagementListener(listener);
  }
  
  /**
   * These register on the row set itself through the superclass, unlike addManagementListener,
   * which goes to the default iterator.
   */
  public void addRowSetManagementListener(RowSetManagementListener listener)
  {
    super.addManagementListener(listener);
  }

  public void removeRowSetManagementListener(RowSetManagementListener listener)
  {
    super.removeManagementListener(listener);
  }

  /**
   * Forgets the default iterator if it is the one removed, so the next request creates a fresh
   * one.
   */
  void removeViewRowSetIteratorImpl(ViewRowSetIteratorImpl rsi)
  {
    if (mViews.contains(rsi))
    {
      if (mDefaultView == rsi)
        mDefaultView = null;
      mViews.remove(rsi);
      mViewMap.remove(rsi.getName());
      this.removeListener(rsi);
      return;
    }
  }

  /**
   * Returns the live list, not a copy.
   */
  public ArrayList getMasterViewRowSetIteratorsList()
  {
    return mMasterViews;
  }

  public Vector getMasterViewRowSetIterators()
  {
    return JboEnvUtil.convertArrayListToVector(this.getMasterViewRowSetIteratorsList());
  }

  /**
   * Maps position pos in the view object's list of links for source attributes to the index of the
   * master iterator whose view object is that link's source. It throws NoObjException when no such
   * master is attached.
   */
  private int getMasterRSIIndex(int pos, ViewDefImpl viewDef)
  {
    ArrayList viewLinks = mQRef.getViewLinksForSourceAttributes();
    ViewLinkImpl viewLink = (ViewLinkImpl)viewLinks.get(pos);
    for (int i = 0; i < mMasterViews.size (); i++)
    {
      if (((ViewRowSetIteratorImpl)mMasterViews.get (i)).getRowSet ().getViewObject () == viewLink.getSource ())
        return i;
    }
    // Cannot find a corresponding master RowSetIterator.
    throw new NoObjException(CSMessageBundle.class,
                             "25037",
                             new Object[] { getName (), viewLink.getName (), viewLink.getSource ().getName () });
  }

  public boolean setMasterRowSetIterator(RowSetIterator masterRSI)
  {
    return setMasterRSI(masterRSI, true);
  }
  
  /**
   * Returns false when no view link runs from the master's view object to this one. A master
   * already in the list, or a new one whose view object has no entry yet, gives true. When another
   * iterator of the same master view object is present, it is replaced and the row set refreshed
   * only if the flag is true; otherwise the existing master stays and true is still returned.
   */
  boolean setMasterRSI(RowSetIterator masterRSI, boolean throwExceptionIfMoreThanOneLinkSetup)
  {
    RowSetIterator master = ViewObjectImpl.getImplObject(masterRSI);
    ViewLink viewLink = findViewLinkForMasterViewRowSet(master);
    if (viewLink == null)
      return false;

    boolean replace = false;
    if (!mMasterViews.contains(master))
    {
      int i;
      for (i = 0; i < mMasterViews.size(); i++)
      {
        if (((RowSetIterator)mMasterViews.get(i)).getRowSet().getViewObject() ==
            master.getRowSet().getViewObject())
        {
          replace = true;
          break;
        }
      }
      if (replace)
      {
        if (throwExceptionIfMoreThanOneLinkSetup)
        {
          ((ViewRowSetIteratorImpl)mMasterViews.get(i)).removeDetailViewRowSet(this.getRowSet());
          mMasterViews.set(i, master);
          ((ViewRowSetIteratorImpl)master).addDetailViewRowSet(this.getRowSet());
        }
      }
      else
      {
        mMasterViews.add(master);
        ((ViewRowSetIteratorImpl)master).addDetailViewRowSet(this.getRowSet());
      }
      if (replace && throwExceptionIfMoreThanOneLinkSetup)
        this.notifyRefresh(true, true, true, true, null);
      return true;
    }
    else
      return true;
  }

  /**
   * Always returns true, whether or not the iterator was attached.
   */
  public boolean removeMasterRowSetIterator(RowSetIterator masterRSI)
  {
    ViewRowSetIteratorImpl master =
      ViewObjectImpl.getImplObject(masterRSI);
    if (mMasterViews.contains(master))
    {
      master.removeDetailViewRowSet(this.getRowSet());
      mMasterViews.remove(master);
    }
    return true;
  }

  /**
   * Drops every master iterator whose view object is not the source of some view link other than
   * vl. The index advances only when an entry is kept, because a removal shifts the later entries
   * down.
   */
  void removeUnusedMasterRowSetIterators(ViewLink vl)
  {
    ViewLink vls[] = this.getViewObjectImpl().getViewLinks();
    int i = 0;
    while (i < mMasterViews.size())
    {
      ViewRowSetIteratorImpl rsi = (ViewRowSetIteratorImpl)mMasterViews.get(i);
      int j = 0;
      while (j < vls.length && (vls[j] == vl || rsi.getRowSet().getViewObject() != vls[j].getSource()))
        j++;
      if (j >= vls.length)
      {
        mMasterViews.remove(i);
        rsi.removeDetailViewRowSet(this.getRowSet());
      }
      else
        i++;
    }
  }

  /**
   * Forwards to every iterator in mViews, in list order.
   */
  void notifyRowDeleted(Row row, int rowIndex, boolean queryStateChanged,
                        boolean notifyListeners)
  {
    for (int i = 0; i < mViews.size(); i++)
      ((ViewRowSetIteratorImpl)mViews.get(i)).notifyRowDeleted(row, rowIndex, queryStateChanged, notifyListeners);
  }

  void notifyRowInserted(Row row, int rowIndex, boolean queryStateChanged,
                         boolean notifyListeners)
  {
    for (int i = 0; i < mViews.size(); i++)
      ((ViewRowSetIteratorImpl)mViews.get(i)).notifyRowInserted(row, rowIndex, queryStateChanged, notifyListeners);
  }

  void notifyRowUpdated(Row []rows, int []changedIndices)
  {
    for (int i = 0; i < mViews.size(); i++)
      ((ViewRowSetIteratorImpl)mViews.get(i)).notifyRowUpdated(rows, changedIndices);
  }

  /**
   * Adopts a replacement collection and forces a full refresh notice to all iterators.
   */
  void notifyQueryCollectionChanged(QueryCollection qc)
  {
    mQC = qc;
    mNotifiedRefresh = false;
    this.notifyRefresh(true, true, true, true, null);
  }

  /**
   * Requires a collection; callers reach it only when mQC is set.
   */
  public boolean isDirty()
  {
    return mQC.isDirty();
  }

  /**
   * A changed query on the view object invalidates an earlier refresh notice.
   */
  protected boolean isNotifiedRefresh()
  {
    if (mQRef.isQueryChanged())
      mNotifiedRefresh = false;
    return mNotifiedRefresh;
  }

  /**
   * Builds a row of this row set from a row of any view object. For this same view object, it is a
   * new row sharing the entities. For the same view definition, it is a blank instance over the
   * same entity array. Otherwise each incoming entity goes to the first free slot whose entity
   * definition is a base definition of it. An entity-based view object with no matching entity
   * throws InvalidOperException.
   */
  public ViewRowImpl makeRowCopy(ViewRowImpl newRow)
  {
    ViewRowImpl rowImpl = null;
    ViewObject qRef = newRow.getViewObject();
    EntityImpl [] ents = newRow.getEntities();
    if (qRef != null && qRef == mQRef)
      rowImpl = (ViewRowImpl)createRowWithEntities(null, ents, getRowInitValues(null));
    else
    {
      int entCnt = mQRef.getEntityDefCount();
      boolean entityPresent = false;
      EntityImpl [] nents = null;
      if (((ViewObjectImpl)qRef).getViewDef() == mQRef.getViewDef())
      {
        entityPresent = true;
        nents = ents;
      }
      else
      {
        nents = new EntityImpl[entCnt];
        for (int i = 0; ents != null && i < ents.length; i++)
        {
          for (int j = 0; ents[i] != null && j < entCnt; j++)
          {
            if (nents[j] == null && mQRef.getEntityDef(j).isBaseDefFor(ents[i].getEntityDef()))
            {
              entityPresent = true;
              nents[j] = ents[i];
              break;
            }
          }
          // Each examined slot of the ents array is cleared, whether or not it was placed.
          ents[i] = null;
        }
      }
      if (entCnt > 0 && !entityPresent)
         throw new InvalidOperException(CSMessageBundle.class, "26020", null);
      if (nents == ents)
      {
        rowImpl = mQRef.getViewDef().createBlankInstance(null, nents, mQRef,
                                                         this.getQueryCollection (),
                                                         null, null, false);
      }
      else
        rowImpl = (ViewRowImpl)createRowWithEntities(null, nents, getRowInitValues(null));
    }
    if (qRef != null && this.mQRef != null)
    {
      // Calculated attribute values are copied into a new array only when both rows share a view
      // definition, so the slot layout matches.
      if (((ViewObjectImpl)qRef).getViewDef() == this.mQRef.getViewDef())
      {
        Object [] calcValues = newRow.getCalcAttrs();
        if (calcValues != null && calcValues.length > 0)
        {
          Object [] calcVals = new Object[calcValues.length];
          System.arraycopy(calcValues, 0, calcVals, 0, calcValues.length);
          rowImpl.setCalcAttrs(calcVals);
        }
      }
    }
    return rowImpl;
  }

  /**
   * When the row set is association consistent, the row already belongs to this collection and its
   * post state is not 3, an earlier new-row entry of the same row is removed first. If that entry
   * sat before index, index drops by one: a row at 2 inserted at 5 ends up at 4. In range paging,
   * the returned index is shifted by the page start.
   */
  int insertViewRowAt(int index, ViewRowImpl rowImpl)
  {
    if (this.isAssociationConsistent() && rowImpl.getQueryCollection() == mQC &&
        rowImpl.getPostState() != 3)
    {
      // detect and remove an already inserted row
      int ri = mQC.removeNewViewRow(rowImpl);
      if (ri > -1 && index > ri)
        index--;
    }
    this.insertRowAtInternal(index, rowImpl, true, true);
    return !this.isRangePaging () ? index : index + mQC.mPageStart;
  }
  
  /**
   * Returns the row that was actually inserted, which is a copy when the row came from another
   * collection; findByKey and findByViewCriteria keep this returned row.
   */
  Row insertRowAtInternal(int index, Row row, boolean queryStateChanged,
                          boolean notifyListeners)
  {
    mHasStateToPassivate = true;
    ViewRowImpl rowImpl = (ViewRowImpl)row;
    ensureStorage();
    if (rowImpl.getQueryCollection() != mQC)
      row = makeRowCopy(rowImpl);
    // A row set that has not been executed is executed first when the index lies beyond the
    // fetched rows or the max fetch size is 0.
    if (!isExecuted())
    {
      if (index > mQC.getFetchedRowCount() || mQRef.getMaxFetchSize() == 0)
        this.execute(false, false);
    }
    // In forward-only mode, only add when listeners are to be notified.
    if (!isForwardOnly() || notifyListeners)
      mQC.add(index, row, queryStateChanged, notifyListeners);

    // For internal view objects with passivation on, the post states of the insert-participant
    // entities decide tracking: -1 sets modifyEntity, 0 sets newEntity. No participants, or no
    // entities, counts as new.
    if (isPassivationEnabled() && mQRef.isInternal())
    {
      ViewRowImpl vrow = (ViewRowImpl)row;
      int []indices = getViewObjectImpl().getInsertParticipants();
      EntityImpl []ents = vrow.getEntities();
      boolean newEntity = false;
      boolean modifyEntity = false;
      if ( indices != null && ents != null && indices.length > 0)
      {
        for (int i = 0; i < indices.length; i++)
        {
          if (ents.length > indices[i] && ents[indices[i]] != null)
          {
            Entity ent = ents[indices[i]];
            switch (ent.getPostState())
            {
              case -1:
                modifyEntity = true;
                break;
              case 0:
                newEntity = true;
                break;
              default:
                break;
            }
          }
        }
      }
      else
        newEntity = true;
      if (newEntity || modifyEntity)
      {
        mQRef.addNewRowTracker(mQC, vrow, index, modifyEntity);
      }
    }
    return row;
  }

  // public RowSet API
  public void insertRowAt(int index, Row row)
  {
    this.insertViewRowAt(index, (ViewRowImpl)row);
  }

  // public RowSet API
  public void removeRowAt(int index)
  {
    mQC.remove(index);
  }
  
  // public RowSet API
  public void removeRowFromCollectionAt(int index)
  {
    mQC.removeFromCollection(index);
  }

  // public RowSet API
  public void removeRowAndRetainAt(int index)
  {
    mQC.removeAndRetain(index);
  }

  /**
   * Makes sure the collection and its column list exist before building a row.
   */
  Row createRowWithEntities(int []entMap, EntityImpl []ents, AttributeList initValues)
  {
    ensureStorage();
    return mQC.createRowWithEntities(entMap, ents, this, initValues);
  }

  public Row createAndInitRow(AttributeList initValues)
  {
    return doCreateAndInitRow(initValues);
  }

  // public RowSet API
  public Row createRow()
  {
    return doCreateAndInitRow(null);
  }

  /**
   * Under the sync lock, it replays pending state and ensures storage before the read-only check;
   * the new row gets foreign-key values from the view link or master rows through
   * getRowInitValues.
   */
  Row doCreateAndInitRow(AttributeList initValues)
  {
    synchronized (getSyncLock())
    {
      activateIteratorState(null, true);
      ensureStorage();
      if (mQRef.isReadOnly())
        throw new ReadOnlyViewObjectException(mQRef.getName());
      return createRowWithEntities(null, null, getRowInitValues(initValues));
    }
  }

  // public RowSet API
  public int getRowCount()
  {
    synchronized (getSyncLock())
    {
      if (!isExecuted())
        this.execute(false, false);
      return mQC == null ? 0 : mQC.getRowCount();
    }
  }
  
  public int getEstimatedRangePageCount()
  {
    return this.getDefaultRowSetIterator ().getEstimatedRangePageCount();
  }
  
  // public RowSet API
  public long getEstimatedRowCount()
  {
    if (mQC == null)
    {
      RowFilter rf = getRowFilter(null);
      initQueryCollection(false, rf);
      mQRef.updateQueryCollectionCache(mQC, rf, true);
    }
    return mQC.getEstimatedRowCount(this, null);
  }

  // public RowSet API
  public long getDetailEstimatedRowCount(Row []masterRows)
  {
    synchronized (getSyncLock())
    {
      RowFilter rf = getRowFilter(masterRows);
      QueryCollection rc = mQRef.getCachedQueryCollection(rf);
      if (rc == null)
      {
        rc = new QueryCollection(this);
        rc.setAssociationConsistent(this.isAssociationConsistent());
        rc.setRowFilter(rf, mExecuteUserParams.size());
        mQRef.updateQueryCollectionCache(rc, rf, false);
      }
      return rc.getEstimatedRowCount(this, masterRows);
    }
  }

  /**
   * Without a given master, it attaches the default iterator of each view link source that targets
   * this view object. A failure on one link is printed and skipped so the remaining links still
   * get set up.
   */
  private void initMasterViews(RowSetIterator masterRSI)
  {
    if (masterRSI != null)
      this.setMasterRowSetIterator(masterRSI); // Setup only the link that's passed in
    else
    {
      ViewLink[] vLinks = mQRef.getViewLinks();
      // Setup all the link instances that this view has to other views
      for (int i = 0; i < vLinks.length; i++)
      {
        if (vLinks[i].getDestination() == mQRef)
        {
          try
          {
            this.setMasterRowSetIterator(((ViewObjectImpl)vLinks[i].getSource()).
                 getDefaultRowSet().getDefaultRowSetIterator());
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
  }

  void refresh(boolean notifyFirst, boolean notifySecond)
  {
    this.getDefaultRowSetIterator().refresh(notifyFirst, notifySecond);
  }

  /**
   * Runs up to three passes over all iterators, so every iterator finishes one phase before any
   * starts the next. Only the third pass may notify listeners. The guard makes repeated calls
   * no-ops until mNotifiedRefresh is cleared.
   */
  void notifyRefresh(boolean notifyFirst, boolean notifySecond,
                     boolean notifyThird, boolean notifyListeners, Row []masterRows)
  {
    if (mNotifiedRefresh)
      return;
    mNotifiedRefresh = true;
    int i;
    if (notifyFirst)
    {
      for (i = 0; i < mViews.size(); i++)
        ((ViewRowSetIteratorImpl)mViews.get(i)).refresh(true, false, false, false, masterRows);
    }
    if (notifySecond)
    {
      for (i = 0; i < mViews.size(); i++)
        ((ViewRowSetIteratorImpl)mViews.get(i)).refresh(false, true, false, false, masterRows);
    }

    if (notifyThird)
    {
      for (i = 0; i < mViews.size(); i++)
        ((ViewRowSetIteratorImpl)mViews.get(i)).refresh(false, false, true, notifyListeners, masterRows);
    }
  }

  public RowSetIterator[] getMasterRowSetIterators()
  {
    ArrayList mv = this.getMasterViewRowSetIteratorsList();
    RowSetIterator[] result = new RowSetIterator[mv.size()];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = ((ViewRowSetIteratorImpl)mv.get(i)).getRowSetIterator();
    }
    return result;
  }

  // ApplicationModule
  public ApplicationModule getApplicationModule()
  {
    return getViewObjectImpl().getApplicationModule();
  }

  public ViewObject getViewObject()
  {
    return getViewObjectImpl();
  }

  /**
   * The default row set answers with its view object, which stands for it in the public API; any
   * other row set answers with itself.
   */
  public RowSet getRowSet()
  {
    if (mIsDefaultRS)
    {
      return getViewObjectImpl().getRowSet();
    }
    return this;
  }

  public RowSetIterator getRowSetIterator()
  {
    if (mIsDefaultRS)
    {
      return getViewObjectImpl().getRowSetIterator();
    }
    return this;
  }
  
  /**
   * These state calls return null or do nothing when there is no default iterator, instead of
   * creating one.
   */
  public Object[] getRowFilterValues()
  {
    if (mDefaultView == null)
      return null;
    else
      return this.getDefaultRowSetIterator().getRowFilterValues();
  }
  
  public void setRowFilterValues(Object[] params)
  {
    if (mDefaultView != null)
      this.getDefaultRowSetIterator().setRowFilterValues(params);
  }
  
  public SvcMsgIteratorState getCliIteratorState()
  {
    return null;
  }
  
  public void prepareForBatchMode(SvcMsgIteratorState iterState, boolean forInsert)
  {
    if (mDefaultView != null)
      this.getDefaultRowSetIterator().prepareForBatchMode(iterState, forInsert);
  }
  
  // Range paging APIs that delegate to the default rowset iterator 
  
  public int setRangeSize(int size)
  {
    return this.getDefaultRowSetIterator().setRangeSize(size);
  }

  /**
   * Without a default iterator the range size reads as 1 and the range start as -1.
   */
  public int getRangeSize()
  {
    if (mDefaultView == null)
    {
      return 1;
    }
    else
    {
      return this.getDefaultRowSetIterator().getRangeSize();
    }
  }

  public int getRangeStart()
  {
    if (mDefaultView == null)
    {
      return -1;
    }
    else
    {
      return this.getDefaultRowSetIterator().getRangeStart();
    }
  }

  public int setRangeStart(int start)
  {
    return this.getDefaultRowSetIterator().setRangeStart(start);
  }

  public int scrollRange(int distance)
  {
    return this.getDefaultRowSetIterator().scrollRange(distance);
  }

  public int scrollToRangePage(int pageNumber)
  {
    return this.getDefaultRowSetIterator().scrollToRangePage(pageNumber);
  }

  public int scrollRangeTo(Row relativeRow, int relativeIndex)
  {
    return this.getDefaultRowSetIterator().scrollRangeTo(relativeRow, relativeIndex);
  }

  public Row[] getAllRowsInRange()
  {
    return this.getDefaultRowSetIterator().getAllRowsInRange();
  }

  public Row[] getNextRangeSet()
  {
    return this.getDefaultRowSetIterator().getNextRangeSet();
  }

  public Row[] getPreviousRangeSet()
  {
    return this.getDefaultRowSetIterator().getPreviousRangeSet();
  }

  public Enumeration enumerateRowsInRange()
  {
    synchronized (getSyncLock())
    {
      return this.getDefaultRowSetIterator().enumerateRowsInRange ();
    }
  }

  public int getFetchedRowCount()
  {
    return this.getDefaultRowSetIterator().getFetchedRowCount();
  }

  public boolean isRangeAtBottom()
  {
    return this.getDefaultRowSetIterator().isRangeAtBottom ();
  }

  public boolean isRangeAtTop()
  {
    return this.getDefaultRowSetIterator().isRangeAtTop ();
  }

  public void insertRow(Row row)
  {
    this.getDefaultRowSetIterator().insertRow(row);
  }

  public void insertRowAtRangeIndex(int rangeIndex, Row row)
  {
    this.getDefaultRowSetIterator().insertRowAtRangeIndex(rangeIndex, row);
  }

  /**
   * The handle must be an Integer row id; a missing collection throws RowNotFoundException, while
   * an unknown id returns null.
   */
  public Row getRowFromHandle(Object handle)
  {
    Row row = null;
    synchronized (getSyncLock())
    {
      QueryCollection rc = getQueryCollection();
      if (rc == null)
        throw new RowNotFoundException(this, handle);
      ViewRowStorage rowStorage = rc.getRowStorageFromId(((Integer)handle).intValue());
      if (rowStorage != null)
        row = rowStorage.getRowImpl();
    }
    return row;
  }
  
  public void removeRowHandle(Object handle)
  {
    // TODO:NOT IMPLEMENTED
  }

  /**
   * Tries three lookups in turn: the handle, when the key's signature matches the view object's; a
   * scan of rows already fetched; and, after executing if needed, a scan through getRow, which
   * reads the collection until it returns null.
   */
  public Row getRow(Key key)
  {
    if (key != null)
    {
      Object handle = key.getRowHandle();
      // We need to validate the signature first, because the handle contains a
      // rowIndex and we don't want to do a reverse lookup of an invalid handle
      if (handle != null &&
          (mQRef.getSignature() == key.getSignature()))
      {
        Row row = getRowFromHandle(handle);
        if (row != null && key.equals(row.getKey()))
        {
          return row; // return the found row
        }
      }
    }
    // getFetchedRowCount goes through the default iterator and therefore creates it if absent.
    if (getFetchedRowCount() > 0)
    {
      Row row;
      int i = 0;
      while ((row = getRow(i)) != null)
      {
        if (row.getKey().equals(key))
        {
          return row;
        }
        i++;
      }
    }
    if (!isExecuted())
      synchronized (getSyncLock())
      {
        execute(false, false);
      }

    Row row;
    int i = 0;
    while ((row = getRow(i)) != null)
    {
      if (row.getKey().equals(key))
      {
        return row;
      }
      i++;
    }
    return null;
  }

  public int getRangeIndexOf(Row row)
  {
    return this.getDefaultRowSetIterator().getRangeIndexOf(row);
  }

  public void removeCurrentRow()
  {
    this.getDefaultRowSetIterator().removeCurrentRow();
  }
  
  public void removeCurrentRowFromCollection()
  {
    this.getDefaultRowSetIterator().removeCurrentRowFromCollection();
  }

  public Row removeCurrentRowAndRetain()
  {
    return this.getDefaultRowSetIterator().removeCurrentRowAndRetain();
  }

  public void setRowValidation(boolean validate)
  {
    this.getDefaultRowSetIterator().setRowValidation(validate);
  }

  public boolean isRowValidation()
  {
    return this.getDefaultRowSetIterator().isRowValidation();
  }

  public boolean setCurrentRow(Row row)
  {
    return this.getDefaultRowSetIterator().setCurrentRow(row);
  }

  public boolean setCurrentRowAtRangeIndex(int rangeIndex)
  {
    return this.getDefaultRowSetIterator().setCurrentRowAtRangeIndex(rangeIndex);
  }

  public Row getCurrentRow()
  {
    return this.getDefaultRowSetIterator().getCurrentRow();
  }

  public int getCurrentRowIndex()
  {
    return this.getDefaultRowSetIterator().getCurrentRowIndex();
  }

  public int getCurrentRowSlot()
  {
    return this.getDefaultRowSetIterator().getCurrentRowSlot ();
  }
  
  public int getIterMode()
  {
    return this.getDefaultRowSetIterator().getIterMode();
  }

  public void setIterMode(int mode)
  {
    this.getDefaultRowSetIterator().setIterMode(mode);
  }
  
  public boolean hasNext()
  {
    return this.getDefaultRowSetIterator().hasNext();
  }

  public boolean hasPrevious()
  {
    return this.getDefaultRowSetIterator().hasPrevious();
  }
  
  public Row first()
  {
    return this.getDefaultRowSetIterator().first();
  }

  public Row last()
  {
    return this.getDefaultRowSetIterator().last();
  }
  
  public Row next()
  {
    return this.getDefaultRowSetIterator().next();
  }

  public Row previous()
  {
    return this.getDefaultRowSetIterator().previous();
  }
  
  public void reset()
  {
    this.getDefaultRowSetIterator().reset();
  }

  public RowSet[] getDetailRowSets()
  {
    return ((mDefaultView != null) ? this.getDefaultRowSetIterator ().getDetailRowSets () :
                                     new RowSet[0]);
  }

  public RowSet createDetailRowSet(String viewLinkName, String rowSetName)
  {
    return this.getDefaultRowSetIterator().createDetailRowSet(viewLinkName, rowSetName);
  }

  /**
   * Changes only when the mode differs. It throws if more than one iterator exists, forces a range
   * size of 1 for forward-only access, resets execution and announces the change to iterators.
   */
  public void setForwardOnly(boolean mode)
  {
    if (this.isForwardOnly() != mode)
    {
      if (mViews.size() > 1)
        throw new InvalidOperException(CSMessageBundle.class,
                                       "25011",
                                       new Object[]{getName()});
      if (mode)
        setRangeSize(1);
      mAccessMode = (byte)(mode ? 1 : 0);
      if (mQC != null)
        mQC.setAccessMode(mAccessMode);
      resetExecuted();
      mHasStateToPassivate = true;
      notifyRefresh(true, false, false, true, null);
    }
  }

  public final boolean isForwardOnly()
  {
    return (mAccessMode == 1);
  }

  public final boolean isRangePaging()
  {
    return (mAccessMode == 2 ||
            mAccessMode == 3);
  }

  public final boolean isScrollable()
  {
    return (this.mAccessMode == 0);
  }

  public final byte getAccessMode()
  {
    return this.mAccessMode;
  }

  /**
   * Throws if more than one iterator exists. Moving into or out of range paging clears the view
   * object's cache and statements and builds a new collection with the current filter; other
   * changes just update the collection's mode. In every case the row set becomes unexecuted.
   */
  public void setAccessMode(byte accessMode)
  {
    if (this.mAccessMode != accessMode)
    {
      boolean isRP = this.isRangePaging();
      if (mViews.size() > 1)
        throw new InvalidOperException(CSMessageBundle.class,
                                       "25011",
                                       new Object[]{getName()});
      this.mAccessMode = accessMode;
      if (this.mQC != null)
      {
        boolean isRP_NEW = this.isRangePaging();
        if (isRP != isRP_NEW)
        {
          mQRef.clearQueryCollectionCache();
          mQRef.closeStatements();
          // Reuse the row filter of the current query collection.
          initQueryCollection(true, mQC.getRowFilter());
        }
        else
          this.mQC.setAccessMode(this.mAccessMode);
      }  
      this.resetExecuted();
      this.mHasStateToPassivate = true;
      notifyRefresh(true, false, false, true, null);
    }
  }

  public byte getViewLinkMode ()
  {
    return mViewLinkMode;
  }
  
  /**
   * CONSISTENT is ignored with a warning when the view object has no entities; otherwise the
   * collection receives the resulting consistency flag, which for DEFAULT comes from the view
   * object.
   */
  public void setViewLinkMode(byte viewLinkMode)
  {
    if (viewLinkMode == VIEWLINK_MODE_CONSISTENT &&
        this.mQRef.getEntityDefCount() == 0)
    {
      Diagnostic.println ("Warning! Ignore setting ViewLink mode on non-entity collection.");
      return;
    }
    mHasStateToPassivate = true;
    mViewLinkMode = viewLinkMode;
    if(this.getQueryCollection() != null)
      this.getQueryCollection().setAssociationConsistent(this.isAssociationConsistent());
  }

  public void setAssociationConsistent(boolean associationConsistent)
  {
    if (associationConsistent && this.mQRef.getEntityDefCount() == 0)
    {
      Diagnostic.println ("Warning! Ignore setting Association Consistent on non-entity collection.");
      return;
    }
    mHasStateToPassivate = true;
    mViewLinkMode = associationConsistent ? VIEWLINK_MODE_CONSISTENT:VIEWLINK_MODE_INCONSISTENT;
    if (this.getQueryCollection() != null)
      this.getQueryCollection().setAssociationConsistent(associationConsistent);
  }

  public final boolean isMaxFetchSizeExceeded()
  {
    boolean isExceeded = false;
    if (this.getQueryCollection() != null)
      isExceeded = this.getQueryCollection().isMaxFetchSizeExceeded();
    return isExceeded;
  }

  public boolean isFetchComplete()
  {
    boolean isFetchComplete = false;
    if (this.getQueryCollection() != null)
      isFetchComplete = this.getQueryCollection().isFetchComplete();
    return isFetchComplete;
  }

  /**
   * Forward-only access is never consistent. DEFAULT asks the view object; otherwise only
   * CONSISTENT gives true.
   */
  public boolean isAssociationConsistent()
  {
    return (mAccessMode == 1)? false : 
           (mViewLinkMode == VIEWLINK_MODE_DEFAULT) ? mQRef.isDefaultAssocConsistent () :
           (mViewLinkMode == VIEWLINK_MODE_CONSISTENT);
  }
  
  /**
   * Drops the collection reference without removing it from the view object's cache.
   */
  void resetQC()
  {
    this.resetExecuted();
    mQC = null;
  }
  
  /**
   * Each iterator is refreshed and then told it was reset.
   */
  void resetIterators()
  {
    for (int i = 0; i < mViews.size(); i++)
    {
      ViewRowSetIteratorImpl vrsi = (ViewRowSetIteratorImpl)mViews.get(i);
      vrsi.refresh(true, false);
      vrsi.notifyIteratorReset();
    }
  }

  public int getRowCountInRange()
  {
    return this.getDefaultRowSetIterator().getRowCountInRange();
  }

  /**
   * Rebuilds mWhereParams from variables, then overwrites positions with the given values. A null
   * entry still overwrites its slot. In named binding style, value i is stored under the name
   * String(i + 1).
   */
  public void setWhereClauseParams(Object[] params)
  {
    mHasStateToPassivate = true;
    mParamsChanged = true;
    mUserParams.clear();
    mWhereParams.clear();
    this.getWhereClauseParamsFromVars();
    if (params != null)
      for (int i = 0; i < params.length; i++)
        setWhereClauseParam(i, params[i]);
  }
  
  /**
   * With executeOnly, only the execute snapshot changes. Otherwise the current values and both the
   * user and where lists become copies of the same list.
   */
  public void setExecuteParameters(Object[] userParams,
                                   Object []paramValues,
                                   boolean executeOnly)
  {
    if (mExecuteUserParams != null)
      mExecuteUserParams.clear();
    else
      mExecuteUserParams =
          new ArrayList(userParams != null && userParams.length > 0 ?
                        userParams.length : 2);      
    if (userParams != null)
    {
      for (int i = 0; i < userParams.length; i++)
          mExecuteUserParams.add(userParams[i]);
    }      
    this.mExecuteParamValues = paramValues;
    if (!executeOnly)
    {
      mParamValues = paramValues;
      mUserParams = (ArrayList)mExecuteUserParams.clone();
      mWhereParams = (ArrayList)mExecuteUserParams.clone();
    }
  }
  
  /**
   * Grows mUserParams to paramIndex + 1 entries when needed, then records the value for later
   * replay.
   */
  public void setWhereClauseParam(int paramIndex, Object value)
  {
    if (paramIndex >= mUserParams.size())
      JboEnvUtil.setSizeInArrayList(mUserParams, paramIndex + 1);
    mUserParams.set(paramIndex, value);
    doSetWhereClauseParam(paramIndex, null, value);
  }
  
  /**
   * Named binding style 2 stores {name, value} pairs. A missing name becomes the one-based
   * position, so index 0 gives "1". An existing pair with that name is replaced; otherwise the
   * pair is appended. The positional style grows the list to paramIndex + 1 entries and sets the
   * slot.
   */
  void doSetWhereClauseParam(int paramIndex, String name, Object value)
  {
    mHasStateToPassivate = true;
    mParamsChanged = true;
    if (getViewObjectImpl ().getBindingStyle () == 2)
    {
      int foundIndex = -1;
      // if no name has be passed in generate one
      if (name == null)
      {
        name = Integer.toString (paramIndex+1);
      }
      // try to find an existing setting
      for (int i = 0; i < mWhereParams.size (); i++)
      {
        Object[] namedParam = (Object[])mWhereParams.get (i);
        if (namedParam != null && name.equals (namedParam[0]))
        {
          foundIndex = i;
          break;
        }
      }
      if (foundIndex >= 0)
      {
        // replace the value for an existing name
        mWhereParams.set (foundIndex, new Object[] { name, value });
      }
      else
      {
        // add a new name/value pair at the end
        mWhereParams.add (new Object[] { name, value });
      }
    }
    else
    {
      // positional case
      if (paramIndex >= mWhereParams.size())
        JboEnvUtil.setSizeInArrayList(mWhereParams, paramIndex + 1);
      mWhereParams.set(paramIndex, value);
    }
  }
  
  /**
   * toArray makes its copy before setWhereClauseParams clears mUserParams, so the earlier values
   * survive the rebuild.
   */
  public void refreshWhereClauseParams()
  {
    // simply reset to the values set most recently
    this.setWhereClauseParams (this.mUserParams.toArray ());
  }
  
  // Bind Variables on where clause
  
  public void defineNamedWhereClauseParam(String name, Object def, int [] positions)
  {
    VariableValueManager varMgr = this.getViewObjectImpl().ensureVariableManager();
    Variable var = varMgr.lookupVariable(name);
    boolean created = false;
    if (var != null)
    {
      // Found existing variable with the same name.

      if (var.getVariableManager().getVarMgrOwner() != this.getViewObjectImpl())
      {
        // This is an inherited variable from earlier in the chain... Create a new var of the same name!
        var = null;
      }
      else
      {
        // Variable exists in this var mgr. So we simply update it.
        String vKind = var.getVariableKind();
        if (vKind != null && !vKind.equals("where"))
          throw new InvalidParamException(CSMessageBundle.class,
                                       "25064",
                                       new Object[]{this.getName(), name, vKind});
        if(vKind==null)
          var.setVariableKind("where");
        var.setExtendedData(positions);
        var.setDefaultValue(def);
      }
      created = true;
    }
    if (var == null)
    {
      var = varMgr.addVariable(name);
      var.setVariableKind("where");
      var.setExtendedData(positions);  
      var.setDefaultValue(def);
    }
    if (created)
    {
      this.refreshWhereClauseParams();
    }
    else
    {
      this.convertNamedWhereClauseParam(var, def);
    }
  }
  
  /**
   * Only a where-kind variable owned by this view object may be removed; other owners or kinds
   * throw, and a missing manager throws NoDefException. The parameters are rebuilt afterwards.
   */
  public void removeNamedWhereClauseParam(String name)
  {
    VariableValueManager varMgr = this.getViewObjectImpl().getVariableManager();
    if (varMgr == null)
      throw new NoDefException (132, name, this.getName ());
    Variable var = varMgr.findVariable(name);
    VariableManager mgr = var.getVariableManager(); // get var mgr for found var
    VariableManagerOwner owner = mgr.getVarMgrOwner();
    // this removes the variable completely from this viewobject only.
    // you can only remove a variable defined on this viewobject  
    if (owner != this.getViewObjectImpl())
      throw new InvalidOperException(CSMessageBundle.class,
                                     "25065",
                                     new Object[]{name, this.getViewObjectImpl().getName (), owner.getClass().getName ()});
    String vKind = var.getVariableKind();
    if (!("where".equals(vKind)))
      throw new InvalidParamException(CSMessageBundle.class,
                                   "25064",
                                   new Object[]{this.getName(), name, vKind});
    mgr.removeVariable(name); // remove variable found on specific var mgr
    this.refreshWhereClauseParams ();
  }
  
  /**
   * Reads through the row set's own manager, which chains to the view object's, and throws unless
   * the variable is of kind "where".
   */
  public Object getNamedWhereClauseParam(String name)
  {
  	VariableValueManager varMgr = this.ensureVariableManager();
  	Variable var = varMgr.findVariable(name);
  	String vKind = var.getVariableKind();
  	if (vKind != null && vKind.equals("where"))
    {
      return varMgr.getVariableValue(var);
    }
    throw new InvalidParamException(CSMessageBundle.class,
              "25064",
              new Object[]{this.getName(), name, vKind});
  }
  
  /**
   * Writes into the row set's own manager, so the value shadows the view object's for this row set
   * only; non-where variables throw.
   */
  public void setNamedWhereClauseParam(String name, Object value)
  {
    VariableValueManager varMgr = this.ensureVariableManager();
    Variable var = varMgr.findVariable(name);
    String vKind = var.getVariableKind();
    if (vKind != null && vKind.equals("where"))
    {
      varMgr.setVariableValue(var, value);
    }
    else
    {
      throw new InvalidParamException(CSMessageBundle.class,
                   "25064",
                   new Object[]{this.getName(), name, vKind});
    }
  }

  /**
   * convertNamedWhereClauseParam ignores WhereClauseParamNoValue, so during the rebuild this
   * variable supplies no value.
   */
  public void skipNamedWhereClauseParam(String name)
  {
    this.setNamedWhereClauseParam(name, new WhereClauseParamNoValue());
    this.refreshWhereClauseParams();
  }

  // RowSet API
  public Object[] getWhereClauseParams()
  {
    // Callers get a copy, so changing it does not affect the bound parameters.
    return this.getWhereClauseParamArray().toArray();  // toArray creates a copy
  }
  
  private final ArrayList getWhereClauseParamArray()
  {
    return mWhereParams;
  }
  
  /**
   * Named style stores one pair under the variable's name. Positional style writes the value into
   * every listed position, so positions {0, 2} fill slots 0 and 2, and a variable with no
   * positions throws InvalidOperException.
   */
  private final void convertNamedWhereClauseParam(Variable var, Object value)
  {
    if (value instanceof WhereClauseParamNoValue)
      return;
    int [] positions = (int [])var.getExtendedData();
    if (this.getViewObjectImpl ().getBindingStyle () == 2)
    {
      doSetWhereClauseParam(-1, var.getName(), value);      
    }
    else
    {
      if (positions != null && positions.length > 0)
      {
        for (int i = 0; i < positions.length; i++)
        {
          doSetWhereClauseParam(positions[i], null, value);                  
        }
      }
      else
        // throw exception that the where clause params for this var were not defined correctly
        throw new InvalidOperException(CSMessageBundle.class,
                                       "25070",
                                       new Object[]{var.getName()});      
    }    
  }
  
  /**
   * Managers are chained, so several variables may share a name; only the first one returned for
   * each name is applied, which lets the nearer definition win. Raw values are converted into
   * mWhereParams.
   */
  private final void getWhereClauseParamsFromVars()
  {
  	if (this.hasVariables())
    {
  	  VariableValueManager varMgr = this.ensureVariableManager();
  	  if (varMgr != null)
      {
  	    Variable[] vars = varMgr.getVariablesOfKind("where");
  	    HashMap seen = null;
  	    for (int j = 0, n = vars.length; j < n; j++)
  	    {
  	      Variable v = vars[j];
  	      // apply only the first variable found for each name
  	      if (seen == null)
  	        seen = new HashMap(n);
  	      else if (seen.get(v.getName()) != null)
  	        continue;
  	      this.convertNamedWhereClauseParam(v, varMgr.getVariableValueRaw(v, true));
  	      seen.put(v.getName(), v);
  	    }
  	  }
    }
  }

  // public RowSet API
  public Object[] getParametersAsStorageTypes()
  {
    return getParametersAsStorageTypes (null);
  }

  public Object[] getParametersAsStorageTypes(Row []whereMasterRows)
  {
    return getParametersAsStorageTypes(whereMasterRows, false, false);
  }
  
  /**
   * Converts each parameter to its storage type through the SQL builder. In named style the value
   * slot of each pair is converted in place; user pairs are the same arrays held in the parameter
   * lists, so those stored pairs change too.
   */
  private Object[] getParametersAsStorageTypes(Row []whereMasterRows, 
                                               boolean useExecuteParams,
                                               boolean skipMasterValues)
  {
    Object []params = this.getParameters(true, whereMasterRows,
                                         useExecuteParams, skipMasterValues);
    if(params!=null)
    {
      SQLBuilder builder = this.mQRef.getSQLBuilder();
      boolean namedWhereClauseParams = this.getViewObjectImpl ().getBindingStyle () == 2;
      for(int i = 0; i < params.length; i++)
        if(namedWhereClauseParams)
        {
          Object[] param = (Object[])params[i];
          if (param != null)
          {
            param[1] = builder.convertValueToStorageType(param[1]);
          }
        }
        else
          params[i] = builder.convertValueToStorageType(params[i]);
    }
    return params;
  }

  /**
   * Reads straight from the collection, which may fetch; null when there is no collection.
   */
  public Row getRow(int index)
  {
    QueryCollection qc = getQueryCollection();
    return (qc != null) ? (Row)qc.get(index) : null;
  }

  public Row getRowAtRangeIndex(int index)
  {
    return this.getDefaultRowSetIterator().getRowAtRangeIndex(index);
  }

  /**
   * Accepts an iterator, a row set or a view object and dumps the cache of the row set behind it;
   * other types do nothing.
   */
  public static void dumpViewRowCache(RowSetIterator iterator, Writer out)
  {
    ViewRowSetImpl rowSetImpl = null;
    if (iterator instanceof ViewRowSetIteratorImpl)
      rowSetImpl = ((ViewRowSetIteratorImpl)iterator).getRowSetImpl();
    else if (iterator instanceof ViewRowSetImpl)
      rowSetImpl = (ViewRowSetImpl)iterator;
    else if (iterator instanceof ViewObjectImpl)
      rowSetImpl = ((ViewObjectImpl)iterator).getDefaultRowSet();
    if (rowSetImpl != null)
      rowSetImpl.getQueryCollection().dumpViewRowCache(out);
  }

  protected Row[] getRows(EntityImpl e)
  {
    return this.getQueryCollection().getRows(e);
  }

  /**
   * Searches only rows already in the collection and never queries; with no collection it returns
   * an empty array.
   */
  public Row [] findInCacheByKey(Key key, int maxRows)
  {
    key = prepKeyForFind(key);
    QueryCollection qc = getQueryCollection();
    if (qc != null)
    {
      ArrayList list = qc.findByKey (key, maxRows);
      return (Row[])list.toArray(new Row[list.size()]);
    }
    else
      return new Row[0];
  }

  public Row[] findByKey(Key key, int maxRows)
  {
    return findByKey (key, maxRows, false);
  }
  
  // public RowSet API
  public void findAndSetCurrentRowByKey(Key key, int maxRows)
  {
    this.getDefaultRowSetIterator().findAndSetCurrentRowByKey(key, maxRows);
  }

  // public RowSet API
  public Row[] findByKey(Key key, int maxRows, boolean performSearch)
  {
    return findByKey(key, maxRows, performSearch, false);
  }
  
  /**
   * Returns the key unchanged unless some value is not an instance of its attribute's Java type.
   * On the first mismatch a copy is started with the earlier values, and converted values go into
   * it. For example, key ("10", 7) with an Integer first attribute gives a new key with the
   * converted first value and 7, keeping the signature and row handle.
   */
  Key prepKeyForFind(Key key)
  {
    AttributeDef []keyAttrs = getViewObjectImpl ().getKeyAttributeDefs();
    Object []nkKeys = null;
    int n = key.getAttributeCount();
    if (keyAttrs != null)
    {
      for (int i = 0; i < keyAttrs.length && i < n; i++)
      {
        Object obj = key.getAttribute(i);
        if (obj != null && !(obj instanceof NullValue))
        {
          AttributeDef ad = keyAttrs[i];
          if (!ad.getJavaType().isInstance(obj))
          {
            if (nkKeys == null)
            {
              nkKeys = new Object[n];
              for (int k = 0; k < i; k++)
                nkKeys[k] = key.getAttribute(k);
            }
            obj = ((AttributeDefImpl)ad).convertToJava(obj);
          }
        }
        if (nkKeys != null)
          nkKeys[i] = obj;
      }
    }
    return (nkKeys != null) ? new Key(nkKeys, key.getSignature(), key.getRowHandle()) : key;
  }

  /**
   * maxRows 0 returns no rows; -1 means no limit. A row handle with a matching signature answers
   * directly when the key is null or the row's post state is -1. Otherwise the collection is
   * searched. The database is then queried when more rows may exist: fewer than maxRows found, and
   * the fetch incomplete, a max fetch size other than -1, or forward-only access. A single exact
   * key match returns early, and errorOnMultiple disables the query.
   */
  Row [] findByKey(Key key, int maxRows, boolean retrieveRows, boolean errorOnMultiple)
  {
    key = prepKeyForFind(key);
    Row[] rows = null;
    ArrayList list = null;
    boolean isForwardOnly = this.isForwardOnly();
    if (maxRows == 0)
      return new Row[0];
    else
    {
      synchronized (getSyncLock())
      {
        if (getQueryCollection() != null)
        {
          Object handle = key.getRowHandle();
          if (handle != null)
          {
            if (mQRef.getSignature() == key.getSignature())
            {
              ViewRowImpl row = (ViewRowImpl)getRowFromHandle(handle);
              if (row != null && (key.isNull() ||
                  (row.getPostState() == -1)))
              {
                list = new ArrayList (2);
                list.add(row);
              }
            }
          }
        }
        if (list == null)
        {
          this.activateIteratorState(null, true);
          ensureStorage();
          QueryCollection qc = getQueryCollection();
          qc.prepForQuery(true);
          list = qc.findByKey(key, maxRows);
          int len = list.size();
          // Example: maxRows 3 with one cached match and an incomplete fetch queries the database
          // for more rows.
          if ((maxRows == -1 || (maxRows != -1 && len < maxRows)) &&
              (!qc.isFetchComplete() || getViewObjectImpl().getMaxFetchSize() != -1 || isForwardOnly) &&
              !errorOnMultiple)
          {
            if (len == 1)
            {
              Row row = (Row)list.get(0);
              Key rowKey = row.getKey();
              if (rowKey != null && rowKey.equals(key))
                return new Row[] { row };
            }
            if (!retrieveRows)
              rows = getViewObjectImpl().retrieveByKey(this, key, maxRows);
            else
            {
              rows = getViewObjectImpl().retrieveByKey(this, key, maxRows, retrieveRows);
            }
            int i, tot;
            int rlen = rows.length;
            ArrayList rrows = new ArrayList(rlen > 0 ? rlen : 2);
            // Rows already listed are skipped by key; new ones are appended to the collection
            // unless forward-only, given post state 1, and counted until maxRows, so 1 cached plus
            // 4 fetched with one duplicate stops at 3.
            for (i = 0; i < rlen; i++)
            {
              ViewRowImpl row = (ViewRowImpl)rows[i];
              if (!isAlreadyFound(list, row))
              {
                if (!isForwardOnly)
                {
                  row = (ViewRowImpl)insertRowAtInternal(-1, row, false, false);
                  row.setPostState((byte)1);
                }
                rrows.add(row);
                if (maxRows != -1 && ++len >= maxRows)
                  break;
              }
            }
            tot = rrows.size();
            if (tot > 0)
            {
              for (i = 0; i < tot; i++)
              {
                list.add(rrows.get(i));
              }
              // Tells the collection about the extra rows so its count covers them before a full
              // fetch.
              qc.earlyRowCount(tot);
            }
          }
        }
        return (Row[])list.toArray(new Row[list.size()]);
      }
    }
  }

  // public RowSet API
  public RowIterator findByViewCriteria(ViewCriteria vc, int maxRows, int fetchMode)
  {
    // Fetch-mode bit 1 scans the fetched rows with the criteria's cache clause. Bits 2 and 4 run a
    // temporary finder view object with that mode and a range of maxRows, and its rows are merged
    // in with duplicate keys excluded. The result is a new row set holding the matches, or null
    // when maxRows is 0 or nothing matched.
    ViewRowSetImpl outRs = null;
    if (maxRows == 0)
      return null;

    synchronized (getSyncLock())
    {
      ViewObjectImpl rowsRef = null;
      activateIteratorState(null, true);
      ensureStorage(); // make sure that attribute lists are valid
      int vcMode = vc.getCriteriaMode();
      // Initial list capacity: maxRows 250 gives 100, 7 gives 7, and 0 or less gives 10.
      int fetchSize = (maxRows > 0) ? (maxRows > 100 ? 100 : maxRows) : 10;
      ArrayList dstList = new ArrayList(fetchSize);
      ViewObjectImpl queryRef = getViewObjectImpl();
      try
      {
        // Cache mode is added so the criteria can yield a clause for in-memory matching; the
        // finally block restores the caller's mode and removes the finder view object even on
        // failure.
        vc.setCriteriaMode(ViewCriteria.CRITERIA_MODE_CACHE | vcMode); // temporarily set cache mode on viewcriteria
        boolean forwardOnly = isForwardOnly();
        QueryCollection qc = getQueryCollection();
        int cnt, i;
        // need to find matching rows in current RowSetIterator
        // and include in the new RowIterator and must not cause
        // query execution  
        if ((fetchMode & 1) != 0)
        {
          String viewCriteriaClause =
                 getViewObjectImpl().buildViewCriteriaClauses(vc).getClauseForCache();
          // A criteria with no cache clause matches every fetched row.
          RowMatch rowMatch = (viewCriteriaClause != null) ? new RowMatch(viewCriteriaClause) : null;
          for (i = 0, cnt = qc.getFetchedRowCount(); i < cnt; i++)
          {
            ViewRowImpl cr = (ViewRowImpl)this.getRow(i);
            if(rowMatch == null || rowMatch.rowQualifies(cr))
              dstList.add(cr);
          }
        }
        cnt = dstList.size();
        if ((fetchMode & 2) != 0 || 
            (fetchMode & 4) != 0)
        {
          // need to do a query to look for rows but track rows encountered and exclude
          rowsRef = queryRef.createFinderVO("_findByVC_");
          rowsRef.setQueryMode(fetchMode);
          rowsRef.setRangeSize(maxRows);
          rowsRef.applyViewCriteria(vc);
          Row[] filteredRows = rowsRef.getAllRowsInRange();
          int rlen = filteredRows.length;
          ArrayList tmpList = new ArrayList((rlen > 0) ? rlen : 2);
          for (int cl = 0; cl < filteredRows.length; cl++)
          {
            ViewRowImpl row = (ViewRowImpl)filteredRows[cl];
            if (!isAlreadyFound(dstList, row))
            {
              // Matching rows enter this collection as well, unless forward-only, so they can be
              // navigated from this row set later.
              if (!forwardOnly)
              {
                row = (ViewRowImpl)insertRowAtInternal(-1, row, false, false);
                row.setPostState((byte)1);
              }
              tmpList.add(row);
              if (maxRows != -1 && ++cnt >= maxRows)
                break;
            }
          }
          int ctr = tmpList.size();
          if (ctr > 0)
          {
            for (i = 0; i < ctr; i++)
              dstList.add(tmpList.get(i));
            qc.earlyRowCount(ctr);
          }
        }
      }
      finally
      {
        vc.setCriteriaMode(vcMode); // reset to old criteria mode
        if (rowsRef != null)
          rowsRef.remove();
      }
      if (dstList.size() > 0)
      {
        outRs = (ViewRowSetImpl)queryRef.createRowSet(null);
        outRs.setExecuted(); // avoid infinite call back
        // The new row set is already marked executed, and its collection is marked executed and
        // fetch-complete before rows go in, so inserting them runs no query.
        outRs.initQueryCollection(true, this.getRowFilter(null));
        QueryCollection newQC = outRs.getQueryCollection();
        newQC.setFetchComplete(true);
        newQC.setExecuted(true);
        for (int i = 0; i < dstList.size(); i++)
        {
          outRs.insertRowAtInternal(i, (Row)dstList.get(i), false, true);  // ensure the rows are inserted non flagged new
        }
        outRs.first();
        // Range size -1 exposes all found rows in a single range.
        outRs.setRangeSize(-1);
      }
    }
    return outRs;
  }

  public Key createKey(AttributeList alist)
  {
    return mQRef.createKey(alist);
  }

  public Row[] findByEntity(int entityIndex, int maxRows)
  {
    return getDefaultRowSetIterator().findByEntity(entityIndex, maxRows);
  }

  /**
   * Returns the first link from the master's view object whose destination is this view object, or
   * null.
   */
  private ViewLink findViewLinkForMasterViewRowSet(RowSetIterator master)
  {
    ViewObject src = master.getRowSet().getViewObject();
    ViewLink [] links = ((ViewObjectImpl)src).getViewLinks();
    for (int i = 0; i < links.length; i++)
    {
      if (links[i].getSource() == src && links[i].getDestination() == mQRef)
      {
        return links[i];
      }
    }
    return null;
  }

  public Object [] getParameters(boolean isExecute)
  {
    return getParameters(isExecute, null);
  }

  public Object [] getParameters(boolean isExecute, Row []whereMasterRows)
  {
    return getParameters(isExecute, whereMasterRows, false, false);
  }
  
  /**
   * Orders user where parameters first, then master values or explicit mParamValues. For example,
   * where [w0] and masters [m0, m1] give [w0, m0, m1]. For scan view objects the explicit values
   * are left out here, because getRowFilter appends them. Returns null when both parts are empty.
   */
  private Object [] getParameters(boolean isExecute,
                                 Row []whereMrows,
                                 boolean useExecuteParams,
                                 boolean skipMasterValues)
  {
    ArrayList masterParams = null;
    int pc = 0;
    Object []pVals = useExecuteParams ? this.mExecuteParamValues:this.mParamValues;
    if(pVals != null)
    {
      if (!getViewObjectImpl().isForScan())
      {
        pc = (pVals.length > 0) ? pVals.length : 0;
        masterParams = new ArrayList(pc);
        for(int i = 0; i < pc; i++)
          masterParams.add(pVals[i]);
      }
    }
    else
    {
      masterParams = getMasterKeyValues(isExecute, whereMrows, skipMasterValues);
      pc = (masterParams != null) ? masterParams.size() : 0;
    }
    ArrayList userParams = useExecuteParams ? mExecuteUserParams:getWhereClauseParamArray();
    // run over the where params
    if(pc == 0 && userParams.size() == 0)
      return null;
    Object []params = new Object[pc + userParams.size()];
    int j = 0;
    for(int i = 0; i < userParams.size(); i++)
      params[j++] = userParams.get(i);
    for(int i = 0; i < pc; i++)
      params[j++] = masterParams.get(i);
    return params;
  }
  
  /**
   * Builds one value per attribute in the view object's view-link source attribute list. The
   * master row comes from the supplied masterRows when one belongs to the link's source view
   * object, otherwise from the master iterator's current row. With doNotSetMaster, the result is
   * simply one null per attribute. Returns null when there are no masters or no attributes.
   */
  ArrayList getMasterKeyValues(boolean isExecute, Row []masterRows,
                               boolean doNotSetMaster)
  {
    ArrayList masterParams = null;
    if (mMasterViews.size() > 0)
    {
      ArrayList destAttrs = mQRef.getViewLinkSourceAttributes();
      ArrayList linksForSrcAttrs = mQRef.getViewLinksForSourceAttributes();
      ArrayList linkDestAttrs = mQRef.getViewLinkDestinationAttributes();
      if (destAttrs != null)
      {
        for (int i = 0; i < destAttrs.size(); i++)
        {
          if (doNotSetMaster)
          {
            if (masterParams == null)
              masterParams =
                    new ArrayList(destAttrs.size());
            masterParams.add(null);
          }
          else
          {
            ViewAttributeDefImpl destAttrDef =
              (ViewAttributeDefImpl)destAttrs.get(i);
            ViewLinkImpl link = (ViewLinkImpl)linksForSrcAttrs.get(i);
            Row master = null;
            if(masterRows != null)
            {
              Row row = null;
              if(link != null)
              {
                for(int j = 0; j < masterRows.length; j++)
                {
                  ViewRowImpl r = (ViewRowImpl)masterRows[j];
                  if(r != null && (r.getViewObject() == link.getSource()))
                  {
                    row = r;
                    break;
                  }
                }
              }
              if(row != null)
                master = row;
            }
            if(master == null)
            {
              int masterRSIndex = getMasterRSIIndex(i, destAttrDef.getViewDef());
              ViewRowSetIteratorImpl masterRSI = (ViewRowSetIteratorImpl)mMasterViews.get(masterRSIndex);
              master = masterRSI.getCurrentRow();
              // During execute only, a master without a current row whose row set is not executed
              // is executed, and its first row is used.
              if(master == null && mExecuteMaster && !masterRSI.getRowSetImpl().isExecuted())
              {
                masterRSI.getRowSetImpl().execute(false, false);
                master = masterRSI.first();
              }
              // Records the chosen master so the caller can pass it on to notifyRefresh.
              if(masterRows != null)
                masterRows[masterRSIndex] = master;
            }
            Object val = null;
            EntityImpl defEnt = null;
            // An attribute index of -1 means the view row lacks the attribute, so it is read from
            // the backing entity instead; any runtime failure yields null.
            if (destAttrDef.getIndex() == -1 && master != null)
            {
              if (Diagnostic.isOn())
                Diagnostic.println("ViewRowSetImpl: WARNING - Foreign key \"" +
                                   destAttrDef.getName() + "\" not found on ViewObject \"" +
                                   ((ViewRowImpl)master).getViewObject().getName() + "\"");
              try
              {
                defEnt = destAttrDef.getEntityInstance(master);
                val = defEnt.getAttribute(destAttrDef.getAttributeDefImpl().getIndex());
              }
              catch (RuntimeException e)
              {
                val = null;
              }
            }
            else
              val = master == null ? null : master.getAttribute(destAttrDef.getIndex());
            // Values are converted to the link's Java type when non-null or when executing, either
            // through the destination attribute or through the association's intersection
            // attributes.
            if (val != null || isExecute)
            {
              if (link != null)
              {
                // if there is no intersection attr the converted value need to be from ref attribute
                if (link.qoAssoc.getSourceEnd().mDBObjectName == null)
                {
                  ViewAttributeDefImpl linkDestDef =
                    (ViewAttributeDefImpl)linkDestAttrs.get(i);
                  val = linkDestDef.convertToJava(val);
                }
                else
                {
                  AttributeDefImpl [] srcIntersectAttrs =
                    link.mReversedUsage ? link.qoAssoc.getDestinationEnd().getIntersectAttrs() :
                                          link.qoAssoc.getSourceEnd().getIntersectAttrs();
                  val = srcIntersectAttrs[i].convertToJava(val);
                }
              }
            }
            if (getViewObjectImpl ().getBindingStyle () == 2)
            {
              String bindingName = getViewObjectImpl ().getViewDef ().appendBindingNameForAttr (null, destAttrDef).toString ();
              // Named binding style wraps the value as {bindingName, value} for the destination
              // attribute.
              val = new Object[] { bindingName, val };
            }
            if (masterParams == null)
              masterParams = new ArrayList(destAttrs.size());
            masterParams.add(val);
          }
        }
        return masterParams;
      }
    }
    return masterParams;
  }

  /**
   * Returns an empty list when there is no collection or no view link destination attributes.
   */
  AttributeList initForeignKeyValues(Row destRow)
  {
    ArrayList destAttrs = mQRef.getViewLinkDestinationAttributes();
    if(mQC == null || destAttrs == null || destAttrs.size() == 0)
      return new AttributeListImpl();
    return initForeignKeyValues(destRow, destAttrs, getRowInitValues(null));
  }

  /**
   * Assumes the i-th value in destVals belongs to the i-th destination attribute. Each value is
   * written into the attribute's entity, or into the row for non-zero kinds without an entity, and
   * marked changed. Reference entities are then refreshed, and a missing referenced row is
   * ignored.
   */
  AttributeList initForeignKeyValues(Row destRow, ArrayList destAttrs, AttributeList destVals)
  {
    int len;
    if(destVals != null && (len = destVals.getAttributeCount()) > 0)
    {
      ViewAttributeDefImpl [] attrDefs = new ViewAttributeDefImpl[mQRef.getAttributeCount()];
      int i = 0;
      for(int tot = len; i < tot; i++)
      {
        Object val = destVals.getAttribute(i);
        ViewAttributeDefImpl destAttrDef =
          (ViewAttributeDefImpl)destAttrs.get(i);
        EntityImpl eimpl = destAttrDef.getEntityInstance(destRow);
        if(eimpl != null)
        {
          val = destAttrDef.convertToJava(val);
          eimpl.populateAttributeAsChanged(destAttrDef.mAttrDesc.mIndex, val);
        }
        else if (destAttrDef.mKind != 0)
        {
          ((ViewRowImpl)destRow).populateAttributeAsChanged(destAttrDef.mIndex,
                                           destAttrDef.convertToJava(val));
        }
        attrDefs[i] = destAttrDef;
      }
      try
      {
        mQRef.updateReferenceEntities(null, null, len, null, attrDefs, new Row[] {destRow} ,true);
      }
      catch(RowNotFoundException rfe){
      }
    }
    return destVals;
  }

  /**
   * Fills initial values for a new row without overwriting values the caller set. Finder views
   * whose first link comes from an entity association get nothing. View-link accessor row sets
   * take the last N row filter values for N destination attributes, so three filter values and two
   * attributes use indices 1 and 2. Master-linked attributes come from the row filter when the row
   * set is owned by the collection, otherwise from the master iterators' current rows.
   */
  AttributeList getRowInitValues(AttributeList attrsToInit)
  {
    if (mQRef.getViewDef ().isFinderView())
    {
      // do not initialize the foreign key when the finder view's first
      // view link is based on an entity association
      ViewLink[] viewLinks = mQRef.getViewLinks ();
      if (viewLinks.length > 0)
      {
        ViewLinkImpl viewLink= ((ViewLinkImpl)viewLinks [0]);
        if (viewLink.getViewLinkDef ().getEntityAssociationReference () != null)
          return new AttributeListImpl ();
      }
    }

    // if accessed from viewlink then populate the value from view link criteria
    if (getViewObjectImpl ().getAssocAccessorDef () != null)
    {
      ArrayList destAttrs = mQRef.getViewLinkDestinationAttributes();
      
      Object[] rfParams = null;
      RowFilter rf = getQueryCollection ().getRowFilter ();
      if (rf != null)
        rfParams = rf.getRowInitValues ();
      if (rfParams != null && destAttrs != null)
      {
        int noOfViewLinkRows = destAttrs.size ();
        int startAt = rfParams.length - noOfViewLinkRows;
        
        if (attrsToInit == null)
        {
          attrsToInit = new AttributeListImpl(noOfViewLinkRows);
        }
        for (int i = 0; i < noOfViewLinkRows; i++)
        {
          AttributeDef attrDef = (AttributeDef)destAttrs.get (i);
          String attrName = attrDef.getName ();
          if (attrsToInit.getAttribute (attrName) == null)
          {
            attrsToInit.setAttribute (attrName, rfParams[startAt]);
          }
          startAt++;
        }
      }
    }

    if(attrsToInit == null)
      attrsToInit = new AttributeListImpl();
    // Loop over initial row values to see which ones need to be
    // initialized from master row references (only bother with
    // references not specified in attrsToInit)
    if (mMasterViews.size() > 0)
    {
      ArrayList destAttrs;
      ArrayList sourceAttrs = mQRef.getViewLinkSourceAttributes();
      if(sourceAttrs != null && sourceAttrs.size() > 0)
      {
        destAttrs = mQRef.getViewLinkDestinationAttributes();
        for(int i = 0; i < sourceAttrs.size(); i++)
        {
          String cName = (((ViewAttributeDefImpl)destAttrs.get(i)).getName());
          if(attrsToInit.getAttribute(cName) == null)
          {
            ViewAttributeDefImpl sourceAttrDef = (ViewAttributeDefImpl)sourceAttrs.get(i);
            Object val = null;
            // When owned by a collection, value i is taken from the row filter's initial values
            // instead of from a master row.
            if(mIsOwnedByQC)
              val = getQueryCollection().getRowFilter().getRowInitValues()[i];
            else
            {
              int masterRSIndex = getMasterRSIIndex(i, sourceAttrDef.getViewDef());
              ViewRowSetIteratorImpl masterRSI = (ViewRowSetIteratorImpl)mMasterViews.get(masterRSIndex);
              Row master = masterRSI.getCurrentRow();
              if (sourceAttrDef.getIndex() == -1 && master != null)
              {
                if (Diagnostic.isOn())
                  Diagnostic.println("ViewRowSetImpl: WARNING - Foreign key \"" + sourceAttrDef.getName() +
                                     "\" not found on ViewObject \"" +
                                     masterRSI.getRowSetImpl().getViewObjectImpl().getName() + "\"");
                try
                {
                  EntityImpl defEnt = sourceAttrDef.getEntityInstance(master);
                  val = defEnt.getAttribute(sourceAttrDef.getAttributeDefImpl().getIndex());
                }
                catch (RuntimeException e)
                {
                  val = null;
                }
              }
              else
                val = master == null ? null : master.getAttribute(sourceAttrDef.getIndex());
            }
            attrsToInit.setAttribute (cName, val);
          }
        }
        return attrsToInit;
      }
    }
    return attrsToInit;
  }

  /**
   * Fast path without the lock when the collection already has columns. Otherwise, under the lock,
   * the view object's attribute definitions are loaded, a collection is created and registered if
   * missing, and the column list is built.
   */
  void ensureStorage()
  {
    if (mQC != null)
    {
      if (mQC.getAttributeCount () > 0)
        return;
    }
    synchronized (getSyncLock())
    {
      getViewObjectImpl().getAttributeCount(); // make sure definition objects set up
      if (mQC == null)
        this.initAndRegisterQC(false, true, getRowFilter(null));
      mQC.createColumnList();
    }
  }

  // public RowSet API
  public Hashtable getProperties()
  {
    return this.getViewObjectImpl().getProperties();
  }

  /**
   * Stops at the first iterator that reports a change.
   */
  boolean refreshEventPropagation()
  {
    getViewObjectImpl().propagateEvent(ViewObjectImpl.EVENT_PROPAGATION_REMOVE);
    for (int i = 0; i < mViews.size(); i++)
    {
      ViewRowSetIteratorImpl rsi = (ViewRowSetIteratorImpl)mViews.get(i);
      if (rsi != null)
      {
        if(rsi.refreshEventPropagation())
          return true;
      }
    }
    return false;
  }

  /**
   * The array is parallel to the links for source attributes; only slots whose link source is the
   * row's view object hold the row, and null slots make getMasterKeyValues use the master
   * iterators' current rows.
   */
  private Row[] getMasterRowsForRefreshRowSet(Row row)
  {
    // Only called when the iterator receives all row inserted events.
    ArrayList sourceLinks = mQRef.getViewLinksForSourceAttributes();
    Row []master = new Row[sourceLinks.size()];
    for (int i = 0; i < sourceLinks.size(); i++)
    {
      ViewLinkImpl sLink = (ViewLinkImpl)sourceLinks.get(i);
      ViewRowImpl changedRow = (ViewRowImpl)row;
      if (changedRow.getViewObject() == sLink.getSource())
      {
        master[i] = row;
      }
    }
    return master;
  }

  /**
   * Reacts to a master event. A range refresh or management event of type 0 on an executed row set
   * drops the collection. If that was a management event, or the master has no current row, the
   * row set gets an empty, fetch-complete collection and stops there. Source-attribute updates,
   * navigation and deletion of the current master row trigger a refresh. With all insert events
   * received, the row set re-executes directly for the affected master row.
   */
  void refreshRowSet(JboEvent event)
  {
    boolean refresh = false;
    boolean iterMgmtEvent = false;
    Row [] masterRows = null;
    if (event instanceof RowSetManagementEvent &&
        ((RowSetManagementEvent)event).getEventType() == 0)
      iterMgmtEvent = true;
    if ((event instanceof RangeRefreshEvent) || iterMgmtEvent)
    {
      if (isExecuted())
      {
        mQRef.clearQueryCollectionCache(this); // Clear cache for this object
        mQC = null;
        refresh = true;

        if (iterMgmtEvent ||
            ((RowSetIterator)event.getSource()).getCurrentRow() == null)
        {
          initAndRegisterQC(false, true, getRowFilter(null));
          this.resetIterators();
          mQC.setFetchComplete(true);
          return;
        }
      }
    }
    else if (event instanceof UpdateEvent)
    {
      UpdateEvent ue = (UpdateEvent)event;
      Row updatedRow = ue.getRow();
      if (mReceiveAllInsertEvents &&
          mQRef.isSourceAttribute(ue.getChangedAttrIndices ()) &&
          mMasterViews.size () > 0)
      {
        masterRows = getMasterRowsForRefreshRowSet(updatedRow);
        this.resetExecuted();
        execute(false, true, false, true, false, masterRows);
        return;
      }
      else if ((updatedRow == ViewObjectImpl.getImplObject((RowSetIterator)event.getSource()).
        getCurrentRow ()) && mQRef.isSourceAttribute(ue.getChangedAttrIndices ()))
      {
        refresh = true;
      }
    }
    else if (event instanceof NavigationEvent)
    {
      refresh = true;
      if (mReceiveAllInsertEvents && mMasterViews.size() > 0)
      {
        NavigationEvent ne = (NavigationEvent)event;
        Row insertedRow = ne.getRow();
        masterRows = getMasterRowsForRefreshRowSet(insertedRow);
        this.resetExecuted();
        execute(false, true, false, true, false, masterRows);
        return;
      }
    }
    else if (event instanceof DeleteEvent)
    {
      DeleteEvent de = (DeleteEvent)event;
      if (de.getRowIndex() == ViewObjectImpl.getImplObject((RowSetIterator)event.getSource()).
        getCurrentRowIndex())
      {
        refresh = true;
      }
    }
    if (!refresh)
      return;

    // Without retained accessors, the row set is only marked unexecuted and queries on next use;
    // with retained accessors, it re-executes at once.
    if (!getViewObjectImpl().isViewLinkAccessorRetained())
    {
      this.resetExecuted();
    }
    else
    {
      mNotifiedRefresh = false;
      this.execute(false, true, false, true, false, null);
    }
    this.notifyRefresh(true, true, true, true, masterRows);
  }

  /**
   * Linear key comparison against every listed row; the callers loop over results, so a merge
   * costs list size times result count.
   */
  private boolean isAlreadyFound(ArrayList list, ViewRowImpl row)
  {
    Key key = row.getKey();

    for (int i = 0; i < list.size(); i++)
    {
      if (((ViewRowImpl)list.get(i)).getKey().equals(key))
        return true;
    }
    return false;
  }

  /**
   * These debugging dumps require a collection.
   */
  public void printActiveObjsTab(PrintWriter pw)
  {
    this.getQueryCollection().printActiveObjsTab(pw);
  }

  public void printRUChain(PrintWriter pw)
  {
    this.getQueryCollection().printRUChain(pw);
  }

  public void printColl(PrintWriter pw, int rc)
  {
    this.getQueryCollection().printColl(pw, rc);
  }

  public int[] getCollMgmtInfo()
  {
    return (mQC != null) ? mQC.getCollMgmtInfo() : null;
  }

  void setRowSetActivationRequired(RowSetStateHolder rsState)
  {
    mRowSetState = rsState;
  }
  
  
  /**
   * One-shot: the holder is cleared before replay so reentrant calls return at once. If the saved
   * state was executed, it executes with the restored execute parameters and fetches up to index
   * unposted count minus one.
   */
  final void activateRowSetState()
  {
    if (mRowSetState == null)
      return;
    synchronized (this.getSyncLock())
    {
      RowSetStateHolder rss = mRowSetState;
      mRowSetState = null;
      if (rss.mExecuted && !this.mExecuted)
      {
        this.execute(true, true, true, false, false, null);
        QueryCollection qc = this.getQueryCollection();
        if (qc != null && qc.getUnpostedRowCount() > 0)
        {
          qc.fetch(qc.getUnpostedRowCount() - 1);
        }
      }
    }
  }
  
  /**
   * Row-set state is replayed only when the element has "cd" children or cli="1"; a default
   * iterator created during that replay receives the holder. Any existing default iterator then
   * activates its own state.
   */
  final void activateIteratorState(Element el, boolean full)
  {
    if (mRowSetState != null && el != null && (el.getElementsByTagName("cd").getLength() > 0 ||
        "1".equals(el.getAttribute("cli"))))
    {
      RowSetStateHolder rss = mRowSetState;
      activateRowSetState();
      if (el != null && mDefaultView == null)
        getDefaultRowSetIterator().setIteratorActivationRequired(rss);
    }
    if (mDefaultView != null)
      this.getDefaultRowSetIterator().activateIteratorState(el, full);
  }
  
  final IteratorStateHolder getIteratorState()
  {
    IteratorStateHolder ish = null;
    if (mDefaultView != null)
      ish = this.getDefaultRowSetIterator().getIteratorState();
    return ish;
  }

  public Row[] getFilteredRows(RowQualifier qualifier)
  {
    return this.getDefaultRowSetIterator().getFilteredRows(qualifier);
  }

  public Row[] getFilteredRowsInRange(RowQualifier qualifier)
  {
    return this.getDefaultRowSetIterator().getFilteredRowsInRange(qualifier);
  }

  public Row[] getFilteredRows(String attributeName, Object attrValue)
  {
    return this.getDefaultRowSetIterator().getFilteredRows(attributeName, attrValue);
  }

  public Row[] getFilteredRowsInRange(String attributeName, Object attrValue)
  {
    return this.getDefaultRowSetIterator().getFilteredRowsInRange(attributeName, attrValue);
  }
  
  /**
   * Internal view objects reject this call; setPassivationEnabledInternal sets the same flag with
   * no check.
   */
  public void setPassivationEnabled(boolean enable)
  {
    if (getViewObjectImpl().isInternal())
    {
      // You can't set passivation enabled on this view instance
      // because it is used internally
      throw new InvalidOperException(CSMessageBundle.class,
                                     "25061",
                                     new Object[] {getName()});

    }
    mPassivate = enable;
  }

  public boolean isPassivationEnabled()
  {
    return mPassivate;
  }

  public void setPassivationEnabledInternal(boolean enable)
  {
    mPassivate = enable;
  }

  boolean isReceiveAllInsertEvents()
  {
    return mReceiveAllInsertEvents;
  }

  public void setReceiveAllInsertEvents(boolean receiveAllInsertEvents)
  {
    mReceiveAllInsertEvents = receiveAllInsertEvents;
  }

  final boolean hasStateToPassivate()
  {
    return mHasStateToPassivate;
  }

  void setStateToPassivate(boolean hasState)
  {
    mHasStateToPassivate = hasState;
  }
  
  final boolean hasParamsChanged()
  {
    return mParamsChanged;
  }
  
  public VariableValueManager getVariableManager()
  {
    return mVariableManager;
  }

  /**
   * True when either this row set or its view object has variables.
   */
  public boolean hasVariables()
  {
    if (mVariableManager != null)
      return true;
    return getViewObjectImpl().hasVariables();
  }
  
  /**
   * Returns this row set's variable manager, creating it on first use with
   * the view object's variable manager as its parent.
   */
  public VariableValueManager ensureVariableManager()
  {
    if (mVariableManager == null)
    {
      // Lookups that miss this manager fall through to the view object's manager.
      VariableValueManager parentVarMgr = getViewObjectImpl().ensureVariableManager();
      mVariableManager =
          new VariableValueManagerImpl(this, new VariableValueManager[] {parentVarMgr})
          {
            protected void populateVariableValue(Variable var, Object inVal)
            {
              super.populateVariableValue(var, inVal);
              String vKind = var.getVariableKind();
              if ("where".equals(vKind))
              {
                // make sure where clause named parameters are refreshed when
                // a where variables value changes.
                getWhereClauseParamsFromVars();
              }
            }
          };
    }
    return mVariableManager;
  }
  
    public Class getMessageBundleClass()
    {
        return getViewObjectImpl().getMessageBundleClass();
    }

  /**
   * Returns false when there is no collection to cancel.
   */
  public boolean cancelQuery()
  {
    return this.mQC!=null? this.mQC.cancelQuery():false;
  }
  
  
}
