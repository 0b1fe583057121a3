/*
 * Keeps a movable window, called the range, over the rows of one ViewRowSetImpl, and navigates,
 * inserts and removes rows through that row set. The shared position state is mTopRowIndex
 * (absolute index of the first range row, -1 before any fetch), mSize (rows now in the range),
 * mViewSize (range size, -1 for all rows), mCurrentRowIndex and mCurrentRowSlot. Most public
 * methods lock the application module's sync lock, call activateIteratorState to apply any pending
 * restored state, and call ensureRefreshed so the query runs and doFetch fills the range before
 * they read positions. Row set callbacks (notifyRowInserted, notifyRowDeleted, notifyRowUpdated)
 * shift the indexes, queue per-row events in mRowEvents and later deliver them. Navigation,
 * refresh, update and reset events also go to detail row sets whose query timestamp has not
 * changed meanwhile.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DeleteEvent;
import oracle.jbo.InsertEvent;
import oracle.jbo.InvalidOperException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.JboEvent;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.NavigationEvent;
import oracle.jbo.NoObjException;
import oracle.jbo.RangeRefreshEvent;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowNotFoundException;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetManagementEvent;
import oracle.jbo.ScrollEvent;
import oracle.jbo.UpdateEvent;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.RowSetIteratorHelper;
import oracle.jbo.common.SvcMsgIteratorState;
import oracle.jbo.common.VariableValueManagerImpl;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;

import org.w3c.dom.Element;

/**
 * Listener storage and the fire* and has*Listeners methods used below are not defined here, so
 * they come from RowSetIteratorHelper.
 */
public class ViewRowSetIteratorImpl extends RowSetIteratorHelper implements WSRowSetIteratorMarshaller,RowSetIterator {
    /**
     * Owning row set; close() sets it to null, and close, ensureRefreshed, activateIteratorState
     * and getAllRowsInRangeInternal return early once it is null.
     */
    protected ViewRowSetImpl mViewRowSet;

    /**
     * Range size; -1 means every row is in the range. setRangeSize turns 0 into 1 and any value
     * below -1 into -1.
     */
    protected int mViewSize = 1;
  private boolean mIsNameGenerated = false;
  /**
   * When true, getExposedObject and getRowSetIterator hand out the owning RowSet instead of this
   * iterator, so events name the row set as their source.
   */
  private boolean mIsDefaultRSI = false;
  /**
   * While true, the next ensureRefreshed refetches the range from its top and fires a range
   * refresh event.
   */
  private boolean mRefreshNeeded = false;
  /**
   * Counter, not a flag: events are dropped while it is above zero, so nested suppressions must
   * each undo their own increment.
   */
  private int mSuppressEvents = 0;

  /**
   * Detail row sets created with this iterator as master; an entry may be a ViewObjectImpl, and
   * then its default row set is the one used.
   */
  private ArrayList mDetailRowSets;

  /**
   * Absolute row index of the first range row; -1 until a fetch finds rows or after a reset with
   * an empty range.
   */
  int mTopRowIndex;
  /**
   * Number of rows currently held in the range, never above mViewSize unless mViewSize is -1.
   */
  int mSize = 0;
    /**
     * Absolute index of the current row, or -1 when there is none.
     */
    private int mCurrentRowIndex;
    /**
     * Row and index that were current before the last change; buildNavigationEvent reports the row
     * as the previous one.
     */
    private Row mPreviousCurrentRow = null;
    private int mPreviousCurrentRowIndex;

  /**
   * Starts as the opposite of the transaction's bundled exception mode; when false,
   * validateCurrentRow skips validating the row being left.
   */
  private boolean mRowValidation=true;

  private int mBeyondAbsIndex = -1;
    /**
     * Position kind: 0 on a row, 1 after the current row was deleted, 2 before the first row, 3
     * past the last row. nextIndex and previousIndex branch on it.
     */
    private int mCurrentRowSlot=2;
    /**
     * Iteration mode; the code tests bit 1, which changes how scrollRange, last and
     * notifyRowDeleted move the range.
     */
    private int mIterMode;

  /**
   * Maps a row to the list of events queued for it by addRowEvent; getRowEvent takes them out when
   * they are delivered.
   */
  private HashMap mRowEvents = new HashMap(4);
  
  /**
   * Created on demand by ensureVariableManager, with the row set's manager as parent.
   */
  private VariableValueManager mVariableManager = null;
  


  /**
   * Pending saved state; activateIteratorState applies it once and then clears it unless told to
   * keep it.
   */
  IteratorStateHolder mIteratorState = null;

  /**
   * Method names passed to InvalidParamException to identify where a bad argument was rejected.
   */
  static final String MTH_scrollRangeTo =
    "ViewRowSetIteratorImpl.scrollRangeTo";
  static final String MTH_insertRowAtRangeIndex =
    "ViewRowSetIteratorImpl.insertRowAtRangeIndex";

  static final String MTH_ensureInRange = "ViewRowSetIteratorImpl.ensureInRange";


  static final String MTH_createDetailRowSet =
    "ViewRowSetIteratorImpl.createDetailRowSet";



  /**
   * Every synchronized block in this class locks this object, so all iterators of one application
   * module share one lock.
   */
  public final Object getSyncLock() {
    return ((ApplicationModuleImpl)getViewObject().getApplicationModule()).getSyncLock();
  }


  public final boolean isNameGenerated() {
    return mIsNameGenerated;
  }

  final void setNameGenerated(boolean generated) {
    mIsNameGenerated = generated;
  }

  /**
   * Creates an unnamed, non-default iterator and registers it with the row set.
   */
  public ViewRowSetIteratorImpl(ViewRowSetImpl thisRowSet) {
    initViewRowSetIteratorImpl(thisRowSet);
  }


  /**
   * Normal ctor for a named view rowset iterator
   */
  public ViewRowSetIteratorImpl(ViewRowSetImpl thisRowSet, String rsiName, boolean isDefaultRSI) {
    // The name and default flag are set before initViewRowSetIteratorImpl registers this iterator
    // with the row set.
    mIsDefaultRSI = isDefaultRSI;
    setName(rsiName);
    initViewRowSetIteratorImpl(thisRowSet);
  }

  /**
   * Starts with no range (top -1), no current row, slot 2 (before first) and a pending refresh, so
   * the first read runs the query and fetches.
   */
  private void initViewRowSetIteratorImpl(ViewRowSetImpl thisRowSet) {
    mViewRowSet = thisRowSet;
    mDetailRowSets = new ArrayList(2);
    mRefreshNeeded = true;
    mCurrentRowSlot = 2;
    mTopRowIndex = -1;
    mCurrentRow = null;
    mCurrentRowIndex = -1;
    mPreviousCurrentRow = null;
    mPreviousCurrentRowIndex = -1;
    // Registering makes the row set aware of this iterator, so its insert, delete and update
    // callbacks reach it.
    thisRowSet.addViewRowSetIteratorImpl(this);
    boolean txnErrRpt = ((DBTransactionImpl)thisRowSet.mQRef.getApplicationModule().getTransaction()).
      isBundledExceptionMode();
    // In bundled exception mode, errors are gathered by the transaction, so moving off an invalid
    // row does not throw here.
    mRowValidation = !txnErrRpt;
    mIterMode = thisRowSet.getViewObjectImpl().getViewDef().getIterMode();

  }


  /**
   * get the ViewObject for this rowset
   */
  public ViewObject getViewObject() {
    return mViewRowSet.getViewObjectImpl();
  }

  public ViewRowSetImpl getRowSetImpl() {
    return mViewRowSet;
  }


  /**
   * get the RowSet for this rowset iterator
   */
  public RowSet getRowSet() {
    return mViewRowSet.getRowSet();
  }

  public boolean isDefaultRSI() {
    return mIsDefaultRSI;
  }

  /**
   * A default iterator returns its row set, matching the object that its events name as their
   * source.
   */
  public RowSetIterator getRowSetIterator() {
    if (mIsDefaultRSI) {
      return mViewRowSet.getRowSetIterator();
    } else
      return this;
  }

  /**
   * Closes every detail row set, fires a close management event, unregisters from the row set and
   * drops listeners; a second call returns at once because mViewRowSet is null.
   */
  void close() {

    if (mViewRowSet == null)
      return;
    if (mDetailRowSets != null) {
      // Walks the list from its end, so if closing a detail removes it from mDetailRowSets the
      // entries not yet visited keep their indexes.
      for (int i = mDetailRowSets.size() - 1; i >= 0; --i) {
        RowSet detailRS = (RowSet) mDetailRowSets.get(i);
        if (detailRS instanceof ViewObjectImpl) {
          detailRS = ((ViewObjectImpl) detailRS).getDefaultRowSet();
        }
        ((ViewRowSetImpl) detailRS).close();
      }
    }
    if (mSuppressEvents == 0 && hasManagementListeners()) {
      // Management event type 1 marks an iterator close; buildRowSetManagementEvent uses type 0
      // for a reset.
      fireMgmtIteratorClosed(new RowSetManagementEvent(getExposedObject(), 1));
    }
    mViewRowSet.removeViewRowSetIteratorImpl(this);
    // Cleared before refresh so refresh only resets positions; with fetchData false it does not
    // fetch.
    mViewRowSet = null;
    refresh(true, false);
    if (listeners != null) {
      listeners.clear();
      listeners = null;
    }
  }

  public void closeRowSetIterator() {
    // closes the detail row sets and removes this iterator from its row set
    if (mViewRowSet != null && getViewObject() != null) {
      // The check above also skips the lock when the iterator is already closed, since getSyncLock
      // needs the view object.
      synchronized (getSyncLock()) {
        close();
      }
    }
    return;
  }

  /************************************************************************************************* 
   Implementation of WSRowSetIteratorMarshaller interface
  ************************************************************************************************/

  public SvcMsgIteratorState getCliIteratorState() {
    // This iterator keeps no client-side iterator state to marshal.
    return null;
  }

  /**
   * @see WSRowSetIteratorMarshaller#getRowFilterValues
   */  
  public Object[] getRowFilterValues() {
    // Returns the bind values of the query collection's row filter, or null when there is no
    // collection or no filter.
    Object[] ret=null;
    if(getQueryCollection()!=null){
        RowFilter rowFilter=getQueryCollection().getRowFilter();
        if(rowFilter!=null) {
            ret=rowFilter.getParamValues();
        }
    }
    return ret;
  }

  /**
   * Prepare this Iterator to process the batched operation for this rowset iterator,
   * using the executed flag, current row index and range values held by the state.
   * @param state the persisted iterator state; nothing is done if null.
   * @param interactiveMode whether the current row is set again from the state.
   */
  public void prepareForBatchMode(SvcMsgIteratorState state, boolean interactiveMode) {
    if(state != null)
        prepareRangeForBatchMode(state.isExecuted(),state.getCurrentRowIndex(),state.getRangeStart(),state.getRangeSize(),interactiveMode);
  }

  
  /**
   * Applies a batch request's state with events suppressed, in the order current row, range size,
   * range start. When the request was executed, the refresh runs first, before suppression starts,
   * so its range refresh event can still fire.
   */
  public void prepareRangeForBatchMode(boolean isExecuted, int currentRowIndex, int rangeStart, int rangeSize, boolean interactiveMode) {
    try {
      if (isExecuted)
        ensureRefreshed(false);
      mSuppressEvents++;
      
      
      // Processing currentRowindex.
      if( mCurrentRowIndex!=currentRowIndex ) {
        // Interactive mode moves to the requested row; internalSetCurrentRow with ensureIt true
        // leaves the current row as is when no row exists at that index.
        if(interactiveMode) {
          /** if the current row is in the data source, and has not been changed to null
           * by user interaction....
           * we should again set it for the iterator to dereference
           */
          internalSetCurrentRow(currentRowIndex, true);          
        }
        else {
          // Otherwise the current row is cleared directly, without validation or a navigation
          // event.
          mCurrentRow=null;
          mCurrentRowIndex=-1;
        }
      }
      
      // processing rangeSize.
      if(getRangeSize()!=rangeSize) 
          setRangeSize(rangeSize);

      // processing rangeStart.
      int rangeStartInModel=getRangeStart();
      // Only scrolls when the requested start differs, so an unchanged range is not touched.
      if(rangeStartInModel!=rangeStart) {
        int origIterMode=getIterMode();
        try {
          // With iteration mode 0 scrollRange accepts the whole step once the target row (or the
          // last existing one) is found and resizes the range, instead of counting one row at a
          // time.
          setIterMode(0);
          setRangeStart(rangeStart);
        }
        finally {
          // Restored in finally so an exception during the scroll leaves the caller's mode in
          // place.
          setIterMode(origIterMode);
        }
      }
      
  
    } finally {
      mSuppressEvents--;
    }
  }
  

  /**
   * Null or empty values are ignored. Otherwise a filter is built from them and the row set
   * re-registers its query collection with it; if that yields a different collection, the
   * iterator's positions and queued events are reset and the range is fetched again.
   */
  public void setRowFilterValues(Object[] paramValues) {
    if(paramValues==null || paramValues.length==0) {
        return;
    }
    ViewObjectImpl thisVO=(ViewObjectImpl)getViewObject();
    RowFilter rowFilter=thisVO.buildRowFilter(paramValues);
    QueryCollection qc=getQueryCollection();
    getRowSetImpl().initAndRegisterQC(false,false,rowFilter);
    QueryCollection qcNew=getQueryCollection();
    if(qc!=qcNew) {
      // the query coll is different. So, reset whatever iterator info from the underlying query coll.
      if(!qcNew.isExecuted()) {
        // A new collection that has not run yet marks the row set as not executed, so
        // ensureRefreshed below runs it.
        getRowSetImpl().resetExecuted();
      }
      // Reset most of the iterator state.         
      mSize = 0;
      mTopRowIndex = -1;
      mCurrentRow = null;
      mCurrentRowIndex = -1;
      mPreviousCurrentRow = null;
      mPreviousCurrentRowIndex = -1;
      mCurrentRowSlot = 2;
      mIteratorState = null;
      mRowEvents.clear();

      // Cleared before ensureRefreshed, so that call sees no pending refresh on entry and fires no
      // range refresh event; with mSize 0 and slot 2 it still refetches from the top.
      mRefreshNeeded=false;
      
      ensureRefreshed(true);

    }
  }


  /**
   * Normalises and applies a new range size and refetches the range, returning the size in effect.
   * Examples: 0 becomes 1 and -5 becomes -1 (all rows). Forward-only row sets accept only 1, and
   * range paging rejects -1.
   */
  public int setRangeSize(int rangeSize) {

    if (mViewRowSet.isForwardOnly() && rangeSize != 1) {
      throw new InvalidOperException(CSMessageBundle.class, "25011",
                                     new Object[] { mViewRowSet.getName() });
    }

    if (rangeSize == 0)
      rangeSize = 1;

    if (rangeSize < -1)
      rangeSize = -1;

    if (mViewRowSet.isRangePaging() && rangeSize < 1) {
      throw new InvalidOperException(CSMessageBundle.class, "25011",
                                     new Object[] { mViewRowSet.getName() });
    }
    synchronized(getSyncLock()) {    
      // Pending state is applied first because activation can itself set mViewSize, which the
      // comparison below depends on.
      activateIteratorState(null,true);
      
      if (rangeSize == mViewSize)
        return mViewSize;

      int oldVS = mViewSize;
      // A bigger range, or all rows, needs rows that were never fetched, so a refresh is flagged;
      // shrinking needs only the refetch below.
      if (rangeSize == -1 || (oldVS != -1 && rangeSize > oldVS))
        mRefreshNeeded = true;

      mViewSize = rangeSize;

      // With range paging the size also drives the page fetched by the query collection, so it is
      // pushed to the row set (when this is not its default iterator) and to the collection, and
      // an executed row set runs its query again.
      if (mViewRowSet.isRangePaging()) {
        // update the same in default Range rowset.
        if (!isDefaultRSI())
          mViewRowSet.setRangeSize(mViewSize);
        QueryCollection qc = getQueryCollection();
        if (qc != null) {
          qc.setRangeSize(mViewSize);
          if (mViewRowSet.isExecuted()) {
            mViewRowSet.executeQuery();
          }
        }

      }
      // Only a range that has been fetched is refilled; an all-rows range always starts at row 0.
      if (mTopRowIndex != -1) {
        if (mViewSize == -1)
          mTopRowIndex = 0;
        mSize = 0;
        ensureRefreshed(true, false, null);
        // In mode 1, growing a scrolled range that cannot fill below its top moves the top back.
        // Example: 12 rows, top 8, size 5 to 10: the refetch gives mSize 4 (rows 8 to 11), top
        // becomes 8 - (10 - 4) = 2, and the second refetch gives rows 2 to 11.
        if (mIterMode == 1 && mViewSize != -1) {
          if (mTopRowIndex > 0 && rangeSize > oldVS) {
            // There is a scroll mode 
            if (mSize < rangeSize) {
              mTopRowIndex -= (rangeSize - mSize);
              if (mTopRowIndex < 0)
                mTopRowIndex = 0;
              mSize = 0;
              ensureRefreshed(true, false, null);

            }
          }
        }
      }
      // Marks the row set so its state, including this range size, is saved on the next
      // passivation.
      mViewRowSet.setStateToPassivate(true);

      return mViewSize;
    }
  }

  public int getRangeSize() {
    synchronized(getSyncLock()) {
      activateIteratorState(null,true);
      return mViewSize;
    }
  }

  /**
   * Returns 0 when the row set has no query collection yet.
   */
  public int getFetchedRowCount() {
    synchronized(getSyncLock()) { 
      activateIteratorState(null,true);    
      int ret = 0;
      QueryCollection qc = getQueryCollection();
      if (qc != null)
        ret = qc.getFetchedRowCount();
      return ret;
    }    
  }

  /**
   * Count taken from the query collection, or 0 when there is none; scrollRange and
   * isRangeAtBottom add it to the fetched count.
   */
  int getUnpostedRowCount() {
    QueryCollection qc = getQueryCollection();
    if (qc != null)
      return qc.getUnpostedRowCount();
    return 0;
  }

  public int getRowCount() {
    activateIteratorState(null,true);    
    return getRowSetImpl().getRowCount();
  }

  /**
   * The refresh runs first so mSize counts the rows of the fetched range.
   */
  public int getRowCountInRange() {
    synchronized(getSyncLock()) {
      ensureRefreshed(true);
      return mSize;
    }
  }

  public Row getRowAtRangeIndex(int index) {
    synchronized(getSyncLock()) {
      ensureRefreshed(true);
      return getRowAtRangeIndexInternal(index);
    }
  }

    /**
     * Takes an index relative to the range and adds mTopRowIndex; indexes at or past mSize give
     * null. Example: top 20, index 3 reads absolute row 23.
     */
    public Row getRowAtRangeIndexInternal(int index) {
        synchronized(getSyncLock()) {
            activateIteratorState(null,true);
            if (index < mSize) {
                return getRowInternal(index + mTopRowIndex);
            }
            return null;
        }
    }

  /**
   * Key lookups and creation below go to the row set and do not move this iterator.
   */
  public Row getRow(Key key) {
    activateIteratorState(null,true);    
    return getRowSetImpl().getRow(key);
  }

    public Row getRowFromHandle(Object handle) {
        activateIteratorState(null,true);
        return getRowSetImpl().getRowFromHandle(handle);
    }

    public void removeRowHandle(Object handle) {
        activateIteratorState(null,true);
        getRowSetImpl().removeRowHandle(handle);
    }

  public Key createKey(AttributeList list) {
    return getRowSetImpl().createKey(list);
  }

  public Row[] findByKey(Key key, int maxRows) {
    return getRowSetImpl().findByKey(key, maxRows);
  }
  
  /**
   * Acts only when exactly one row matches. After scrolling, the row's actual range index is
   * looked up again, because near the end of the rows the scroll may leave it at a different index
   * than requested.
   */
  public void findAndSetCurrentRowByKey(Key key, int rangeIndex) {
        Row[] findRows = findByKey(key, 1);
        if (findRows != null && findRows.length == 1) {
            scrollRangeTo(findRows[0], rangeIndex);
            setCurrentRowAtRangeIndex(getRangeIndexOf(findRows[0]));
        }
    }

  public Row[] findByKey(Key key, int maxRows, boolean includeMyPendingRows) {
    return getRowSetImpl().findByKey(key, maxRows,includeMyPendingRows);
  }

  public RowIterator findByViewCriteria(ViewCriteria vc, int start, int end) {
    return getRowSetImpl().findByViewCriteria(vc, start, end);
  }

  public Row getCurrentRow() {
    synchronized(getSyncLock()) {    
        activateIteratorState(null,true);
        return mCurrentRow;
    }
  }

    /**
     * Hook that maps a row before it is placed in an event; here every row is returned unchanged.
     */
    Row getTheRow(Row row) {
    return row;
  }

  public int getCurrentRowSlot() {
    activateIteratorState(null,true);
    return mCurrentRowSlot;
  }

  /**
   *Gets the iterator mode of this ViewRowSetIteratorImpl.
   * If SCROLL_MODE is set then the current range will
   * remain pointing at the same rows if possible when new rows
   * are inserted into or deleted from the master collection.
   *
   * If SET_MODE is set then the rows available through this
   * ViewRowSetIterator will always match the current master
   * collection.
   */
  public int getIterMode() {
    synchronized(getSyncLock()) {
      activateIteratorState(null,true);
      return mIterMode;
    }
  }

    /**
     *Sets the iterator mode of this ViewRowSetIteratorImpl.
     * If SCROLL_MODE is set then the current range will
     * remain pointing at the same rows if possible when new rows
     * are inserted into or deleted from the master collection.
     *
     * If SET_MODE is set then the rows available through this
     * ViewRowSetIterator will always match the current master
     * collection.
     * @param iterMode - can be SCROLL_MODE or SET_MODE
     */
    public void setIterMode(int iterMode) {
        // Not synchronized and not refetching; the new mode takes effect on the next scroll, and
        // the row set is marked so the mode is saved on passivation.
        mIterMode = iterMode;
        mViewRowSet.setStateToPassivate(true);
    }

    /**
     * Also marked for passivation, so the setting survives an activation cycle.
     */
    public void setRowValidation(boolean rowValidation) {
        mRowValidation = rowValidation;
        mViewRowSet.setStateToPassivate(true);
    }

    public boolean isRowValidation() {
        return mRowValidation;
    }


  /**
   * Sets the 'current' row in the rowset.
   * @return - true if the current is set successfully false otherwise.
   */

    public boolean setCurrentRow(Row row) {
        // Returns true at once for the row that is already current, without validation. A row not
        // in the query collection gives internalSetCurrentRow(-1, true), which returns false and
        // leaves the current row as it was.
        synchronized(getSyncLock()) {
            activateIteratorState(null,true);
            if (row == mCurrentRow)
                return true;
            int curRI = getQueryCollection().indexOf(row);
            if (curRI >= 0) {
                // Under range paging the collection holds only the loaded page, so its index is
                // relative to the page and is made absolute by adding the range top.
                if (mViewRowSet.isRangePaging() && mTopRowIndex > 0)
                    curRI += mTopRowIndex;
                validateCurrentRow(curRI);

            }
            return internalSetCurrentRow(curRI, true);
        }
    }

  /**
   * Sets the 'current' row in the range. The range index is 0 based wrt
   * the currentview range.
   */
  public boolean setCurrentRowAtRangeIndex(int absIndex) {
    // Takes an index relative to the range and rejects negative ones or those at or past the range
    // size. Example: top 20, index 3 selects absolute row 23.
    synchronized(getSyncLock()) {
      activateIteratorState(null,true);
      if (absIndex < 0 || (mViewSize != -1 && absIndex >= mViewSize))
        return false;
      ensureRefreshed(true);
      int multiTopRI =
          (mTopRowIndex < 0) ? absIndex : absIndex + mTopRowIndex;
      // Slot 1 is excluded because after a deletion the kept index now holds a different row,
      // which must still become current.
      if (multiTopRI == mCurrentRowIndex && mCurrentRowSlot != 1)
        return true;
  
      if (multiTopRI >= 0)
        validateCurrentRow(multiTopRI);
  
      return internalSetCurrentRow(multiTopRI, true);
    }  
  }


  QueryCollection getQueryCollection() {
    return getRowSetImpl().getQueryCollection();
  }

  public int getCurrentRowIndex() {
    synchronized(getSyncLock()) { 
        activateIteratorState(null,true);
        return mCurrentRowIndex; 
    }    
  }

  /**
   * Linear search of the range using equals; returns -1 for null or a row outside the range.
   */
  public int getRangeIndexOf(Row row) {
    synchronized(getSyncLock()) {
      activateIteratorState(null,true);
      int rslt = -1;
      if (row != null) {
        ViewRowSetImpl rs = getRowSetImpl();
        for (int i = 0; i < mSize; i++) {
          Row next = rs.getRow(mTopRowIndex + i);
          if (row.equals(next)) {
            rslt = i;
            break;
          }
        }
      }
      return rslt;
    }   
  }

  /**
   * Rounds up, so 95 rows with range size 10 give 10 pages; an all-rows range (-1) always counts
   * as one page.
   */
  public int getEstimatedRangePageCount() {
    int range = getRangeSize();
    int est = 1;
    if (range > 0)
      est = (int) Math.ceil((double) getRowSetImpl().getEstimatedRowCount() / range);
    return est;
  }

  /**
   * Page numbers start at 1. Example: page 3, size 10, top 5 scrolls by 20 - 5 = 15 to top 20.
   * Pages below 1 or an all-rows range return 0.
   */
  public int scrollToRangePage(int pageNumber) {
    synchronized(getSyncLock()) {    
      activateIteratorState(null,true);
    }    
    int rangeSize = getRangeSize();
    if (pageNumber <= 0 || rangeSize < 1)
      return 0;
    return scrollRange(rangeSize * (pageNumber - 1) - (mTopRowIndex < 0 ? 0 : mTopRowIndex));
  }

  /**
   * Moves the range top by up to absIncr rows and returns how far it actually moved, which may be
   * less at either end. Integer.MAX_VALUE is a request to jump to the last row through last().
   */
  public int scrollRange(int absIncr) {

    if (absIncr == 0)
      return 0;
    else if (absIncr == Integer.MAX_VALUE) {
      int toRow = (mTopRowIndex < 0 ? 0 : mTopRowIndex);
      last();
      return mTopRowIndex - toRow;
    }

    // Forward-only row sets can only move forward.
    if (mViewRowSet.isForwardOnly()) {
      if (absIncr < 0) {
        throw new InvalidOperException(CSMessageBundle.class, "25011",
                                       new Object[] { mViewRowSet.getName() });
      }

    }

    synchronized(getSyncLock()) {    
      activateIteratorState(null,true);      
    
      ViewRowSetImpl rsImpl = getRowSetImpl();
      // Under range paging the collection is filled by page fetches, so the normal refresh is
      // skipped and the storage is created when missing.
      boolean usingStorage = rsImpl.isRangePaging();
      if (!usingStorage)
        ensureRefreshed(true);

      int topRow = mTopRowIndex;
      int rslt = 0;
      int oldTopRowIndex = mTopRowIndex;
      QueryCollection qc = getQueryCollection();
      if (qc == null && usingStorage) {
        rsImpl.ensureStorage();
        qc = getQueryCollection();
      }

      // Scrolls only for a sized range, only if the range was never fetched, is non-empty, or is
      // moving back, and not when all rows, fetched and unposted, already fit in it.
      if ((mViewSize != -1) &&
        (mTopRowIndex < 0 || mSize != 0 || absIncr <= 0) &&
        !(qc.isFetchComplete() && mSize >= (getFetchedRowCount() + getUnpostedRowCount()))) {

        if (absIncr < 0) {
          if (mTopRowIndex <= 0)
            return 0;

          // Backward moves stop at row 0. Example: top 3 with -5 moves by -3 to top 0.
          if (mTopRowIndex + absIncr < 0) {
              rslt = -mTopRowIndex;            
              mTopRowIndex = 0;
          } else {
              mTopRowIndex += absIncr;
              rslt = absIncr;
          }
          int newTopRowIndex = mTopRowIndex;
        } else if (!usingStorage) {
          if (isRangeAtBottom())
            return 0;
          // Starts past the last range row and steps back from the requested target until a row
          // exists. With mode bit 1 clear the full step is taken and the range is cut to end on
          // that row: 25 rows, top 0, size 10, step 20 finds row 24, so top 20 and mSize 5.
          int startRI = (mTopRowIndex + mSize) - 1;
          int nextRI = startRI + absIncr;
  
          // step back from the requested row to the last row that exists
          while (true) {
            if (rsImpl.getRow(nextRI) == null) {
              if (--nextRI > startRI)
                continue;
              break;
            }
            if ((mIterMode & 1) == 0) {
              rslt = absIncr;
              break;
            }
            else {
              // With mode bit 1 set, each existing row counted from the target back toward the
              // range adds one step, so the range stays full: 25 rows, top 0, size 10, step 20
              // stops after 15 steps, giving rows 15 to 24.
              if (++rslt == absIncr || --nextRI <= startRI)
                break;
            }
          }
          if (rslt > 0) {
            mTopRowIndex += rslt;
            if ((mIterMode & 1) == 0) {
              mSize = nextRI - mTopRowIndex + 1;
            }
          }
        } else {
          if (qc.isExecuted() && isRangeAtBottom())
            return 0;
          // Under range paging the page at the new top is fetched and mSize is the page's size,
          // capped at the range size.
          int absTopInd = mTopRowIndex >= 0 ? mTopRowIndex + absIncr : absIncr;
          rslt = absTopInd - topRow;
          qc.fetchRangeAt(absTopInd);
          mTopRowIndex = absTopInd;
          mSize = qc.getCollectionSize();
          if (mSize > mViewSize)
            mSize = mViewSize;
        }
        // Listeners get the top index from before the scroll.
        if (rslt != 0)
          notifyRangeScrolled(oldTopRowIndex);
      }
  
      return rslt;
    }    
  }


  /**
   * Scrolls the range so that the specified row appears at the given
   * rangeIndex, which is 0 based wrt the current range.
   */
  public int scrollRangeTo(Row row, int rangeIndex) {
    // An all-rows range cannot scroll, so 0 is returned before the index is checked.
    activateIteratorState(null,true);    
    if (mViewSize == -1)
      return 0;
    else if (rangeIndex < 0)
      throw new InvalidParamException(MTH_scrollRangeTo, "rangeIndex", new Integer(rangeIndex),
                                      "index invalid");
    else if (rangeIndex >= mViewSize)
      throw new InvalidParamException(MTH_scrollRangeTo, "rangeIndex", new Integer(rangeIndex),
                                      "index outside range");

    if (mViewRowSet.isForwardOnly()) {
      throw new InvalidOperException(CSMessageBundle.class, "25011",
                                     new Object[] { mViewRowSet.getName() });
    }

    synchronized(getSyncLock()) {      
      int oldrangeIndex = mTopRowIndex;
      int index = getQueryCollection().indexOf(row);
      if (index < 0)
        throw new InvalidParamException(MTH_scrollRangeTo, "row", row.getClass().getName(),
                                        "not in the row set");
      else {
        // Scrolls so the row lands at rangeIndex. Example: row at 42, top 30, rangeIndex 2 scrolls
        // by 10 to top 40.
        return scrollRange(index - mTopRowIndex - rangeIndex);
  
      }
    }    
  }


    public void reset() {
        synchronized(getSyncLock()) {
            activateIteratorState(null,true);
            // Captured before resetting, so the reset event fires only when the range was scrolled
            // or the iterator was not before its first row.
            boolean resetNeeded = (mTopRowIndex > 0 || mCurrentRowSlot != 2);
            reset(true);
            if (resetNeeded) {
                notifyIteratorReset();
      }
    }    
  }

  /**
   * Scrolls back to the first range, optionally clears the current row to before-first, and sets
   * the top to 0, or -1 when the range is empty.
   */
  private void reset(boolean clearCurrent) {
    if (mTopRowIndex > 0) {
      scrollRange(-mTopRowIndex);
    }
    if (clearCurrent) {
      mCurrentRow = null;
      mCurrentRowIndex = -1;
      mCurrentRowSlot = 2;
    }
    mTopRowIndex = ((mSize == 0) ? -1 : 0);
    mPreviousCurrentRow = null;
    mPreviousCurrentRowIndex = -1;
  }

  /**
   * Forward-only row sets cannot return once the range has moved past row 0.
   */
  public Row first() {

    if (mViewRowSet.isForwardOnly() && mTopRowIndex > 0) {
      throw new InvalidOperException(CSMessageBundle.class, "25011",
                                     new Object[] { mViewRowSet.getName() });
    }

    synchronized(getSyncLock()) {    
      activateIteratorState(null,true);
      try {
        // reset to the first range.
        if (mTopRowIndex > 0) {
          reset(false);
        }
        ensureRefreshed(true);
        // If the range is still empty after the refresh, next() runs a navigation step first,
        // which moves to slot 3 when no row exists.
        if(mTopRowIndex<0){
          next();
        }
        // Absolute row 0 becomes current; with ensureIt false a missing row clears the current row
        // instead of failing.
        internalSetCurrentRow(0, false);
      } catch (JboException e) {
        // JboExceptions pass through unchanged; any other exception is wrapped in one.
        throw e;
      } catch (Exception e) {
        throw new JboException(e);
      }
      return getCurrentRow();
    }    
  }


  /**
   * Moves to the last row counted by the row set, scrolling so it is in the range, and returns it,
   * or null for an empty row set.
   */
  public Row last() {

    synchronized(getSyncLock()) {      
      try {
        ensureRefreshed(true);
  
        ViewRowSetImpl rs = getRowSetImpl();
        int rowCount = rs.getRowCount();
        if (rowCount == 0) {
          internalSetCurrentRow(-1, false);
        } else {
          validateCurrentRow(rowCount - 1);
          // Scrolls only when the last row is past the current range. Mode bit 1 fills the range
          // backward from the last row; otherwise the range starts on a page boundary: 25 rows
          // with size 10 give top 20 and mSize 5, 30 rows give top 20 and mSize 10.
          if (mViewSize != -1) {
            int absTop = (mTopRowIndex >= 0 ? mTopRowIndex : 0);
            if (rowCount > absTop + mViewSize) {
              int oldTopInd = mTopRowIndex;
              if ((mIterMode & 1) == 1)
                mTopRowIndex = ((rowCount) - mViewSize);
              else {
                int remSize = rowCount % mViewSize;
                if (remSize == 0)
                  remSize = mViewSize;
                mTopRowIndex = ((rowCount) - remSize);
                mSize = remSize;
              }
              if (oldTopInd != mTopRowIndex)
                notifyRangeScrolled(oldTopInd);
            } else if (mSize == 0) {
              // A range left empty is moved back by one range size.
              scrollRange(-mViewSize);
            }
          }
          internalSetCurrentRow(rowCount - 1, false);
        }
      } catch (JboException e) {
        throw e;
      } catch (Exception e) {
        throw new JboException(e);
      }
      return getCurrentRow();
    }    
  }

  /**
   * Moves to the row at nextIndex(), scrolling the range to keep it visible, and returns it; past
   * the end it returns null and sets slot 3.
   */
  public Row next() {

    synchronized(getSyncLock()) {
      try {        
        activateIteratorState(null,true);      
        // Already past the last row, so nothing moves and no validation runs.
        if (mCurrentRowSlot == 3) {
          return null;
        }        
        ensureRefreshed(true);
        int ncri = nextIndex();
        int lastCurSlot = mCurrentRowSlot;
        validateCurrentRow(ncri);
  
        if (mViewSize > 0 && mCurrentRowSlot != 1 && mCurrentRowIndex >= 0) {
          // Leaving the bottom row of the range scrolls by one row; a current row outside the
          // range recentres it. Example: size 10, top 0, current 25 scrolls by 26 - 0 - 5 = 21, so
          // row 26 lands at range index 5.
          if (mCurrentRowIndex == mTopRowIndex + mViewSize - 1)
            scrollRange(1);
          else if (mCurrentRowIndex < mTopRowIndex || mCurrentRowIndex >= mTopRowIndex + mViewSize)
            scrollRange((mCurrentRowIndex + 1) - mTopRowIndex - mViewSize / 2);
        }
        if (getRowInternal(ncri) == null)
          mCurrentRowSlot = 3;
        internalSetCurrentRow(ncri, false);
  
        // internalSetCurrentRow fires nothing when the current row stays null, so moving past the
        // end from slot 1 or 2 needs its own navigation event.
        if (mCurrentRowSlot == 3 && (lastCurSlot != 3 && lastCurSlot != 0))
          notifyNavigation();
  
        return getCurrentRow();
      } catch (JboException e) {
        throw e;
      } catch (Exception e) {
        throw new JboException(e);
      }
    }    
  }


  /**
   * Moves back one row, or to before the first row, scrolling the range to keep the current row
   * visible, and returns the new current row or null.
   */
  public Row previous() {

    if (mViewRowSet.isForwardOnly()) {
      throw new InvalidOperException(CSMessageBundle.class, "25011",
                                     new Object[] { mViewRowSet.getName() });
    }

    synchronized(getSyncLock()) {      
      try {
        ensureRefreshed(true);
  
        int rci;
        int lastCurSlot = mCurrentRowSlot;
        // Goes before the first row when already there, when a range other than after a deletion
        // is empty, or when at absolute row 0; validation is skipped only if already before first.
        if (mCurrentRowSlot == 2 || (mCurrentRowSlot != 1 && mSize == 0) ||
            (mCurrentRowIndex==mTopRowIndex && mTopRowIndex==0)) {
          if (mCurrentRowSlot != 2)
            validateCurrentRow(-1);
          mCurrentRowSlot = 2;
          rci = -1;
        } else {
          rci = previousIndex();
          validateCurrentRow(rci);
        }
  
        // Entering the top row of a scrolled range moves it back by one; a current row outside the
        // range recentres it around the previous row.
        if (mViewSize > 0 && mCurrentRowSlot != 1 && mCurrentRowIndex > 0) {
          if (mCurrentRowIndex == mTopRowIndex && mTopRowIndex > 0)
            scrollRange(-1);
          else if (mCurrentRowIndex < mTopRowIndex || mCurrentRowIndex >= mTopRowIndex + mViewSize)
            scrollRange(mCurrentRowIndex - 1 - mTopRowIndex - mViewSize / 2);
        }
        internalSetCurrentRow(rci, false);
        // As in next(), reaching before-first from slot 1 or 3 does not change a null current row,
        // so the event is fired here.
        if (mCurrentRowSlot == 2 &&
            (lastCurSlot != 2 && lastCurSlot != 0))
        notifyNavigation();
        return getCurrentRow();
      } catch (JboException e) {
        throw e;
      } catch (Exception e) {
        throw new JboException(e);
      }
    }    
  }


  /**
   * Returns false for an unfetched range or past the end; otherwise asks the row set for the row
   * at nextIndex().
   */
  public boolean hasNext() {
    synchronized(getSyncLock()) {    
      ensureRefreshed(true);
      if (mTopRowIndex == -1 || mCurrentRowSlot == 3)
        return false;
      else
        return getRowInternal(nextIndex()) != null;
    }    
  }


  /**
   * Forward-only row sets never go back; under range paging any page after the first counts as
   * having a previous row.
   */
  public boolean hasPrevious() {

    if (getViewObject().isForwardOnly())
      return false;

    synchronized(getSyncLock()) {    
      try {
        ensureRefreshed(true);
  
        if (mCurrentRowSlot == 2)
          return false;
        ViewRowSetImpl rs = getRowSetImpl();
        if (rs.isRangePaging() && rs.getQueryCollection().mPageStart > 0)
          return true;
        else
          return (rs.getRow(previousIndex()) != null);
      } catch (JboException e) {
      }
      return false;
    }    
  }

  /**
   * The range is at the bottom only when fetching is complete, the range reaches the last fetched
   * row and no unposted rows exist. Example: 25 fetched, top 20, mSize 5 gives 25, not below 25.
   */
  public boolean isRangeAtBottom() {

    synchronized(getSyncLock()) {    
      ensureRefreshed(true);
      int absTopInd = (mTopRowIndex < 0 ? 0 : mTopRowIndex);
      QueryCollection qc = getQueryCollection();
      if (qc != null && (!qc.isFetchComplete() || absTopInd + mSize < getFetchedRowCount()))
        return false;
      else if (getUnpostedRowCount() > 0)
        return false;
      else
        return true;
    }    
  }

  /**
   * An unfetched range (top -1) also counts as at the top.
   */
  public boolean isRangeAtTop() {

    synchronized(getSyncLock()) {    
      activateIteratorState(null,true);      
      return (mTopRowIndex <= 0);
    }    
  }

  /**
   * Absolute index next() would move to: -1 past the end, 0 before the first row, the kept index
   * after a deletion (its row has moved into that index) and otherwise current + 1.
   */
  public int nextIndex() {

    activateIteratorState(null,true);  
    int rslt;
    if (mCurrentRowSlot == 3)
      rslt = -1;
    else if (mCurrentRowSlot == 2) {
      // A forward-only row set cannot go back to rows before its range, so before-first starts at
      // the range top.
      if (!mViewRowSet.isForwardOnly() || mTopRowIndex < 0)
        rslt = 0;
      else
        rslt = mTopRowIndex;
    } else if (mCurrentRowSlot == 1)
      rslt = mCurrentRowIndex;
    else
      rslt = mCurrentRowIndex + 1;
    return rslt;
  }


  /**
   * Past the end the previous row is the last fetched row; before the first row there is none.
   */
  public int previousIndex() {

    activateIteratorState(null,true);  
    int rslt;
    if (mCurrentRowSlot == 2)
      rslt = -1;
    else if (mCurrentRowSlot == 3)
      rslt = getFetchedRowCount() - 1;
    else
      rslt = mCurrentRowIndex - 1;
    return rslt;
  }

    /**
     * Copies the range rows from the query collection by absolute index. Without a refresh it
     * stops at the collection's size instead of fetching, so it may return fewer than mSize rows.
     */
    public Row[] getAllRowsInRangeInternal(boolean callRefresh) {
        // activateIteratorState call is required and it's handled inside ensureRefreshed method.
        Row[] rslt = null;
        if ( mViewRowSet == null)
            return new Row[0];

        ArrayList allRows = null;

        synchronized(getSyncLock()) {
            int rCnt = 0;
            if (callRefresh)
                ensureRefreshed(true);
      
            QueryCollection qc = getQueryCollection();
            if (qc != null && mTopRowIndex >= 0 && mSize > 0) {
                while (allRows == null || allRows.size() < mSize) {
                    int i = mTopRowIndex + rCnt++;
          
                    if (!callRefresh && i >= qc.getCollectionSize())
                        break;
          
                    Row r = (Row) qc.get(i);
                    if (allRows == null)
                        allRows = new ArrayList(mSize); 
                    allRows.add(r);
                }
            }
        }

        if (allRows != null)
            rslt = (Row[]) allRows.toArray(new Row[allRows.size()]);
        else
            rslt = new Row[0];
        return rslt;

    }

  public Row[] getAllRowsInRange() {
    return getAllRowsInRangeInternal(true);
  }

  public Row[] getNextRangeSet() {
    return getNextRangeSetWithAdjustment(0);
  }

  /**
  * Allows caller to adjust the view range by the specified
  * adjustment amount.  Useful for getting next range
  * set for the view when not all of the rows were found
  * but more are available.
  *
  * @param adjSize - the number of rows to more forward+/backward-. So if you
  *  wanted to use the same set you have, you would pass in 0.
  * @return row array for the next set. length 0 if none
  */
  public Row[] getNextRangeSetWithAdjustment(int adjSize) {
    // Returns the next range and makes its first row current, or an empty array at the bottom.
    // Before the first row it does not scroll and returns the first range. Example: size 10 with
    // adjustment -2 scrolls by 8.
    synchronized(getSyncLock()) {    
      Row[] retRows = null;
      if (isRangeAtBottom())
        retRows = new Row[0];
      else {
        if (mCurrentRowSlot != 2) {
          int oldIterMode = getIterMode();
          int newIterMode = 0;
          try {
            // Mode 0 lets the last page be partial instead of sliding back to a full range.
            setIterMode(newIterMode);
            scrollRange(mViewSize + adjSize);
          } finally {
            setIterMode(oldIterMode);
          }
        }
        retRows = getAllRowsInRange();
  
        setCurrentRowAtRangeIndex(0);
      }
  
      return retRows;
    }    
  }

  public Row[] getPreviousRangeSet() {

    // Returns the previous range and makes its last row current, or an empty array at the top.
    // Past the end it does not scroll and returns the current range.
    synchronized(getSyncLock()) {
      activateIteratorState(null,true);      
      
      Row[] retRows = null;
      if (isRangeAtTop())
        retRows = new Row[0];
      else {
        if (mCurrentRowSlot != 3) {
          int oldIterMode = getIterMode();
          int newIterMode = 0;
          try {
            setIterMode(newIterMode);
            scrollRange(-mViewSize);
          } finally {
            setIterMode(oldIterMode);
          }
        }
  
        retRows = getAllRowsInRange();
        setCurrentRowAtRangeIndex(retRows.length - 1);
      }
      return retRows;
    }    
  }

  /**
   * The rows are read once when the enumeration is created, so later range changes do not show in
   * it.
   */
  public Enumeration enumerateRowsInRange() {

    synchronized(getSyncLock()) {

      return new Enumeration() {
          private int count = 0;
          private Row[] rows;

          {
            initDefaults();
          }


          private void initDefaults() {
            count = 0;
            rows = getAllRowsInRange();
          }

          public boolean hasMoreElements() {
            return (count < rows.length);
          }

          public Object nextElement() {
            synchronized(getSyncLock()) {    
              if (count < rows.length) {
                return rows[count++];
              } else {
                throw new NoSuchElementException(
                  "Row enumeration");
              }
            }            
          }
        };
    }    
  }

  public Row createAndInitRow(AttributeList initialAttrValues) {
    return mViewRowSet.createAndInitRow(initialAttrValues);
  }

  public Row createRow() {
    return mViewRowSet.createRow();
  }

  /**
   * Inserts the Row specified into the RowIterator at the position
   * of the 'current' row in the iterator.
   * Typically this will push the row in the range.
   * Inserting a row will also make this new
   * row the 'currentRow'
   */
  public void insertRow(Row row) {
    doInsertRow(row, true);
  }

  /**
   * Chooses the absolute insertion point: slot 0 under range paging, just after the range when
   * past the end or forward-only, otherwise the current row's index, and 0 when none. The row set
   * returns the index actually used.
   */
  public void doInsertRow(Row row, boolean forInsertRow) {   
      synchronized(getSyncLock()) {
      activateIteratorState(null,true);
      int ci = mCurrentRowIndex;
      if (mViewRowSet.isRangePaging()) {
        // insert must be made into the 0th slot 
        ci = 0;
      } else if (ci < 0 && mCurrentRowSlot == 3) {
        ensureRefreshed(true);
        ci = mTopRowIndex + mSize;
      } else if (mViewRowSet.isForwardOnly()) {
        // forward only view objects insert the row at the end of the current range
        ci =  mTopRowIndex + mSize ;
      }

      if (ci < 0)
        ci = 0;
      int nri = mViewRowSet.insertViewRowAt(ci, (ViewRowImpl) row);

      // Only insertRow validates the row being left and makes the new row current; other callers
      // keep the current row.
      if (forInsertRow) {
        validateCurrentRow(nri);
      }
      
      // Forward-only ranges are moved so the inserted row becomes the range top.
      if (mViewRowSet.isForwardOnly()) {
        // force the iteration of the collection such that the first element of the range points to
        // the inserted row for forward only vo's
        scrollRange(nri-mTopRowIndex);
      }

      if (forInsertRow)
        internalSetCurrentRow(nri, false);
    }    
  }

  /**
   * Inserts the passed-in row into the rowset at the specified
   * range index.
   */
  public void insertRowAtRangeIndex(int rangeIndex, Row row) {
    // Allows rangeIndex equal to the range size or mSize, which appends after the range. Example:
    // top 20, index 3 inserts at absolute row 23. The current row does not change.
    synchronized(getSyncLock()) {
      activateIteratorState(null,true);
      
      if (rangeIndex < 0 || (mViewSize > 0 && rangeIndex > mViewSize))
        throw new InvalidParamException(MTH_insertRowAtRangeIndex, "rangeIndex",
                                        new Integer(rangeIndex),
                                        "index outside range");
  
      ensureRefreshed(true);
      if (rangeIndex > mSize) {
        throw new InvalidParamException(MTH_insertRowAtRangeIndex, "rangeIndex",
                                        new Integer(rangeIndex),
                                        "index beyond end of row set");
      }
      // Non-scrollable row sets insert at the current row instead, which also makes the new row
      // current.
      if (!mViewRowSet.isScrollable()) {
        insertRow(row);
        return;
      }
      int insRI = (mTopRowIndex > 0 ? mTopRowIndex : 0);
      insRI += rangeIndex;
      mViewRowSet.insertRowAt(insRI, (ViewRowImpl) row);
    }
  }


  /**
   * Mode 0 removes and marks the row for delete, 1 removes it from the collection only, 2 removes
   * and retains it. Throws when there is no current row.
   */
  void doRemoveCurrentRow(int mode) {
    synchronized(getSyncLock()) {
      activateIteratorState(null,true);
      if (mCurrentRow == null)
        throw new RowNotFoundException(this);
      // Local copy shadows the field so the forward-only adjustment below does not change the
      // stored index.
      int mCurrentRowIndex = this.mCurrentRowIndex;
  
      // Forward-only row sets take indexes relative to the range, so the range top is subtracted.
      if (mViewRowSet.isForwardOnly() && mTopRowIndex > 0) {
        mCurrentRowIndex -= mTopRowIndex;
      }
      if (mode == 0) {
        mViewRowSet.removeRowAt(mCurrentRowIndex);
      } else if (mode == 1) {
        mViewRowSet.removeRowFromCollectionAt(mCurrentRowIndex);
      } else {
        mViewRowSet.removeRowAndRetainAt(mCurrentRowIndex);
      }
    }    
  }

  // Remove and mark the row for delete
  public void removeCurrentRow() {
    doRemoveCurrentRow(0);
  }

  public void removeCurrentRowFromCollection() {
    doRemoveCurrentRow(1);
  }

  public Row removeCurrentRowAndRetain() {
    // Captured before the removal, because deletion callbacks can clear mCurrentRow.
    Row r = getCurrentRow();
    doRemoveCurrentRow(2);

    return r;
  }

  /**
   * remove the row at the specified rangeIndex
   */

  public void removeRowAtRangeIndex(int rangeIndex) {
    // The index is relative to the range; forward-only row sets already use range-relative
    // indexes, others get the range top added.
    synchronized(getSyncLock()) {
      activateIteratorState(null,true);
      int ri = rangeIndex;
      if (!mViewRowSet.isForwardOnly())
        ri += mTopRowIndex;
  
      mViewRowSet.removeRowAt(ri);
    }    
  }


  /**
   * The view link definition must exist and have this view object's definition as its source, and
   * a live link from this view object must reach the destination; the new row set takes this
   * iterator as its master.
   */
  public RowSet createDetailRowSet(String name, String viewLinkName) {

    synchronized(getSyncLock()) {
    
        ViewLinkDefImpl vlDef = ViewLinkDefImpl.findDefObject(viewLinkName);
        RowSet rs = null;
        if (vlDef == null || vlDef.getSourceOwner() != ((ViewObjectImpl)getRowSetImpl().getViewObject()).getViewDef()) {
          throw new InvalidParamException(MTH_createDetailRowSet, "linkDefName", viewLinkName,
                                          "invalid or mismatching view link definition");
        } else {
    
          ViewDefImpl detailVOD = (ViewDefImpl) vlDef.getDestinationOwner();
          ViewObjectImpl detailViewObj = findDetailViewObject(detailVOD, vlDef);
          if (detailViewObj == null) {
            throw new NoObjException(CSMessageBundle.class, "25062",
                                     new Object[] { viewLinkName, getName() });
          }
    
          ViewRowSetImpl rsi = new ViewRowSetImpl(detailViewObj, name, this);
          // Creates the detail's default iterator right away.
          rsi.getDefaultRowSetIterator();
          rs = rsi;
        }
        return rs;
    }    
  }

  /**
   * A view row set iterator manages all the detail row sets.
   */


  protected void addDetailViewRowSet(RowSet detailViewRowSet) {
    // Signals event propagation to the view object before the detail starts depending on this
    // iterator's events.
    synchronized(getSyncLock()) {
        ((ViewObjectImpl)getViewObject()).propagateEvent(ViewObjectImpl.EVENT_PROPAGATION_UPDATE);
        mDetailRowSets.add(detailViewRowSet);
    }    
  }

  /**
   * Returns quietly when this iterator or its view object has already been closed.
   */
  protected void removeDetailViewRowSet(RowSet rsImpl) {
  
    if (mViewRowSet == null) {
      // This happens when close() has been called
      return;
    }

    if ( getViewObject() == null ) {
      // The view object is already gone while closing.
        return;
    }
    
    synchronized(getSyncLock()) {    
      mDetailRowSets.remove(rsImpl);
    }    
  }


  public RowSet[] getDetailRowSets() {

    synchronized(getSyncLock()) {
      // Only the default iterator first touches the default row set of every detail view object
      // linked from this one, so the whole hierarchy exists before the list is copied.
      if (mViewRowSet.getDefaultRowSetIterator() == this) {
        // initialize the default row sets of the detail view objects
        // so that the complete hierarchy is available.
        ViewLink[] viewLinks = ((ViewObjectImpl)getViewObject()).getViewLinks();
        for (int i = 0; i < viewLinks.length; i++) {
          if (viewLinks[i].getSource() == getViewObject()) {
            ((ViewObjectImpl)viewLinks[i].getDestination()).getDefaultRowSet();
          }
        }
      }

      return (RowSet[]) mDetailRowSets.toArray(new RowSet[mDetailRowSets.size()]);
    }    
  }


  /**
   * Returns -1 while no range has been fetched.
   */
  public int getRangeStart() {
    synchronized(getSyncLock()) {
      activateIteratorState(null,true);    
      return mTopRowIndex;
    }    
  }

  /**
  * Sets the range to the specified rangeIndex. 0 based.
  */
  public int setRangeStart(int rangeIndex) {

    return setRangeStartWithRefresh(rangeIndex, true);
  }

  /**
   * Converts an absolute start into a scroll step, counting an unfetched top as 0. Example: top 10
   * and start 25 scroll by 15. Activation passes doRefresh false to avoid fetching.
   */
  int setRangeStartWithRefresh(int rangeIndex, boolean doRefresh) {
    synchronized(getSyncLock()) {
      if (doRefresh)
        ensureRefreshed(true);
      scrollRange(rangeIndex - (mTopRowIndex < 0 ? 0 : mTopRowIndex));
      return mTopRowIndex;
    }
  }

  public boolean isRefreshed() {
    return !mRefreshNeeded;
  }

  /**
   * The refresh event reports a position reset only when the iterator sits before its first row.
   */
  private void ensureRefreshed(boolean refreshRSI) {
    ensureRefreshed(refreshRSI, refreshRSI && getCurrentRowSlot() == 2, null);
  }

  /**
   * Ensure the RowIterator has been refreshed state after
   * some change has occurred in the underlying collection
   */

  private void ensureRefreshed(boolean refreshRSI, boolean rowSetIterNav, Row[] removedRows) {
    // Read before any work, because the event below fires only when a refresh was pending on
    // entry.
    boolean refreshNeeded = mRefreshNeeded;

    if (mViewRowSet == null) {
      return;
    }

    synchronized(getSyncLock()) {
      activateIteratorState(null,true);
    
    // An unexecuted row set is run first; the fetch goes on only if the row set had been notified
    // of a refresh, otherwise the method returns with the refresh still pending.
    if (!mViewRowSet.isExecuted()) {
        boolean isRefresh = mViewRowSet.isNotifiedRefresh();
        mViewRowSet.execute(false, false);
        if (!isRefresh)
          return;
      }
      // A pending refresh, or an empty range before the first row, refetches from the top;
      // otherwise only the missing rows after the range are added.
      if (mRefreshNeeded || (mSize == 0 && mCurrentRowSlot == 2))
        doFetch(-1);
      else {
        doFetch(mTopRowIndex + mSize);
      }

      mRefreshNeeded = false;
      if (refreshNeeded)
        notifyRangeRefreshed(refreshRSI, rowSetIterNav, removedRows);
    }    
  }

  /**
   * Finds the destination view object of the live view link from this view object whose definition
   * is exactly the one given, or null.
   */
  private ViewObjectImpl findDetailViewObject(ViewDefImpl destViewDef, ViewLinkDefImpl vl) {
    ViewLink[] viewLinks = ((ViewObjectImpl)getViewObject()).getViewLinks();
    for (int i = 0; i < viewLinks.length; i++) {
      if (viewLinks[i].getSource() == getViewObject()) {
        if (((ViewLinkImpl) viewLinks[i]).getViewLinkDef() == vl)
          return (ViewObjectImpl) viewLinks[i].getDestination();
      }
    }
    return null;
  }

  private void ensureInRange(int index) {
    if (index >= mSize)
      throw new InvalidParamException(MTH_ensureInRange, "rangeIndex", new Integer(index),
                                      "index outside range");
  }


  /**
   * Fills the range up to mViewSize; -1 restarts at the range top, any other value continues from
   * that absolute index. Example: size 10, top 20, rows up to 26 give mSize 7. A full range
   * returns at once.
   */
  private void doFetch(int fetchNext) {
    if (mViewSize != -1 && mSize >= mViewSize)
      return;
    int ci;
    if (fetchNext == -1) {
      mSize = 0;
      ci = mTopRowIndex == -1 ? 0 : mTopRowIndex;
    } else
      ci = fetchNext;
    ViewRowSetImpl rs = getRowSetImpl();
    while (rs.getRow(ci++) != null) {
      if (mViewSize == -1 || mSize < mViewSize)
        mSize++;
      if (mViewSize != -1 && mSize >= mViewSize)
        break;
    }
    // The first fetch that finds rows sets the top to 0.
    if (fetchNext == -1 && mTopRowIndex == -1 && mSize > 0)
      mTopRowIndex = 0;
  }

  protected void refresh(boolean resetRowIndex, boolean fetchData) {
    refresh(resetRowIndex, false, fetchData, true, null);
  }

  /**
   * Resets the iterator position and/or range size as requested and,
   * if fetchData is set, refetches the range and fires a range
   * refresh event.
   */   
  void refresh(boolean resetRowIndex, boolean resetSize,
               boolean fetchData, boolean rangeModified, Row[] eligibleRows) {

    // Forgets every position and queued event, leaving the iterator before its first row with a
    // refresh pending.
    if (resetRowIndex) {
      mRefreshNeeded = true;
      mSize = 0;

      mTopRowIndex = -1;
      mCurrentRow = null;
      mCurrentRowIndex = -1;
      mPreviousCurrentRow = null;
      mPreviousCurrentRowIndex = -1;
      mCurrentRowSlot = 2;
      mIteratorState = null;
      mRowEvents.clear();
    }

    // Keeps the positions but empties the range so the next fetch fills it from the top.
    if (resetSize) {
      mRefreshNeeded = true;
      mSize = 0;
    }
    if (fetchData)
      ensureRefreshed(rangeModified, rangeModified && getCurrentRowSlot() == 2, eligibleRows);

  }

  /**
   * Returns the object that users of this instance see:
   * the RowSet if this is its default iterator, otherwise this iterator.
   */
  private RowSetIterator getExposedObject() {
    return mIsDefaultRSI ? (RowSetIterator) getRowSet() : this;
  }


  /**
   * @param currentTopIndex - top index of range pre-scroll
   *
   */
  private void notifyRangeScrolled(int currentTopIndex) {
    if (mSuppressEvents == 0 && hasListeners())
    {
      fireRangeScrolled(new ScrollEvent(getExposedObject(), currentTopIndex));
    }
  }

  /**
   * Called twice per insert: with refreshed true it shifts the indexes and queues an InsertEvent
   * holding the sizes before and after, and with refreshed false it delivers that queued event.
   */
  void notifyRowInserted(Row row, int rowIndex, boolean refreshed, boolean rangeFit) {
    row = getTheRow(row);
    if (!refreshed ) {
      deliverRowInsertedEvent(row);
    }
    else { // refresh needed
      int oldSize = mSize;
      if (rangeFit) {
        // An insert at or before an index pushes it down by one. Example: top 10, current 15,
        // insert at 5 gives top 11 and current 16.
        if (rowIndex <= mCurrentRowIndex)
          ++mCurrentRowIndex;
  
        if (rowIndex <= mPreviousCurrentRowIndex)
          ++mPreviousCurrentRowIndex;
  
  
        if (mTopRowIndex < 0)
          mTopRowIndex = 0;
  
        if (rowIndex < mTopRowIndex)
          ++mTopRowIndex;

        // mSize grows only when the new row lands inside the range window and the range is not
        // already full.
        if(rowIndex >= mTopRowIndex && (mViewSize==-1 || rowIndex < (mTopRowIndex+mViewSize)) && (mViewSize==-1 || mSize < mViewSize))
          ++mSize;
      }
      addRowEvent(row, 
                  new InsertEvent(getExposedObject(), row, rowIndex, oldSize, mSize));
    }
  }

  /**
   * Delivers and removes the queued InsertEvent for the row; the event is consumed even when
   * suppressed or without listeners.
   */
  private void deliverRowInsertedEvent(Row row) {
    InsertEvent evt = (InsertEvent)getRowEvent(row,InsertEvent.class);
    
    if (evt == null)
      return;

    if (mSuppressEvents == 0 && hasListeners()) {
      fireRowInserted(evt);
    }
  }

  /**
   * Like notifyRowInserted, the refreshed call updates indexes and queues a DeleteEvent, and the
   * later call delivers it and refills or scrolls the range.
   */
  void notifyRowDeleted(Row row, int rowIndex, boolean refreshed, boolean rangeFit) {
    Row theRow = getTheRow(row);

    // Forward-only row sets report indexes relative to the range, so the range top is added.
    if (mViewRowSet.isForwardOnly() && mTopRowIndex > 0)
      rowIndex += mTopRowIndex;
    if (!refreshed) {
        if(mViewSize!=-1 && (rowIndex<mTopRowIndex || rowIndex>(mTopRowIndex+mViewSize))) {
            deliverRowDeletedEvent(theRow);
        }
        else {
            // A deletion inside the range leaves a gap, so missing rows are fetched after the
            // range end before listeners are told.
            if(mViewSize!=-1 && mSize < mViewSize) {
                // refetch the rows only if the incoming deleted index is within the current range.
                doFetch(mTopRowIndex+mSize);
            }
            deliverRowDeletedEvent(theRow);
            if(!mViewRowSet.isForwardOnly()){
                // In mode 1 with a scrolled range, if no row exists at the checked index (the
                // range's last slot when full, or the slot just past it), the range moves back one
                // row.
                if( (mIterMode & 1)==1 && mViewSize!=-1 && mTopRowIndex>0){
                    int lastRI=mSize==mViewSize ? (mTopRowIndex+mSize)-1 : mTopRowIndex+mSize;
                    Row lastRow=getRowSetImpl().getRow(lastRI);
                    if(lastRow==null)
                        scrollRange(-1);
                }
                else if( (mIterMode & 1)==0) {
                    // In mode 0 a range left empty goes back one full page.
                    if(mViewSize!=-1 && mSize==0)
                        scrollRange(-mViewSize);
                }
            }
        }
    } else { // refresh needed

      // The current row's index is kept and the slot set to 1, so next() moves to the row that
      // takes over that index.
      if (row != null && row.equals(mCurrentRow)) {
        mCurrentRowSlot = 1;
        mCurrentRow = null;
      }
      if (rowIndex < mCurrentRowIndex)
        --mCurrentRowIndex;

      if (rowIndex < mPreviousCurrentRowIndex)
        --mPreviousCurrentRowIndex;

      int oldSize = mSize;

      if (rowIndex >= mTopRowIndex && rowIndex < mTopRowIndex + mSize) {
        --mSize;
      }

      if (mTopRowIndex > 0 && rowIndex < mTopRowIndex)
        --mTopRowIndex;

      // the delete event now has to have the range information in it.
      addRowEvent(theRow, new DeleteEvent(getExposedObject(), theRow, rowIndex, oldSize, mSize, rangeFit));
    }
  }


  /**
   * While events are suppressed the queued DeleteEvent stays in mRowEvents. Detail timestamps are
   * taken before listeners run, so notifyDetailRowSets skips any detail whose query changed
   * meanwhile.
   */
  private void deliverRowDeletedEvent(Row row) {
    if (mSuppressEvents > 0)
      return;

    DeleteEvent partialEvent = (DeleteEvent)getRowEvent(row,DeleteEvent.class);

    if (partialEvent == null)
      return;

    DetailQueryTS[] detailTranStamps = null;

    if (mDetailRowSets != null) {
      detailTranStamps = getDetailQueryTSs();
    }
    
    if ( hasListeners() ) {
        fireRowDeleted(partialEvent);
    }
    
    if (detailTranStamps != null) {
      notifyDetailRowSets(partialEvent, detailTranStamps);
    }
  }


  /**
   * Without listeners, updates are passed on only if some detail view object uses a changed
   * attribute as a link source. Rows outside the range still fire, with index -1, when current or
   * when the row set receives all insert events.
   */
  void notifyRowUpdated(Row[] updatedRows, int[] changedAttributeIndex) {
    if ((mSuppressEvents <= 0) && (hasListeners() || (mDetailRowSets != null && mDetailRowSets.size() != 0))) {

      boolean notify = false;
      if (!hasListeners()) {
        // without listeners, notify only if a detail depends on a changed attribute
        for (int i = 0; i < mDetailRowSets.size(); i++) {
          RowSet rs = (RowSet) mDetailRowSets.get(i);

          if (rs.getViewObject() instanceof ViewObjectImpl) {
            if (((ViewObjectImpl) rs.getViewObject()).isSourceAttribute(changedAttributeIndex)) {
              notify = true;
              break;
            }
          }
        }
        if (!notify) {
          return;
        }
      }
      boolean receiveInserts = getRowSetImpl().isReceiveAllInsertEvents();
      for (int i = 0; i < updatedRows.length; i++) {
        Row rw = updatedRows[i];
        int ri = getRangeIndexOf(rw);
        if (ri != -1 || rw == mCurrentRow || receiveInserts) {
          fireRowUpdated(ri, rw, changedAttributeIndex);
        }
      }
    }
  }

  /**
   * Returns the definition of a link from this view object's links joining exactly the two view
   * objects, or null.
   */
  ViewLinkDefImpl findViewLinkDef(ViewObject sourceViewObject, ViewObject detailViewObject) {
    ViewLink[] viewLinks = ((ViewObjectImpl)getViewObject()).getViewLinks();
    for (int i = 0; i < viewLinks.length; i++) {
      if (viewLinks[i].getSource() == sourceViewObject &&
          viewLinks[i].getDestination() == detailViewObject)
          return ((ViewLinkImpl) viewLinks[i]).getViewLinkDef();
    }
    return null;
  }

  /**
   * Validates the row being left only when the index changes and validation is on; a failure
   * throws before any position changes.
   */
  private void validateCurrentRow(int loc) {
    if (mCurrentRowIndex!=loc) {
        if (mCurrentRow!=null && mRowValidation) {
            mCurrentRow.validate();
        }
    }
  }

  /**
   * A missing row turns into index -1; with ensureIt true the call then returns false and changes
   * nothing, otherwise the current row is cleared. A navigation event fires only on a real change,
   * and the slot becomes 0 only for a non-null row.
   */
  private boolean internalSetCurrentRow(int origIndex, boolean ensureIt) {

    int index = origIndex;
    Row r = (index < 0 ? null : getRowInternal(index));
    if (r == null) {
      index = -1;
      if (ensureIt)
        return false;
    }

    // The same row at a new index also counts as a change, so indexes shifted by inserts or
    // deletes are updated.
    if (mCurrentRow != r || (mCurrentRow != null && mCurrentRowIndex != index)) {
      mPreviousCurrentRow = mCurrentRow;
      mPreviousCurrentRowIndex = mCurrentRowIndex;
      mCurrentRow = r;
      mCurrentRowIndex = index;
      if (r != null)
        mCurrentRowSlot = 0;

      notifyNavigation();
    }
    return true;
  }

  /**
   * Takes an absolute index into the row set.
   */
  private Row getRowInternal(int index) {
    return getRowSetImpl().getRow(index);
  }

  public Hashtable getProperties() {
    return getViewObject().getProperties();
  }

  /**
   * Signals event propagation to the view object before the listener is added.
   */
  public void addListener(Object listener) {
     ((ViewObjectImpl)getViewObject()).propagateEvent(ViewObjectImpl.EVENT_PROPAGATION_UPDATE);
    super.addListener(listener);
  }


  /**
   * Propagates the event update to the view object if this iterator
   * has any listeners.
   * @return true if there are listeners.
   */
  boolean refreshEventPropagation() {
    // Returns whether any listener is registered, and signals propagation to the view object only
    // in that case.
    boolean listener = false;
    ArrayList l = getListenersList();
    if(l!=null && !l.isEmpty())
    {
        listener=true;

         ((ViewObjectImpl)getViewObject()).propagateEvent(ViewObjectImpl.EVENT_PROPAGATION_UPDATE);
    }
    return listener;
  }

  /**
   * Records a detail row set's query timestamp so a later notify can tell whether its query has
   * run since.
   */
  class DetailQueryTS {
    ViewRowSetImpl mRS;
    int mQueryTS;
    DetailQueryTS(ViewRowSetImpl detailRS) {
      mRS = detailRS;
      mQueryTS = detailRS.getQueryTS();
    }
  }

  /**
   * Refreshes each detail unless its recorded timestamp changed, its default iterator still holds
   * pending state, or a range refresh event reports no position reset. Details missing from the
   * stamps array are always refreshed.
   */
  void notifyDetailRowSets(JboEvent jboEvent, DetailQueryTS[] drses) {
    if (mDetailRowSets == null || mDetailRowSets.size() == 0)
      return;

    ArrayList dRS = mDetailRowSets;

    int dsgSize = dRS.size();
    for (int i = 0; i < dsgSize; i++) {
      Object detail = dRS.get(i);
      ViewRowSetImpl detailRSImpl = (detail instanceof ViewObjectImpl ? ((ViewObjectImpl) detail).getDefaultRowSet() : (ViewRowSetImpl) detail);

      boolean refr = true;
      boolean posReset = true;

      if (jboEvent instanceof RangeRefreshEvent) {
        RangeRefreshEvent rEvent = (RangeRefreshEvent) jboEvent;
        posReset = rEvent.isPosReset();
      }

      // refresh a detail only if its query has not changed since the stamps were taken
      for (int j = 0; j < drses.length; j++) {
        if (drses[j].mRS != detailRSImpl) {
          continue;
        }
        refr = posReset & (drses[j].mQueryTS == detailRSImpl.getQueryTS());
        if (refr && detailRSImpl.mDefaultView != null) {
          refr = (detailRSImpl.mDefaultView.mIteratorState == null);
        }

        break;
      }

      if (refr) {

        detailRSImpl.refreshRowSet(jboEvent);
      }
    }
  }

  /**
   * One stamp per detail, with a view object entry resolved to its default row set; null when
   * there are no details.
   */
  DetailQueryTS[] getDetailQueryTSs() {
    DetailQueryTS[] detailTranStamps = null;

    if (mDetailRowSets != null && mDetailRowSets.size() != 0) {
      detailTranStamps = new DetailQueryTS[mDetailRowSets.size()];
      int dsgSize = mDetailRowSets.size();
      for (int i = 0; i < dsgSize; i++) {
        Object mdr = mDetailRowSets.get(i);
        ViewRowSetImpl detailRSImpl = (mdr instanceof ViewObjectImpl ? ((ViewObjectImpl) mdr).getDefaultRowSet() : (ViewRowSetImpl) mdr);

        detailTranStamps[i] = new DetailQueryTS(detailRSImpl);
      }
    }
    return detailTranStamps;
  }


  /**
   * Carries the range top, size and rows, and the rows the refresh concerns.
   */
  private RangeRefreshEvent buildRangeRefreshEvent(boolean fullRefresh, boolean posReset, Row[] eligibleRows) {
    Row[] rangeRows = getAllRowsInRange();
    RangeRefreshEvent rre =
      new RangeRefreshEvent(getExposedObject(), mTopRowIndex, mSize, rangeRows, fullRefresh, eligibleRows);
    rre.setPosReset(posReset);
    return rre;
  }

  /**
   * Listeners hear every refresh but details only full ones; one event object is built on first
   * need and shared.
   */
  void notifyRangeRefreshed(boolean fullRefresh, boolean posReset, Row[] eligibleRows) {
    if (mSuppressEvents > 0)
      return;

    DetailQueryTS[] detailTranStamps = null;

    if (mDetailRowSets != null) {
      detailTranStamps = getDetailQueryTSs();
    }
    RangeRefreshEvent rre = null;
    if (hasListeners()) {
      if (rre == null) {
        rre = buildRangeRefreshEvent(fullRefresh, posReset, eligibleRows);
      }
      fireRangeRefreshed(rre);
    }
    if (detailTranStamps != null && fullRefresh) {
      if (rre == null) {
        rre = buildRangeRefreshEvent(fullRefresh, posReset, eligibleRows);
      }
      notifyDetailRowSets(rre, detailTranStamps);
    }
  }


  /**
   * A null row stands for the current row.
   */
  private NavigationEvent buildNavigationEvent(Row currentRow) {
    if (currentRow == null)
      currentRow = getCurrentRow();
    NavigationEvent evt = new NavigationEvent(getExposedObject(),
                                              getTheRow(mPreviousCurrentRow), currentRow);
    return evt;

  }

  /**
   * With currentRowNavigation false the event goes only to detail row sets, which refresh for the
   * given row; listeners are not told.
   */
  public void refreshDetailRowSet(Row row){
    notifyNavigationToRow(row,false);
  }

  void notifyNavigation() {
    notifyNavigationToRow(null,true);
  }

  /**
   * Timestamps are taken before listeners run, as in deliverRowDeletedEvent.
   */
  void notifyNavigationToRow(Row currentRow,boolean currentRowNavigation) {
    if (mSuppressEvents > 0)
      return;

    DetailQueryTS[] detailTranStamps = null;

    if (mDetailRowSets != null) {
      detailTranStamps = getDetailQueryTSs();
    }

    NavigationEvent evt = null;
    if (hasListeners()) {
      if (evt == null)
        evt = buildNavigationEvent(currentRow);
      if(currentRowNavigation)
        fireNavigationEvent(evt);
    }

    if (detailTranStamps != null) {
      if (evt == null)
        evt = buildNavigationEvent(currentRow);
      notifyDetailRowSets(evt, detailTranStamps);
    }
  }

  private UpdateEvent buildUpdateEvent(int rangeIndex, Row row, int[] changedAttributeIndex) {
    UpdateEvent evt = null;
    evt = new UpdateEvent(getExposedObject(), getTheRow(row),
                                        rangeIndex, changedAttributeIndex);
    return evt;
  }

  /**
   * Event suppression is checked after the stamp variable is declared but before any work is done.
   */
  public void fireRowUpdated(int rangeIndex, Row row, int[] changedAttributeIndex) {
    DetailQueryTS[] detailTranStamps = null;
    if (mSuppressEvents > 0)
      return;

    if (mDetailRowSets != null) {
      detailTranStamps = getDetailQueryTSs();
    }
    UpdateEvent evt = null;
    if (hasListeners()) {
      if (evt == null)
        evt = buildUpdateEvent(rangeIndex, row, changedAttributeIndex);
      fireRowUpdated(evt);
    }

    if (detailTranStamps != null) {
      if (evt == null)
        evt = buildUpdateEvent(rangeIndex, row, changedAttributeIndex);
      notifyDetailRowSets(evt, detailTranStamps);
    }
  }

  /**
   * Type 0 marks an iterator reset; close() fires type 1.
   */
  private RowSetManagementEvent buildRowSetManagementEvent() {
    RowSetManagementEvent evt = null;
    evt = new RowSetManagementEvent(getExposedObject(), 0);
    return evt;

  }

  /**
   * Details are notified before management listeners.
   */
  void notifyIteratorReset() {

    if (mSuppressEvents > 0)
      return;

    DetailQueryTS[] detailTranStamps = null;

    if (mDetailRowSets != null) {
      detailTranStamps = getDetailQueryTSs();
    }
    RowSetManagementEvent evt = null;
    if (detailTranStamps != null) {
      if (evt == null)
        evt = buildRowSetManagementEvent();
      notifyDetailRowSets(evt, detailTranStamps);
    }

    if (hasManagementListeners()) {
      if (evt == null)
        evt = buildRowSetManagementEvent();
      fireMgmtIteratorReset(evt);
    }
  }

  /**
   * Selects the RSI whose view object is based on the entity def
   * of the given entity row, if there are multiple view objects.
   */
  public static RowSetIterator findRSIForEntity(RowSetIterator[] rsis, Row row) {
    // Returns the first iterator whose view object's first entity definition matches the row's, or
    // null; every element must be a ViewRowSetIteratorImpl and the row an EntityImpl.
    RowSetIterator retRSI = null;
    EntityDefImpl eDef = ((EntityImpl)row).getEntityDef();
    for (int i = 0; i < rsis.length; i++) {
      ViewObjectImpl vo = (ViewObjectImpl) ((ViewRowSetIteratorImpl)rsis[i]).getViewObject();
      if (vo.getEntityDef(0)==eDef) {
        retRSI = rsis[i];
        break;
      }
    }
    return retRSI;
  }

  /**
   * The entity handle is resolved by the application module; an entity of another definition than
   * this view object's first one is rejected.
   */
  public Row[] findByEntity(int entityHandle, int maxRows) {
    // the API only supports the main entity for now.
      synchronized (getSyncLock()) {
        ViewObjectImpl vo = ((ViewObjectImpl) getViewObject());
          EntityImpl eRow = (EntityImpl)((ApplicationModuleImpl)vo.getApplicationModule()).getEntityRowFromHandle(entityHandle);
        EntityDefImpl thatEDef = eRow.getEntityDef();
        EntityDefImpl thisEDef = vo.getEntityDef(0);
        if (thisEDef != thatEDef) {
          throw new InvalidOperException(CSMessageBundle.class, "25012",
                                         new Object[] { vo.getName(), thatEDef.getName() });
        }

          return findByKey(eRow.getKey(), maxRows);
    }
    }

  /**
   * Removes and returns the oldest queued event of the given class for the row, and drops the
   * row's list once it is empty.
   */
  private Object getRowEvent(Row row,Class desiredEvent) {
    ArrayList allEvents = (ArrayList)mRowEvents.get(row);
    if (allEvents == null) {
      return null;
    }
    Object retEvent = null;
    for (int i = 0; i < allEvents.size(); i++) {
      if (desiredEvent.isInstance(allEvents.get(i))) {
        retEvent = allEvents.get(i);
        allEvents.remove(i);
        break;
      }
    }
    if (allEvents.size() == 0)
      mRowEvents.remove(row);
    return retEvent;
  }

  private void addRowEvent(Row row,Object evt) {
    ArrayList allEvents = (ArrayList)mRowEvents.get(row);
    if (allEvents == null) {
      allEvents = new ArrayList(4);
      mRowEvents.put(row,allEvents);
    }
    allEvents.add(evt);
  }

  /**
   * Queues state for activateIteratorState to apply on the next access.
   */
  void setIteratorActivationRequired(IteratorStateHolder state) {
    mIteratorState = state;
  }

    /**
     * Applies pending saved state once: mode, current row by key, range size and start, then
     * events and view object state. The field is cleared first, so the activateIteratorState calls
     * made by methods used below return at once instead of applying it again.
     */
    public final void activateIteratorState(Element elem, boolean removeIt) {
        if (mViewRowSet == null || mViewRowSet.mQRef == null)
            return;
        mViewRowSet.activateRowSetState();
        if (mIteratorState == null)
            return;
        synchronized(getSyncLock()) {
      
            ViewObjectImpl voImpl = mViewRowSet.mQRef;
            IteratorStateHolder iterState = mIteratorState;
            mIteratorState = null;
      
            setIterMode(iterState.mIterMode);
      
            Key currentRowKey = iterState.getCurrentRowKey(getViewObject().getKeyAttributeDefs());
      
            String masterViewName = iterState.mMasterViewName;
            // The master view object is activated first so it is registered before this iterator's
            // rows are rebuilt.
            if (masterViewName != null && masterViewName.length() > 0) {
                ApplicationModuleImpl appModImpl = (ApplicationModuleImpl)mViewRowSet.mQRef.getApplicationModule();
                ViewObjectImpl masterVOImpl = (ViewObjectImpl) appModImpl.doFindViewObject(masterViewName);      
                // just activate to ensure it's set up into RowSetList if not done before
                masterVOImpl.activateIteratorState(null, removeIt);
            }
            if (elem != null)
                voImpl.activateNewRowTracker(mViewRowSet, elem);
      
            ViewRowImpl currentRow = null;
      
            // Saved state of an executed row set is applied to the row set when it has not run
            // yet.
            if (iterState instanceof RowSetStateHolder &&
                ((RowSetStateHolder)iterState).mExecuted && !mViewRowSet.isExecuted()) {
                mViewRowSet.setRowSetActivationRequired((RowSetStateHolder)iterState);
                mViewRowSet.activateRowSetState();
            }
      
            // The bind values the query last executed with are swapped in while the current row
            // and range start are rebuilt, so row positions match that result, and the originals
            // are put back afterwards.
            ArrayList userParams = mViewRowSet.mUserParams;
            Object[] origParamValues = mViewRowSet.mParamValues;
            boolean origParamsChanged = mViewRowSet.mParamsChanged;
            // set the bind values right...
            mViewRowSet.mUserParams = mViewRowSet.mExecuteUserParams;
            mViewRowSet.mParamValues = mViewRowSet.mExecuteParamValues;
      
            // since the current row index and all is bound to the structure of the result
            // set, and if the result set of a rebuilt query is different, the current row index
            // must be set right. this should be done before range start setting is done.
            if (currentRowKey != null)
                currentRow = voImpl.activateCurrentRow(this, mViewRowSet, currentRowKey);
      
            // set the range size right.. no fetching needed since fetching happens in ensureRefreshed()...
            mViewSize = iterState.mRangeSize;
      
            // scroll the rowSet so that the current row is visible..
            if (iterState.mRangeStart > -1)
                setRangeStartWithRefresh(iterState.mRangeStart, false);
      
            // restore user params so that they are re-executed if needed
            mViewRowSet.mUserParams = userParams;
            mViewRowSet.mParamValues = origParamValues;
            mViewRowSet.mParamsChanged = origParamsChanged;
      
            if (currentRow != null) {
      
                int ci = getRangeIndexOf(currentRow);
                // A range that never got a start is scrolled so the restored current row is at its
                // top.
                if (getRangeStart() == -1 &&
                    (ci < 0 || ci >= getRangeSize())) {
                    scrollRangeTo(currentRow, 0);
                }
                if (!(iterState instanceof RowSetStateHolder) ||
                    (((RowSetStateHolder)iterState).mExecuted)) {
                    notifyRangeRefreshed(true, true, null);
                }
                setCurrentRow(currentRow);
            }
      
            if (isDefaultRSI()) {
                if (mViewRowSet.isDefaultRS())
                    voImpl.activateState(currentRow, elem);
                else
                    voImpl.activateState(mViewRowSet, currentRow, elem);
            }
            // Keeping the state lets a later call apply it again.
            if (!removeIt)
                mIteratorState = iterState;
        }            
    }

  void restoreIteratorState(Object iteratorState) {
    mIteratorState = (IteratorStateHolder) iteratorState;
  }

  /**
   * This method will return the stored iterator state. This should be called only on the default RowSet Iterator
   * associated with the underlying rowset.
   */
  final IteratorStateHolder getIteratorState() {
    return mIteratorState;
  }

  /**
   * Returns an empty array, never null, when nothing matches or rows is null.
   */
  private static Row[] findMatchingRows(Row[] rows, RowQualifier qualifier) {
    ArrayList q = null;
    if(rows != null) {
      for (int i = 0; i < rows.length; i++) {
        if (qualifier.rowQualifies((ViewRowImpl)(rows[i]))) {
          if (q == null) {
            q = new ArrayList(4);
          }
          q.add(rows[i]);
        }
      }
    }
    return (q!=null) ? (Row [])q.toArray(new Row[q.size()]) : new Row[0];
  }

  /**
   * Reads every row through a new iterator created from the view object with an all-rows range,
   * and closes it in finally.
   */
  public Row[] getFilteredRows(RowQualifier qualifier) {
      RowSetIterator rsi = getRowSet().getViewObject().createRowSetIterator(null);
      try {
          rsi.setRangeSize(-1);
          return findMatchingRows(rsi.getAllRowsInRange(), qualifier);
      } finally {
          if (rsi != null) {
              rsi.closeRowSetIterator();
          }
      }
  }

  public Row[] getFilteredRowsInRange(RowQualifier rq) {
    return findMatchingRows(getAllRowsInRange(), rq);
  }

  /**
   * Attribute-based filters delegate to helper methods taking this iterator.
   */
  public Row[] getFilteredRows(String attrName, Object value) {
    return getFilteredRows(this, attrName, value);
  }

  public Row[] getFilteredRowsInRange(String attrName, Object value) {
    return getFilteredRowsInRange(this, attrName, value);
  }
  
  public VariableValueManager getVariableManager() {
    return mVariableManager;    
  }
  
  /**
   * True if this iterator has its own manager or the view object has variables.
   */
  public boolean hasVariables() {
      if ( mVariableManager != null )
          return true;
      ViewObjectImpl viewObject = (ViewObjectImpl)getViewObject();
      return viewObject.hasVariables();
  }

  /**
   * Created once, with the row set's manager as its only parent, so lookups can fall back to it.
   */
  public VariableValueManager ensureVariableManager(){
      if ( mVariableManager == null ) {
          VariableValueManager ownerVMgr = getRowSetImpl().ensureVariableManager();
          VariableValueManager parentVMgrs[] = new VariableValueManager[]{ownerVMgr};     
          mVariableManager = new VariableValueManagerImpl(this,parentVMgrs);
      }
      return mVariableManager;  
  }
  
  public Class getMessageBundleClass() {
      ViewObjectImpl viewObject = 
              (ViewObjectImpl)getViewObject();    
      return viewObject.getMessageBundleClass();    
  }
}
