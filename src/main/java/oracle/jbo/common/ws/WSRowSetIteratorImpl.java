/*
 * A working set iterator whose range, iteration mode and row validation are set through change
 * flags on the client and applied on the module in doInit. beforeSend captures the client impl's
 * iterator state and row filter values, and doInit replays them after binding. afterSend clears
 * them together with the flags, or removes a closed iterator. During a sync, doWorkPart2 and
 * doFinish track which collected master rows the detail row sets have already taken. The parent,
 * the impl and those rows are transient and set again on each side.
 */
package oracle.jbo.common.ws;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import oracle.jbo.NoObjException;
import oracle.jbo.Row;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.common.SvcMsgIteratorState;

/**
 * An iterator of a working set row set. Its range settings are kept on the client and sent with
 * the next sync, together with the client impl's iterator state (range, current row) and row
 * filter values, which are replayed on the module's iterator before the batch runs.
 * <p>
 * The mode tells how the iterator is bound: 0 created on the row set, 1 found by name, 2 found
 * or else created. The default iterator is the impl row set itself.
 */
public class WSRowSetIteratorImpl extends WSRowSetIteratorBase
{
  /**
   * Indexes into the base class's change-flag array; CHANGE_RSI_END is the count used to size it.
   */
  private static final int CHANGE_RSI_RANGE_SIZE = 0;
  private static final int CHANGE_RSI_RANGE_START = 1;
  private static final int CHANGE_RSI_ITER_MODE = 2;
  private static final int CHANGE_RSI_ROW_VALIDATION = 3;
  private static final int CHANGE_RSI_END = 4;

  private int mMode;
  private boolean mIsDefault;
  private int mRangeSize;
  private int mRangeStart;
  private int mIterMode;
  private boolean mRowValidation;
  /**
   * Set only on the client in beforeSend, sent with the sync, replayed in doInit, and cleared in
   * afterSend.
   */
  private SvcMsgIteratorState mIterState;
  private Object[] mRowFilterValues;

  /**
   * Transient; set again through resolveAfterLoad after the object is read.
   */
  private transient WSRowSetImpl mParent;
  private transient RowSetIterator mRSI;

  /**
   * Master rows seen by this iterator during a sync, and how many of them the detail row sets
   * already took.
   */
  private transient ArrayList mDataModelMasterRows;
  private transient int mDataModelRowsTaken;
  private transient Row[] mCachedDataModelMasterRows;

  WSRowSetIteratorImpl(String name, int mode, boolean isDefault, WSRowSetImpl parent)
  {
    super(name);
    mMode = mode;
    mIsDefault = isDefault;
    mParent = parent;
    mId = mParent.registerObject(this);
    // Mode 0 always means create (state 0). Otherwise the client looks the iterator up lazily (3)
    // and the module looks it up by name (1): for example, mode 2 on the client gives state 3.
    mObjStat = (mode == 0) ? 0 : ((isClient()) ? 3 : 1);
    // On the module's side this binds at once, so mode, default flag and parent must already be
    // set.
    afterCreate();
    // The client's batch-mode iterator steps only over the rows of its range: all rows by default.
    if (isClient())
      setRangeSize(-1);
  }

  int getNumChangeFlags()
  {
    return CHANGE_RSI_END;
  }

  public WSObject getParent()
  {
    return mParent;
  }

  boolean isDefault()
  {
    return mIsDefault;
  }

  /**
   * On the client an existing iterator binds lazily to the impl row set's iterator of the same
   * name (the row set itself for the default one).
   */
  public RowSetIterator getRowSetIterator()
  {
    // The lookup runs at most once. State 3 becomes 4 if an iterator is found or 1 if not, so an
    // iterator named "X" that the impl row set lacks stays null and its row calls throw.
    if (mRSI == null && mObjStat == 3 && mParent != null && isClient())
    {
      RowSet rs = mParent.getRowSetImpl();
      if (rs != null)
      {
        mRSI = mIsDefault ? rs : rs.findRowSetIterator(mName);
        mObjStat = (mRSI != null) ? 4 : 1;
      }
    }
    return mRSI;
  }

  void setRowSetIteratorImpl(RowSetIterator rsi)
  {
    mRSI = rsi;
    // The impl is stored before listeners are added, because registerWSListeners reads it through
    // getRowSetIterator.
    registerWSListeners();
    if (mRSI != null)
      getWSApplicationModule().registerImplToWSObject(mRSI, this);
  }

  public Object getImplObject()
  {
    return getRowSetIterator();
  }

  public void markForError(Exception e, boolean objBound)
  {
    if (!objBound)
    {
      mObjStat = -1;
      mParent.removeRowSetIterator(this);
      mParent = null;
    }
  }

  /**
   * The name the client knows the iterator by: the row set's full name and the iterator's name.
   */
  public String getFullName()
  {
    // For example, view object "AM.EmpView", row set "RS1" and iterator "It1" give
    // "AM.EmpView.RS1.It1".
    return mParent.getViewObject().getFullName() + '.' + mParent.getName() + '.' + getName();
  }

  /**
   * The client needs the rows of a changed range that no query of the row set will send.
   */
  boolean needsRefresh()
  {
    // For example, a changed range start while the row set will not re-query gives true; if the
    // row set will refresh, its query sends the rows anyway.
    return (getChangeFlag(CHANGE_RSI_RANGE_SIZE) || getChangeFlag(CHANGE_RSI_RANGE_START))
           && !mParent.willRefresh();
  }

  /**
   * Takes the client impl's iterator state and row filter values to be replayed on the module.
   */
  void beforeSend(List objList)
  {
    RowSetIterator rsi = getRowSetIterator();
    // The bound states 3 and 4 become 1 before sending, so the module finds the iterator by name.
    if (mObjStat == 3 || mObjStat == 4)
      mObjStat = 1;

    // Called for its side effect: it copies the client impl's variable operations into the field
    // that is sent.
    getVariableOpers();
    if (rsi instanceof WSRowSetIteratorMarshaller)
    {
      mIterState = ((WSRowSetIteratorMarshaller)rsi).getCliIteratorState();
      mRowFilterValues = ((WSRowSetIteratorMarshaller)rsi).getRowFilterValues();
    }
  }

  void afterSend()
  {
    resetVariableOpers();
    // A closed iterator leaves its parent after sending instead of being marked as sent.
    if (mObjStat == 100)
    {
      mParent.removeRowSetIterator(this);
      return;
    }
    mObjStat = 5;
    mIterState = null;
    mRowFilterValues = null;
    clearChangeFlags();
  }

  /**
   * The module's iterator lost its range on activation: the range is sent again.
   */
  void afterActivation(int count)
  {
    // The current values are read before the flags are set; with a flag already set, the getters
    // would return the stored fields instead of the impl's values.
    mRangeSize = getRangeSize();
    mRangeStart = getRangeStart();
    setChangeFlag(CHANGE_RSI_RANGE_SIZE, true);
    setChangeFlag(CHANGE_RSI_RANGE_START, true);
  }

  /**
   * Binds to the impl row set's iterator, replays the client's state and applies the range
   * settings changed on the client.
   */
  void doInit()
  {
    if (mObjStat == -1)
      return;

    try
    {
      RowSet rs = mParent.getRowSetImpl();
      RowSetIterator rsi;
      // The default iterator is the row set itself, so it is never created, looked up or closed
      // here.
      if (mIsDefault)
        rsi = rs;
      else if (mObjStat == 0)
        rsi = rs.createRowSetIterator(mName);
      else
      {
        rsi = rs.findRowSetIterator(mName);
        if (rsi == null)
        {
          // Mode 1 requires the iterator to exist; mode 2 creates it when the lookup finds
          // nothing.
          if (mMode != 2)
            throw new NoObjException(113, mName);

          rsi = rs.createRowSetIterator(mName);
        }
        // An iterator closed on the client is closed here and not bound again.
        if (mObjStat == 100)
        {
          rsi.closeRowSetIterator();
          return;
        }
      }
      setRowSetIteratorImpl(rsi);

      // The client's state is replayed first and the flagged settings are applied after it, so
      // settings changed on the client since the last sync override the replayed range.
      setRowFilterValues();
      syncIteratorState();

      if (getChangeFlag(CHANGE_RSI_ITER_MODE))
        rsi.setIterMode(mIterMode);
      if (getChangeFlag(CHANGE_RSI_ROW_VALIDATION))
        rsi.setRowValidation(mRowValidation);
      if (getChangeFlag(CHANGE_RSI_RANGE_SIZE))
        rsi.setRangeSize(mRangeSize);
      if (getChangeFlag(CHANGE_RSI_RANGE_START))
        rsi.setRangeStart(mRangeStart);
    }
    catch (Exception e)
    {
      processWSException(e);
    }
  }

  /**
   * Nothing to run: the iterator's state was replayed in doInit, and the master rows it sees come
   * from its row set's events.
   */
  void doWork()
  {
  }

  /**
   * The master rows seen so far have been taken by the detail row sets' refresh.
   */
  void doWorkPart2()
  {
    if (mObjStat == -1 || mObjStat == 100)
      return;

    // Marks how many master rows have been collected so far; doFinish keeps only the ones after
    // this count.
    mDataModelRowsTaken = (mDataModelMasterRows != null) ? mDataModelMasterRows.size() : 0;
  }

  /**
   * A non-final pass keeps the master rows seen after the detail refresh, for the row set to
   * refresh its details for them; the final pass drops them.
   */
  void doFinish(boolean isFinal)
  {
    if (mObjStat == -1 || mObjStat == 100)
      return;

    if (isFinal)
    {
      mDataModelMasterRows = null;
      mDataModelRowsTaken = 0;
      mCachedDataModelMasterRows = null;
      return;
    }

    mCachedDataModelMasterRows = null;
    // For example, with 5 rows collected and 3 taken, rows 4 and 5 become both the new list and
    // the cache, and the taken count goes back to 0.
    if (mDataModelMasterRows != null && mDataModelMasterRows.size() > mDataModelRowsTaken)
    {
      ArrayList newRows = new ArrayList(mDataModelMasterRows.subList(mDataModelRowsTaken,
                                                                    mDataModelMasterRows.size()));
      mCachedDataModelMasterRows = (Row[])newRows.toArray(new Row[newRows.size()]);
      mDataModelMasterRows = newRows;
      mDataModelRowsTaken = 0;
    }
  }

  void addDataModelMasterRows(Row[] rows)
  {
    if (rows == null)
      return;

    if (mDataModelMasterRows == null)
      mDataModelMasterRows = new ArrayList(rows.length);

    for (int i = 0; i < rows.length; i++)
    {
      // Nulls and rows already held are skipped, so each master row appears once; contains is a
      // linear scan.
      if (rows[i] != null && !mDataModelMasterRows.contains(rows[i]))
        mDataModelMasterRows.add(rows[i]);
    }
  }

  Row[] getDataModelMasterRows()
  {
    if (mDataModelMasterRows == null)
      return null;

    // A fresh array on each call, or null when no rows were collected.
    return (Row[])mDataModelMasterRows.toArray(new Row[mDataModelMasterRows.size()]);
  }

  Row[] getCachedDataModelMasterRows()
  {
    return mCachedDataModelMasterRows;
  }

  /**
   * The row filter values the client's iterator had when the sync was sent.
   */
  Object[] getRowFilterValues()
  {
    return mRowFilterValues;
  }

  /**
   * Moves the impl iterator to the rows of the client's row filter values.
   */
  void setRowFilterValues()
  {
    if (mRowFilterValues != null)
      ((WSRowSetIteratorMarshaller)mRSI).setRowFilterValues(mRowFilterValues);
  }

  /**
   * Replays the client's iterator state on the impl iterator.
   */
  void syncIteratorState()
  {
    if (mIterState != null)
      ((WSRowSetIteratorMarshaller)mRSI).prepareForBatchMode(
        mIterState, getWSApplicationModule().getRootWSApplicationModule().isSyncIteratorState());
  }

  void resolveAfterLoad(WSRowSetImpl parent)
  {
    mParent = parent;
  }

  public RowSet getRowSet()
  {
    return mParent.getRowSet();
  }

  /**
   * An iterator never sent is dropped at once; any other one is closed by the next sync.
   */
  public void closeRowSetIterator()
  {
    // An iterator still in state 0 was never sent, so it is dropped now. Any other iterator is
    // marked 100, and then doInit closes the module's iterator and afterSend removes it.
    if (mObjStat == 0)
      mParent.removeRowSetIterator(this);

    mObjStat = 100;
  }

  public Hashtable getProperties()
  {
    RowSetIterator rsi = getRowSetIterator();
    // Needs both a bound impl and the BATCH_ALLOW_INFO bit; otherwise invalidOperation throws.
    if (rsi != null && (getBatchCommMode() & WSApplicationModuleImpl.BATCH_ALLOW_INFO) != 0)
      return rsi.getProperties();

    invalidOperation("getProperties");
    return null;
  }

  /*
   * Range settings: on the module's side they go to the impl at once; on the client they are
   * kept and sent with the next sync.
   */

  public int setRangeSize(int rangeSize)
  {
    mRangeSize = rangeSize;
    // On the module's side the impl must already be bound, because the value goes to it at once.
    if (!isClient())
      return getRowSetIterator().setRangeSize(rangeSize);

    setChangeFlag(CHANGE_RSI_RANGE_SIZE, true);
    // A size change on the default iterator also marks its parent row set, since that iterator is
    // the row set itself.
    if (mIsDefault)
      mParent.setRangeSizeChanged(true);
    return rangeSize;
  }

  public int getRangeSize()
  {
    RowSetIterator rsi = getRowSetIterator();
    // A pending client value wins over the impl's: setRangeSize(10) with the impl at 25 reads 10
    // until afterSend clears the flag, then 25 from the impl.
    return (rsi == null || getChangeFlag(CHANGE_RSI_RANGE_SIZE)) ? mRangeSize : rsi.getRangeSize();
  }

  public int setRangeStart(int rangeStart)
  {
    mRangeStart = rangeStart;
    if (!isClient())
      return getRowSetIterator().setRangeStart(rangeStart);

    setChangeFlag(CHANGE_RSI_RANGE_START, true);
    return rangeStart;
  }

  public int getRangeStart()
  {
    RowSetIterator rsi = getRowSetIterator();
    return (rsi == null || getChangeFlag(CHANGE_RSI_RANGE_START)) ? mRangeStart : rsi.getRangeStart();
  }

  public int scrollRange(int offset)
  {
    RowSetIterator rsi = getRowSetIterator();
    // On the module's side scrolling needs only a bound impl; on the client it also needs the
    // BATCH_ALLOW_RANGE_SET bit.
    if (rsi == null || (isClient() && (getBatchCommMode() & WSApplicationModuleImpl.BATCH_ALLOW_RANGE_SET) == 0))
    {
      invalidOperation("scrollRange");
      return 0;
    }
    return rsi.scrollRange(offset);
  }

  public int scrollRangeTo(Row row, int index)
  {
    RowSetIterator rsi = getRowSetIterator();
    if (rsi == null || (isClient() && (getBatchCommMode() & WSApplicationModuleImpl.BATCH_ALLOW_RANGE_SET) == 0))
    {
      invalidOperation("scrollRangeTo");
      return 0;
    }
    return rsi.scrollRangeTo(row, index);
  }

  public int getIterMode()
  {
    RowSetIterator rsi = getRowSetIterator();
    return (rsi == null || getChangeFlag(CHANGE_RSI_ITER_MODE)) ? mIterMode : rsi.getIterMode();
  }

  public void setIterMode(int iterMode)
  {
    mIterMode = iterMode;
    // Like the range settings: applied at once on the module, flagged for the next sync on the
    // client.
    if (!isClient())
      getRowSetIterator().setIterMode(iterMode);
    else
      setChangeFlag(CHANGE_RSI_ITER_MODE, true);
  }

  public boolean isRowValidation()
  {
    RowSetIterator rsi = getRowSetIterator();
    return (rsi == null || getChangeFlag(CHANGE_RSI_ROW_VALIDATION)) ? mRowValidation : rsi.isRowValidation();
  }

  public void setRowValidation(boolean rowValidation)
  {
    mRowValidation = rowValidation;
    if (!isClient())
      getRowSetIterator().setRowValidation(rowValidation);
    else
      setChangeFlag(CHANGE_RSI_ROW_VALIDATION, true);
  }

  public RowSet[] getDetailRowSets()
  {
    RowSetIterator rsi = getRowSetIterator();
    if (rsi == null)
    {
      invalidOperation("getDetailRowSets");
      return null;
    }
    return rsi.getDetailRowSets();
  }

  public RowSet createDetailRowSet(String rowSetName, String accessorName)
  {
    RowSetIterator rsi = getRowSetIterator();
    // The BATCH_ALLOW_MASTER_DETL bit is checked on both sides, not only on the client.
    if (rsi == null || (getBatchCommMode() & WSApplicationModuleImpl.BATCH_ALLOW_MASTER_DETL) == 0)
    {
      invalidOperation("createDetailRowSet");
      return null;
    }
    return rsi.createDetailRowSet(rowSetName, accessorName);
  }
}
