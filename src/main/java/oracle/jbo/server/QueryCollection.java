package oracle.jbo.server;

import com.sun.java.util.collections.AbstractList;
import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.Iterator;

import java.io.PrintWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.DeadEntityAccessException;
import oracle.jbo.InvalidObjAccessException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowNotFoundException;
import oracle.jbo.SQLStmtException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.EventGroup;
import oracle.jbo.common.InstrumentedEvent;
import oracle.jbo.domain.NullValue;
import oracle.jbo.mom.LongRunningStatementHandle;
import oracle.jbo.pcoll.PCollListener;
import oracle.jbo.pcoll.PCollManager;
import oracle.jbo.pcoll.PCollPersistable;
import oracle.jbo.pcoll.PCollection;

/**
 *  Server-side collection of the view rows produced by a query.<p>
 *  The collection manages the association between View/Entity Rows
 *  and entities. All view row iteration is routed through here.<p>
 */
public class QueryCollection extends AbstractList
   implements PCollListener
{
  private ArrayList mUnpostedRows;
  private PCollection mPCollRows;
  private PCollection mPCollNewRows;
  private Iterator mEntityCacheRows;
  private boolean mFetchComplete;

  ///////////// SQL and ResultSet information //////////////////

  PreparedStatement mStatement;
  // whether we bind nulls to statement or not
  boolean mBoundNullParams;
  private ResultSet mResultSet;
  private boolean mExecuted;
  private MapInfo[] mMap;
  private int mColumnCount;
  private long mEstimatedRowCount;
  private long mEarlyRowCount;
  // Net change of the row count since the query; this value can
  // be positive and negative
  private long mChangedRowCount;
  private ViewRowCache mViewRowCache;
  private ViewObjectImpl mVO;
  private RowFilter mRowFilter;
  private int mNumUserParams;
  private int mRowsFetched;

  private byte mAccessMode;
  private String mName;
  private boolean mIsDirty;
  private int mPinned;
  // it is true if the QueryCollection has been just pinned, no changes have done
  // nor anything has happened.
  private boolean mIsPinnedTemporarily;
  private boolean mIsSkipQuery;
  // if this query collection has been used as scan base
  private boolean mIsScanBase;
  // used to store if the viewlink is still in sync.
  private byte mViewLinkMode;
  private int mQueryTS;
  private Object mUserData;
  private static int mQueryTSCounter = 0;
  ArrayList mNewRowTracker;
  private boolean mMaxRowExceeded;
  private boolean mResetCollection;
  private EntityImpl mEntityCacheAdd;
  // Additional state for the collection:
  // For range paging:
  int mPageSize;                  // range "window" size
  int mPageStart;                 // current range starting index
  // set when rows of a range-paged collection have been added, removed or modified
  boolean mPageRowCountDirty;
  private ResultSetStateHolder mResultSetStateHolder;
  private boolean mSkipDuplicateRows; // set to true while restoring the result set state
  private Object[] mParams;
  private int mNoUserParams = -1;  // total number of used defined parameters
  private static final int BUILD_RESULT_SET_RESTORE_STATE = 1;
  private LongRunningStatementHandle mLongRunningStatementHandle;

  private ViewRowImpl _mBackupRow;

  private static Class csMessageBundleClass;


  private void initFields()
  {
    mUnpostedRows = null;
    mPCollRows = null;
    mPCollNewRows = null;
    mEntityCacheRows = null;
    mFetchComplete = false;
    mStatement = null;
    mBoundNullParams = false;

    mExecuted = false;
    mColumnCount = -1; // not initialized
    mEstimatedRowCount = -1; // not calculated yet
    mEarlyRowCount = 0;
    mChangedRowCount = 0;
    mNumUserParams = 0;
    mRowsFetched = 0;
    mAccessMode = 0;
    mName = null;
    mIsDirty = false;
    mPinned = 0;
    mIsPinnedTemporarily = false;
    mIsSkipQuery = false;
    mIsScanBase = false;
    // used to store if the viewlink is still in sync.
    mViewLinkMode = -1; // 0 means false, 1 means true, -1 means not initialized yet
    mQueryTS = -1;  // means never executed before
    mUserData = null;
    mMaxRowExceeded = false;
    mResetCollection = false;
    mEntityCacheAdd = null;
    // Additional state for the collection:
    // For range paging:
    mPageRowCountDirty = false;
    mResultSetStateHolder = null;
    mSkipDuplicateRows = false;
    mParams = null;
    mNoUserParams = -1;  // total number of used defined parameters
    mLongRunningStatementHandle = null;
    _mBackupRow = null;
  }


  QueryCollection(ViewRowSetImpl vrs)
  {
    initFields();
    initQC(vrs.getViewObjectImpl(), vrs, vrs.getName());
  }

  QueryCollection(ViewObjectImpl vo)
  {
    initFields();
    initQC(vo, vo.getDefaultRowSet(), vo.getName());
  }


  /////////////////////////////////////////////////////////////////////////

    final Object getSyncLock()
    {
      return ((ApplicationModuleImpl)mVO.getApplicationModule()).getSyncLock();
    }

  final boolean isRangePaging()
  {
    return (mAccessMode == 2 ||
           mAccessMode == 3);
  }

  final boolean isForwardOnly()
  {
    return mAccessMode == 1;
  }

  void setAccessMode(byte accessMode)
  {
    mAccessMode = accessMode;
  }

  void setRangeSize(int rangeSize)
  {
    mPageSize = rangeSize;

  }

  private void initPCollRows()
  {
    int maxRowPerNode = mVO.getViewDef().getMaxRowsPerNode();
    int maxActiveNodes = mVO.getViewDef().getMaxActiveNodes();
    mPCollRows = getPCollManager().createCollection(mName, maxRowPerNode, maxActiveNodes);
    mPCollRows.setCommitThreshhold(50);
    mPCollRows.enableIdAccess();
    mPCollRows.setListener(this);
  }

  // This method is only called once from constructor
  private void initQC(ViewObjectImpl vo, ViewRowSetImpl vrs, String name)
  {
    mVO = vo;
    mName = name;
    mAccessMode = vrs.getAccessMode();
    mPageSize = vrs.getRangeSize();
    boolean associationConsistent = vrs.isAssociationConsistent();
    mViewLinkMode = associationConsistent ? (byte)1 : (byte)0;
    mPageStart = 0;
    initPCollRows();
  }

  Object getUserData()
  {
    return mUserData;
  }

  void setUserData(Object userData)
  {
    mUserData = userData;
  }

  void setNewRowTracker(ArrayList al)
  {
    mNewRowTracker = al;
  }

  byte getViewLinkMode()
  {
    return mViewLinkMode;
  }

  void setViewLinkMode(byte b)
  {
    mViewLinkMode = b;
  }

  boolean isAssociationConsistent()
  {
    return mViewLinkMode == 1;
  }

  void setAssociationConsistent(boolean isAssociationConsistent)
  {
    mViewLinkMode = isAssociationConsistent ? (byte)1 : (byte)0;
  }



  public void beforePassivateElement(PCollection collection, PCollPersistable persistable)
  {
  }

  public void afterActivateElement(PCollection collection, PCollPersistable persistable)
  {
      // Only rows of the main collection are re-registered; new-row storage is skipped.
      if (collection != mPCollRows)
          return;
      
      if (persistable instanceof ViewRowStorage)
      {
        mViewRowCache.addWithCheck((ViewRowStorage)persistable, true);
      }
  }
   

  void restoreViewRowCache(Object source, Key k, ArrayList al, boolean passivateMode)
  {
    int numChecked = 0;

    // Non-entity sources look ids up under entity def id 0.
    int entityDefId = 0;
    if (source instanceof EntityImpl)
        entityDefId = ((EntityImpl)source).getEntityDef().getEntityDefId();

    long[] rowIds = null;
    if (mPCollRows != null)
    {
        rowIds = mPCollRows.idsWithKey(entityDefId, k);
        numChecked = rowIds.length;
    }

    if (numChecked > 0)
    {
      // A list is created and registered with the cache only when some row ids match the key.
      if (al == null)
      {
        al = new ArrayList();
        mViewRowCache.putRowsIntoRowCache(source, al);
      }

      if (numChecked > 0)
      {
        for (int i = 0; i < numChecked; i++)
        {
           mViewRowCache.addToRowIds(al, rowIds[i], passivateMode);
        }
      }
    }
  }

  public long getNextObjId()
  {
        return getPCollManager().getNextObjId();
  }

  PCollManager getPCollManager()
  {
    PCollManager pm = mVO.getDBTransactionImpl().getPCollManager();
    if (pm != null && pm.isOpen())
    {
        return pm;
    }
    else
    {
        // Throws instead of returning a closed or missing manager.
        throw new InvalidObjAccessException(111, mVO.getName());
    }
  }

  int[] getCollMgmtInfo()
  {
    // Two entries: active leaf nodes, then the maximum allowed.
    int[] mgmtInfo = new int[] { mPCollRows.getNumActiveLeafNodes(),
       mPCollRows.getMaxActiveLeafNodes() };
    return mgmtInfo;
  }


  private void clearParameters(PreparedStatement s) throws SQLException
  {
    try
    {
      s.clearParameters();
    }
    catch (NullPointerException npe)
    {
      //
      // The clearParameter() method throws an NPE if there are no parameters
      // in it, so just ignore that.
      //
      if (Diagnostic.isOn())
      {
        Diagnostic.println("clearParameters failed; probably no parameters in the statement");
        Diagnostic.printStackTrace(npe);
      }
    }
  }



  void closeCollection()
  {
    // Done while mVO is still set; the cache is keyed by the row filter, which is cleared further
    // down.
    if (mVO != null)
    {
        mVO.releaseUserDataForCollection(this, mUserData);
        mUserData = null;

        // remove the query collection from the view object's cache
        mVO.removeQueryCollectionFromCache(this, mRowFilter);
    }

    // Emptied before the row collections are closed, since it removes elements through the
    // still-open manager.
    emptyCollection();

    if (mPCollRows != null)
    {
        mPCollRows.close();
        mPCollRows = null;
    }

    if (mPCollNewRows != null)
    {
        mPCollNewRows.close();
        mPCollNewRows = null;
    }

    mEntityCacheRows = null;
    setNewRowTracker(null);
    mColumnCount = -1;
    mRowsFetched = 0;
    mFetchComplete = false;

    if (mResultSet != null)
    {
      try
      {
        mResultSet.close();
      }
      catch (SQLException ignore){}
    }

    mResultSet = null;
    mResultSetStateHolder = null;
    mSkipDuplicateRows = false;
    mExecuted = false;
    mMap = null;
    mViewRowCache = null;
    mEstimatedRowCount = -1; // not calculated yet
    mEarlyRowCount = 0;
    mChangedRowCount = 0;
    mIsDirty = false;
    mPinned = 0;
    mIsPinnedTemporarily = false;
    mIsSkipQuery = false;
    mPageRowCountDirty = false;
    mMaxRowExceeded = false;
    if (mVO != null)
      mVO.freeStatement(mStatement, mBoundNullParams, false);
    mVO = null;
    mRowFilter = null;
    mNumUserParams = 0;
    mStatement = null;
    mUnpostedRows = null;

  }


  final ViewObjectImpl getViewObjectImpl()
  {
    return mVO;
  }


  final SQLBuilder getSQLBuilder()
  {
    // Null once the collection is closed.
    if (mVO != null)
       return mVO.getSQLBuilder();
    return null;
  }


  static int getNewQueryTS()
  {
    // A stamp shared by all collections; each execution gets the next value, and -1 means never
    // executed.
    return mQueryTSCounter++;
  }

  int getQueryTS()
  {
    return mQueryTS;
  }

  void setResultSet(ResultSet rs)
  {
      mResultSet = rs;
      mResultSetStateHolder = null;
      mSkipDuplicateRows = false;
  }


  private ResultSet getResultSet()
  {
    if (mResultSet == null && mResultSetStateHolder != null)
    {
       buildResultSet(mVO, BUILD_RESULT_SET_RESTORE_STATE);
    }
    return mResultSet;
  }


  void removeUnqualifiedRows()
  {
      // The loop runs once per original element, but curElement only advances when a row is kept;
      // removeRow removes at curElement, so the next row slides into that slot.
      int size = (int)mPCollRows.size();
      int curElement = 0;
      // Zeroed during the scan so rowQualifies does not reject rows as early-row duplicates;
      // afterwards it equals the number of rows kept, which rowQualifies then counts down as
      // duplicates arrive.
      mEarlyRowCount = 0;
      for (int i = 0; i < size; i++)
      {
          ViewRowImpl row = ((ViewRowStorage)mPCollRows.elementAt(curElement)).getRowImpl();

          if (!rowQualifies(row))
          {
              removeRow(row, curElement, true, 3);
          }
          else
           ++curElement;
      }
      mEarlyRowCount = mPCollRows.size();
  }


  void prepForQuery(boolean fetchAll)
  {
    // A pending reset, or bit 1 of the query mode, empties the collection before it is queried
    // again.
    if (mResetCollection || ((getViewObjectImpl().getQueryMode() & 1) != 0))
      resetCollection(true);
    if (mUnpostedRows == null)
    {
      if (isAssociationConsistent())
      {
        if (!mExecuted)
          setNewRowTracker(null);
        findUnpostedRows(false, false);
        if (fetchAll)
        {
          // With no unposted rows this is fetch(-1), which reads the whole result.
          fetch(mUnpostedRows.size() - 1);
        }
      }
    }
  }


  /*
   * Fetch the pending unposted rows into this collection.
   */
  boolean fetchUnpostedRows()
  {
    int numUnposted;
    if (mUnpostedRows != null && (numUnposted = mUnpostedRows.size()) > 0)
    {
      int fetchedCount = getFetchedRowCount();
      // Example: 5 rows fetched and 2 unposted gives fetch(6), which pulls 2 more rows;
      // populateRow hands out unposted rows before result set rows.
      fetch(fetchedCount + numUnposted - 1);

      return true;
    }
    return false;
  }



  void setExecuted(boolean b)
  {
    mExecuted = b;
  }


  //  This collection has not been executed
  void executeQuery(Object[] params, int noParams)
  {
    ArrayList viewLinkRows = mNewRowTracker;

    boolean fetching = false;
    ViewObjectImpl vo = getViewObjectImpl();
    // Ensure the query that is executed is current WRT view link changes
    vo.processCacheFilters();
    prepForQuery(fetching);

    if (mExecuted)
    {
          return;
    }

    mParams = params;
    mNoUserParams = noParams;

    if (vo == null)
    {
      Class cl = csMessageBundleClass;
      if (cl == null)
      {
        cl = loadClass("oracle.jbo.CSMessageBundle");
        csMessageBundleClass = cl;
      }

      throw new InvalidOperException(cl, "25015",
                    new Object[] { getName() } );
    }


    try
    {
      if (mResultSet != null)
        mResultSet.close();
    }
    catch (Exception ignore)
    {
    }

    // The tracker is cleared only when prepForQuery left the same list in place.
    if (viewLinkRows == mNewRowTracker && viewLinkRows != null)
      setNewRowTracker(null);

    buildResultSet(vo, 0);


    // If user specified additional sort criteria apply it on items
    // in the collection now.
    if (vo.getSortCriteria() != null)
    {
      // Sorting needs every row, so all rows are fetched; the collection is then rebuilt in sorted
      // order.
      fetch(-1);
      int size = (int)mPCollRows.size();
      if (size > 0)
      {
        Row[] rows = new Row[size];
        for (int i = 0; i < size; i++)
        {
          rows[i] = (Row)get(i);
        }
        vo.sortRows(rows);
        mPCollRows.close();
        initPCollRows();
        for (int i = 0; i < size; i++)
        {
            // recreate mPCollRows so that mPCollRows.size() is only as big as
            // the actual size
            mPCollRows.addElement(((ViewRowImpl)rows[i]).getRowStorage());
        }
      }
    }

  }


  private void buildResultSet(ViewObjectImpl vo, int flags)
  {
    ResultSetStateHolder tempHolder = mResultSetStateHolder;
    // The holder is taken and cleared first: hasNext() below reaches getResultSet(), which would
    // call buildResultSet again while mResultSet is still null and a holder is set.
    mResultSetStateHolder = null;
    int maxFetchSize = vo.getMaxFetchSize();

    int queryMode = vo.getQueryMode();

    _mBackupRow = null;
    if (mIsSkipQuery || !vo.hasQuery() || maxFetchSize == 0
        || ((queryMode & 4) == 0))
    {
        mExecuted = true;

      // Check if the WHERE clause has been changed.
      if (vo.isQueryChanged())
      {
          vo.processCacheFilters();
          vo.setQueryChanged(false);
      }

        removeUnqualifiedRows();

        if ((maxFetchSize == 0) || (queryMode == 1))
            mFetchComplete = true;
        return;
    }

    int jdbcEventToken = 0;


    boolean boundNullParam = false;


    try
    {
      if (mStatement == null)
      {
        // A one-element array serves as an out parameter reporting whether null values were bound.
        boolean[] boundNullParamArr = { false };
        mStatement = vo.getPreparedStatement(mNoUserParams, boundNullParamArr);
        boundNullParam = boundNullParamArr[0];
        mBoundNullParams = boundNullParam;
      }
      else
      {
        clearParameters(mStatement);
        // Use fetch size for this query now - from the user perspective
        // the query has changed when parameters are passed.
        getSQLBuilder().doStatementSetRowPrefetch(mStatement, vo.getFetchSize());
        boundNullParam = mBoundNullParams;
      }

      if (maxFetchSize > 0)
        mStatement.setMaxRows(maxFetchSize);
      else
        mStatement.setMaxRows(0);

      mVO.bindParametersForCollection(this, mParams, mStatement);
      if (boundNullParam)
      {
        ViewAttributeDefImpl[] attrdefimp = vo.getViewAttributeDefImpls();
        if (attrdefimp != null)
          getSQLBuilder().doPreparedStatementDefines(mStatement, attrdefimp);
      }

    }
    catch (SQLException e)
    {
      // A statement whose parameters could not be set is freed with both flags true and not
      // reused.
      mVO.freeStatement(mStatement, true, true);
      mStatement = null;
      if (Diagnostic.isOn())
      {
        Diagnostic.println("QueryCollection.executeQuery failed...");
        Diagnostic.printStackTrace(e);
      }
      Class cl = csMessageBundleClass;
      if (cl == null)
      {
        cl = loadClass("oracle.jbo.CSMessageBundle");
        csMessageBundleClass = cl;
      }

      throw new SQLStmtException(cl, "27122",
                                 vo.buildQuery(mNoUserParams, false), e);
    }

    boolean restore = (flags & BUILD_RESULT_SET_RESTORE_STATE) > 0 ? true : false;
    try
    {
      if (InstrumentedEvent.isActive)
        jdbcEventToken = InstrumentedEvent.startEvent(EventGroup.JDBC_EXECUTE,
                     "QueryCollection jdbc executeQuery " + mVO.getName());



      createHandleForCancellableStatements(mStatement);
      try
      {
        ResultSet resultSet = mStatement.executeQuery();
        mVO.setResultSetForCollection(this, resultSet);
      } finally {
        if(null != mLongRunningStatementHandle ){
          // A handle already in state 2 keeps that state; the handle is dropped in every case, so
          // cancelQuery returns false after the statement finishes.
          if (mLongRunningStatementHandle.getState() != 2)
            mLongRunningStatementHandle.setState(0);
         mLongRunningStatementHandle = null;
        }


        if (InstrumentedEvent.isActive)
          InstrumentedEvent.endEvent(jdbcEventToken);
      }


      // A restore only repositions the cursor; the execution stamp, flags and column list are left
      // as they were.
      if (restore)
      {
         restoreResultSetState(tempHolder);
      }
      else
      {
         mExecuted = true;
        mMaxRowExceeded = false;

        mQueryTS = getNewQueryTS();

        if (mColumnCount < 0) // is 0 if no attributes in it
          createColumnList();

        if (mVO.getViewDef().isFetchAhead())
        {
          // Reads one row ahead, so the end of the result set is known before that row is handed
          // out.
          hasNext();
        }
        else if (mVO.getViewDef().hasLongData())
        {
          // if any attribute is long data, save one row during executeQuery
          // so that it is read before further rows are fetched
          hasNext();
          saveNextRowInResultSet();
        }
        if ((vo.getFetchMode() == 1) && (mAccessMode == 0))
          fetch(-1);
        else
        {
          if (isRangePaging())
          {
            // Reads one row past the first window so that the end of the page is known;
            // mFetchComplete is reset after it.
            if (fetch(mPageSize + 1))
               mFetchComplete = false;
          }
          if (mStatement != null)
            clearParameters(mStatement);

        }
      }
    }
    catch (SQLException e)
    {

      // Safe to ignore - it may be closed at this point
      try
      {
        if (mResultSet != null)
        {
          mResultSet.close();
          mResultSet = null;
        }
        if (mStatement != null)
        {
          mVO.freeStatement(mStatement, true, true);
          mStatement = null;
        }
      }
      catch (SQLException ignore) { }
      if (Diagnostic.isOn())
      {
        Diagnostic.println("QueryCollection.executeQuery failed...");
        Diagnostic.printStackTrace(e);
      }
      //
      // The SQLException could be due to problems in the user's where clause or
      // bind values. Process the exception to provide better information.
      //
      getSQLBuilder().processException("27122",
                                       e, new Object[] { vo.buildQuery(mNoUserParams, false) });

    }
  }


  /**
   * Advances a re-executed result set past the rows that were already fetched
   * before the result set was closed. Rows that already exist in the collection
   * are skipped; new rows found on the way are added to the collection.
   */
  
  private void restoreResultSetState(ResultSetStateHolder tempHolder) throws SQLException
  {
      mSkipDuplicateRows = true;
      PCollPersistable lastActuallyInsertedStorage;
      lastActuallyInsertedStorage = (mPCollRows != null && mPCollRows.size() > 0) ? mPCollRows.elementAt(mPCollRows.size() - 1) : null;

      ViewObjectImpl vo = mVO;

      if (mResultSet.getType() != ResultSet.TYPE_FORWARD_ONLY)
      {
        ViewRowImpl viewRow;
        if (tempHolder.mRow > 1)
        {
          // absolute() moves to the row and the following read moves to the next row.
          mResultSet.absolute(tempHolder.mRow - 1);
        }
        viewRow = vo.createInstanceFromResultSet(this, mResultSet);
        if (viewRow == null)
        {
          // we get end of the resultset;
          return;
        }
        ArrayList al = findByKey(viewRow.getKey(), 1);
        // check to see if it is the last row already in the collection
        if (al.size() > 0 && (isForwardOnly() || ((ViewRowImpl) al.get(0)).getRowStorage().equals(lastActuallyInsertedStorage)))
        {
            return;
        }
        // The saved position did not match, so the result set is rescanned from the start and
        // every row is checked against the collection.
        mResultSet.beforeFirst();
      }
      ViewRowImpl viewRow;
      ArrayList newRows = new ArrayList(tempHolder.mRow);
      ArrayList duplicatedRows;
      // index in newRows of the first row following a row that is already in the collection
      int reducedLeadingRow = -1;
      if (!mVO.isManageRowsByKey() && tempHolder.mRow > 1)
      {
          // skip the rows fetched before
          for (int i = 0; i < tempHolder.mRow; ++i)
            hasNext();
      }
      else if (tempHolder != null && tempHolder.mRow > 1)
      {
          while (hasNext())
          {
            viewRow = vo.createInstanceFromResultSet(this, mResultSet);

              if (viewRow == null)
              {
                  // we get end of the resultset;
                  break;
              }
              
             duplicatedRows = findByKey(viewRow.getKey(), 1);
             if (duplicatedRows.size() > 0 )
             {
              // Reaching the last row held before the disconnect means every later row is new; one
              // more hasNext() positions the cursor and restoring ends.
              if (((ViewRowImpl) duplicatedRows.get(0)).getRowStorage().equals(lastActuallyInsertedStorage))
              {
                hasNext();
                return;
              }
              if (mPCollRows.indexOf(((ViewRowImpl) duplicatedRows.get(0)).getRowStorage()) >= 0)
              {
                reducedLeadingRow = newRows.size();
              }
              continue;
            }
            newRows.add(viewRow);
          }
      }
      else
      {
          hasNext();
      }


      if (newRows.size() == 0)
      {
        return;
      }
      else if (reducedLeadingRow <= 0)
      {
        // this is the case that we scan from the beginning.
        for (int j = 0; j < newRows.size(); j++)
        {
          viewRow = (ViewRowImpl) newRows.get(j);
          // only rows that qualify for this collection are added
          if (rowQualifies(viewRow))
          {
            addRowToColl(viewRow);
          }
        }
      }
      else
      {
        int count = newRows.size() - reducedLeadingRow;
        for (int j = 0; j < count; j++)
        {
          viewRow = (ViewRowImpl) newRows.get(j + reducedLeadingRow);
          if (rowQualifies(viewRow))
          {
            addRowToColl(viewRow);
          }
        }
      }
}


  public boolean cancelQuery()
  {
    if(null != mLongRunningStatementHandle)
    {
      return mLongRunningStatementHandle.cancel();
    }
    return false;
  }
  
   private void createHandleForCancellableStatements(Statement statement) 
   {
      int queryTimeout = mVO.getQueryTimeOut();
      if(queryTimeout > 0){
        // monitor the statement so that it can be cancelled after the timeout
        mLongRunningStatementHandle =
          new LongRunningStatementHandle( System.currentTimeMillis() + queryTimeout, statement);
        MetaObjectManager.getSingleton().getStatementMonitor().monitor(mLongRunningStatementHandle);
      } else { 
        // no timer, but use of a handle, to allow canceling to release it
        mLongRunningStatementHandle = 
          new LongRunningStatementHandle(-1, statement);
      } 
   }


  int getAttributeCount()
  {
    if (mColumnCount < 0)
      return 0;

    return mColumnCount;
  }


  int getCalculatedAttributeCount()
  {
    return mVO.getCalculatedAttributeCount();
  }


  private MapInfo[] getMapInfo()
  {
    if (mColumnCount < 0)
      createColumnList();

    return mMap;
  }


  ViewRowSetImpl createViewRowSet()
  {
    ViewRowSetImpl vrs = mVO.createViewRowSet(null, false);
    vrs.setRangeSize(-1);  // don't page
    RowFilter wc = getRowFilter();
    if (wc != null)
      vrs.setParamValues(wc.getWhereClauseParams());

    vrs.setQueryCollection(this);
    vrs.setOwnedByQC(true);
    return vrs;
  }


  AttributeList getRowInitValues()
  {

    ArrayList destAttrs = mVO.getViewLinkDestinationAttributes();
    RowFilter wc = getRowFilter();
    if (wc == null)
       return null;
    Object[] rowInitValues = wc.getRowInitValues();

    if (rowInitValues != null && destAttrs != null)
    {
      AttributeListImpl ail = new AttributeListImpl(rowInitValues.length);
      // Init values after the user parameters map in order to the view link destination
      // attributes. Example: 2 user parameters and 4 values put values 2 and 3 into destination
      // attributes 0 and 1.
      for (int rUObjIdx = mNumUserParams, lBodyIdx = 0; rUObjIdx < rowInitValues.length; rUObjIdx++, lBodyIdx++)
      {
        ail.setAttribute(((AttributeDefImpl)destAttrs.get(lBodyIdx)).getName(), rowInitValues[rUObjIdx]);
      }
      return ail;
    }
    else
      return new AttributeListImpl(0);
  }


  void addNewRow(ViewRowImpl vr)
  {
    if (mPCollNewRows == null)
    {

      // When the maximum fetch size is 0, the row set is executed before the first new row is
      // added.
      if (!isExecuted() && mVO.getMaxFetchSize() == 0)
         mVO.findRowSetForQueryCollection(this, true).executeQuery();
      mPCollNewRows = getPCollManager().createCollection(mName, mVO.getViewDef().getMaxRowsPerNode(),
                                                         mVO.getViewDef().getMaxActiveNodes());
      mPCollNewRows.setCommitThreshhold(50);
      mPCollNewRows.enableIdAccess();
      mPCollNewRows.setListener(this);

    }
    mPCollNewRows.addElement(vr.getRowStorage());
  }

/*
   * Creates a new row, backed by the given entities if there are any,
   * and tracks it as a new row of this collection.
   */
  RowImpl createRowWithEntities(int[] attrIndices, EntityImpl[] entities,
                                    ViewRowSetImpl forVRS, AttributeList forAttrs)
  {
     ViewRowImpl vr = null;
     try
     {
       // The collection stays pinned while the row is created; the finally releases that pin even
       // when creation fails.
       setPinned(true);
       if (entities == null || entities.length == 0)
         vr = mVO.createInstance(forVRS, forAttrs);
       else
       {
         vr = mVO.createInstanceWithEntities(attrIndices, entities, forVRS, forAttrs);

         if (entities != null && mVO.getDBTransactionImpl().isDirty() && mVO.getViewDef().isManageRowsByKey())
         {
           updateReferencedEntities(vr, true);
         }
       }

       if (vr.getQueryCollection() != this)
            vr = getRowSetImpl().makeRowCopy(vr);
       addNewRow(vr);

     }
     finally
     {
      setPinned(false);
     }
     return vr;
    }



   Object convertStringToHandle(String s)
   {
      Object retval = null;
      try
      {
            // Any string that is not an integer gives null.
            retval = Integer.valueOf(s);
      }
      catch (NumberFormatException e) {}
      return retval;
   }

// Interface methods for Collection.

  public int size()
  {
    return getFetchedRowCount();
  }


  public Object get(int index)
  {
     // A negative index yields null and fetches nothing.
     if (index < 0)
     {
        return null;
     }

      ArrayList savedNewRowTracker = null;
      int convertedIndex = index;
      boolean doFetchAll = true;
      //
      // Handle the case for range setups
      //
      if (isRangePaging())
      {
        if ((index != 0) || (mPageStart != 0))
        {
          int offset = index - mPageStart;

          // The window is the rows held or the page size, whichever is larger; inRange also
          // accepts offset == window, the first index past it, which fetch() then reads. Example:
          // mPageStart 20, page size 10, 10 rows held: index 30 is in range with offset 10, index
          // 31 opens a new window.
          int defPageSize = (int)mPCollRows.size();
          if (defPageSize < mPageSize) // still fetch first time QC is created
            defPageSize = mPageSize;

          boolean inRange = (offset >= 0 && offset <= defPageSize);

          if (inRange && mFetchComplete && (index >= getFetchedRowCount()))
          {
            return null;
          }

          if (inRange)
          {
            doFetchAll = (defPageSize >= (int)mPCollRows.size()) ? true : false;
            convertedIndex = offset;
          }
          else
          {
            //
            // We need to page a new "window" and retrieve the rows
            //
            if (mPageRowCountDirty)
            {
              // Counts changed inside the current window shift the database page boundaries. Only
              // access mode 3 may go on, and it first posts the changes so the re-executed query
              // sees them.
              if (mAccessMode != 3)
              {
                Class cl = csMessageBundleClass;
                if (cl == null)
                {
                  cl = loadClass("oracle.jbo.CSMessageBundle");
                  csMessageBundleClass = cl;
                }
                throw new InvalidOperException(cl, "25053", null);
              }
              // Post pending entity cache changes to DB so that the rows are visible
              mVO.getDBTransactionImpl().postChanges();
            }

            // The new window starts exactly at the requested index, so the row sits at offset 0 of
            // the re-executed query.
            mPageStart = index;

            // in case we currently have the newrow tracker set:
            savedNewRowTracker = mNewRowTracker;

            ViewRowSetImpl vrs = mVO.findRowSetForQueryCollection(this, true);
            // Allow fetching again

            mFetchComplete = false;

            mExecuted = false;         // fetching will occur now
            resetCollection(false);

            //Execute the query using row-set passed in.

            mVO.executeQueryForCollection(this, vrs.getParametersAsStorageTypes(), vrs.mUserParams.size());
            vrs.setExecuted();
            convertedIndex = 0;
          }
        }
      }

      if (doFetchAll)
      {
        if (!fetch(index))
           return null;
      }

      if (savedNewRowTracker != null)
        setNewRowTracker(savedNewRowTracker);

      if (isForwardOnly())
        convertedIndex = 0;

      ViewRowImpl rowImpl = ((ViewRowStorage)mPCollRows.elementAt(convertedIndex)).getRowImpl();
      return rowImpl;
  }
  
  public ViewRowStorage getRowStorageFromId(long id)
  {
     if (mVO == null)
     {
       Class cl = csMessageBundleClass;
       if (cl == null)
       {
         cl = loadClass("oracle.jbo.CSMessageBundle");
         csMessageBundleClass = cl;
       }

       throw new InvalidOperException(cl, "25015",
                     new Object[] {getName() });
     }
      ViewRowStorage vrs = (ViewRowStorage)mPCollRows.elementWithId(id);
      // Check the new row collection
      if (vrs == null && mPCollNewRows != null) {
          vrs = (ViewRowStorage)mPCollNewRows.elementWithId(id);
      }
      return vrs;
  }


  public Object set(int index, Object element)
  {
    // The old row is removed with type 0 (vr.remove()), not just detached, before the new row is
    // inserted at the same index.
    Object retval = remove(index);
    add(index, element);
    return retval;
  }


  private void replaceRow(ViewRowImpl newRow)
  {
     if (mPCollRows.size() == 0)
     {
        mPCollRows.addElement(newRow.getRowStorage());
     }
     else
     {
        ViewRowStorage vrs = (ViewRowStorage)mPCollRows.elementAt(0);
        if (vrs != null)
           mViewRowCache.removeReference(vrs.getRowImpl());
        mPCollRows.setElementAt(newRow.getRowStorage(), 0);
     }
  }


  public void add(int index, Object element)
  {
    add(index, element, true, true);
  }



  /**
   * Overloaded function of add(int, Object)
   * The paramemters @param post and @param countChange
   * control whether the insert is notified and whether
   * the row counts of the collection are changed.
   */


  void add(int index, Object element, boolean post, boolean countChange)
  {
    ViewRowImpl vr = (ViewRowImpl) element;
    boolean shouldAppendRow = (index < 0);
    // capture the QC first
    QueryCollection oldQC = vr.getQueryCollection();
    vr.initQueryCollection(this);

    vr.setQueryCollection(this);
    // must keep this original post state since the following lines of code may update
    // the post state.
    byte originalPostState = vr.getPostState();
    if (!shouldAppendRow) // so that the end of the collection will contain just this row
    {
      int fetchedRowCount = getFetchedRowCount();

      if (index > fetchedRowCount)
      {
        // An index past the fetched rows is first fetched; if that fails, only an append at
        // exactly size() is allowed.
        if (!fetch(index))
          if (index != size())
            throw new ArrayIndexOutOfBoundsException();                // if an empty queryCollection is initially added
      }
    }

    if (vr.getPostState() == 0)
      vr.entityCacheAdd();

    // A new row moving in from another collection is removed from that collection's new-rows list
    // so it is not listed as new in two places.
    if (oldQC != null && oldQC.mPCollNewRows != null &&
        (originalPostState == 0 ||
         originalPostState == 3))
    {
      long loc = oldQC.mPCollNewRows.indexOf(vr.getRowStorage());
      if (loc >= 0)
      {
        ViewRowStorage vrs = vr.getRowStorage();
        vrs.addUse();
        try {
          oldQC.mPCollNewRows.removeElementAt(loc);
        } finally {
          vrs.releaseUse();
        }
        vrs.setHasBeenPersisted(false);
      }
    }

    if (originalPostState == 3)
    {
      vr.setPostState((byte)1);
    }

    // For forward-only iterator, always add/replace at position 0. The
    // reflected index from an iterator is on "seen rows", which may not
    // match the index into the collection

    if (isForwardOnly())
    {
      replaceRow(vr);
      mRowsFetched++;
    }
    else
    {
      if (shouldAppendRow)
      {
        mPCollRows.addElement(vr.getRowStorage());
      }
      else
      {
        mPCollRows.insertElementAt(vr.getRowStorage(), index);
      }
    }

    // Add to the view row cache of the RowMap
    mViewRowCache.add(vr);

    if (countChange)
      changedRowCount(1, true);

    if (post)
      mVO.notifyRowInserted(this, vr, (index == -1) ? getFetchedRowCount() - 1 : index);
  }



  Object doRemove(int index, int type)
  {


    if ((index >= 0) && fetch(index))
    {
      if (isRangePaging())
      {
         // make sure that row pos was set before fetchRangeAt
         fetchRangeAt(index);
         // From here on index is relative to the current window, as mPCollRows holds only that
         // window.
         index -= mPageStart;
      }

      ViewRowImpl vr = ((ViewRowStorage)mPCollRows.elementAt(index)).getRowImpl();

      // Type 0 calls remove() on the row, type 1 removeFromCollection() and any other value
      // removeAndRetain().
      if (type == 0)
           vr.remove();
      else if (type == 1)
           vr.removeFromCollection();
      else
           vr.removeAndRetain();

      return (vr);
    }
    else
      throw new ArrayIndexOutOfBoundsException();
  }


  public Object remove(int index)
  {
     return doRemove(index, 0);
  }

  public Object removeFromCollection(int index)
  {
     return doRemove(index, 1);
  }

  public Object removeAndRetain(int index)
  {
     return doRemove(index, 2);
  }

  int getFetchedRowCount()
  {
      switch (mAccessMode)
      {
        case 1:
                      return mRowsFetched;

        case 2:
        case 3:
                      // For range paging the count is the window start plus the rows held, for
                      // example start 20 with 10 rows held gives 30; forward-only counts every row
                      // seen, though only the last is kept.
                      return mPageStart + (int)mPCollRows.size();


        default:
                      return (int)mPCollRows.size();
      }
  }

  int getCollectionSize()
  {
    return (int)mPCollRows.size();
  }

  boolean hasResultSet()
  {
    return (mResultSet != null);
  }


  boolean hasMoreRow()
  {
    // Forward-only collections cannot grow past the current row, so this throws.
    if (isForwardOnly())
    {
      Class cl = csMessageBundleClass;
      if (cl == null)
      {
        cl = loadClass("oracle.jbo.CSMessageBundle");
        csMessageBundleClass = cl;
      }

      throw new InvalidOperException(cl, "25011",
                                  new Object[] { getName() } );
    }

    ViewRowImpl vriNew = populateRow();
    boolean retval = (vriNew != null);
    if (retval)
    {
      mPCollRows.addElement(vriNew.getRowStorage());
      mViewRowCache.add(vriNew);
    }
    return retval;
  }


  int getRowCount()
  {
    if (!mFetchComplete)
      fetch(-1);                // get the entire result set
    // At this point fetchCount == the row count

    return size();
  }


  boolean isFetchComplete()
  {
    return mFetchComplete;
  }



  protected int[] getIndexes(EntityImpl entity)
  {
    return mViewRowCache.getViewRowIndexes(entity);
  }


  ViewRowSetImpl getRowSetImpl()
  {
    ViewRowSetImpl vrs = mVO.findRowSetForQueryCollection(this, false);
    if (vrs == null)
    {
      vrs = createViewRowSet();
    }
    return vrs;
  }

  int getUnpostedRowCount()
  {
    return mUnpostedRows == null ? 0 : mUnpostedRows.size();
  }


  ViewRowImpl nextRowFromEntityCache()
  {
    EntityDefImpl ed =
        mVO.getViewDef().getEntityDef(0);
    if (mEntityCacheRows == null)
      mEntityCacheRows = ed.getAllEntityInstancesIterator(mVO.getDBTransaction());

    ViewRowImpl avValidQualifiedEntity = null;
    while (mEntityCacheRows.hasNext()) {
      EntityImpl entity = (EntityImpl)mEntityCacheRows.next();
      ViewRowSetImpl vrs = getRowSetImpl();
      ViewRowImpl vr =
          (ViewRowImpl)vrs.createRowWithEntities(null, new EntityImpl[] {entity},
                                           getRowInitValues());
      if (rowQualifies(vr))
      {
         earlyRowCount(1);
         // Each entity cache row counts as an early row, so rowQualifies rejects the database row
         // with the same key when it arrives later.
         avValidQualifiedEntity = vr;
         break;
      }
    }
    return avValidQualifiedEntity;
  }


  /**
   * Adds the unposted rows of the given entity cache that qualify for this collection.
   */

  int addUnpostedRowsFromECache(EntityCache ec, int[] fKeyMap,
                             RowFilter wc, int indexToAdd, ArrayList posAV, boolean includeAll) {
    ArrayList al = ec.findUnpostedRows(fKeyMap, wc, includeAll);
    ViewRowSetImpl vrs = getRowSetImpl();
    for (int i = 0; i < al.size(); i++) {
      EntityImpl entity = (EntityImpl)al.get(i);
      ViewRowImpl vr=null;
      Row[] views = getRows(entity);
      // An entity that already has view rows is tracked at increasing positions starting at
      // indexToAdd; the returned index is where the next cache continues.
      if (views != null && views.length != 0) {
        for (int j = 0; j < views.length; j++)
          mVO.addNewRowTracker(this, (ViewRowImpl)views[j], indexToAdd++, true);
      } else {
        vr =
            (ViewRowImpl)vrs.createRowWithEntities(null, new EntityImpl[] {entity},
                                             getRowInitValues());
        if (mVO.rowQualifies(vr)) {
          posAV.add(vr);
        }
      }
    }
    return indexToAdd;
  }


  void findUnpostedRows(boolean queryAll, boolean includeAll)
  {
      if (mUnpostedRows != null)
          return ;		   

    ArrayList posAV = new ArrayList();

    // Assigned before the search, so a re-entrant call and every early return leave an empty list
    // rather than null.
    mUnpostedRows = posAV;
    // note: find rows that qualify are from entity cache instand of mRowFilter
    RowFilter wc = getRowFilter();
    DBTransactionImpl dbTx = (DBTransactionImpl)mVO.getDBTransaction();

    ViewDefImpl vd = mVO.getViewDef();
    if (vd.getEntityDefCount() > 0)
    {
      EntityDefImpl ed = vd.getEntityDef(0);

      EntityCache ec = dbTx.findEntityCache(ed);
      int[] fKeyMap = mVO.getFKeyMap();
      int[] fKeySetMap = null;          // will hold Index
      if (fKeyMap != null) {
        fKeySetMap = new int[fKeyMap.length];
        for (int i = 0; i < fKeyMap.length; i++)
        {
          if (fKeyMap[i] < 0)
             return;

          // A column with no mapped index means foreign key values cannot be matched, so the
          // search stops and mUnpostedRows stays an empty list.
          fKeySetMap[i] = getMapInfo()[fKeyMap[i]].getIndex();
          if (fKeySetMap[i] < 0)
             return;
        }
      }
      int indexToAdd =0;
      indexToAdd =
          addUnpostedRowsFromECache(ec, fKeySetMap, wc, indexToAdd, posAV, includeAll);

      ArrayList al = ed.getExtendedDefObjects();
      if (al != null) {
        for (int i = 0; i < al.size(); i++) {
          ec = dbTx.findEntityCache((EntityDefImpl)al.get(i));
          indexToAdd =
              addUnpostedRowsFromECache(ec, fKeySetMap, wc, indexToAdd, posAV, includeAll);
        }
      }
    }

  }

  void addRowToColl(ViewRowImpl vrNew)
  {
      if (isForwardOnly())    // if last row, replace it
      {
        replaceRow(vrNew);
        mRowsFetched++;
      }
      else
      {
        mPCollRows.addElement(vrNew.getRowStorage());
      }

      // add viewrow to cache
      mViewRowCache.add(vrNew);
  }


  /**
   * Fetches rows until the requested index is available; a negative
   * index fetches all rows.
   */
   
  boolean fetch(int requestedIndex)
  {
    synchronized( getSyncLock() )
    {
      // Holds the application module's sync lock, so fetching for one collection does not
      // interleave with other work under the same lock.
      while ((requestedIndex >= getFetchedRowCount()) ||
          ((requestedIndex < 0) && !mFetchComplete))
      {
           ViewRowImpl vrNew;
           // populateRow does server fetch
           if ((vrNew = populateRow()) == null)
              return (requestedIndex < 0);

           addRowToColl(vrNew);
      }
      return true;
    }
  }


  private ViewRowImpl populateRow()
  {
    ViewRowImpl vrNew = null;
    ViewObjectImpl vo = mVO;
    ViewDefImpl vd = vo.getViewDef();
    int queryMode = getViewObjectImpl().getQueryMode();

    if ((queryMode & 2) != 0)
    {

      vrNew = nextRowFromEntityCache();
      if (vrNew!= null)
      {

         return vrNew;
      }
      if ((queryMode & 4) == 0)
      {

         mFetchComplete = true;
      }
    }

    // Unposted rows are handed out before any result set row; each one also leaves mPCollNewRows,
    // since from now on it is held in mPCollRows. One whose key the collection already holds, as
    // a row handed out from the entity cache, is skipped.
    while (mUnpostedRows != null && mUnpostedRows.size() > 0 &&
           findByKey(((ViewRowImpl) mUnpostedRows.get(0)).getKey(), 1).size() > 0)
      mUnpostedRows.remove(0);
    if (mUnpostedRows != null && mUnpostedRows.size() > 0)
    {
      vrNew = (ViewRowImpl) mUnpostedRows.get(0);
      mUnpostedRows.remove(0);

      // Counted as a change because the estimated row count from the database does not include
      // this row.
      mChangedRowCount++;      // Adjust row count for created but unprocessed

      long parentLoc = mPCollNewRows.indexOf(vrNew.getRowStorage());
      if (parentLoc >= 0)
      {
        ViewRowStorage vrs = vrNew.getRowStorage();
        // The extra use is held only while the element is removed from the new-rows collection and
        // is released even if the removal fails.
        vrs.addUse();
        try {
          mPCollNewRows.removeElementAt(parentLoc);
        } finally {
          vrs.releaseUse();
        }
        vrs.setHasBeenPersisted(false);
      }
      return vrNew;
    } else {
      while (mExecuted && !mFetchComplete) {

        // A row saved in _mBackupRow is returned before the result set is advanced again.
        if (_mBackupRow == null && !vd.isFetchAhead() && !hasNext() )
        {
          vrNew = null;
          break;
        }
        else
        {
          int currentSize = (int)mPCollRows.size();
          if (vo.isForScan() && !mIsScanBase){

            vrNew = (ViewRowImpl)vo.getDefaultRowSet().next();
          }
          else{
            if (_mBackupRow != null)
            {
              vrNew = _mBackupRow;
              // The saved row was created by saveNextRowInResultSet and is only added to the
              // entity cache when it is handed out.
              vrNew.entityCacheAdd();
              _mBackupRow = null;
            }
            else
              vrNew = vo.createInstanceFromResultSet(this, getResultSet());
            if (vd.isFetchAhead())
            {
               hasNext();
            }

            // A null row before the end of the result set is skipped; the change count is lowered
            // by one for it and reading goes on.
            if (vrNew == null && !mFetchComplete)
            {
                mChangedRowCount--;
               continue;
            }
            else if (vrNew != null && mSkipDuplicateRows)
            {
               // check to see if the row is part of already navigated rows.
                if (findByKey(vrNew.getKey(), 1).size() > 0)
                    continue;
            }
            
          }

          if (vrNew == null || rowQualifies(vrNew))
          {
            break;
          }
          vrNew = null;            // vrNew is not valid
        }
      }
    }
    return vrNew;
  }

  private boolean rowQualifies(ViewRowImpl vr)
  {
    Object[] paramValues = null;
    RowFilter wc = getRowFilter();
    ViewObjectImpl vo = mVO;
    ViewDefImpl vd = vo.getViewDef();
    int queryMode = vo.getQueryMode();


    if (!vo.rowQualifies(vr)) {
      // Rejected rows lower the change count without marking the collection dirty.
      changedRowCount( -1, false);
      return false;
    }

    DBTransactionImpl dbTx = vo.getDBTransactionImpl();
    if  (dbTx.isDirty() && vd.isManageRowsByKey()) {
      updateReferencedEntities(vr, false);
    }
    int[] fKeyMap = vo.getFKeyMap();

    // When a foreign key of the row changed, the row is moved to the collection whose filter its
    // new values satisfy, and is not counted here.
    if (fKeyMap != null && isForeignKeyChanged(vr)){
      // make sure the viewRow's new foreign key still qualifies for current QC.
      paramValues = getFilterParamValues(vr, null, null);
      if (!wc.whereClauseParamQualifies( paramValues)){
        // the new foreign key of the ViewRow does not qualify for current QC. We need to move this ViewRow to the QC where it qualifies, and returns false.
         vo.moveRow(vr, paramValues);
         changedRowCount(-1, false);
         return false;
      }
    }

    // Rejects a database row whose key is already held, for example one added earlier from the
    // entity cache; each rejection uses up one early row.
    if ((mEarlyRowCount > 0) &&
        (queryMode != 2) &&
        (findByKey(vr.getKey(), 1).size() > 0))
    {
      mEarlyRowCount--;
      return false;
    }

    // add proper check for rows that qualify.
    if (vo.isForScan() && !mIsScanBase){
        AttributeDef[] attrs = vo.getScanRowFilterAttributeDefs();
        int valueCount =0 ;
        if (attrs == null || (valueCount = attrs.length) == 0) return true;
        Object[] values = new Object[valueCount];
        for (int rUObjIdx = 0; rUObjIdx < valueCount; rUObjIdx++){
          values[rUObjIdx] = vr.getAttribute(attrs[rUObjIdx].getIndex());
        }
        RowFilter rowFilter = vo.buildRowFilter(values);
        // In a scan, a row whose filter values belong to a different filter is handed to that
        // filter's cached collection, creating and pinning one if needed.
        if (!rowFilter.equals(getRowFilter())){

          // check to see if current temp query collection exist.
          QueryCollection newQC = vo.getCachedQueryCollection(rowFilter);
          if (newQC == null){
            newQC = new QueryCollection(vo);
            newQC.createColumnList();
            newQC.setAssociationConsistent(vo.isAssociationConsistent());
            newQC.setRowFilter(rowFilter, this.mNumUserParams);
            newQC.setPinned(true);
            vo.updateQueryCollectionCache(newQC, rowFilter, false);
            newQC.setExecuted(true);
            newQC.prepForQuery(false);
          }
          newQC.addRowToColl(vr);
          return false;
        }
    }
    return true;
  }

  void updateReferencedEntities(ViewRowImpl vr, boolean forceUpdate)
  {
      boolean modifiedRef = false;
      //Check if any of the referenced ViewEntity causes insert
      EntityImpl[] ent = vr.getEntities();
      ViewDefImpl vd = mVO.getViewDef();
      for(int i=0;i<ent.length;i++)
        if(ent[i] !=null){
          byte state = ent[i].getPostState();
           // Post state 2 always counts; post state 0 counts only when the update is forced.
           if((state == 2) || (state == 0 && forceUpdate)){
             EntityReference entityReference = vd.getEntityReference(i);
             if(entityReference!=null && entityReference.isInsertParticipant()){
               modifiedRef = true;
               break;
             }
           }
        }
      if(!modifiedRef) return;
      // for all modified which causes the insert
      //with conflicting row set columns
      //Update the columns
      ViewAttributeDefImpl[] attrDefs = vd.getEntityReferenceAttributes();
      if (attrDefs != null) {
        ViewAttributeDefImpl[] modifiedAttrs = null;
        int numModifiedAttrs = 0;
        for(int i=0;i<attrDefs.length;i++){
            ViewAttributeDefImpl viewAttr = attrDefs[i];
            EntityReference entRef = viewAttr.getEntityReference();
            if(entRef==null) continue;
            EntityImpl refEntity = vr.getEntity(entRef);
            if((refEntity != null) && refEntity.isAttributeChanged(viewAttr.getAttributeDefImpl().getIndex())){
              if(modifiedAttrs==null){
                  //Allocate space for the maximum posible number
                  modifiedAttrs = new ViewAttributeDefImpl[mVO.getAttributeCount()];
              }
              modifiedAttrs[numModifiedAttrs++] = viewAttr;
            }
        }
        if(numModifiedAttrs > 0) // Minor optimization
          mVO.updateReferenceEntities(this, null,numModifiedAttrs,null,modifiedAttrs,new Row[] {vr},true);
      }
  }


  /**
   * Create a map of entities from all columns in the query.
   */

  void createColumnList()
  {
    if (mColumnCount >= 0)
      return;

    ViewDefImpl vd = mVO.getViewDef();
    mColumnCount = vd.getAttributeCount();
    if (Diagnostic.isOn())
      Diagnostic.println("Column count: " + mColumnCount);
    createMap();
  }

  boolean isExecuted()
  {
    return mExecuted;
  }

  long getEstimatedRowCount(ViewRowSetImpl vrs, Row[] rows)
  {
    synchronized(getSyncLock())
    {
      long numRows =0;
      if (!isExecuted() || !isFetchComplete())
      {
        // The hit count is asked for once and cached until markForReset or closeCollection sets -1
        // again.
        if (mEstimatedRowCount == -1)
        {

          if (rows == null)
            mEstimatedRowCount = mVO.getQueryHitCount(vrs);
          else
          {
            mEstimatedRowCount = mVO.getQueryHitCount(vrs, rows);
          }
        }
        // Example: a hit count of 100, 3 rows removed since the query and 2 unposted rows give 99.
        numRows = mEstimatedRowCount + mChangedRowCount;

        if (isAssociationConsistent())
        {
          // create collection of new rows that are create but not posted
          if (mUnpostedRows == null)
             findUnpostedRows(false, false);
          numRows += mUnpostedRows.size();
        }
        return numRows;
      }

      return getRowCount();
    }

  }

  EntityImpl getEntityCacheAdd()
  {
    return mEntityCacheAdd;
  }

  void setEntityCacheAdd(EntityImpl newEntity)
  {
    mEntityCacheAdd = newEntity;
  }


  /**
   * Delete the collection.
   */
  private void emptyCollection()
  {
    ViewObjectImpl vo = getViewObjectImpl();
    // When bit 1 of the query mode is set, the held rows are kept.
    if (vo != null && (vo.getQueryMode() & 1) == 0)
    {
      if (mPCollRows != null && mPCollRows.getManager().isOpen())
      {
        mPCollRows.removeAllElements();
        if (mPCollNewRows != null)
          mPCollNewRows.removeAllElements();
      }
    }
    mEntityCacheRows = null;
    setNewRowTracker(null);   // reset
    mEarlyRowCount = 0;
  }


  /*
   * Set a flag to let executeQuery() know that the AV's should all be cleared
   */
  void markForReset()
  {
    // Means query recently un-executed
    if (!isExecuted())
         mResetCollection = true;
    mEstimatedRowCount = -1; // not calculated yet
    mChangedRowCount = 0;
    mIsDirty = false;
    mPageRowCountDirty = false;
  }


  void resetCollection(boolean ignorePaging)
  {
    // Taken before emptying, so iterators are reset only if rows were held.
    int currentSize = (int)mPCollRows.size();
    emptyCollection();

    ViewObjectImpl vo = getViewObjectImpl();

    if ((vo.getQueryMode() & 1) == 0)
       mViewRowCache = new ViewRowCache(this);

    if (ignorePaging)
    {
      mPageStart = 0;
      if (currentSize > 0)
          mVO.resetIterators(this);
    }
    mResetCollection = false;
  }

  private void createMap()
  {
    ViewDefImpl vd = mVO.getViewDef();
    mMap = vd.getMapInfo();
    if (mMap == null)
    {
      int attrCount = getAttributeCount();

      mMap = new MapInfo[attrCount];
      for (int i = 0; i < attrCount; i++)
      {
        // Each attribute maps to itself with index -1; findUnpostedRows stops when a foreign key
        // column has such an index.
        mMap[i] = new MapInfo(i, -1);
      }
    }

    mViewRowCache = new ViewRowCache(this);
  }


  void dumpViewRowCache(Writer wr)
  {
      mViewRowCache.dump(wr);
  }


 /**
  * Return the position of the specified ViewRow. If the row is not in the
  * collection then return -1.
  * @param element The ViewRow. The Row will not be an EntityRow
  */
  public int indexOf(Object element)
  {
    if (element == null)
      return -1;

    return (int)mPCollRows.indexOf( ((ViewRowImpl) element).getRowStorage());
  }



  protected void afterRemove(EntityImpl entity)
  {
    Row[] views = getRows(entity);
    if (views == null)
      return;
    for (int i = 0; i < views.length; i++)
    {
      ViewRowImpl vri = (ViewRowImpl)views[i];
      int index = indexOf(vri);

      if (index != -1)
      {
        if (Diagnostic.isOn())
          Diagnostic.println("QueryCollection: afterRemove(" + index + ")");

        // When the cache reports the row as gone, the row leaves the collection without a second
        // purge from the cache; otherwise only this entity's reference is dropped.
        if (mViewRowCache.remove(vri, entity))
        {
          removeRow(vri, index, false, 0);
        }
        else
        {
          removeReference(vri, entity);
        }
      }
      else {
        removeReference(vri, entity);
      }
    }
  }


  // Warning ViewRow needs to be removed still
  void removeRow(ViewRowImpl vr, int index,
                 boolean removeFromCache, int removeType)
  {
    // The row is purged from the cache only when requested, because
    // the removed row may still be live and need to be in the cache
    if (removeFromCache)
       mViewRowCache.removeReference(vr);

    mPCollRows.removeElementAt(index);
    vr.getRowStorage().setHasBeenPersisted(false);

    // Remove type 3 drops the row silently, with no count change or delete notice;
    // removeUnqualifiedRows uses it for rows that never counted.
    if (removeType != 3)
    {
      if (isForwardOnly() ) {
        mRowsFetched--;
      }

      changedRowCount(-1, true);
      mVO.notifyRowDeleted(this, vr, index, (removeType==0));
    }

    if (vr != null) {
      if (vr.getQueryCollection() == this) {
        switch (removeType) {
        // Type 2 keeps the row as a new row of this collection; any other type detaches it, but
        // only when the row still points here.
        case 2:
          addNewRow(vr);
          break;
        default:
          vr.setQueryCollection(null);
          break;
        }
      }
    }
  }


  int removeNewViewRow(ViewRowImpl vr)
  {
    EntityImpl[] ents = vr.getEntities();
    if (ents == null || ents.length <= 0)
        return -1;
    ArrayList rows = mViewRowCache.getRows(ents[0]);
    if (rows != null) {
      int numRows = rows.size();
      int entityCount = ents.length;
      for (int j = 0; j < numRows; j++) {
        ViewRowImpl viewRow = (ViewRowImpl)rows.get(j);
        EntityImpl[] viewRowEntities = viewRow.getEntities();
        int k = 0;
        for (k = 0; k < entityCount; k++) {
          // Entities are compared by identity, position by position; all must match.
          if (viewRowEntities[k] != ents[k]) {
              break;
          }
        }
        if (k == entityCount) // entity matched
        {
          // remove from voCollection
          int idx = -1;
          if (mPCollRows != null)
             idx = (int)mPCollRows.indexOf(viewRow.getRowStorage());
          if (idx > -1) {
            removeRow(viewRow, idx, true, 0);
            return idx;
          }
        }
      }
    }
    return -1;
  }

  /*
   * reference removal requests from the viewrow
   */
  protected Row[] getRows(EntityImpl entity)
  {
     return doGetRows(entity);
  }


  protected Row[] getRows(Key key)
  {
    return doGetRows(key);
  }

  Row[] doGetRows(Object obj)
  {
    Row[] retval = null;

    if (mViewRowCache == null)
      return null;

    ArrayList al = mViewRowCache.getRows(obj);
    if (al != null)
      retval = ( (Row[]) al.toArray(new Row[al.size()]));

    return retval;
  }


  protected void removeReference(ViewRowImpl row, EntityImpl entity)
  {
    row.removeReference(entity);
    mViewRowCache.removeReference(row, entity);
    mVO.notifyRowUpdated(this, row, entity, false);
  }


  protected void updateReference(ViewRowImpl row, EntityImpl newEntity, int entityIndex)
  {
    // This method must only be called if the entity is valid for this QC
    EntityImpl oldEntity = row.getEntity(entityIndex);

      // The cache is updated before the row, because the row still has to report the old entity
      // here.
      mViewRowCache.updateReference(row, newEntity, oldEntity);

    row.updateReference(entityIndex, newEntity);
  }

  boolean isDirty() { return mIsDirty;}

  boolean isPinnedTemporarily() { return mIsPinnedTemporarily;}

  void setPinnedTemporarily(boolean b) { mIsPinnedTemporarily = b;}

  boolean isPinned() { return mPinned > 0;}

  void setPinned(boolean set)
  {
    if (!set)
    {
      // Pins are counted; the first pin pins in the view object, and the last unpin unpins only
      // when the collection is not dirty.
      if (mPinned > 0)
      {
        mPinned--;
        if (mPinned == 0 && !mIsDirty)
            getViewObjectImpl().unpinQC(this);
      }
    }
    else
    {
      // Any explicit pin ends the temporary pin state.
      setPinnedTemporarily(false);
      if (mPinned == 0)
        getViewObjectImpl().pinQC(this);
      mPinned++;
    }
  }

  boolean isSkipQuery() { return mIsSkipQuery; }

  void setSkipQuery(boolean skipquery) { mIsSkipQuery = skipquery; }

  void setScanBase( boolean scanBase ){
    if (mIsScanBase != scanBase){
      mIsScanBase = scanBase;
      if (mIsScanBase)
         setPinned(true);
    }
  }

  void setRowFilter(RowFilter wc, int noUserParams)
  {
    // Forward-only collections wrap the filter, keeping only its parameter values.
    if (isForwardOnly())
      wc = new RowFilterKeyForwardOnly(mVO, wc.getWhereClauseParams());

    mRowFilter = wc;
    // A negative count keeps the previous number of user parameters.
    if (noUserParams >= 0)
       mNumUserParams = noUserParams;
  }


  public RowFilter getRowFilter()
  {
    return mRowFilter;
  }

  public int getNumUserParams()
  {
    return mNumUserParams;
  }


 private boolean hasNext()
 {
    return mVO.hasNextForCollection(this);
 }

  void setFetchComplete(boolean complete)
  {
    mFetchComplete = complete;
  }

  /**
   * Method isMaxFetchSizeExceeded
   *
   * @return whether the maximum fetch size was exceeded
   */
  final boolean isMaxFetchSizeExceeded()
  {
      // mMaxRowExceeded is only set once the result set has been read to its end
    if (getResultSet() != null)
       return false;
    return mMaxRowExceeded;
  }


  boolean hasNextInResultSet()
  {
    try
    {
      // getResultSet may re-execute and restore a disconnected query before next() is called.
      if (getResultSet() != null && mResultSet.next())
        return true;

      mFetchComplete = true;
      if (mResultSet != null)
      {
        try
        {
          int maxFetchSize = mVO.getMaxFetchSize();
          if (maxFetchSize > 0)
          {
            if (mVO.getViewDef().isFetchAhead())
            {
              // With fetch-ahead one row has already been read past the fetched count, so the
              // limit is one lower: with a maximum of 10, the flag is set at 9 fetched rows,
              // without fetch-ahead at 10.
              if (getFetchedRowCount() >= maxFetchSize - 1)
                mMaxRowExceeded = true;
            }
            else if (getFetchedRowCount() >= maxFetchSize)
              mMaxRowExceeded = true;
          }
        }
        catch (Exception ignore) {}
        mResultSet.close();
        mResultSet = null;
      }
      if (mStatement != null)
      {
        mVO.freeStatement(mStatement, mBoundNullParams, false);
        mStatement = null;
      }
      return false;
    }
    catch (Exception e)
    {
      if (mResultSet != null)
      {
        try
        {
          mResultSet.close();
        }
        catch (SQLException ignore) {}
        mResultSet = null;
      }
      if (mStatement != null)
      {
        // After a read error the statement is freed with the third flag set to true, unlike the
        // normal close path above.
        mVO.freeStatement(mStatement, mBoundNullParams, true);
        mStatement = null;
        mFetchComplete = true;
      }
      Class cl = csMessageBundleClass;
      if (cl == null)
      {
        cl = loadClass("oracle.jbo.CSMessageBundle");
        csMessageBundleClass = cl;
      }
      RowNotFoundException ex = new RowNotFoundException(cl, "25060", new Object[] { getName() });
      ex.addToDetails(e);
      if (Diagnostic.isOn())
        Diagnostic.printStackTrace(ex);
      throw ex;
    }
  }

  String getName()
  {
    return mName;
  }


  public String getName(Object context)
  {
    return getName();
  }




  void earlyRowCount(int increment)
  {
    mEarlyRowCount = mEarlyRowCount + increment;
  }


  void changedRowCount(int diff, boolean setDirty)
  {
    // Range paging also marks the page counts dirty, which get() checks before opening a new
    // window.
    if (setDirty)
    {
        mIsDirty = true;
        if (isRangePaging())
            mPageRowCountDirty = true;
    }
    mChangedRowCount += diff;
  }

  void setDirty(boolean b)
  {
    // Forward-only collections ignore this.
    if (!isForwardOnly())
       mIsDirty = b;
  }

  boolean isPageRowCountDirty()
  {
      return mPageRowCountDirty;
  }


  // Gets the values for this query collection.  Returns null if there are no bind params
  public Object[] getFilterParamValues(ViewRowImpl vr, Object[] values, int[] changedIndices)
  {
      int[] fKeyMap = mVO.getFKeyMap();

      if (fKeyMap == null)
         return null;

      Object[] objs = mRowFilter.getWhereClauseParams();
      Object[] retval = new Object[objs.length];
      int bindStyle = mVO.getBindingStyle();

      // source of keys is in original RowFilter
      System.arraycopy(objs, 0, retval, 0, objs.length);
      int fKey = 0;
      for (int i = 0; i < fKeyMap.length; i++)
      {
          fKey = fKeyMap[i];

          if (fKey == -1)
             continue;

          if (values != null)                 // from changed values
          {
              ViewAttributeDefImpl[] vardImpl = mVO.getViewAttributeDefImpls();
              if (changedIndices != null){
                int index = 0;
                for (; index < changedIndices.length; index++){
                  if (changedIndices[index] == fKey){
                    // The converted value is written back into the caller's values array;
                    // changedIndices gives, for each entry of values, the attribute it belongs to.
                    values[index] = vardImpl[fKey].convertToJava(values[index]);
                    if (bindStyle == 2){
                      // With binding style 2 each parameter is a pair; the first element is kept
                      // and only the value is replaced.
                      retval[i] = new Object[] {((Object[])retval[i])[0], values[index]};
                    }else {
                      retval[i] = values[index];
                    }
                    break;
                  }
                }
                if (index >= changedIndices.length){
                    if (bindStyle == 2){
                      retval[i] = new Object[] {((Object[])retval[i])[0],  vr.getAttributeInternal(fKey)};
                    }else
                      retval[i] = vr.getAttributeInternal(fKey);
                  }
              } else
              {
                values[fKey] = vardImpl[fKey].convertToJava(values[fKey]);
                if (bindStyle == 2){
                  retval[i] = new Object[] {((Object[])retval[i])[0], values[fKey]};
                }else {
                  retval[i] = values[fKey];
                }
              }
          }
          else      // values is null so get from vr
          {
              if (bindStyle == 2){
                retval[i] = new Object[] {((Object[])retval[i])[0],  vr.getAttributeInternal(fKey)};
              }else
                retval[i] = vr.getAttributeInternal(fKey);
          }
      }
      return retval;
  }

  // Returns true if a foreign key attribute of the row has been changed
  // in its referenced entity.

  boolean isForeignKeyChanged(ViewRowImpl vr)
  {
    ViewAttributeDefImpl[] vardi = mVO.getViewAttributeDefImpls();
    int[] fKeyMap = mVO.getFKeyMap();

    for (int i = 0; i < fKeyMap.length; i++)
    {
      if (fKeyMap[i] == -1)
        continue;

      ViewAttributeDefImpl acd = vardi[fKeyMap[i]];
      EntityReference refEntity = acd.getEntityReference();
      if (refEntity != null)
      {
        EntityImpl entity = vr.getEntity(refEntity);
        if (entity.isAttributeChanged(acd.getAttributeDefImpl().getIndex()))
           return true;
      }
    }

    return false;
  }


  ArrayList findByKey(Key key, int maxCount)
  {
      // A maxCount of -1 means no limit; 0 returns an empty list at once.
      ArrayList foundRows = new ArrayList(maxCount > -1 ? maxCount:2);
      if (maxCount == 0){
        return foundRows;
      }

      if (isForwardOnly()){
        // A forward-only collection can only compare the current row, and only when one match is
        // asked for.
        if (maxCount == 1){
          Row row = (Row)get(0);
          if (row != null && row.getKey().equals(key)){
            foundRows.add(row);
          }
        }
        return foundRows;
      }

     EntityReference[] erefs = mVO.getViewDef().getEntityReferences();

     if (erefs == null || erefs.length <=0){
       Row[] rows = getRows(key);
       if (rows != null)
          for (int i = 0; i < rows.length; i++)
            foundRows.add(rows[i]);
       return foundRows;
     }

      for (int i = 0; i < erefs.length; i++)
      {
        // Filter the iterator by the entity key.

        Key eKey = ViewRowImpl.getEntityKeyFromViewRowKey(key, i, mVO);
        EntityImpl ent = null;
        try
        {
          ent = (eKey == null) ? null:
          erefs[i].getEntityDef().findInCacheByPKExtended(mVO.getDBTransactionImpl(), eKey, true);
        }
        catch (DeadEntityAccessException dE)
        {
          if (Diagnostic.isOn())
            Diagnostic.println("findByKey: WARNING - ignoring PK-modified and removed row.");
          ent = null;
        }
        // A key only matches an entity whose primary key is unchanged or already equal to that
        // key.
        if (ent != null &&
                (!ent.isPKChanged() || eKey.equals(ent.getPrimaryKey())))
        {
         Row[] rows = getRows(ent);
         if (rows != null && rows.length > 0)
         {
             for (int row = 0; row < rows.length; row++)
             {
                boolean eq = true;
                ViewRowImpl vr = (ViewRowImpl) rows[row];

                // must now match all of the entityImpl in the viewrow to be considered
                // equal.
                if (vr.getEntity(i) == ent)
                {
                  for (int n = i + 1; n < erefs.length; n++)
                  {
                    Key soughtEKey = ViewRowImpl.getEntityKeyFromViewRowKey(key, n, mVO);
                    Row lookupEntity = vr.getEntity(n);
                    Key rowEKey = lookupEntity != null ? lookupEntity.getKey() : null;
                    if (soughtEKey != null)
                    {
                        if (rowEKey == null)
                        {
                           // a missing entity only matches a key of null values
                           Object[] kv = soughtEKey.getKeyValues();
                           for (int j = 0; j < kv.length; j++)
                           {
                             if (!(kv[j] instanceof NullValue))
                             {
                               eq = false;
                               break;
                             }
                           }
                           if (!eq)
                             break;
                        }
                        else if (!soughtEKey.equals(rowEKey))
                        {
                           eq = false;
                           break;
                        }
                    }
                  }
                  if (eq)
                    foundRows.add(vr);
                  if (maxCount != -1 && foundRows.size() == maxCount)
                    return foundRows;
                }
             }
         }
         // Only the first entity reference found in the cache is used for matching; later
         // references are checked per row above.
         break;
        }
      }
      return foundRows;
  }

  /*
   * Diagnostic output of the row collection.
   */
  public void printActiveObjsTab(PrintWriter pw)
  {
    mPCollRows.printActiveObjsTab(pw);
  }

  
  /*
   * Diagnostic output of the row collection.
   */
  public void printRUChain(PrintWriter pw)
  {
    mPCollRows.printRUChain(pw);
  }

  /*
   * Diagnostic output of the row collection.
   */
  public void printColl(PrintWriter pw, int numDeepToList)
  {
    mPCollRows.printColl(pw, numDeepToList);
  }
  
  protected void finalize()
  {
    if (Diagnostic.isOn())
      Diagnostic.println("##### QueryCollection.finl " +
                         (getRowFilter() == null ? "no RowFilter" :
                          getRowFilter().toString()));

    // Closing releases the statement, result set and row collections if the collection was never
    // closed.
    closeCollection();
  }

  /**
   * Hashes by name while equals is identity, so equal objects always give the same hash.
   */
  public int hashCode()
  {
    return mName.hashCode();
  }


  void viewRowPassivated(ViewRowStorage vrs, EntityImpl eref, Key key)
  {
    mViewRowCache.viewRowPassivated(vrs, eref, key);
  }

  void viewRowActivated(ViewRowStorage vrs, PCollection fromPCollection, EntityImpl eref, Key key)
  {
    if (fromPCollection == mPCollRows)
        mViewRowCache.viewRowActivated(vrs, eref, key);
  }

  public boolean equals(Object o)
  {
      return (o == this);
  }

  // Used only for range paging: fetch the range of rows starting at index.
  void fetchRangeAt(int index)
  {
    if (isRangePaging())
    {
      if ((mPageStart < index) && ((mPageStart + mPageSize) >= index))
        mPageStart = (index + mPageSize);
      // now fetch the current range
      for (int i = 0; i < mPageSize; i++)
        get(index + i);
    }
  }
  
  /**
   * This function should be used for those situations
   * where we want to give the underlying Statement 
   * and ResultSet up for GC
   */
  void disconnect()
  {
      if (mResultSet != null)
      {
          try 
          {
            // Saves the current cursor position; getResultSet later re-executes the query and
            // skips back past this many rows. A position that cannot be read fails before anything
            // is closed.
            mResultSetStateHolder = new ResultSetStateHolder(mResultSet.getRow()); 
          }
          catch(SQLException e)
          {
            throw new JboException(e);
          }
          try
          {
              mResultSet.close();
          }
          catch (SQLException e){}
          mResultSet = null;
      }
    
      if (mStatement != null)
      {
          if (mVO != null)
              mVO.freeStatement(mStatement, mBoundNullParams, false);             
          mStatement = null;
      }
      
  }
  
  void saveNextRowInResultSet()
  {
      // Save the current row of the result set; it is returned by the
      // next populateRow()
      _mBackupRow = mVO.createInstanceFromResultSet(this, mResultSet, true);
      
  }
  
  static Class loadClass(String str)
  {
    // A missing class becomes a NoClassDefFoundError carrying the original message.
    try { return java.lang.Class.forName(str); }
    catch (ClassNotFoundException ex) { throw new java.lang.NoClassDefFoundError(ex.getMessage()); }
  }
  
  class ResultSetStateHolder
  {
    /**
     * The 1-based cursor row from ResultSet.getRow(), or 0 if there was no current row.
     */
    final int mRow;
    
    ResultSetStateHolder(int row)
    {
      mRow = row;
    }
  }
  
}
