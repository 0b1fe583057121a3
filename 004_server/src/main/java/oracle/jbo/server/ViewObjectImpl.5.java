package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import java.util.Enumeration;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.InvalidObjAccessException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetManagementListener;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.RowSetIteratorHelper;
import oracle.jbo.common.SvcMsgIteratorState;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;
import oracle.jbo.domain.NullValue;

/**
 * Most row set and iterator calls here are delegated to the default row set, so the view object
 * itself acts as that row set.
 */
public class ViewObjectImpl extends ComponentObjectImpl
                            implements RowMatchBindValueSupplier, ViewCriteriaManager, ViewObjectDynAttr,
                                       WSRowSetIteratorMarshaller, WSRowSetMarshaller, TransactionPostListener,
                                       TransactionListener, EntityListener, ViewObject {
  protected ViewDefImpl mViewDef;
  protected ViewRowSetImpl mViewRowSet;
  protected ViewAttributeDefImpl[] mAttrDefs;
  protected int[] mChangedAttrIndices;
  protected HashMap mAttrDefsTab;
  protected ViewAttributeDefImpl[] mKeyAttrRefs;
  boolean    mKeyModified;
  private int mMaxFetchSize;
  private int mQueryChanged;    // to keep track if query changed
  private WeakVector mRowSets;
  private ArrayList mUserRowSets;
  private int mInitSQLStmtBufLen;

  private ViewRowSetImpl mByKeyFinderRS;
  private boolean mManageRowsByKey;
  private boolean mIsForScan;
  private AttributeDef[] mScanRowFilterAttributeDefs;

  /**
   * This pairs a newly inserted row with its insert index. Integer.MIN_VALUE as the index marks an
   * entry that addNewRowTracker re-places when the row is inserted again.
   */
  class NewRowTracker {
    int mIndex;
    ViewRowImpl mRow;

    NewRowTracker(int index, ViewRowImpl row) {
      mIndex = index;
      mRow = row;
    }
  }

  private void initViewAttributeDefImpls() {
    // The test is repeated inside the lock because another thread may finish the build between the
    // unlocked check and the lock.
    if (mViewDef != null && mAttrDefs == null) {
      synchronized (getSyncLock()) {
        if (mViewDef != null && mAttrDefs == null) {
          // While building, mAttrDefs is non-null, so a nested call through getDefaultRowSet finds
          // the outer check false and returns at once.
          mAttrDefs = new ViewAttributeDefImpl[0]; // guard against recursion
          if (!mViewDef.isDefResolved()) {
            ViewUsageHelper.createViewAttributeDefImpls(getDefaultRowSet());
          }
          AttributeDefImpl[] ads = mViewDef.getAttributeDefImpls();
          // temporary key refs
          ArrayList krefs = new ArrayList(4);
          mAttrDefs = new ViewAttributeDefImpl[ads.length];
          // With 15 or fewer attributes mAttrDefsTab stays null, so any code reading it must
          // handle null. With more, the capacity is twice the count, e.g. 20 attributes give 40.
          if (ads.length > 15) {
            mAttrDefsTab = new HashMap(2 * ads.length);
          }
          for (int i = 0; i < ads.length; i++) {
            ViewAttributeDefImpl vadi = (ViewAttributeDefImpl)ads[i];
            mAttrDefs[i] = vadi;
            if (mAttrDefsTab != null) {
              mAttrDefsTab.put(mAttrDefs[i].getName(), mAttrDefs[i]);
            }
            if (vadi.isPrimaryKey()) {
              krefs.add(vadi);
            }
          }
          // initialized changed attributes tracker
          mChangedAttrIndices = new int[mAttrDefs.length];
          // This holds the primary-key attributes in attribute order, and it replaces whatever key
          // set was there before.
          mKeyAttrRefs = (ViewAttributeDefImpl[])krefs.toArray(new ViewAttributeDefImpl[krefs.size()]);
          if (isViewLinkAccessorRetained()) {
            processViewLinkAccessors();
          }
        }
      }
    }
  }

  public boolean isForScan() { return mIsForScan; }
  void setForScan(boolean forScan) { mIsForScan = forScan; }
  public AttributeDef[] getScanRowFilterAttributeDefs() { return mScanRowFilterAttributeDefs; }
  void setScanRowFilterAttributeDefs(AttributeDef[] defs) { mScanRowFilterAttributeDefs = defs; }
  //== BEGIN ATTR DEF/VALUE METHOD IMPLEMENTATIONS ==

  /**
   * Change the set of key attributes for this row.  The attrIndexes specify
   * indices into the list of attributes in this objects attrDef[].
   *
   * @param attrIndexes the set of attribute indices to designate as key
   *        attributes (when null, identifies no key attributes).
   * @exception JboException when a required primary key attribute of a
   *            delete participant is left out of the new key
   */
  public void setKeyAttributeDefs(int[] attrIndexes) {
    // A null argument means no key attributes. It is then checked like any other reduced key, so
    // it can still throw.
    if (attrIndexes == null) {
      attrIndexes = new int[0];
    }
    // validate that the set of attributes is allowible:
    int lenNewKey = attrIndexes.length;
    int lenOldKey = getKeyAttributeDefs().length;
    // The walk assumes the new indices keep the old key attributes in their old relative order. It
    // advances j only on a match, so any mismatch counts as dropping mKeyAttrRefs[i]. Example: old
    // key indices {0,2} and new {0,1,2}: 0 matches, then 2 is compared with 1, so attribute 2 is
    // checked as if it were removed.
    for (int i = 0, j = 0; i < lenOldKey; i++) {
      if (j >= lenNewKey || mKeyAttrRefs[i].getIndex() != attrIndexes[j]) {
        EntityReference er = ((ViewAttributeDefImpl)mKeyAttrRefs[i]).getEntityReference();
        if (er != null &&
            er.isDeleteParticipant() &&
            ((ViewAttributeDefImpl)mKeyAttrRefs[i]).mAttrDesc.mPrimaryKey ) {
          /* there is some required attribute which is not part of the set
           * of designated key attributes
           */
          throw new JboException("Required attribute '"+mKeyAttrRefs[i].getName()+"' as a key constituent");
        }
      } else {
        ++j;
      }
    }
    // The new key is installed first and resetState runs after it, so the reset sees the new key
    // attributes.
    innerSetKeyAttributeDefs(attrIndexes);
    resetState();
  }

  void innerSetKeyAttributeDefs(int[] attrIndexes) {
    int len = attrIndexes.length;
    ViewAttributeDefImpl[] krefs = new ViewAttributeDefImpl[len];
    // initViewAttributeDefImpls also resets mKeyAttrRefs to the primary keys, so it must run
    // before the assignment below and not after it. An index outside mAttrDefs throws
    // ArrayIndexOutOfBoundsException before any state changes.
    if (mAttrDefs == null) {
      initViewAttributeDefImpls();
    }
    for (int i = 0; i < len; i++) {
      krefs[i] = (ViewAttributeDefImpl)mAttrDefs[attrIndexes[i]];
    }
    // finalize key references:
    mKeyAttrRefs = krefs;
    mKeyModified = true;
    // This keeps the by-key finder's view object on the same key array, so both see the same key
    // attributes.
    if (mByKeyFinderRS != null) {
      ((ViewObjectImpl)mByKeyFinderRS.getViewObject()).mKeyAttrRefs = mKeyAttrRefs;
    }
  }

  public boolean isManageRowsByKey() {
    return mManageRowsByKey;
  }

  public void setManageRowsByKey(boolean manageRowsByKey) {
    mManageRowsByKey = manageRowsByKey;
  }

  // ================= Begin RowSet Method Implementations ====================
  public RowSet getRowSet() { return this; }

  public RowSetIterator getRowSetIterator() {
    return this;
  }

  public Row next() {
    return getDefaultRowSet().next();
  }

  public Row previous() {
    return getDefaultRowSet().previous();
  }

  public Row first() {
    return getDefaultRowSet().first();
  }

  public Row last() {
    return getDefaultRowSet().last();
  }

  public boolean doesRowFilterMatch(Row[] rows, Object[] rowFilterValues) {
    return getDefaultRowSet().doesRowFilterMatch(rows, rowFilterValues);
  }

  public Object[] refreshCollection(Row[] rows, boolean refreshRs, boolean refreshRows) {
    return getDefaultRowSet().refreshCollection(rows, refreshRs, refreshRows);
  }

  public void reset() {
    getDefaultRowSet().reset();
  }

  public boolean hasNext() {
    return getDefaultRowSet().hasNext();
  }

  public boolean hasPrevious() {
    return getDefaultRowSet().hasPrevious();
  }

  public boolean isRangeAtBottom() {
    return getDefaultRowSet().isRangeAtBottom();
  }

  public boolean isRangeAtTop() {
    return getDefaultRowSet().isRangeAtTop();
  }

  public int getFetchedRowCount() {
    return getDefaultRowSet().getFetchedRowCount();
  }

  public int getRowCount() {
    return getDefaultRowSet().getRowCount();
  }

  public long getEstimatedRowCount() {
    return getDefaultRowSet().getEstimatedRowCount();
  }

  public long getDetailEstimatedRowCount(Row[] masterRows) {
    return getDefaultRowSet().getDetailEstimatedRowCount(masterRows);
  }

  public Object[] getRowFilterValues() {
    // When no default row set exists yet, these accessors return fixed defaults rather than going
    // through getDefaultRowSet: null, no action, a range size of 1 and a range start of -1.
    if (mViewRowSet == null) return null;
    return getDefaultRowSet().getRowFilterValues();
  }

  public void setRowFilterValues(Object[] filterValues) {
    if (mViewRowSet == null) return;
    getDefaultRowSet().setRowFilterValues(filterValues);
  }

  public SvcMsgIteratorState getCliIteratorState() {
    return null;
  }

  public void prepareForBatchMode(SvcMsgIteratorState flags, boolean isFwdNavigationRelevant) {
    if (mViewRowSet == null) return;
    getDefaultRowSet().prepareForBatchMode(flags, isFwdNavigationRelevant);
  }

  public int setRangeSize(int rangeSize) {
    return getDefaultRowSet().setRangeSize(rangeSize);
  }

  public int getRangeSize() {
    if (mViewRowSet == null) return 1;
    return getDefaultRowSet().getRangeSize();
  }

  public int getRangeStart() {
    if (mViewRowSet == null) return -1;
    return getDefaultRowSet().getRangeStart();
  }

  public int setRangeStart(int newStart) {
    return getDefaultRowSet().setRangeStart(newStart);
  }

  public int scrollRange(int rowOffset) {
    return getDefaultRowSet().scrollRange(rowOffset);
  }

  public int scrollToRangePage(int newPageIndex) {
    return getDefaultRowSet().scrollToRangePage(newPageIndex);
  }

  public int getEstimatedRangePageCount() {
    return getDefaultRowSet().getEstimatedRangePageCount();
  }

  public int scrollRangeTo(Row targetRow, int maxScrollIters) {
    return getDefaultRowSet().scrollRangeTo(targetRow, maxScrollIters);
  }

  public Row getRow(Key key) {
    return getDefaultRowSet().getRow(key);
  }

  public Row getRowAtRangeIndex(int index) {
    return getDefaultRowSet().getRowAtRangeIndex(index);
  }

  public Row getRowFromHandle(Object handle) {
    return getDefaultRowSet().getRowFromHandle(handle);
  }

  public void removeRowHandle(Object handle) {
    getDefaultRowSet().removeRowHandle(handle);
  }

  public Row getCurrentRow() {
    return getDefaultRowSet().getCurrentRow();
  }

  public int getCurrentRowIndex() {
    return getDefaultRowSet().getCurrentRowIndex();
  }

  public int getCurrentRowSlot() {
    return getDefaultRowSet().getCurrentRowSlot();
  }

  public int getIterMode() {
    return getDefaultRowSet().getIterMode();
  }

  public void setIterMode(int iterMode) {
    getDefaultRowSet().setIterMode(iterMode);
  }

  public boolean isRowValidation() {
    return getDefaultRowSet().isRowValidation();
  }

  public void setRowValidation(boolean rowValidation) {
    getDefaultRowSet().setRowValidation(rowValidation);
  }

  public boolean setCurrentRow(Row row) {
    return getDefaultRowSet().setCurrentRow(row);
  }

  public boolean setCurrentRowAtRangeIndex(int index) {
    return getDefaultRowSet().setCurrentRowAtRangeIndex(index);
  }

  public Row createAndInitRow(AttributeList defaultNames) {
    return getDefaultRowSet().createAndInitRow(defaultNames);
  }

  public Row createRow() {
    return getDefaultRowSet().createRow();
  }

  public void insertRow(Row row) {
    getDefaultRowSet().insertRow(row);
  }

  public void insertRowAtRangeIndex(int index, Row row) {
    getDefaultRowSet().insertRowAtRangeIndex(index, row);
  }

  public void removeCurrentRow() {
    getDefaultRowSet().removeCurrentRow();
  }

  public void removeCurrentRowFromCollection() {
    getDefaultRowSet().removeCurrentRowFromCollection();
  }

  public Row removeCurrentRowAndRetain() {
    return getDefaultRowSet().removeCurrentRowAndRetain();
  }

  public int getRangeIndexOf(Row row) {
    return getDefaultRowSet().getRangeIndexOf(row);
  }

  public Enumeration enumerateRowsInRange() {
    return getDefaultRowSet().enumerateRowsInRange();
  }

  public Row[] getAllRowsInRange() {
    return getDefaultRowSet().getAllRowsInRange();
  }

  public Row[] getNextRangeSet() {
    return getDefaultRowSet().getNextRangeSet();
  }

  public Row[] getPreviousRangeSet() {
    return getDefaultRowSet().getPreviousRangeSet();
  }

  public ViewObject getViewObject() {
    return this;
  }

  public boolean setMasterRowSetIterator(RowSetIterator masterRowSetIterator) {
    return getDefaultRowSet().setMasterRowSetIterator(masterRowSetIterator);
  }

  public boolean removeMasterRowSetIterator(RowSetIterator masterRowSetIterator) {
    return getDefaultRowSet().removeMasterRowSetIterator(masterRowSetIterator);
  }

  public RowSetIterator[] getMasterRowSetIterators() {
    return getDefaultRowSet().getMasterRowSetIterators();
  }

  public RowSet[] getDetailRowSets() {
    if (getDef() == null) {
      throw new InvalidObjAccessException(111,
                                          getName());
    }
    // This returns an empty array, never null, when there is no default row set yet.
    return (mViewRowSet != null) ? getDefaultRowSet().getDetailRowSets() : new RowSet[0];
  }

  public RowSet createDetailRowSet(String masterAttrName, String ordAttrNameStr) {
    return getDefaultRowSet().createDetailRowSet(masterAttrName, ordAttrNameStr);
  }

  /**
   * Listeners are added on the default iterator, but removal goes to the row set and is skipped
   * when none exists.
   */
  public void addListener(Object listener) {
    getDefaultRowSet().getDefaultRowSetIterator().addListener(listener);
  }

  public void removeListener(Object listener) {
    if(mViewRowSet != null) {
      getDefaultRowSet().removeListener(listener);
    }
  }

  public void addManagementListener(RowSetManagementListener listener) {
    getDefaultRowSet().getDefaultRowSetIterator().addManagementListener(listener);
  }

  public void removeManagementListener(RowSetManagementListener listener) {

    if(mViewRowSet != null) {
      getDefaultRowSet().removeManagementListener(listener);
    }
  }

  public RowSet createRowSet(String rowSetName) {
    ViewRowSetImpl vrs = createViewRowSet(rowSetName, false);
    // Row sets created here stay referenced in mUserRowSets, unlike the weakly held entries of
    // mRowSets.
    mUserRowSets.add(vrs);
    return vrs;
  }

  public RowSetIterator createRowSetIterator(String rowSetIteratorName) {
    return getDefaultRowSet().createRowSetIterator(rowSetIteratorName);
  }

  public RowSetIterator[] getRowSetIterators() {
    return getDefaultRowSet().getRowSetIterators();
  }

  public RowSetIterator findRowSetIterator(String rowSetIteratorName) {
    return getDefaultRowSet().findRowSetIterator(rowSetIteratorName);
  }

  public int getRowCountInRange() {
    return getDefaultRowSet().getRowCountInRange();
  }

  /**
   * Each value is matched by position to a key attribute, so more values than key attributes
   * throws ArrayIndexOutOfBoundsException. A null array gives a null key. Null and NullValue
   * entries pass through unconverted, and values that are already of the attribute's Java type are
   * not converted.
   */
  public Key buildKey(Object[] values) {
    if (values == null) return null;
    Object[] transValues = new Object[values.length];
    AttributeDef[] atts = getKeyAttributeDefs();
    for (int i=0; i<values.length; i++) {
      Object value = values[i];
      // Pre-transform value into it's Java value
      if (value != null &&
          !(value instanceof NullValue) &&
          !atts[i].getJavaType().isInstance(value)) {
        transValues[i] = ((AttributeDefImpl)atts[i]).convertToJava(value);
      } else {
        transValues[i] = value;
      }
    }
    return new Key(transValues);
  }

  public Row[] findInCacheByKey(Key keyVal, int rangeHint) {
    return getDefaultRowSet().findInCacheByKey(keyVal,rangeHint);
  }

  public Row[] findByKey(Key keyVal, int maxRows) {
    return getDefaultRowSet().findByKey(keyVal,maxRows);
  }

  public void findAndSetCurrentRowByKey(Key keyVal, int maxRows) {
    getDefaultRowSet().findAndSetCurrentRowByKey(keyVal,maxRows);
  }

  public Row[] findByKey(Key keyVal, int maxRows, boolean compareInMemory) {
    return getDefaultRowSet().findByKey(keyVal, maxRows, compareInMemory);
  }

  public Key createKey(AttributeList primaryKeyValues) {
    return RowSetIteratorHelper.createKey(primaryKeyValues,
                                          getKeyAttributeDefs());
  }

  public Row[] findByEntity(int entityIndex, int maxRows) {
    return getDefaultRowSet().findByEntity(entityIndex,maxRows);
  }

  public RowIterator findByViewCriteria(ViewCriteria viewCriteria, int maxRows, int findFlags) {
    return getDefaultRowSet().findByViewCriteria(viewCriteria, maxRows, findFlags);
  }

  protected void setQueryChanged(boolean isChanged) {
    // When mMaxFetchSize is 0 and isChanged is false, the flags are left untouched rather than
    // cleared.
    if (mMaxFetchSize !=0 || isChanged) {
      if (isChanged) {
        mQueryChanged |= 1;
      } else {
        mQueryChanged = 0;
      }
    }
    if (isChanged) {
      // mRowSets is a WeakVector and its slots can be null, so every loop over it checks for null.
      for (int i = 0; i < mRowSets.size(); i++) {
        ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
        if (rs != null ) {
          rs.resetExecuted();
          rs.refresh(true,false);
        }
      } 
      // -1 marks the cached statement buffer length as stale after a query change.
      mInitSQLStmtBufLen = -1;
    }
  }

  /**
   * The caller's flag bits are ORed in, and setQueryAsChanged below adds bit 1. Example: field 4
   * leaves mQueryChanged holding 5. A field of 0 clears every bit when mMaxFetchSize is non-zero,
   * and otherwise leaves the bits as they are.
   */
  void setQueryAsChanged(int field) {
    boolean isChanged = field != 0;
    if ( isChanged ) {
      mQueryChanged |= field;
    }

    setQueryAsChanged(isChanged);
  }
  /**
   * Unlike setQueryChanged, this only records the change. It does not reset or refresh any row
   * set.
   */
  protected void setQueryAsChanged(boolean isChanged) {
    if (mMaxFetchSize !=0 || isChanged) {
      if (isChanged) {
        mQueryChanged |= 1;
      } else {
        mQueryChanged = 0;
      }
    }
    if (isChanged) {
      mInitSQLStmtBufLen = -1;
    }
  }

  protected boolean isQueryChanged() {
    return mQueryChanged!=0;
  }

  boolean isRowSetDirty() {
    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
      if (rs != null ) {
        if (rs.isDirty()) {
          return true;
        }
      }
    }
    return false;
  }

  protected void notifyRowInserted(ViewRowSetImpl rs, Row row, int atIndex) {
    rs.notifyRowInserted(row,atIndex,false, true);
  }

  // track the new row in a list.
  // if this row is inserted twice, then remove it and re-adjust the index
  // of the prev row with Integer.MIN_VALUE as index
  void addNewRowTracker(QueryCollection coll,
                                         ViewRowImpl row,
                                         int index,
                                         boolean inRange) {
    ArrayList rowList = coll.mNewRowTracker;
    if (inRange && rowList != null && rowList.size() != 0) {
      int rowsNum = rowList.size();
      // The list is scanned from the end. A row already tracked with a real index is not added
      // again. A row tracked with Integer.MIN_VALUE is removed and tracked again at its new index.
      for (int i = rowsNum - 1; i >= 0; i--) {
        NewRowTracker prevRow = (NewRowTracker)rowList.get(i);
        if (prevRow.mRow == row || prevRow.mRow.getHandle().equals(row.getHandle())) {
          if (prevRow.mIndex != Integer.MIN_VALUE) {
            return;
          } else {
            //re-adjust the index
            NewRowTracker_removeAndAdjust(coll, row, Integer.MIN_VALUE);
            // The list is re-read from coll because the remove-and-adjust step may change
            // coll.mNewRowTracker.
            rowList = coll.mNewRowTracker;
          }
        }
      }
    }
    //no prev, then add the new row.
    if (rowList == null) {
      int rangeSize = getRangeSize();
      // The initial capacity is at least 4. getRangeSize returns 1 when no default row set exists
      // yet, so that case also gives 4.
      if ( rangeSize < 4 ) rangeSize = 4;
      coll.mNewRowTracker = rowList = new ArrayList(rangeSize);
    }
    rowList.add(new NewRowTracker(index, row));
  }

  void notifyRowInserted(QueryCollection coll,
                                          Row row,
                                          int index) {
    markQueryCollectionDirty(coll, true);
    // only do it when the new row is not in private query coll.
    if (!isInternal()) {
      addNewRowTracker(coll, ((ViewRowImpl)row), index, true);
    }

    //note that we have to do the all RowSetIterators first
    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
      if (rs != null  && (rs.isReceiveAllInsertEvents() || rs.getQueryCollection() == coll)) {
        // if current rs has the same qc, add the row to rs
        rs.notifyRowInserted(row, index, true, rs.getQueryCollection() == coll);
      }
    }
    //then ViewRowSets
    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
      boolean isSameColl = (rs != null &&  rs.getQueryCollection() == coll);
      if (rs !=null && (rs.isReceiveAllInsertEvents() || isSameColl))
      {
        // Only the row sets sharing coll go through the overridable notifyRowInserted hook. The
        // others are told directly, with the same-collection flag false.
        if (isSameColl)
          notifyRowInserted(rs, row, index);
        else
          rs.notifyRowInserted(row, index, false, isSameColl);
      }
    }
  }

  protected void notifyRowDeleted(ViewRowSetImpl rs, Row row, int atIndex) {
    rs.notifyRowDeleted(row,atIndex,false, true);
  }
  void notifyRowDeleted(QueryCollection coll, Row row, int atIndex, boolean inRange) {
    markQueryCollectionDirty(coll, true);
      // The tracker is adjusted before row sets are told of the delete, so row-set listeners see
      // indices that already account for it.
      if (coll.mNewRowTracker != null) {
        NewRowTracker_removeAndAdjust(coll, (ViewRowImpl)row, atIndex);
      }

    //note that we have to do the RowSetIterators first
    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
      if (rs != null && (rs.getQueryCollection() == coll))
        rs.notifyRowDeleted(row,atIndex,true, inRange);
    }

    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
      if (rs != null && (rs.getQueryCollection() == coll))
        notifyRowDeleted(rs, row, atIndex);
    }
  }

  void notifyRowUpdated(QueryCollection coll, Row row, EntityImpl e, boolean primaryKeyChanged) {
    if (primaryKeyChanged) {
      markQueryCollectionDirty(coll, true);
    }
    int[] viewAttrIndecies = mViewDef.viewAttrsForEntityDef(e.mEbi);
    // When the entity maps to no attribute of this view, no row set is notified, although a
    // primary-key change still marks the collection dirty.
    if (viewAttrIndecies != null && viewAttrIndecies.length > 0) {
      notifyRowUpdated(coll,row,viewAttrIndecies, primaryKeyChanged);
    }
  }

  void notifyRowUpdated(QueryCollection coll, Row row, int[] viewAttrIndecies, boolean primaryKeyChanged) {
    if (primaryKeyChanged) {
      markQueryCollectionDirty(coll, true);
    }
    Row[] rows = null;
    boolean isEntity = row instanceof EntityImpl;
    if (!isEntity) {
      rows = new Row[1];
      rows[0] = row;
    }

    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
      if (rs != null && (rs.isReceiveAllInsertEvents() || rs.getQueryCollection() == coll)) {
        // For an entity, the view rows are looked up again for each row set. Row sets whose lookup
        // finds no rows are skipped.
        if (isEntity) {
          rows = coll.getRows((EntityImpl)row);
          if (rows == null || rows.length == 0) {
            continue;
          }
        }
        notifyRowUpdated(rs,rows,viewAttrIndecies);
      }
    }
  }

  protected void notifyRowUpdated(ViewRowSetImpl rs, Row[] rows, int[] viewAttrIndecies) {
    rs.notifyRowUpdated(rows, viewAttrIndecies);
  }


  public RowSet[] getRowSets() {
    ArrayList rss = new ArrayList();
    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
      if (rs != null) {
        rss.add(rs.getRowSet()); // to get the holder 
      }
    }
    return (RowSet[])rss.toArray(new RowSet[rss.size()]);
  }

  /**
   * Returns the number of rowsets in use by this VO.
   */
  int getNumRowSets() {
    // This counts every slot of mRowSets, null ones included, while getRowSets skips the nulls.
    return mRowSets.size();
  }
}
