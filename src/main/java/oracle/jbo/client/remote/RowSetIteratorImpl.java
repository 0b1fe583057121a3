/*
 * Keeps a client-side copy of one window ("range") of rows from a remote row set, plus a cursor
 * over it, and keeps both in step with the requests and responses that pass through rowSet.am.
 * Navigation and range calls answer from dataRows and the position counters (mFirstRow,
 * mCurrRowIndex, mCurrRowSlot and the range-edge flags) when batch sync mode is on and the cache
 * is in sync. Otherwise they send a request through syncIterWithMT. Responses come back through
 * updateRow, updatePos, updateRowEvent and updateEvent, which patch dataRows, the handle-to-row
 * table and the cursor, and then raise listener events. Local edits collect in mChangedRows, and
 * getChanges/getRequestPost turn them into outgoing data rows. For detail row sets, the rows of
 * each master-row or row-filter combination are parked in DetailSet objects, and
 * DetailSetStateStack swaps one in around message processing and back out afterwards.
 */
package oracle.jbo.client.remote;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;

import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DeleteEvent;
import oracle.jbo.InsertEvent;
import oracle.jbo.InvalidOperException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.Key;
import oracle.jbo.NavigationEvent;
import oracle.jbo.RangeRefreshEvent;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowNotAvailableException;
import oracle.jbo.RowNotFoundException;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetListener;
import oracle.jbo.RowSetManagementEvent;
import oracle.jbo.ScrollEvent;
import oracle.jbo.UpdateEvent;
import oracle.jbo.Variable;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.MasterRowHandles;
import oracle.jbo.common.RowSetIteratorHelper;
import oracle.jbo.common.SvcMsgDataRow;
import oracle.jbo.common.SvcMsgIteratorState;
import oracle.jbo.common.SvcMsgRequestParams;
import oracle.jbo.common.SvcMsgResponseEvent;
import oracle.jbo.common.SvcMsgResponseNavig;
import oracle.jbo.common.SvcMsgResponseRowEvent;
import oracle.jbo.common.WeakHashtable;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSVariableValueManagerMarshaller;
import oracle.svcmsg.DataRow;
import oracle.svcmsg.RequestParams;
import oracle.svcmsg.ResponseValues;

/*
    RowSet client row iterator implementation.
*/

class RowSetIteratorImpl  extends RowSetIteratorHelper implements WSVariableValueManagerMarshaller, 
                                                                  WSRowSetIteratorMarshaller, InternalListenerManager, RowSetListener, 
                                                                  RowSetIterator, ClientComponentObject
{
   /**
    * Owning row set, set by the constructor and set to null by clearClientSide. getRowSet,
    * getSyncMode and getCliIteratorState check it for null; the other methods dereference it
    * directly, so they cannot be used after the iterator is closed.
    */
   RowSetImpl rowSet;

   /**
    * Remote identifier passed to the rowSet.am calls and registered with rowSet.am in init;
    * getRemoteId returns it and getChanges stamps it on each outgoing data row.
    */
   int viewId;
   /**
    * When true, getExposedObject publishes events with the row set as their source,
    * getRowSetIterator returns the row set's iterator, and inserts and deletes adjust the row
    * set's estimated row count.
    */
   private boolean mIsDefaultRSI;
   private boolean mIsNameGenerated;
   private RowSetIterator mExposedObject;
   /**
    * True while dataRows is taken to match the remote range. Clearing it through setCacheInSync
    * also drops both range-edge flags back to unknown, and many readers call syncIterator with
    * mode 20 first while it is false.
    */
   private boolean cacheInSync;
   /**
    * Rows with local changes not yet posted, in the order they were first changed and without
    * duplicates; getChanges walks this list.
    */
   private ArrayList mChangedRows;
   /**
    * Handles of rows removed locally in batch mode. updateRow ignores incoming update entries for
    * these handles until finishedProcessingSvcMsg or a refreshing init clears the map.
    */
   private HashMap mRowsRemovedInCli;
   /**
    * Rows of the current range. Index 0 holds absolute row mFirstRowIndex. Slots can be null: a
    * backward scroll inserts null placeholders, and processRowsFromEvent resizes the list to the
    * server's count.
    */
   private ArrayList dataRows;
   /**
    * Maps each row handle to its RowImpl for every row this iterator knows about, including rows
    * outside the range and the current row.
    */
   private WeakHashtable mRowHandles;
   /**
    * Range start as last reported; -1 means no range has been established yet (see initFields and
    * clearClientCache). mFirstRowIndex holds the same value clamped to at least 0, and all index
    * arithmetic uses that copy.
    */
   private int mFirstRow;
   private int mFirstRowIndex;
   /**
    * Range start recorded just before a scroll event is applied, so the stale-event check can tell
    * whether the window actually moved.
    */
   private int mPrevFirstRowIndex;
   private int mRangeSize;
   private boolean mHasChanged;
   /**
    * Cached answers for hasNext/hasPrevious: -1 means unknown, otherwise 0 or 1. finalProcNavig
    * and resetCrack reset them to -1.
    */
   private int hasNext;
   private int hasPrevious;
   /**
    * Absolute index of the cursor in the row set; resetCrack sets it to -1.
    */
   private int mCurrRowIndex;
   /**
    * Cursor slot code. Code 0 is used when the cursor sits on a row, 1 after the current row has
    * been removed, 2 is what resetCrack and initFields set, and 3 is the slot hasNext treats as
    * having nothing after it.
    */
   private int mCurrRowSlot;
   private Row mPrevCurrentRow;
   /**
    * Tri-state range-edge flags: -1 unknown, 0 false, 1 true. setCacheInSync(false) resets both to
    * -1.
    */
   private int mIsRangeAtBottom;
   private int mIsRangeAtTop;
   /**
    * Set only around a call into rowSet.am, so that rows delivered through updateRow with
    * operation 2 are buffered in mRowsGotten for the waiting caller.
    */
   private boolean needToReturnRows;
   private ArrayList mRowsGotten;
   /**
    * Row handed to insertRowInternal and not yet posted. getChanges clears it in its finally
    * block, and insert calls flush a pending one first because this field holds only one row.
    */
   private Row mRowBeingInserted;
   private Row mCreatedRow;
   /**
    * Range index that getChanges reports for mRowBeingInserted; insertRow sets it to -1 and
    * insertRowAtRangeIndex sets the caller's index.
    */
   private int mInsertRowAtRangeIndex;
   private boolean mSkipPiggyback;
   /**
    * Highest event sequence ids applied for range refreshes and range scrolls; updateRowEvent and
    * updateEvent compare incoming ids against them to detect stale events.
    */
   private int mRangeRefreshedSeqId;
   private int mRangeScrolledSeqId;
   /**
    * Source of handles for rows created locally in batch mode. Each new row takes the current
    * value, which then counts down: -1, -2, and so on. Local handles therefore never clash with
    * non-negative handles.
    */
   private int mLocalRowHandle;
   /**
    * Number of rows removed locally in batch mode since the last getChanges. It is reported in the
    * iterator state, and getRowsFromRange uses it to decide whether an empty fetch may return
    * early.
    */
   private int mNumRowsRemoved;
   /**
    * Internal listeners, kept as null rather than as an empty list so that a null check means
    * there are none. notifyNavigationEvent casts every entry to RowSetImpl.
    */
   private ArrayList mInternalListeners;
   /**
    * DetailSet lookups: one keyed by MasterRowHandles, the other keyed by a RowFilterKey wrapped
    * around the filter values. Both are created lazily by setDetailSet and dropped by
    * clearDetailSets.
    */
   private HashMap mDetailSetsByRowHandle;
   private HashMap mDetailSetsByRowFilter;
   private DetailSet mCurrentDetailSet;
   private ClientVariableValueManager mVariableManager;
   static final String MTH_insertRowAtRangeIndex = "ViewRowSetIteratorImpl.insertRowAtRangeIndex";

   /**
    * Called first in the constructor, before init. mFirstRow -1 marks "no range yet", and slot 2
    * matches what resetCrack sets. dataRows and mRowHandles must exist before init fills them.
    */
   private final void initFields()
   {
      mIsNameGenerated = false;
      mExposedObject = null;
      mChangedRows = null;
      mRowsRemovedInCli = null;
      dataRows = new ArrayList(20);
      mRowHandles = new WeakHashtable(10);
      mFirstRow = -1;
      mPrevFirstRowIndex = -1;
      mCurrRowSlot = 2;
      mIsRangeAtBottom = -1;
      mIsRangeAtTop = -1;
      mRowBeingInserted = null;
      mCreatedRow = null;
      mInsertRowAtRangeIndex = -1;
      mSkipPiggyback = false;
      mRangeRefreshedSeqId = 0;
      mRangeScrolledSeqId = 0;
      mLocalRowHandle = -1;
      mNumRowsRemoved = 0;
      mInternalListeners = null;
      mDetailSetsByRowHandle = null;
      mDetailSetsByRowFilter = null;
      mVariableManager = null;
   }

   static RowSetIteratorImpl createDefaultRowSetIterator(RowSetImpl pRowSet)
   {
      // The instance is obtained from rowSet.am and cast, so it must be created as a
      // RowSetIteratorImpl.
      return (RowSetIteratorImpl)pRowSet.am.getDefaultRowSetIterator(pRowSet);
   }

   RowSetIteratorImpl(RowSetImpl pRowSet, int pViewId, String pName, int pFirstRow, int pRangeSize, int pCurrRowIndex,
                      int pCurrRowSlot, boolean pIsDefaultRSI, boolean pGeneratedName, boolean pIsRangeAtBottom, boolean pIsRangeAtTop,
                      Object[] pRowFilterValues, Object[] pInitRows)
   {
      // Fields are defaulted before init runs. init is called with pNeedToRefresh false, so it
      // also registers this iterator with rowSet.am and with the row set.
      initFields();
      rowSet = pRowSet;
      init(pViewId, false, pName, pFirstRow, pRangeSize, pCurrRowIndex, pCurrRowSlot, pIsDefaultRSI, pGeneratedName, pIsRangeAtBottom, pIsRangeAtTop, 
           pRowFilterValues, pInitRows);
   }

   public Object getParent()
   {
      return rowSet;
   }

   final public Object getSyncLock()
   {
      return rowSet.getSyncLock();
   }

   final int getSyncMode()
   {
      // Returns 0 after clearClientSide has nulled rowSet, so a closed iterator never counts as
      // being in batch mode.
      return rowSet != null ? rowSet.getViewObjectImpl().getSyncMode() : 0;
   }

   boolean isBatchMode()
   {
      return isBatchModeWork();
   }

   boolean isBatchModeWork()
   {
      int syncMode = getSyncMode();

      // Batch handling is chosen for sync modes 2 and 5000. getChanges distinguishes the two: it
      // refuses mode 2 and adds extra row data for mode 5000.
      return syncMode == 2 || syncMode == 5000;
   }

   final RowImpl initRowFromRSIMarshal(DetailSet pDetailSet, SvcMsgDataRow pDataRow)
   {
      // Builds a proxy from one marshalled row, appends it to dataRows, registers its handle and
      // tags it with the given detail set. A null data row adds nothing and returns null.
      RowImpl row = null;

      if (pDataRow != null)
      {
         Object rowHandle = pDataRow.getHandle();

         row = createRowProxy(1, pDataRow.getAttributes(), this, rowHandle, pDataRow.getNewRowState(), 
                                                                 pDataRow.getAttributeUpdateableFlags(), pDataRow.getNumUnmarshalledAttrs(), pDataRow.getViewDefId());
         row.setDetailSet(pDetailSet);
         dataRows.add(row);
         getRowHandles().put(rowHandle, row);
      }
      return row;
   }

   final void adjustRowSetIterator(int pRangeSize, Object[] pRowFilterValues, Object[] pInitRows)
   {
      // Acts only when the range size changes. With the same size it returns at once, even if
      // pInitRows carries different rows.
      if (mRangeSize == pRangeSize)
      {
          return;
      }
      mRangeSize = pRangeSize;
      // Rows are replaced only when some are supplied. The reload runs inside a
      // DetailSetStateStack, so rows tagged for another detail set are loaded there and the
      // current set is swapped back by restore.
      if (pInitRows.length > 0)
      {
          DetailSetStateStack dtlMgr = new DetailSetStateStack(pRowFilterValues);
          dataRows.clear();
          for (int rowsIndex = 0; rowsIndex < pInitRows.length; rowsIndex++)
          {
             initRowFromRSIMarshal(dtlMgr.targetDtlSet, (SvcMsgDataRow)pInitRows[rowsIndex]);
          }
          dtlMgr.restore();
      }
   }

   final void init(int pViewId, boolean pNeedToRefresh, String pName, int pFirstRow, int pRangeSize, int pCurrRowIndex, int pCurrRowSlot,
                   boolean pIsDefaultRSI, boolean pGeneratedName, boolean pIsRangeAtBottom, boolean pIsRangeAtTop, Object[] pRowFilterValues, 
                   Object[] pInitRows)
   {
      // Called once from the constructor and again with pNeedToRefresh true to reload from a fresh
      // snapshot. On a refresh, rows whose key survives are matched so that handle changes can be
      // propagated, and unmatched old rows are merged back while there is room in the range.
      synchronized (getSyncLock())
      {
         ArrayList oldData = null;
         int matchedOldDataIndex = 0;

         if (pNeedToRefresh)
         {
            // The old range is copied before resetIterator clears dataRows, so old rows can be
            // matched by key afterwards.
            oldData = (ArrayList)dataRows.clone();
         }
         // Built before resetIterator: if a different detail set is targeted, the current set
         // first saves its rows and cursor, and dataRows is pointed at the target set's list,
         // which the loop below then refills.
         DetailSetStateStack dtlMgr = new DetailSetStateStack(pRowFilterValues);
         resetIterator();
         setName(pName);
         viewId = pViewId;
         mFirstRow = pFirstRow;
         // A range start of -1 (no range) is clamped to 0 for index arithmetic, while mFirstRow
         // keeps the -1.
         mFirstRowIndex = (mFirstRow < 0) ? 0 : mFirstRow;
         mRangeSize = pRangeSize;
         mCurrRowIndex = pCurrRowIndex;
         mCurrRowSlot = pCurrRowSlot;
         // The incoming booleans are stored as 1 or 0 because the fields are tri-state, with -1
         // meaning unknown.
         mIsRangeAtBottom = (pIsRangeAtBottom == true) ? 1 : 0;
         mIsRangeAtTop = (pIsRangeAtTop == true) ? 1 : 0;
         mIsDefaultRSI = pIsDefaultRSI;
         mIsNameGenerated = pGeneratedName;
         // Registration happens only on the first init; a refresh reuses the registration made
         // earlier.
         if (!pNeedToRefresh)
         {
            rowSet.am.registerObject(viewId, this);
            rowSet.addRowSetIterator(this);
            if (mIsDefaultRSI)
            {
               rowSet.setDefaultRowSetIteratorImpl(this);
            }
         }
         if (pInitRows.length > 0)
         {
            HashMap keymap = null;
            int oldHandlesIndex = 0;
            Object[] oldHandles = new Object[pInitRows.length];
            Object[] newHandles = new Object[pInitRows.length];

            for (int rowsIndex = 0; rowsIndex < pInitRows.length; rowsIndex++)
            {
               SvcMsgDataRow dataRow = (SvcMsgDataRow)pInitRows[rowsIndex];
               RowImpl row = initRowFromRSIMarshal(dtlMgr.targetDtlSet, dataRow);

               if (pNeedToRefresh && oldData != null)
               {
                  // The key-to-old-index map is built once, on the first delivered row, with
                  // capacity twice the old row count.
                  if (keymap == null)
                  {
                     keymap = new HashMap(oldData.size() * 2);
                     for (int i = 0; i < oldData.size(); i++)
                     {
                        RowImpl oldRow = (RowImpl)oldData.get(i);
                        keymap.put(oldRow.getKey(), new Integer(i));
                     }
                  }
                  // A new row whose key matches an old row nulls that old slot, so it is not
                  // merged back later, and counts as matched.
                  Integer index = (Integer)keymap.get(row.getKey());
                  if (index != null)
                  {
                     int i = index.intValue();
                     RowImpl oldRow = (RowImpl)oldData.get(i);

                     oldData.set(i, null);
                     matchedOldDataIndex++;
                     Object oldRowHandle = oldRow.getHandle();
                     Object newRowHandle = row.getHandle();
                     // When a row keeps its key but its handle changes, the old/new pair is
                     // recorded so that detail sets keyed by master handles can be re-keyed.
                     if (oldRowHandle != null && newRowHandle != null && !oldRowHandle.equals(newRowHandle))
                     {
                        oldHandles[oldHandlesIndex] = oldRow.getHandle();
                        newHandles[oldHandlesIndex] = row.getHandle();
                        oldHandlesIndex++;
                     }
                  }
               }
            }
            // Old rows that found no match are re-inserted at their old index until the range is
            // full. Example: range size 3, new rows [A], old [A,B,C] leaves [null,B,C]; B goes in
            // at 1 and C at 2, giving [A,B,C], and the loop stops.
            if (pNeedToRefresh && oldData != null && matchedOldDataIndex < oldData.size())
            {
                // Merge back the old rows that were not matched by the new rows.
                if (mRangeSize == -1 || dataRows.size() < mRangeSize)
                {
                    for (int i = 0; i < oldData.size(); i++)
                    {
                       RowImpl oldRow = (RowImpl)oldData.get(i);
                       if (oldRow != null)
                       {
                           dataRows.add(i, oldRow);
                           if (mRangeSize >= 0 && dataRows.size() >= mRangeSize)
                           {
                                break;
                           }
                       }
                    }
                }
            }
            if (oldHandlesIndex > 0)
            {
               // Only the first oldHandlesIndex entries of the two arrays are filled, so that
               // count is passed along with them.
               notifyMasterRowHandlesChanged(oldHandles, newHandles, oldHandlesIndex);
            }
            // The rows are stored as a detail set with sequence id 0 and estimated count -1, which
            // makes setDetailSet keep any count it already knows. Only a first init makes that set
            // current.
            if (dtlMgr.hasValidRowFilter)
            {
               DetailSet dtlSet = setDetailSet(dataRows, 0, null, pRowFilterValues, -1, this, getCliIteratorState());
               if (!pNeedToRefresh)
               {
                  mCurrentDetailSet = dtlSet;
               }
            }
            // The current row is set only if its absolute index falls inside the delivered rows.
            // Example: range start 10, 5 rows, current index 12 selects dataRows[2].
            if (pCurrRowIndex >= mFirstRowIndex && pCurrRowIndex < (mFirstRowIndex + pInitRows.length))
            {
               Row row = (Row)dataRows.get(pCurrRowIndex - mFirstRowIndex);

               internalSetCurrRow(row);
            }
         }
         // Only a refresh clears the locally-removed map and swaps the previous detail set back.
         // On a first init the loaded rows remain the iterator's own.
         if (pNeedToRefresh)
         {
            mRowsRemovedInCli = null;
            dtlMgr.restore();
         }
         // The cache is marked in sync only once the row set has executed; otherwise it stays out
         // of sync as resetIterator left it.
         if (rowSet.isExecuted())
         {
            setCacheInSync(true);
         }
      }
   }

   final public boolean isNameGenerated()
   {
      return mIsNameGenerated;
   }

   final void resetIterator()
   {
      // Clears the rows and cursor and marks the cache out of sync, which also makes both
      // range-edge flags unknown.
      dataRows.clear();
      resetCrack();
      setCacheInSync(false);
      mHasChanged = false;
   }

   final private void resetCrack()
   {
      // Puts the cursor before the first row (index -1, slot 2) and forgets the cached
      // hasNext/hasPrevious answers.
      mCurrRowIndex = -1;
      hasNext = -1;
      hasPrevious = -1;
      internalSetCurrRow(null);
      mPrevCurrentRow = null;
      mCurrRowSlot = 2;
      // reset the range start
      if (mFirstRow > 0)
      {
          // Only a positive range start is pulled back to 0, so -1 ("no range yet") survives a
          // reset, while mFirstRowIndex always becomes 0.
          mFirstRow = 0;
      }
      mFirstRowIndex = 0;
   }

   final void setDataRows(ArrayList pDataRows, WeakHashtable pRowHandles, int pSeqId, SvcMsgIteratorState pCliIteratorState, boolean pNotifyRangeRefreshed)
   {
      // Installs the given list and handle table as this iterator's working state. The list object
      // itself is assigned, not a copy, so later edits to dataRows change that same list. A null
      // handle table is replaced by an empty one.
      resetCrack();
      dataRows = pDataRows;
      if (pRowHandles == null)
      {
         mRowHandles = new WeakHashtable(10);
      }
      else
      {
         mRowHandles = pRowHandles;
      }
      if (pDataRows != null)
      {
         // Rows older than the latest commit sequence from rowSet.am are adjusted as they are
         // adopted, as in adjustRowsAfterCommit.
         int ltxnId = rowSet.am.getCommitSeq();

         for (int i = 0; i < pDataRows.size(); i++)
         {
            RowImpl row = (RowImpl)pDataRows.get(i);

            getRowHandles().put(row.getHandle(), row);
            if (row.getCommitSeq() < ltxnId)
            {
               row.adjustAfterCommit();
            }
         }
      }
      setCacheInSync(true);
      mRangeRefreshedSeqId = pSeqId;
      // With saved state, the range start and edge flags are restored. The cursor is restored only
      // when no refresh event will follow; when one will, a bounded range with a positive start
      // puts the cursor on its first row. Example: start 20 gives index 20, slot 0, row
      // dataRows[0].
      if (pCliIteratorState != null)
      {
         mFirstRow = pCliIteratorState.getRangeStart();
         mFirstRowIndex = (mFirstRow < 0) ? 0 : mFirstRow;
         if (!pNotifyRangeRefreshed)
         {
            mCurrRowIndex = pCliIteratorState.getCurrentRowIndex();
            mCurrRowSlot = pCliIteratorState.getCurrentRowSlot();
            Row currRow = pCliIteratorState.getCurrentRow();
            internalSetCurrRow(currRow);
         }
         else if (mRangeSize != -1 && mFirstRow > 0 && dataRows.size() > 0)
         {
            mCurrRowIndex = mFirstRowIndex;
            mCurrRowSlot = 0;
            internalSetCurrRow((Row)dataRows.get(0));
         }
         mIsRangeAtBottom = pCliIteratorState.isRangeAtBottom();
         mIsRangeAtTop = pCliIteratorState.isRangeAtTop();
         mNumRowsRemoved = pCliIteratorState.getRowsRemoved();
      }
      else
      {
         // Without saved state, the range is taken to be both the top and the bottom of the row
         // set.
         mIsRangeAtBottom = 1;
         mIsRangeAtTop = 1;
      }
      if (pNotifyRangeRefreshed)
      {
         // The event reports mFirstRow as the old start and flags a reset when the cursor is still
         // in slot 2.
         notifyRangeRefreshed(mFirstRow, (mCurrRowSlot == 2));
      }
   }

   final void resetForActivation()
   {
      // Clears the stale-event guards so that events with any sequence id are applied after
      // activation, and passes the reset on to every detail set indexed by master handles.
      mSkipPiggyback = false;
      mRangeRefreshedSeqId = 0;
      mRangeScrolledSeqId = 0;
      if (mDetailSetsByRowHandle != null)
      {
         for (Iterator i = mDetailSetsByRowHandle.values().iterator(); i.hasNext();)
         {
            DetailSet dtlSet = (DetailSet)i.next();

            dtlSet.resetForActivation();
         }
      }
   }

   void adjustRowsAfterCommit()
   {
      // Walks every known row handle, not only the current range, and adjusts rows whose commit
      // sequence is older than the current one from rowSet.am.
      Enumeration elements = getRowHandles().elements();
      int ltxnId = rowSet.am.getCommitSeq();

      while (elements.hasMoreElements())
      {
         RowImpl row = (RowImpl)elements.nextElement();

         if (row.getCommitSeq() < ltxnId)
         {
            row.adjustAfterCommit();
         }
      }
   }

   void clearClientSide(boolean updateAmRegisty)
   {
      // The order matters: rows are detached and listeners told of the close while rowSet is still
      // set. Then the iterator leaves the row set's list and is unregistered, or also removed when
      // updateAmRegisty is true. Finally rowSet is set to null.
      clearClientCache();
      notifyIteratorClosed();
      rowSet.removeRowSetIterator(this);
      if (updateAmRegisty)
      {
         rowSet.am.removeAndUnregisterObject(viewId);
      }
      else
      {
         rowSet.am.unregisterObject(viewId, this);
      }
      rowSet = null;
   }

   /**
    * Close this RowSetIterator
    */
   public void closeRowSetIterator()
   {
      clearClientSide(true);
   }

   /**
    * Returns the RowSet this RowSetIterator iterates over.
    * @returns RowSet
    */
   public RowSet getRowSet()
   {
      return rowSet != null ? rowSet.getRowSet() : null;
   }

   /**
    * Returns true when this is the default RowSetIterator.
    * @returns boolean
    */
   boolean isDefaultRSI()
   {
      return mIsDefaultRSI;
   }

   /**
    * Returns the RowSetIterator of the RowSet when this is the default
    * RowSetIterator, otherwise this object.
    * @RETURN RowSetIterator object
    */
   public RowSetIterator getRowSetIterator()
   {
      // The default iterator defers to the row set's own iterator; any other iterator returns
      // itself.
      return mIsDefaultRSI ? rowSet.getRowSetIterator() : this;
   }

   /**
    * Returns the internal listeners for this RowSetIterator
    * @return RowSetListener[]
    */
   public Object[] getInternalListeners()
   {
      // Returns a fresh array, so callers can iterate it while listeners are added or removed;
      // returns null when there are none.
      return (mInternalListeners == null) ? null : mInternalListeners.toArray();
   }

   /**
    * Add RowSetListener to receive RowSet events
    * @param pListener listener to add
    */
   public void addInternalListener(Object pListener)
   {
      if (mInternalListeners == null)
      {
         mInternalListeners = new ArrayList(2);
      }
      // Duplicates are ignored, so each listener gets each event once.
      if (!mInternalListeners.contains(pListener))
      {
         mInternalListeners.add(pListener);
      }
   }

   /**
    * Remove RowSetListener
    * @param pListener listener to remove
    */
   public void removeInternalListener(Object pListener)
   {
      if (mInternalListeners != null)
      {
         mInternalListeners.remove(pListener);
         // The list is dropped when it becomes empty, keeping the invariant that null means no
         // internal listeners.
         if (mInternalListeners.size() == 0)
         {
            mInternalListeners = null;
         }
      }
   }

   /**
    * Returns the row filter values of the current detail set.
    * @return the row filter values, or null
    */
   public Object[] getRowFilterValues()
   {
      DetailSet dtlSet = getCurrentDetailSet();
      if (dtlSet != null)
      {
         return dtlSet.getRowFilterValues();
      }
      return null;
   }

   /**
    * Does nothing.
    */
   public void setRowFilterValues(Object[] pBindValues)
   {
   }


   /**
    * Returns the local iterator state.
    * @return the client iterator state
    */
   public SvcMsgIteratorState getCliIteratorState()
   {
      // Snapshot of the cursor and range state, used to save a detail set's position and sent with
      // batch-mode requests. Reports not executed once rowSet has been cleared.
      return new SvcMsgIteratorState((rowSet == null) ? false : rowSet.isExecuted(), mFirstRow, mRangeSize, mCurrRowIndex, mCurrRowSlot, mCurrentRow,
                                     mIsRangeAtBottom, mIsRangeAtTop, mNumRowsRemoved);
   }

   /**
    * Called when the batch mode has been set. Does nothing here.
    */
   public void prepareForBatchMode(SvcMsgIteratorState pIterState, boolean pIsRefresh)
   {
   }


   public void resolveAccessors()
   {
      // Resolves accessors only for rows in the current range.
      for (Iterator rows = dataRows.iterator(); rows.hasNext();)
      {
         ((RowImpl)rows.next()).resolveAccessors();
      }
   }

   /*
    * Client side piggyback and send refresh MT request.
    */
   private final int syncIterWithMT(int pMode, int pParam1, boolean pPrepareCacheInSync)
   {
      SvcMsgIteratorState iterState = null;
      getSyncMode();
      Object[] rowFilterValues = null;

      // In batch mode the current filter values and iterator state go along with the request so
      // the remote side can line up with the client. In other modes both are null. Callers treat
      // the result as an absolute row index, with a negative value meaning no row.
      if (isBatchModeWork())
      {
         rowFilterValues = getRowFilterValues();
         iterState = getCliIteratorState();
      }
      return rowSet.am.syncIterator(viewId, pMode, pParam1, pPrepareCacheInSync, rowFilterValues, iterState);
   }

   /*
    * Client side cursor or cracked row or refresh MT request.
    */
   private final int syncIterator(int pMode, int pParam1, boolean pNavig)
   {
      // pParam1 is a range-relative index and retVal is the matching absolute index, or -1.
      // Example: pParam1 3 with mFirstRowIndex 40 gives 43. A cached row whose _getPostState() is
      // 0 is selected locally; otherwise batch mode decides locally, and other modes make a round
      // trip.
      RowImpl curr = get(pParam1);
      boolean bm = isBatchModeWork();
      int retVal = (pParam1 < 0) ? -1 : (pParam1 + mFirstRowIndex);

      if (curr != null && curr._getPostState() == 0)
      {
         Row oldCurr = mCurrentRow;

         mCurrRowIndex = retVal;
         mPrevCurrentRow = mCurrentRow;
         internalSetCurrRow(curr);
         mCurrRowSlot = 0;
         notifyNavigationEvent((RowImpl)oldCurr, (RowImpl)mCurrentRow, false, true);
      }
      else
      {
         // Batch mode resolves moves locally, except for modes 17 and 18, which getNextRangeSet
         // and getPreviousRangeSet use and which always make a round trip.
         if (bm && pMode != 17 && pMode != 18)
         {
            if (curr == null)
            {
               // With no row at the target, the cursor may land in a crack (no current row) only
               // when the cache is in sync and the row set is known to end there. That holds when
               // the whole row set is in range, the range is unbounded, next() (mode 11) has
               // reached the known bottom, or previous() (mode 10) has reached the known top.
               if (((mIsRangeAtBottom == 1 && mIsRangeAtTop == 1) || (pMode == 11 && mIsRangeAtBottom == 1) ||
                   (pMode == 10 && mIsRangeAtTop == 1) || mRangeSize == -1) && cacheInSync)
               {
                  /*
                   * POSITION IN CRACK
                   */
                  if (mCurrRowSlot == 1 && (pParam1 < 0 || pParam1 >= dataRows.size()))
                  {
                     // From slot 1 (current row removed) with a target outside the cached rows, no
                     // crack position is valid, so the move fails.
                     throw new RowNotAvailableException(getName());
                  }
                  // Both indexes become -1. previous() lands in slot 2 and every other mode lands
                  // in slot 3.
                  retVal = pParam1 = -1;
                  mCurrRowSlot = (pMode == 10) ? 2 : 3;
               }
               else
               {
                  if (((pMode == 9 && mIsRangeAtTop == 1) || (pMode == 12 && mIsRangeAtBottom == 1)) && cacheInSync)
                  {
                     /*
                      * POSITION IN CRACK FOR FIRST OR LAST
                      */
                     retVal = pParam1 = -1;
                     // first() (mode 9) at a known top lands in slot 2, and last() (mode 12) at a
                     // known bottom lands in slot 3; anything else is not available locally.
                     mCurrRowSlot = (pMode == 9) ? 2 : 3;
                  }
                  else
                  {
                     throw new RowNotAvailableException(getName());
                  }
               }
            }
            else
            {
               // The row exists in the cache but is not at post state 0; the cursor slot is set
               // and the row is selected below.
               mCurrRowSlot = 0;
            }
         }
         else
         {
            // Non-batch path: a re-sync of the cache is requested along with the move when the
            // cache is not in sync. The returned absolute index is turned back into a range index,
            // and modes 17 and 18 send the current slot instead of an index.
            boolean syncAgainstCache = !cacheInSync;

            if (pMode != 17 && pMode != 18)
            {
               retVal = syncIterWithMT(pMode, pParam1, syncAgainstCache);
               pParam1 = (retVal < 0) ? -1 : retVal - mFirstRowIndex;
            }
            else
            {
               retVal = syncIterWithMT(pMode, mCurrRowSlot, syncAgainstCache);
            }
         }
         // move the current row to the synchronized position
         if (pNavig == true && (mCurrentRow == null || bm))
         {
            // The cursor is moved here only when there is no current row or in batch mode, and
            // only batch mode records the index and raises a navigation event at this point.
            mPrevCurrentRow = mCurrentRow;
            internalSetCurrRow(get(pParam1));
            if ( mCurrentRow != null )
            {
               mCurrRowSlot = 0;
            }
            if (bm)
            {
               mCurrRowIndex = retVal;
               notifyNavigationEvent((RowImpl)mPrevCurrentRow, (RowImpl)mCurrentRow, false, true);
            }
         }
      }

      return retVal;
   }

   /**
    * Shift current position in range to the next.
    */
   public Row next()
   {
      synchronized (getSyncLock())
      {
         // From slot 0 or 2 the target is the following index; from slots 1 and 3 it is the
         // current index itself, because after a removal the next row has shifted into it.
         // Example: after a reset the index -1 becomes 0; after removing row 5, next() goes to
         // index 5.
         syncIterator(11, ((mCurrRowSlot != 0 && mCurrRowSlot != 2) ? mCurrRowIndex : (mCurrRowIndex + 1)) - mFirstRowIndex, true);
         return mCurrentRow;
      }
   }

   /**
    * Shift current position in range to the previous.
    */
   public Row previous()
   {
      synchronized (getSyncLock())
      {
         // Forward-only row sets cannot move backwards.
         if (rowSet.isForwardOnly())
         {
            throw new InvalidOperException(CSMessageBundle.class, "25011", new Object[] { rowSet.getName() });
         }
         int index = -1;
         // With the cursor before any index, batch mode can still step back: from slot 3 at a
         // known bottom to the last cached row, or from slot 2 at a known top to index 0.
         // Otherwise the index stays -1 and syncIterator decides.
         if (mCurrRowIndex < 0)
         {
            if (isBatchMode())
            {
               if (mCurrRowSlot == 3 && mIsRangeAtBottom == 1)
               {
                  index = dataRows.size() - 1;
               }
               else if (mCurrRowSlot == 2 && mIsRangeAtTop == 1)
               {
                  index = 0;
               }
            }
         }
         else
         {
            // From slot 2 the target is the current index itself; from slots 0, 1 and 3 it is one
            // index earlier.
            index = (mCurrRowSlot != 0 && mCurrRowSlot != 3 && mCurrRowSlot != 1) ? mCurrRowIndex : (mCurrRowIndex - 1);
         }
         syncIterator(10, index - mFirstRowIndex, true);
         return mCurrentRow;
      }
   }

   /**
    * Set current position in range to first.
    */
   public Row first()
   {
      synchronized (getSyncLock())
      {
         // In batch mode first() needs the top of the row set to be known. If the cursor is
         // already on row 0, it returns without an event.
         if (isBatchMode())
         {
            if (!isRangeAtTop())
            {
               throw new RowNotAvailableException(getName());
            }
            if (mCurrRowIndex == 0 && mCurrRowSlot == 0)
            {
               return mCurrentRow;
            }
         }
         mCurrRowIndex = 0;
         // A forward-only row set cannot return to row 0 once its range has moved past the start.
         if (rowSet.isForwardOnly() && mFirstRowIndex > 0)
         {
            throw new InvalidOperException(CSMessageBundle.class, "25011", new Object[] { rowSet.getName() });
         }
         syncIterator(9, mCurrRowIndex - mFirstRowIndex, true);
         return mCurrentRow;
      }
   }

   /**
    * Set current position in range to the last.
    */
   public Row last()
   {
      synchronized (getSyncLock())
      {
         if (isBatchMode())
         {
            if (!isRangeAtBottom())
            {
               throw new RowNotAvailableException(getName());
            }
         }
         // Range-relative index of the last row; for example, 10 rows in range give 9. From slot 0
         // or 2 the absolute index is set ahead of the move, but the value returned by
         // syncIterator replaces it either way.
         int lastRange = getRowCountInRange() - 1;

         if (mCurrRowSlot == 0 || mCurrRowSlot == 2)
         {
            mCurrRowIndex = mFirstRowIndex + lastRange;
         }
         mCurrRowIndex = syncIterator(12, lastRange, true);
         return mCurrentRow;
      }
   }

   /**
    * Set current position to before the the range.
    */
   public void reset()
   {
      synchronized (getSyncLock())
      {
         // Outside batch mode the reset goes through rowSet.am and the cache is marked stale so
         // the next read refetches. In batch mode the reset is local, and events fire only if the
         // cursor was not already in slot 2.
         if (!isBatchMode())
         {
            syncIterator(19, -1, false);
            setCacheInSync(false);
         }
         else
         {
            boolean needNotify = (mCurrRowSlot != 2);

            resetCrack();
            if (needNotify)
            {
               notifyNavigationEvent((RowImpl)mPrevCurrentRow, (RowImpl)mCurrentRow, true, true);
               notifyIteratorReset();
            }
         }
      }
   }

   /**
    * Returns true is there are more rows in the range.
    */
   public boolean hasNext()
   {
      synchronized (getSyncLock())
      {
         int currIndex;

         // currIndex is the range index of the row next() would visit. Example: range start 10,
         // cursor on row 14 in slot 0 gives 5. Slot 1 (current removed) gives 4, because the next
         // row slid into the removed row's index.
         if (mCurrRowSlot == 2)
         {
            currIndex = 0;
         }
         else
         {
            if (mCurrRowSlot == 3)
            {
               return false;
            }
            currIndex = mCurrRowIndex - mFirstRowIndex + 1;
            if (mCurrRowSlot == 1)
            {
               currIndex--;
            }
         }

         if (currIndex < dataRows.size())
         {
            return true;
         }
         // An unbounded range that is in sync already holds every row, so nothing lies beyond it.
         if (getRangeSize() == -1 && cacheInSync)
         {
            return false;
         }
         else if (hasNext < 0)
         {
            if (isBatchMode())
            {
               if (mIsRangeAtBottom >= 0)
               {
                  return mIsRangeAtBottom == 0;
               }
               else
               {
                  throw new RowNotAvailableException(getName());
               }
            }
            else
            {
               hasNext = rowSet.am.hasMore(viewId, true) ? 1 : 0;
            }
         }
         return hasNext == 1;
      }
   }

   /**
    * Returns true is there are more rows in the range before the current row.
    */
   public boolean hasPrevious()
   {
      synchronized (getSyncLock())
      {
         if (rowSet.isForwardOnly())
         {
            return false;
         }
         // At index 0 or before, only slot 3 with cached rows has something behind it.
         if (mCurrRowIndex <= 0)
         {
            return (mCurrRowSlot == 3) ? (dataRows.size() > 0) : false;
         }
         return true;
      }
   }

   /**
    * Returns true is this range represents the bottom of the rowset.
    */
   public boolean isRangeAtBottom()
   {
      synchronized (getSyncLock())
      {
         // Batch mode trusts a known flag. Otherwise rowSet.am is asked, and the answer is cached
         // even outside batch mode. isRangeAtTop below works the same way.
         if (isBatchMode() && mIsRangeAtBottom >= 0)
         {
            return mIsRangeAtBottom == 1;
         }
         boolean rangeAtBottom = rowSet.am.isRangeAt(viewId, true);

         mIsRangeAtBottom = rangeAtBottom ? 1 : 0;
         return rangeAtBottom;
      }
   }

   /**
    * Returns true is this range represents the top of the rowset.
    */
   public boolean isRangeAtTop()
   {
      synchronized (getSyncLock())
      {
         if (isBatchMode() && mIsRangeAtTop >= 0)
         {
            return mIsRangeAtTop == 1;
         }
         boolean rangeAtTop = rowSet.am.isRangeAt(viewId, false);

         mIsRangeAtTop = rangeAtTop ? 1 : 0;
         return rangeAtTop;
      }
   }

   /**
    * Returns the current fetched row count.
    * @returns int
    */
   public int getFetchedRowCount()
   {
      synchronized (getSyncLock())
      {
         // Always answered remotely; nothing about the fetched count is cached here.
         return rowSet.am.getFetchedRowCount(viewId);
      }
   }

   /**
    * Returns the row count of the rowset.
    * @returns int
    */
   public int getRowCount()
   {
      return rowSet.getRowCount();
   }

   /**
    * Set range row size internally.
    * @param pRangeSize the range size
    */
   void setRangeSizeInternal(int pRangeSize)
   {
      mRangeSize = pRangeSize;
   }

   /**
    * Set range row size.
    * @param pRangeSize the range size
    * @return int the final range size
    */
   public int setRangeSize(int pRangeSize)
   {
      synchronized (getSyncLock())
      {
         // Forward-only row sets accept only ranges of size 1 or less.
         if (rowSet.isForwardOnly() && pRangeSize > 1)
         {
            throw new InvalidOperException(CSMessageBundle.class, "25011", new Object[] { rowSet.getName() });
         }
         // 0 becomes 1, and anything below -1 becomes -1, the unbounded size; an unchanged size
         // does nothing.
         if (pRangeSize == 0)
         {
            pRangeSize = 1;
         }
         if (pRangeSize < -1)
         {
            pRangeSize = -1;
         }
         if (pRangeSize != mRangeSize)
         {
            setRangeSizeInternal(pRangeSize);
            // The new size is sent to rowSet.am unless batch mode is bound to a working set. The
            // returned range start is adopted, with the index copy clamped at 0.
            if (!isBatchModeWork() || !rowSet.am.isBoundToWorkingSet())
            {
               mFirstRow = rowSet.am.setRangeSize(viewId, mRangeSize);
               mFirstRowIndex = mFirstRow;
               if (mFirstRow < 0)
               {
                  mFirstRowIndex = 0;
               }
            }
            // The cached range no longer matches the new size, so later reads re-sync.
            setCacheInSync(false);
         }
         return mRangeSize;
      }
   }

   /**
    * Return the range size.
    * @return int the range size
    */
   public int getRangeSize()
   {
      return mRangeSize;
   }

   /**
    * Return the number of rows from the rowset in this range.
    * @return int the number of rows in this range.
    */
   public int getRowCountInRange()
   {
      synchronized (getSyncLock())
      {
         // Counted from the cache while it is in sync; otherwise asked remotely.
         if (cacheInSync)
         {
            return dataRows.size();
         }
         return rowSet.am.getRowCountInRange(viewId);
      }
   }

   /**
    * Return the first row in the rowset for this range.
    * @return int the starting index of this range.
    */
   public int getRangeStart()
   {
      synchronized (getSyncLock())
      {
         return mFirstRow;
      }
   }

   /**
    * Set range start internally.
    * @param pRangeStart the starting index
    */
   void setRangeStartInternal(int pRangeStart)
   {
      mFirstRow = pRangeStart;
      mFirstRowIndex = pRangeStart;
   }

   /**
    * Sets the first row in the rowset for this range by scrolling the range
    * to the one specified.
    * @return int the range starting index
    */
   public int setRangeStart(int pRangeStart)
   {
      synchronized (getSyncLock())
      {
         // The cache is synced first so that mFirstRowIndex is current before the offset is
         // computed. Example: start 20 and target 50 scroll by 30. The returned mFirstRow is
         // whatever the resulting scroll events left.
         if (!cacheInSync)
         {
            syncIterator(20, -1, false);
         }
         int rowsToScroll = pRangeStart - mFirstRowIndex;

         scrollRange(rowsToScroll);
         return mFirstRow;
      }
   }

   /*
    * find the number of pages needed for displaying all rows
    * in terms of the current range size
    * @return the number of pages for this rowset
    */
   public int getEstimatedRangePageCount()
   {
      RowSet rs = getRowSet();
      if (rs != null)
      {
         int rs1 = getRangeSize();
         if (rs1 > 0)
         {
            // Rounds up. Example: 25 estimated rows with range size 10 give 3 pages. An unbounded
            // range, or no row set, counts as one page.
            return (int)Math.ceil((double)rs.getEstimatedRowCount() / (double)rs1);
         }
         return 1;
      }
      else
         return 1;
   }

   /**
    * Scroll the range window to the specified Nth page
    * in terms of the current range size.
    * @param pPage page to seek to
    * @return int the result of the scroll, or 0 if nothing was scrolled
    */
   public int scrollToRangePage(int pPage)
   {
      int rangeSize = getRangeSize();

      if ((pPage > 0) && (rangeSize >= 1))
      {
         // Pages count from 1. Example: page 3 with size 10 starts at row 20; from a current start
         // of 5 that is a scroll of 15. Page 0 or below, or an unbounded range, scrolls nothing
         // and returns 0.
         int desiredStart = rangeSize * (pPage - 1);
         int rowsToScroll = desiredStart - mFirstRowIndex;

         return scrollRange(rowsToScroll);
      }
      return 0;
   }

   /** Changes the start of <code>range</code>.
    * @param offset The offset specified, to change the start of <code>range</code>. If the value is less than 0 then upper bound of the range is scrolled. If the value is greater than 0 then
    * lower bound of the range is scrolled.
    * @return The new start of <code>range</code>. 
    */
   public int scrollRange(int offset)
   {
      synchronized (getSyncLock())
      {
         // Backward scrolling is refused for forward-only row sets. The -1 in the call means no
         // anchor row, unlike scrollRangeTo, which passes a row handle.
         if (rowSet.isForwardOnly() && offset < 0)
         {
            throw new InvalidOperException(CSMessageBundle.class, "25011", new Object[] { rowSet.getName() });
         }
         return rowSet.am.scroll(viewId, offset, -1);
      }
   }

   /** 
    * Scroll the range relative to the specified Row.
    * @param pRow the row to scroll to
    * @param pOffset the offset
    * @return The new start of range.
    */
   public int scrollRangeTo(oracle.jbo.Row pRow, int pOffset)
   {
       synchronized (getSyncLock())
       {
          if (rowSet.isForwardOnly())
          {
             throw new InvalidOperException(CSMessageBundle.class, "25011", new Object[] { rowSet.getName() });
          }
           RowImpl row = (RowImpl)pRow;
           // The row must be a RowImpl; its integer handle anchors the scroll on the remote side.
           int handle = row.getHandleAsInt();

           return rowSet.am.scroll(viewId, pOffset, handle);
       }
   }

   private final Row findRowInCache(Key rwKey)
   {
      // Linear scan of the range, then the current row, which may sit outside the range. Rows
      // without a key never match.
      for (Iterator rows = dataRows.iterator(); rows.hasNext();)
      {
         Row rw = (Row)rows.next();
         Key rdWKey = ((RowImpl)rw).getKey();

         if (rdWKey != null && rdWKey.equals(rwKey))
         {
            return rw;
         }
      }

      if (mCurrentRow != null)
      {
         Key rdWKey = ((RowImpl)mCurrentRow).getKey();

         if (rdWKey != null && rdWKey.equals(rwKey))
         {
            return mCurrentRow;
         }
      }

      return null;
   }

   /*
     *Return the row that has the matching key; otherwise if no matching rows are found return null;
     */
   public Row getRow(Key rwKey)
   {
      synchronized (getSyncLock())
      {
         // On a cache miss the lookup goes remote. Matching rows arrive through updateRow into
         // mRowsGotten while needToReturnRows is set, the first one is returned, and the rest are
         // discarded when the buffer is drained.
         Row curRow = findRowInCache(rwKey);

         if (curRow == null)
         {
            if (mRowsGotten == null)
            {
               mRowsGotten = new ArrayList();
            }
            needToReturnRows = true;
            rowSet.am.getRow(viewId, rwKey);
            needToReturnRows = false;
            if (!mRowsGotten.isEmpty())
            {
               Row[] rowsgotten = getRowsGotten();
               curRow = rowsgotten[0];
            }
         }
         return curRow;
      }
   }

   /**
     * Returns the row with the specified index in the range.
     * @param pRangeIndex the index of the row to get.
     * @return the row at the specified index, or null if the index is outside the range.
     */
   public Row getRowAtRangeIndex(int pRangeIndex)
   {
      synchronized (getSyncLock())
      {
         if (!cacheInSync)
         {
            syncIterator(20, -1, false);
         }
         // Out-of-range indexes return null rather than throwing.
         return get(pRangeIndex);
      }
   }

   /**
    * Returns the previous current row.
    */
   Row getPreviousCurrentRowInternal()
   {
      return mPrevCurrentRow;
   }

   /**
    * Returns the current row in the range.
    * @return the current row in the range.
    */
   Row getCurrentRowInternal()
   {
      return mCurrentRow;
   }

   /**
    * Returns the current row in the range.
    * @return the current row in the range.
    */
   public Row getCurrentRow()
   {
      synchronized (getSyncLock())
      {
         // Only non-batch mode re-syncs before reading; in batch mode the cached current row is
         // returned as is.
         if (!isBatchModeWork() && !cacheInSync)
         {
            syncIterator(15, -1, false);
         }
         return mCurrentRow;
      }
   }

   /**
    * Returns the current row index in the rowset.
    * @return the current row index in the rowset.
    */
   public int getCurrentRowIndex()
   {
      synchronized (getSyncLock())
      {
         // The index and the slot below are re-synced only if the cache is stale and the row set
         // has executed.
         if (!cacheInSync && rowSet.mExecuted)
         {
            syncIterator(20, -1, false);
         }
         return mCurrRowIndex;
      }
   }

   /**
    * Returns the current row slot within the range window.
    * @return the current row slot within the range window.
    */
   public int getCurrentRowSlot()
   {
      synchronized (getSyncLock())
      {
         if (!cacheInSync && rowSet.mExecuted)
         {
            syncIterator(20, -1, false);
         }
         return mCurrRowSlot;
      }
   }

   /*
   * Get the iterator fetch mode.
   * @return iterator mode
   */
   public int getIterMode()
   {
      synchronized (getSyncLock())
      {

         return rowSet.am.getIterMode(viewId);
      }
   }

   /*
   * Set the iterator fetch mode.
   * @param pIterMode iterator mode
   */
   public void setIterMode(int pIterMode)
   {
      synchronized (getSyncLock())
      {
         rowSet.am.setIterMode(viewId, pIterMode);
      }
   }

   /**
   * Checks if row validation is set on for this ViewRowSetIterator.
   * @return true if row validation is on.
   */
   public boolean isRowValidation()
   {
      synchronized (getSyncLock())
      {
         return rowSet.am.isRowValidation(viewId);
      }
   }

   /**
    * Set row validation on or off for this ViewRowSetIterator.
    * @param pRowValidation true to set validation on
    */
   public void setRowValidation(boolean pRowValidation)
   {
      synchronized (getSyncLock())
      {
         rowSet.am.setRowValidation(viewId, pRowValidation);
      }
   }

   final private void internalSetCurrRow(Row pCurrentRow)
   {
      mCurrentRow = pCurrentRow;
   }

   /**
    * Set current row in this iterator. Use this method with care,
    * as an internal implementation method.
    */
   public boolean setCurrentRow(Row pRow)
   {
      synchronized (getSyncLock())
      {
         // Rows of another iterator are rejected with false. A row with the same handle as the
         // current row returns true without an event.
         if (!((RowImpl)pRow).belongsTo(this))
         {
            return false;
         }
         Integer handle = (Integer)((RowImpl)pRow).getHandle();

         if (mCurrentRow != null && handle.equals(((RowImpl)mCurrentRow).getHandle()))
         {
            return true;
         }
         // A row in the range is selected by index, which raises a navigation event. A row outside
         // it is located remotely by handle and set without an event here; a negative result or
         // RowNotFoundException yields false.
         int pos = dataRows.indexOf(pRow);

         if (pos >= 0)
         {
            return setCurrentRowAtRangeIndex(pos);
         }
         try
         {
            if (syncIterWithMT(14, handle.intValue(), !cacheInSync) < 0)
            {
               return false;
            }
            internalSetCurrRow(pRow);
            return true;
         }
         catch (RowNotFoundException rnfe)
         {
            return false;
         }
      }
   }

   /**
    * Set current position to the row in the range at the specified index.
    */
   public boolean setCurrentRowAtRangeIndex(int pRowIndex)
   {
      synchronized (getSyncLock())
      {
         // Accepts indexes from 0 up to the range size, or any index of 0 or more for an unbounded
         // range. Indexes past the cached rows are still passed on, and syncIterator decides.
         if (pRowIndex >= 0 && (mRangeSize == -1 || pRowIndex < mRangeSize))
         {
            int retVal = syncIterator(13, pRowIndex, true);

            return retVal >= 0;
         }
         return false;
      }
   }

   /**
    * Create a new row in this rowset.
    * @return the new row
    */
   public Row createRow()
   {
      return createAndInitRow(null);
   }

   /**
    * Create and initialize a new row in this RowSet
    * @param initialValues AttributeList of attr values
    * @return the created Row
    */
   public Row createAndInitRow(AttributeList initialValues)
   {
      synchronized (getSyncLock())
      {
         Row row = null;

         // Batch mode builds the row locally: the updatable flags come from the view's attribute
         // definitions, a fresh negative local handle is used, and the row is queued in
         // mChangedRows for the next post. Other modes create the row remotely and take it from
         // mRowsGotten.
         if (isBatchMode())
         {
            AttributeDef[] attDefs = rowSet.getViewObjectImpl().getAttributeDefs();
            BitSet updateableFlags = new BitSet(attDefs.length);

            for (int i = 0; i < attDefs.length; i++)
            {
               if (attDefs[i].getUpdateableFlag() != 0)
               {
                  updateableFlags.set(i);
               }
            }
            row = createRowProxy(-1, null, this, new Integer(mLocalRowHandle), (byte)0, updateableFlags, 0, -1);
            getRowHandles().put(((RowImpl)row).getHandle(), row);
            setChanged((RowImpl)row, true);
            mLocalRowHandle--;
         }
         else
         {
            if (mRowsGotten == null)
            {
               mRowsGotten = new ArrayList();
            }
            needToReturnRows = true;
            rowSet.am.createAndInitRow(viewId, initialValues);
            needToReturnRows = false;
            if (!mRowsGotten.isEmpty())
            {
               Row[] rowsgotten = getRowsGotten();
               row = rowsgotten[0];
               getRowHandles().put(((RowImpl)row).getHandle(), row);
            }
         }
         mCreatedRow = row;
         return row;
      }
   }

   private final void finalProcInsertRow(int pRowIndex, RowImpl row, boolean updateExisting)
   {
      // Places the row in dataRows when its absolute index falls in the window, then trims any
      // overflow. Example: start 10, size 5, insert at 12 goes to range index 2; a full window
      // grows to 6 rows, is cut back to 5, and is no longer at the bottom.
      int rangeIndex = pRowIndex - mFirstRowIndex;
      int size = dataRows.size();

      if (mRangeSize == -1 || (rangeIndex >= 0 && rangeIndex < mRangeSize))
      {
         boolean mDataContainsRow = false;

         // updateExisting marks a row already known at this position; it is not added twice, and
         // no insert event or count change follows.
         if (updateExisting && rangeIndex < size)
         {
            mDataContainsRow = dataRows.contains(row);
         }
         if (!mDataContainsRow)
         {
            dataRows.add(rangeIndex, row);
            getRowHandles().put(row.getHandle(), row);
         }
         if (mRangeSize != -1 && dataRows.size() > mRangeSize)
         {
            JboEnvUtil.setSizeInArrayList(dataRows, mRangeSize);
            if (mIsRangeAtBottom == 1)
            {
               mIsRangeAtBottom = 0;
            }
         }
      }
      if (!updateExisting)
      {
         if (mIsDefaultRSI)
         {
            rowSet.adjustEstimatedRowCount(1);
         }
         // size is the row count before the insert and is reported as the old size.
         notifyRowInserted(row, pRowIndex, size);
      }
      if (mCreatedRow == row)
      {
         mCreatedRow = null;
      }
   }

   private final void finalProcNavig(int pAbsRowIndex, int pRangeIndex)
   {
      RowImpl oldCurrent = (RowImpl)mCurrentRow;

      // Inside the range, the cursor takes the row at that range index, or null if the slot is
      // beyond the cached rows.
      if (pRangeIndex >= 0)
      {
         mCurrRowIndex = mFirstRowIndex + pRangeIndex;
         if (pRangeIndex < dataRows.size())
         {
            internalSetCurrRow((RowImpl)dataRows.get(pRangeIndex));
         }
         else
         {
            internalSetCurrRow(null);
         }
         hasNext = -1;
         hasPrevious = -1;
      }
      else
      {
         // Outside the range, only the absolute index is kept. In slot 0 the current row already
         // set by the caller stays, and the previous current row is reported as the old one.
         mCurrRowIndex = pAbsRowIndex;
         if (mCurrRowSlot != 0)
         {
            internalSetCurrRow(null);
         }
         else
         {
            oldCurrent = (RowImpl)mPrevCurrentRow;

            hasNext = -1;
            hasPrevious = -1;
         }
      }
      mPrevCurrentRow = oldCurrent;
      notifyNavigationEvent(oldCurrent, (RowImpl)mCurrentRow, false, true);
   }

   private final void insertRowInternal(int pRowIndexOnCrack, RowImpl pRow, boolean navigToRow)
   {
      int postState = pRow._getPostState();
      RowSetIterator tmpRSI = pRow.getRowSetIterator();

      // _add attaches the row to this iterator; its handle is registered only when the row already
      // belonged to this iterator.
      if (pRow._add(this) && tmpRSI == this)
      {
         getRowHandles().put(pRow.getHandle(), pRow);
      }
      mRowBeingInserted = pRow;
      if (isBatchMode())
      {
         // A negative target (cursor before the first row) inserts at index 0.
         if (pRowIndexOnCrack < 0)
         {
            pRowIndexOnCrack = 0;
         }
         finalProcInsertRow(pRowIndexOnCrack, pRow, false);
         pRow.setRowIndex(pRowIndexOnCrack);
         if (navigToRow)
         {
            mCurrRowSlot = 0;

            int rangeStartCursor = pRowIndexOnCrack - mFirstRowIndex;

            // A row that lands before the range cannot be found in dataRows, so it is made current
            // directly before finalProcNavig runs.
            if (rangeStartCursor < 0)
            {
               internalSetCurrRow(pRow);
            }
            finalProcNavig(pRowIndexOnCrack, rangeStartCursor);
         }
      }
      else
      {
         // Outside batch mode, placement and events come from the responses to this sync.
         rowSet.am.sync();
      }
      if (tmpRSI != this)
      {
         // A row that came from another iterator gets its post state back, with respect to that
         // iterator.
         pRow._setState(postState, (RowSetIteratorImpl)tmpRSI);
      }
   }

   /**
    * Insert a row in the RowSet at the current row index.
    * @param  pRow - row to be inserted.
    */
   public void insertRow(Row pRow)
   {
      synchronized (getSyncLock())
      {
         // Outside batch mode, a pending insert is flushed first, because mRowBeingInserted tracks
         // a single row.
         if (!isBatchMode())
         {
            if (mRowBeingInserted != null)
            {
               rowSet.am.sync();
            }
            if (mRowBeingInserted != null)
            {
               Diagnostic.ASSERT(false, "mRowBeingInserted != null in insertRow");
            }
         }
         int pRowIndexOnCrack = mCurrRowIndex;

         // -1 makes getChanges report this insert with index -1; the row goes at the cursor's
         // absolute index and becomes current.
         mInsertRowAtRangeIndex = -1;
         insertRowInternal(mCurrRowIndex, (RowImpl)pRow, true);
      }
   }

   /**
    * Insert a row in the RowSet at the given range index.
    * @param  pRow - row to be inserted.
    */
   public void insertRowAtRangeIndex(int pRowIndexOnCrack, Row pRow)
   {
      synchronized (getSyncLock())
      {
         if (pRowIndexOnCrack < 0)
         {
            // Negative range indexes are rejected; the index is made absolute below. Example:
            // start 20 and index 3 give 23. This insert does not move the cursor.
            throw new InvalidParamException(MTH_insertRowAtRangeIndex, "rangeIndex", new Integer(pRowIndexOnCrack), "index outside range");
         }
         if (mRowBeingInserted != null)
         {
            rowSet.am.sync();
         }
         if (mRowBeingInserted != null)
         {
            Diagnostic.ASSERT(mRowBeingInserted == null, "mRowBeingInserted != null in insertRowAtRangeIndex");
         }
         mInsertRowAtRangeIndex = pRowIndexOnCrack;
         insertRowInternal(mFirstRowIndex + pRowIndexOnCrack, (RowImpl)pRow, false);
      }
   }

   final private Object /* Row */remove(RowImpl pRow, int pRowIndexOnCrack, int pRemoveOper)
   {
      ApplicationModuleImpl amadp = rowSet.am;
      boolean syncModeIsBatch = isBatchMode();

      // Outside batch mode, a row whose post state is not 0 is removed locally and then synced;
      // the other branch sends a removal request or records a batch removal.
      if (pRow._getPostState() != 0 && !syncModeIsBatch)
      {
         if (pRow._remove(pRemoveOper))
         {
            amadp.sync();
         }
      }
      else
      {
         // Taken before removal so the delete event can report the old size.
         int oldRowSetSize = getRowCountInRange();

         if (!syncModeIsBatch)
         {
            amadp.removeRow(viewId, pRow, pRemoveOper);
         }
         else
         {
            // Batch removals store the row index and range start on the row for getChanges, leave
            // the cursor in slot 1 with no current row, and count toward mNumRowsRemoved.
            pRow._remove(pRemoveOper);
            pRow.setRowIndex(pRowIndexOnCrack);
            pRow.setRangeStart(mFirstRowIndex);
            mCurrRowSlot = 1;
            internalSetCurrRow(null);

            mNumRowsRemoved++;
         }
         // The row leaves dataRows only when its absolute index is inside the window.
         if (mRangeSize == -1 || (pRowIndexOnCrack >= mFirstRowIndex && pRowIndexOnCrack < (mFirstRowIndex + mRangeSize)))
         {
            dataRows.remove(pRowIndexOnCrack - mFirstRowIndex);
         }

         if (syncModeIsBatch)
         {
            // Batch mode shifts later positions down by one. Example: removing row 5 with the
            // cursor on 8 and range start 10 leaves the cursor at 7 and the start at 9.
            if (mCurrRowIndex > pRowIndexOnCrack)
            {
                mCurrRowIndex--;
            }
            if (mFirstRow >=0 )
            {
                if (pRowIndexOnCrack < mFirstRow)
                {
                    mFirstRow--;
                }
            }
            if (mFirstRowIndex >=0)
            {
                if (pRowIndexOnCrack < mFirstRowIndex)
                {
                    mFirstRowIndex--;
                }
            }
         }
         rowSet.adjustEstimatedRowCount(-1);
         // The delete event is flagged as in sync only for remove operation 0.
         notifyRowDeleted(pRow, pRowIndexOnCrack, oldRowSetSize, dataRows.size(), (pRemoveOper == 0));
      }
      if (mCreatedRow == pRow)
      {
         mCreatedRow = null;
      }

      return pRow;
   }

   void doRemoveCurrentRow(int pRemoveOper)
   {
      synchronized (getSyncLock())
      {
         // Removing with no current row raises RowNotFoundException.
         if (mCurrentRow == null)
         {
            throw new RowNotFoundException(this);
         }
         else
         {
            remove((RowImpl)mCurrentRow, mCurrRowIndex, pRemoveOper);
         }
      }
   }

   /** 
    * Remove the current row.
    */
   public void removeCurrentRow()
   {
      synchronized (getSyncLock())
      {
         doRemoveCurrentRow(0);
      }
   }

   /** 
    * Removes the current row from this collection only.
    */
   public void removeCurrentRowFromCollection()
   {
      synchronized (getSyncLock())
      {
         doRemoveCurrentRow(1);
      }
   }

   /** 
    * Removes the current row from this RowSetIterator and returns it.
    *
    * @returns the <code>row</code> object removed from the RowSetIterator.
    */
   public Row removeCurrentRowAndRetain()
   {
      synchronized (getSyncLock())
      {
         // The current row is read first because a batch removal clears it.
         Row removedRow = getCurrentRow();

         doRemoveCurrentRow(2);
         return removedRow;
      }
   }

   /**
    * Find the range index of the given row.
    * @param row the specified row.
    * @return the range index of the specified row.
    */
   public int getRangeIndexOf(Row pRow)
   {
      synchronized (getSyncLock())
      {
         if (pRow == null)
         {
            return -1;
         }
         // The handle finds this iterator's own instance of the row; -1 means the row is unknown
         // here or not in the range.
         Row myRow = (Row)getRowHandles().get(((RowImpl)pRow).getHandle());

         if (myRow == null)
         {
            return -1;
         }
         return dataRows.indexOf(myRow);
      }
   }

   /*
    *  enumerate all rows currently in range.
    */
   public Enumeration enumerateRowsInRange()
   {
      synchronized (getSyncLock())
      {
         if (!cacheInSync)
         {
            syncIterator(20, -1, false);
         }
         // The rows are copied into an array when the enumeration is created, so later range
         // changes do not affect it.
         return new Enumeration()
         {
            int count;
            Row[] rows;

            {
               initEnumeration();
            }

            private void initEnumeration()
            {
               count = 0;
               rows = getAllRowsInRange();
            }

            public boolean hasMoreElements()
            {
               return count < rows.length;
            }

            public Object nextElement()
            {
               synchronized (getSyncLock())
               {
                  if (count < rows.length)
                  {

                     return rows[count++];
                  }
                  else
                     throw new NoSuchElementException("Row enumeration");
               }
            }
         };
      }
   }

   /*
   * Return null if index is out of range.
   * @param pIndex index of the row in range.
   */
   private final RowImpl get(int pIndex)
   {
      if (pIndex >= 0 && pIndex < dataRows.size())
      {
         return (RowImpl)dataRows.get(pIndex);
      }
      return null;
   }

   private Row[] getRowsFromRange(int pMode, boolean pSync)
   {
      synchronized (getSyncLock())
      {
         Row[] rows;

         if (pSync)
         {
            // Saved before syncing. A fetch that returns no rows yields an empty array only when
            // no local removals were pending; otherwise the current range is returned.
            int oldNumRowsRemoved = mNumRowsRemoved;
            int rowsFetched = syncIterator(pMode, -1, false);

            if (pMode == 17)
            {
               // Fetching the next range with no rows returned means the bottom has been reached;
               // fetching the previous range with no rows means the top, and any rows returned
               // mean the range is no longer at the bottom.
               if (rowsFetched == 0)
               {
                  mIsRangeAtBottom = 1;
                  if (oldNumRowsRemoved == 0)
                  {
                     return new Row[0];
                  }
               }
            }
            else if (pMode == 18)
            {
               if (rowsFetched == 0)
               {
                  mIsRangeAtTop = 1;
                  if (oldNumRowsRemoved == 0)
                  {
                     return new Row[0];
                  }
               }
               else
               {
                  mIsRangeAtBottom = 0;
               }
            }
         }
         // The copy is limited to the reported range count; when dataRows holds more, only the
         // first rows up to that count are copied.
         rows = new Row[getRowCountInRange()];
         if (dataRows.size() > rows.length)
         {
            for (int i = 0; i < rows.length; i++)
            {
               rows[i] = (Row)dataRows.get(i);
            }
         }
         else
         {
            rows = (Row[])dataRows.toArray(rows);
         }
         return rows;
      }
   }

   
   /**
    * 
    * Retrieves a list of rows whose attribute matches the given value.
    * 
    * 
    * @return the matching rows.
    */
   public Row[] getFilteredRows(String pAttrName, Object pValue)
   {
       return getFilteredRows(this, pAttrName, pValue);
   }
   

   
   /**
    * 
    * Retrieves a list of rows in the current range whose attribute matches the given value.
    * 
    * 
    * @return the matching rows.
    */
   public Row[] getFilteredRowsInRange(String pAttrName, Object pValue)
   {
       return getFilteredRowsInRange(this, pAttrName, pValue);
   }
   
   /*
    * Return all rows in current range.
    */
   public Row[] getAllRowsInRange()
   {
      Row[] retVal = getRowsFromRange(20, !cacheInSync);

      // In batch mode an empty range that is not at the bottom means the rows are not available
      // locally.
      if ( isBatchMode() && retVal != null )
      {
         if ( retVal.length == 0 )
         {
            if ( !isRangeAtBottom() )
            {
               throw new RowNotAvailableException(getName() );
            }
         }
      }
      return retVal;
   }

   /*
    * Return the rows of the next range.
    */
   public Row[] getNextRangeSet()
   {
      int mode = getSyncMode();

      try
      {
         // Sync mode 5000 is forced on rowSet.am for the fetch and restored in the finally block,
         // even when the fetch throws.
         rowSet.am.setSyncMode(5000);
         return getRowsFromRange(17, true);
      }
      finally
      {
         rowSet.am.setSyncMode(mode);
      }
   }

   /*
    * Return the rows of the previous range.
    */
   public Row[] getPreviousRangeSet()
   {
      int mode = getSyncMode();

      try
      {
         rowSet.am.setSyncMode(5000);
         return getRowsFromRange(18, true);
      }
      finally
      {
         rowSet.am.setSyncMode(mode);
      }
   }

   final Row[] getRows(int start, int count)
   {
      Row[] al;

      if (!cacheInSync)
      {
         syncIterator(20, -1, false);
      }
      int start1 = start;
      int rows;

      // count is clipped to the range. Example: 10 rows in range, start 8 and count 5 give 2 rows;
      // start 12 gives 0.
      if ((count + start) > getRowCountInRange())
      {
         rows = getRowCountInRange() - start;
         if (rows < 0)
         {
            rows = 0;
         }
      }
      else
      {
         rows = count;
      }
      al = new Row[rows];
      if (start1 != 0 || rows != getRowCountInRange())
      {
         for (int i = 0; i < al.length; i++)
         {
            al[i] = (Row)dataRows.get(i + start1);
         }
      }
      else
      {
         al = (Row[])dataRows.toArray(al);
      }
      return al;
   }

   /*
    * Validate row.
    * @param pRow the row in question
    */
   final void validateRow(Row pRow)
   {
      rowSet.am.validateRow(viewId, (RowImpl)pRow);
   }

   /*
    * Refresh row.
    * @param pRow the row in question
    */
   final void refreshRow(Row pRow, int pRefreshFlag)
   {
      rowSet.am.refreshRow(viewId, (RowImpl)pRow, pRefreshFlag);
   }

   /*
    * Lock row.
    * @param pRow the row in question
    */
   final void lockRow(Row pRow)
   {
      rowSet.am.lockRow(viewId, (RowImpl)pRow);
   }

   final void removeRow(RowImpl pRow, int pRemoveOper)
   {
      // The current row is removed at the cursor's index, a row in range at its absolute index,
      // and any other row is removed remotely.
      if (pRow == mCurrentRow)
      {
         remove((RowImpl)mCurrentRow, mCurrRowIndex, pRemoveOper);
      }
      else
      {
         int index = getRangeIndexOf(pRow);

         if (index >= 0)
         {
            remove(pRow, index + mFirstRowIndex, pRemoveOper);
         }
         else
         {
            rowSet.am.removeRow(viewId, pRow, pRemoveOper);
         }
      }
   }

   /**
   * Returns an array of the detail RowSets of this RowSetIterator.
   * @return an array of RowSets of the detail accessor
   */
   public RowSet[] getDetailRowSets()
   {
      Object[] listeners;

      synchronized (getSyncLock())
      {
         // Batch mode lists detail row sets from the internal listeners; other modes ask
         // rowSet.am. The result is null when there are none.
         if (isBatchMode())
         {
            listeners = getInternalListeners();
         }
         else
         {
            listeners = rowSet.am.getDetailRowSets(viewId);
         }
         RowSet[] rowSets = null;

         if (listeners != null)
         {
            rowSets = new RowSet[listeners.length];
            for (int k = 0; k < listeners.length; k++)
            {
               rowSets[k] = ((RowSet)listeners[k]).getRowSet();
            }
         }
         return rowSets;
      }
   }

   /**
    * Create a detail RowSet for this RowSetIterator.
    * @param rowIteratorKey the key to create detail rowiterator
    * @param rsdName rowset def name (may be null)
    * @return the created rowSet
    */
   public RowSet createDetailRowSet(String rowIteratorKey, String rsdName)
   {
      synchronized (getSyncLock())
      {
         RowSetIteratorImpl rsi = rowSet.am.createDetailRowSet(viewId, rowIteratorKey, rsdName);

         return rsi.getRowSet();
      }
   }

   /**
    * The RowSetListener callbacks are no-ops for this class.
    */
   public void rangeRefreshed(RangeRefreshEvent pEvent)
   {
   }

   public void rangeScrolled(ScrollEvent pEvent)
   {
   }

   public void rowDeleted(DeleteEvent pEvent)
   {
   }

   public void rowInserted(InsertEvent pEvent)
   {
   }

   public void rowUpdated(UpdateEvent pEvent)
   {
   }

   public void navigated(NavigationEvent pEvent)
   {
   }

   final private RowSetIterator getExposedObject()
   {
      if (mExposedObject == null)
      {
         // Computed once; the default iterator publishes events with the row set as their source.
         mExposedObject = mIsDefaultRSI ? (RowSetIterator)getRowSet() : this;
      }
      return mExposedObject;
   }

   final void notifyRangeRefreshed(int oldRangeStart, boolean isReset)
   {
      Row[] newRows = null;
      RangeRefreshEvent evt = null;

      // An event is built only when a public or internal listener exists. Internal listeners
      // receive it before the public fire method runs.
      if (hasListeners() || mInternalListeners != null)
      {
         newRows = (Row[])dataRows.toArray(new Row[dataRows.size()]);
         evt = new RangeRefreshEvent(getExposedObject(), oldRangeStart, newRows.length, newRows, isReset);
      }
      else
      {
         return;
      }
      if (mInternalListeners != null)
      {
         for (int i = 0; i < mInternalListeners.size(); i++)
         {
            ((RowSetListener)mInternalListeners.get(i)).rangeRefreshed(evt);
         }
      }
      fireRangeRefreshed(evt);
   }

   /**
    * Notify RowSetListeners that the RowSet was Reset
    */
   final void notifyIteratorReset()
   {
      if (!hasManagementListeners())
      {
         return;
      }
      // Management events are built only when management listeners exist; code 0 is used for reset
      // here and code 1 for close below.
      RowSetManagementEvent evt = new RowSetManagementEvent(getExposedObject(), 0);

      fireMgmtIteratorReset(evt);
   }

   /**
    * Notify RowSetListeners that the RowSet was Closed
    */
   final void notifyIteratorClosed()
   {
      if (!hasManagementListeners())
      {
         return;
      }
      RowSetManagementEvent evt = new RowSetManagementEvent(getExposedObject(), 1);

      fireMgmtIteratorClosed(evt);
   }

   /**
    * Notify RowSetListeners that the range was scrolled
    */
   final void notifyRangeScrolled(int oldRangeStart)
   {
      if (!hasListeners() && mInternalListeners == null)
      {
         return;
      }
      ScrollEvent scrollEvent = new ScrollEvent(getExposedObject(), oldRangeStart);

      if (mInternalListeners != null)
      {
         for (int i = 0; i < mInternalListeners.size(); i++)
         {
            ((RowSetListener)mInternalListeners.get(i)).rangeScrolled(scrollEvent);
         }
      }

      fireRangeScrolled(scrollEvent);
   }

   /**
    * The current row has been moved.
    */
   final void notifyNavigationEvent(RowImpl oldRow, RowImpl newRow, boolean pIsReset, boolean notifyMasterNavigated)
   {
      if (!hasListeners() && mInternalListeners == null)
      {
         return;
      }
      // Reset navigation reaches only internal listeners: the public fire is skipped, and with no
      // internal listeners nothing is sent.
      if (pIsReset && mInternalListeners == null)
      {
         return;
      }
      NavigationEvent navigEvent = new NavigationEvent(getExposedObject(), oldRow, newRow);

      if (!pIsReset) {
         fireNavigationEvent(navigEvent);
      }
      if (mInternalListeners != null)
      {
         // Each internal listener is cast to RowSetImpl and told via masterNavigated, passing
         // notifyMasterNavigated along.
         for (int i = 0; i < mInternalListeners.size(); i++)
         {
            ((RowSetImpl)(RowSetListener)mInternalListeners.get(i)).masterNavigated(navigEvent, notifyMasterNavigated);
         }
      }
   }

   /**
    * A row has been inserted to the range.
    */
   final void notifyRowInserted(RowImpl pRow, int pRowIndexInRowSet, int pOldSize)
   {
      // An insert into a range that has not started yet sets its start to 0.
      if (mFirstRow < 0)
      {
         mFirstRowIndex = mFirstRow = 0;
      }
      if (!hasListeners() && mInternalListeners == null)
      {
         return;
      }
      InsertEvent insertEvent = new InsertEvent(getExposedObject(), pRow, pRowIndexInRowSet, pOldSize, dataRows.size());

      if (mInternalListeners != null)
      {
         for (int i = 0; i < mInternalListeners.size(); i++)
         {
            ((RowSetListener)mInternalListeners.get(i)).rowInserted(insertEvent);
         }
      }
      fireRowInserted(insertEvent);
   }

   /**
    * A row has been deleted from the range.
    */
   final void notifyRowDeleted(RowImpl pRow, int pRowIndexInRowSet, int pOldSize, int pNewSize, boolean pDeleteInSync)
   {
      if (!hasListeners() && mInternalListeners == null)
      {
         return;
      }
      DeleteEvent deleteEvent = new DeleteEvent(getExposedObject(), pRow, pRowIndexInRowSet, pOldSize, pNewSize, pDeleteInSync);

      if (mInternalListeners != null)
      {
         for (int i = 0; i < mInternalListeners.size(); i++)
         {
            ((RowSetListener)mInternalListeners.get(i)).rowDeleted(deleteEvent);
         }
      }
      fireRowDeleted(deleteEvent);
   }

   /**
    * A row in range has been changed,
    */
   final void notifyRowUpdated(RowImpl pRow, int pRowIndexInRowSet, int[] attrIndexs)
   {
      if (!hasListeners() && mInternalListeners == null)
      {
         return;
      }
      UpdateEvent updateEvent = new UpdateEvent(getExposedObject(), pRow, pRowIndexInRowSet, attrIndexs);

      if (mInternalListeners != null)
      {
         for (int i = 0; i < mInternalListeners.size(); i++)
         {
            ((RowSetListener)mInternalListeners.get(i)).rowUpdated(updateEvent);
         }
      }
      fireRowUpdated(updateEvent);
   }

  public int getRemoteId()
  {
    return viewId;
  }

  public byte getROTEntryType()
  {
    return 0;
  }

  final boolean hasChanged()
  {
    return mHasChanged;
  }

  final void finishedProcessingSvcMsg()
  {
    mRowsRemovedInCli = null;
  }

  final void rowRemoved(RowImpl row)
  {
     if (isBatchMode())
     {
        if (mRowsRemovedInCli == null)
        {
           mRowsRemovedInCli = new HashMap(4);
        }
        mRowsRemovedInCli.put(row.getHandle(), row);
     }
  }

  final void setChanged(RowImpl row, boolean changed)
  {
     // Rows are queued once and rowSet.am is flagged as having pending posts; passing false
     // empties the queue.
     this.mHasChanged = changed;
     if (this.mHasChanged)
     {
        if (mChangedRows == null)
        {
           mChangedRows = new ArrayList(4);
           mChangedRows.add(row);
        }
        else if (!mChangedRows.contains(row))
        {
           mChangedRows.add(row);
        }
        rowSet.am.setHasPendingDataPosts(true);
     }
     else
     {
        mChangedRows.clear();
     }
  }

  /*Package*/
  final void setCacheInSync(boolean insync)
  {
    // Going out of sync also marks the range edges unknown, so batch checks of the edges re-ask or
    // fail rather than trust old values.
    this.cacheInSync = insync;
    if (!this.cacheInSync)
    {
      mIsRangeAtBottom = -1;
      mIsRangeAtTop = -1;
    }
  }

  RowImpl createRowProxy(int cacheState, Object[] attrs, RowSetIteratorImpl rowSetIteratorImpl, Object rowHandle, byte pState, BitSet pChanges, int pNumUnmarshalledAttrs, int pViewDefId)
  {
    return rowSet.getViewObjectImpl().createRowProxy(cacheState, attrs, rowSetIteratorImpl, rowHandle, pState, pChanges, pNumUnmarshalledAttrs, pViewDefId);
  }

  final boolean updateRow(SvcMsgDataRow pDataRow)
  {
    // Applies one incoming row entry. A false return means the entry was skipped, which
    // processRowsFromEvent counts. Operations 0, 3, 4, 5 and 6 update rows; 1 and 7 insert or
    // re-handle; 2 and 21 deliver fetched rows; 10, 13 and 14 remove; 20 replaces.
    int operation = pDataRow.getOperation();
    int rowIndex = pDataRow.getRowIndex();
    int oldRowSetSize = dataRows.size();

    switch (operation)
    {
    case 0:
    case 4:
    case 3:
    case 5:
    case 6:
    {
      // Operation 5 entries are dropped while mSkipPiggyback is set.
      if (operation == 5 && mSkipPiggyback)
      {
        return false;
      }

      Object handle = pDataRow.getHandle();

      if (isBatchMode())
      {
         // In batch mode a non-Integer handle is a pair of filter values and handle. A row in
         // another detail set is updated there, and nothing else is touched.
         if (handle != null && !(handle instanceof Integer))
         {
            Object[] dataRowBindVars = (Object[])handle;

            // it is in other's value list.
            handle = dataRowBindVars[1];
            dataRowBindVars = (Object[])dataRowBindVars[0];
            DetailSet dtlSet = getDetailSetByRowFilterValues(dataRowBindVars);
            if (dtlSet != null && dtlSet != getCurrentDetailSet())
            {
               RowImpl otherRow = dtlSet.findRowByHandle(handle);

               if (otherRow != null)
               {
                  otherRow.update(pDataRow.getNewRowState(), pDataRow.getAttributes(), pDataRow.getAttributeIndices(),
                                              pDataRow.getAttributeUpdateableFlags(), pDataRow.getNumUnmarshalledAttrs());
                  break;
               }
            }
         }
         // Updates for rows removed locally in this message cycle are ignored.
         if (mRowsRemovedInCli != null)
         {
            if (mRowsRemovedInCli.get(handle) != null)
            {
               return false;
            }
         }
      }

      RowImpl row = (RowImpl)getRowHandles().get(handle);

      // An unknown handle gets a new proxy and is registered; a known row is updated in place.
      if (row == null)
      {
        row = createRowProxy(1, pDataRow.getAttributes(), this, handle, pDataRow.getNewRowState(), pDataRow.getAttributeUpdateableFlags(), pDataRow.getNumUnmarshalledAttrs(), pDataRow.getViewDefId());
        getRowHandles().put(handle, row);
      }
      else
      {
        row.update(pDataRow.getNewRowState(), pDataRow.getAttributes(), pDataRow.getAttributeIndices(), pDataRow.getAttributeUpdateableFlags(), pDataRow.getNumUnmarshalledAttrs());
      }
      // Operations 3 and 4 also make the row current. For 3 the index is range-relative and is
      // made absolute first; it is then turned back into a range index, or -1 outside the window.
      // Example: index 2 with start 10 gives cursor 12, and range index 2 for size 5.
      if ((operation == 4) || (operation == 3))
      {
        mPrevCurrentRow = mCurrentRow;
        internalSetCurrRow(row);
        if (operation == 3)
        {
          rowIndex += mFirstRowIndex;
        }
        mCurrRowIndex = rowIndex;
        if (mRangeSize >= 0)
        {
          if (rowIndex >= mFirstRowIndex && rowIndex < (mFirstRowIndex + mRangeSize))
          {
            rowIndex -= mFirstRowIndex;
          }
          else
          {
            rowIndex = -1;
          }
        }
      }
      // The row is stored in its range slot, except for operation 0 in batch mode.
      if ((operation != 0 || !isBatchMode()) && rowIndex >= 0 && rowIndex < dataRows.size())
      {
        dataRows.set(rowIndex, row);
      }
      // Only operation 0 raises an update event.
      if (operation == 0)
      {
        notifyRowUpdated(row, rowIndex, pDataRow.getAttributeIndices());
      }
      break;
    }
    case 1:
    case 7:
    {
      Object oldHandle = pDataRow.getOldHandle();
      Object handle = pDataRow.getHandle();
      RowImpl row = null;
      DetailSet dtlSet = null;
      boolean isDifferentSet = false;
      boolean isByMasterRows = false;

      // A non-Integer old handle is a pair: master row handles or filter values, then the handle.
      // The matching detail set is looked up and searched for the row.
      if (oldHandle != null && !(oldHandle instanceof Integer))
      {
         // it is in other's value list.
         Object[] dataRowBindVars = (Object[])oldHandle;
         Object masterRowHandlesOrRowFilterValues = dataRowBindVars[0] ;
         oldHandle = (Integer)dataRowBindVars[1];

         if (masterRowHandlesOrRowFilterValues instanceof MasterRowHandles)
         {
            dtlSet = getDetailSetByRowHandles((MasterRowHandles)masterRowHandlesOrRowFilterValues);
            isByMasterRows = true;
         }
         else
         {
            dtlSet = getDetailSetByRowFilterValues((Object[])masterRowHandlesOrRowFilterValues);
         }
         if (dtlSet != null)
         {
            isDifferentSet = (dtlSet != getCurrentDetailSet());
            row = dtlSet.findRowByHandle(oldHandle);
         }
      }
      if (isBatchMode())
      {
         // For a pair-form new handle in batch mode: if the old handle named master rows, that set
         // is also indexed by the new filter values. Otherwise the set is looked up by filter, or
         // created unregistered for unknown filters.
         if (handle != null && !(handle instanceof Integer))
         {
            Object[] dataRowBindVars = (Object[])handle;
            Object[] rowFilterValues = (Object[])dataRowBindVars[0];

            handle = (Integer)dataRowBindVars[1];

            // it is in other's value list.
            if (isByMasterRows)
            {
               putDetailSetByRowFilterValues(rowFilterValues, dtlSet);
            }
            else
            {
               dtlSet = getDetailSetByRowFilterValues(rowFilterValues);
               if (dtlSet == null && rowFilterValues != null)
               {
                  dtlSet = new DetailSet(null, rowFilterValues, new ArrayList(2), 0, 0, null, null);
               }
               if (dtlSet != null)
               {
                  isDifferentSet = (dtlSet != getCurrentDetailSet());
                  if (row == null)
                  {
                     row = dtlSet.findRowByHandle(oldHandle);
                  }
               }
            }
         }
      }
      if (row == null && !isDifferentSet)
      {
         // For rows in this iterator's own set, the row is found by its old handle, or by the new
         // handle if there is none. In batch mode a current row also updates the cursor index.
         row = (RowImpl)getRowHandles().get(((oldHandle != null) ? oldHandle : handle));

         if (isBatchMode() && row != null)
         {
            if (row == mCurrentRow)
            {
                mCurrRowIndex = rowIndex;
            }
         }
      }

      boolean insertRow = false;
      // An unknown row becomes a new proxy to insert; a known row keeps its object, and detail
      // listeners are told its handle changed.
      if (row == null)
      {
         row = createRowProxy(1, pDataRow.getAttributes(), this, handle, pDataRow.getNewRowState(), pDataRow.getAttributeUpdateableFlags(), pDataRow.getNumUnmarshalledAttrs(), pDataRow.getViewDefId());
         if (isDifferentSet)
         {
            row.setDetailSet(dtlSet);
         }
         insertRow = true;
      }
      else
      {
         notifyMasterRowHandleChanged(oldHandle, handle);
      }
      // Read before setRowIndex(-1) clears it. A re-handled row with a non-negative old index is
      // already placed, so positions are not shifted, and finalProcInsertRow only checks its slot.
      int oldRowIndex = row.getRowIndex();

      row.update(pDataRow.getNewRowState(), pDataRow.getAttributes(), pDataRow.getAttributeIndices(), pDataRow.getAttributeUpdateableFlags(), pDataRow.getNumUnmarshalledAttrs());
      row.setHandle(handle);
      row.setRowIndex(-1);
      if (dtlSet == null || !isDifferentSet)
      {
         getRowHandles().put(handle, row);

         boolean rowIsMovingToCrack = false;

         if (oldHandle != null)
         {
            rowIsMovingToCrack = oldRowIndex >= 0;
         }
         // A new row at or before the cursor pushes the cursor down, and one before the range
         // start pushes the start. Example: cursor 7 with an insert at 3 becomes 8; start 10
         // becomes 11.
         if (!rowIsMovingToCrack && rowIndex >= 0)
         {
            if (rowIndex <= mCurrRowIndex)
            {
               mCurrRowIndex++;
            }
            if (mFirstRow >= 0)
            {
                if (rowIndex < mFirstRow)
                {
                    mFirstRow++;
                }
            }
            if (mFirstRowIndex >= 0)
            {
                if (rowIndex < mFirstRowIndex)
                {
                    mFirstRowIndex++;
                }
            }
         }
         // Only operation 1 places the row in the window and raises the insert event.
         if (operation == 1)
         {
            finalProcInsertRow(rowIndex, row, rowIsMovingToCrack);
         }
      }
      else
      {
         // A new row for another detail set goes into that set's list at its index, with any
         // overflow trimmed, or is appended when there is room. The set's saved state is marked
         // not at the bottom when a row is pushed out, its start becomes 0 if unset, and its
         // estimated count rises by one.
         if (insertRow && isBatchMode() && operation == 1)
         {
            ArrayList listDataRows = dtlSet.getRows();
            boolean checkIterStateForCrack = false;
            SvcMsgIteratorState iterState = dtlSet.getCliIteratorState();

            if (listDataRows.size() > rowIndex)
            {
               listDataRows.add(rowIndex, row);
               if (mRangeSize != -1 && listDataRows.size() > mRangeSize)
               {
                  JboEnvUtil.setSizeInArrayList(listDataRows, mRangeSize);
                  checkIterStateForCrack = true;
               }
            }
            else
            {
               if (mRangeSize != -1 && listDataRows.size() >= mRangeSize)
               {
                  checkIterStateForCrack = true;
               }
               else
               {
                  listDataRows.add(row);
               }
            }
            if (checkIterStateForCrack && iterState != null)
            {
               iterState.setIsRangeAtBottom(0);
            }
            if (iterState != null && iterState.getRangeStart() < 0)
            {
               iterState.setRangeStart(0);
            }
            dtlSet.adjustEstimatedRowCount(1);
         }
      }
      // Operation 1 finishes a create and clears mCreatedRow; operation 7 records the row as the
      // created row.
      if (operation == 1)
      {
         if (mCreatedRow == row)
         {
           mCreatedRow = null;
         }
      }
      else
      {
        mCreatedRow = row;
      }
      break;
    }
    case 21:
    case 2:
    {
      RowImpl row = (RowImpl)getRowHandles().get(pDataRow.getHandle());

      if (row != null)
      {
        row.update(pDataRow.getNewRowState(), pDataRow.getAttributes(), pDataRow.getAttributeIndices(), pDataRow.getAttributeUpdateableFlags(), pDataRow.getNumUnmarshalledAttrs());
      }
      else
      {
        row = createRowProxy(1, pDataRow.getAttributes(), this, pDataRow.getHandle(), pDataRow.getNewRowState(), pDataRow.getAttributeUpdateableFlags(), pDataRow.getNumUnmarshalledAttrs(), pDataRow.getViewDefId());
      }
      // Operation 2 rows are buffered for the caller waiting on needToReturnRows, or when
      // rowSet.am names this iterator as the other one.
      if (operation == 2)
      {
        RowSetIteratorImpl otherRSI = rowSet.am.getTheOtherRowSetIteratorImpl();

        if (needToReturnRows || otherRSI == this)
        {
          if (mRowsGotten == null)
          {
             mRowsGotten = new ArrayList();
          }
          mRowsGotten.add(row);
          // Register the row here only when no other iterator fetched it.
          if (otherRSI == null || otherRSI == this)
          {
            getRowHandles().put(row.getHandle(), row);
          }
        }
      }
      break;
    }
    case 10:
    case 13:
    case 14:
    {
      boolean rowIsRetained = false;
      boolean addNewRow = false;
      RowImpl row = null;
      Object handle = pDataRow.getHandle();
      Object oldHandle = pDataRow.getOldHandle();
      Object[] rowFilterValues = null;

      // In batch mode, operation 13 keeps the row in the window. Filter values are taken from the
      // old handle's pair, otherwise from the new one, so the stack below loads that detail set.
      if (isBatchModeWork())
      {
         rowIsRetained = (operation == 13);
         if (oldHandle != null && !(oldHandle instanceof Integer))
         {
            // it is in other's value list.
            rowFilterValues = (Object[])((Object[])oldHandle)[0];
         }
         if (handle != null && !(handle instanceof Integer))
         {
            if (rowFilterValues == null)
            {
               rowFilterValues = (Object[])((Object[])handle)[0];
            }
            handle = ((Object[])handle)[1];
         }
      }
      DetailSetStateStack dtlMgr = new DetailSetStateStack(rowFilterValues);
      // Example: removing row 12 with range start 10 gives range index 2.
      int rangeIndexBeingRemoved = rowIndex - mFirstRowIndex;

      // In batch mode, a removal inside the window takes a replacement row at the window's tail
      // when one is supplied.
      if (isBatchModeWork() && (mRangeSize == -1 ||
                            (rangeIndexBeingRemoved >= 0 && rangeIndexBeingRemoved < mRangeSize)))
      {
         addNewRow = true;
      }

      if (!rowIsRetained)
      {
         if ((mRangeSize == -1 || (rangeIndexBeingRemoved >= 0 && rangeIndexBeingRemoved < mRangeSize))
             && rangeIndexBeingRemoved < dataRows.size())
         {
            row = (RowImpl)dataRows.get(rangeIndexBeingRemoved);
            dataRows.remove(rangeIndexBeingRemoved);
            addNewRow = true;
         }
         // Adjust current position if needed
         if (mCurrRowIndex == rowIndex)
         {
           // If the removed row was current, operation 14 moves the cursor to the row that slid
           // into its slot; otherwise the cursor is left in slot 1 with no current row. A cursor
           // after the row shifts back by one.
           if (row == null)
           {
              row = (RowImpl)mCurrentRow;
           }
           mPrevCurrentRow = mCurrentRow;
           if ((operation == 14) && (rangeIndexBeingRemoved >= 0) && (dataRows.size() > rangeIndexBeingRemoved))
           {
              mCurrRowSlot = 0;
              internalSetCurrRow((Row)dataRows.get(rangeIndexBeingRemoved));
           }
           else
           {
              mCurrRowSlot = 1;
              internalSetCurrRow(null);
           }
         }
         else if (mCurrRowIndex > rowIndex)
         {
            mCurrRowIndex--;
         }
         // Rows removed before the window shift the range start back by one.
         if (mFirstRow >= 0 && rowIndex < mFirstRow)
         {
            mFirstRow--;
         }
         if (mFirstRowIndex >= 0 && rowIndex < mFirstRowIndex)
         {
            mFirstRowIndex--;
         }
      }
      int newRowSetSize = dataRows.size();
      RowImpl newRow = null;

      if (pDataRow.isRowSetExecuted())
      {
          // The range-edge flags are taken from the entry once the row set has executed.
          mIsRangeAtBottom = pDataRow.isRangeAtBottom()?1:0;
          mIsRangeAtTop = pDataRow.isRangeAtTop()?1:0;  
      }

      if (pDataRow.getAttributes() != null)
      {
         // A supplied replacement row is found by handle or created, then appended below.
         newRow = (RowImpl)getRowHandles().get(handle);
         if (newRow == null)
         {
           newRow = createRowProxy(1, pDataRow.getAttributes(), this, handle, pDataRow.getNewRowState(), pDataRow.getAttributeUpdateableFlags(), pDataRow.getNumUnmarshalledAttrs(), pDataRow.getViewDefId());
           getRowHandles().put(newRow.getHandle(), newRow);
         }
         else
         {
           newRow.update(pDataRow.getNewRowState(), pDataRow.getAttributes(), pDataRow.getAttributeIndices(), pDataRow.getAttributeUpdateableFlags(), pDataRow.getNumUnmarshalledAttrs());
         }       
      }
     
      if (addNewRow && newRow != null)
      {
         dataRows.add(newRow);
      }
      // Operation 10 raises the delete event, and the default iterator lowers the estimated row
      // count.
      if (operation == 10)
      {
        if (mIsDefaultRSI)
        {
          rowSet.adjustEstimatedRowCount(-1);
        }
        notifyRowDeleted(row, rowIndex, oldRowSetSize, newRowSetSize, true);
      }
     
      if (mCreatedRow == row)
      {
        mCreatedRow = null;
      }
      // Swaps back the detail set that was current before this entry.
      dtlMgr.restore();
      break;
    }
    case 20:
    {
      RowImpl row = createRowProxy(1, pDataRow.getAttributes(), this, pDataRow.getHandle(), pDataRow.getNewRowState(), pDataRow.getAttributeUpdateableFlags(), pDataRow.getNumUnmarshalledAttrs(), pDataRow.getViewDefId());

      // Operation 20 swaps in a fresh proxy at a range index, or in the handle table when that
      // handle is already known; otherwise only a diagnostic is printed.
      if (rowIndex > -1)
      {
        dataRows.set(rowIndex, row);
      }
      else if ((RowImpl)getRowHandles().get(pDataRow.getHandle()) != null)
      {
        getRowHandles().put(pDataRow.getHandle(), row);
      }
      else
      {
        Diagnostic.println("****Error:Client cache not updated for row from MT. " + row.getKey());
      }
      break;
    }
    default:
        Diagnostic.ASSERT(false, "Unknown PiggbackRowEntry type: " + operation);
        break;
    }
    return true;
  }

  final void updatePos(SvcMsgResponseNavig pPos)
  {
      Object[] dataRowFilters = pPos.getRowFilterValues();

      if (dataRowFilters != null)
      {
         DetailSet dtlSet = getDetailSetByRowFilterValues(dataRowFilters);

         if (dtlSet != getCurrentDetailSet())
         {
            return;
         }
      }
      // Positions addressed to a detail set other than the current one are ignored. Batch mode
      // derives the range index from the absolute index; other modes use the range index sent.
      mCurrRowSlot = pPos.getCurrentRowSlot();    
      int currRowIndex = pPos.getAbsRowIndex();
      finalProcNavig(currRowIndex, isBatchModeWork() ? (currRowIndex - mFirstRowIndex) : pPos.getRangeRowIndex());
  }

  final private void processRowsFromEvent(int pRowCount, DataRow[] pRows)
  {
     // Set the size here, we always make the same as server.
     JboEnvUtil.setSizeInArrayList(dataRows, pRowCount);
     // The list is first sized to the server's count. Entries that updateRow skips shrink it
     // further. Example: a count of 10 with 2 skipped entries leaves 8 slots.
     if (pRows != null)
     {
        int skipRowCount = 0;
        for (int i = 0; i < pRows.length; i++)
        {
           DataRow sp = pRows[i];
           boolean updateSuccess = updateRow((SvcMsgDataRow)sp);
           if (!updateSuccess)
              skipRowCount++;
        }
        if (skipRowCount > 0)
           JboEnvUtil.setSizeInArrayList(dataRows, pRowCount - skipRowCount);
     }
  }

  final void updateRowEvent(SvcMsgResponseRowEvent pRowEvent, ResponseValues pRspValues)
  {
    // Event 4097 is the one whose branch raises range-refreshed; event 4098 raises range-scrolled.
    // The DetailSetStateStack points dataRows at the detail set named by the event's filter
    // values, and restore at the end swaps it back.
    int evtOper = pRowEvent.getOperation();
    int rowSetEstimatedSize = pRowEvent.getRowCountInRange();
    int iterFirstRow = pRowEvent.getRangeStart();
    int oldFirstRow = pRowEvent.getRangeStartBefore();
    int rspOper = (pRspValues == null) ? 0 : pRspValues.getOperation();
    Object[] dataRowFilters = pRowEvent.getRowFilterValues();
    DataRow[] pRows = pRowEvent.getRows();
    DetailSetStateStack dtlMgr = new DetailSetStateStack(dataRowFilters);

    if (evtOper == 4097)
    {
       // The row set counts as executed when the event's earlier range start was 0, and a range
       // size above -2 is adopted.
       rowSet.mExecuted = oldFirstRow == 0;
       int newRangeSize = pRowEvent.getRangeSize();
       if (newRangeSize > -2 && mRangeSize != newRangeSize)
       {
         mRangeSize = newRangeSize;
       }
    }
    mIsRangeAtBottom = pRowEvent.isRangeAtBottom() ? 1: 0;
    mIsRangeAtTop = pRowEvent.isRangeAtTop() ? 1 : 0;

    // With response 4198, the rows are applied and stored as a detail set built from the response
    // values, and no refresh event is raised.
    if (evtOper == 4097 && rspOper == 4198)
    {
        if (pRowEvent.isRangeReset())
        {
           resetCrack();
        }
        processRowsFromEvent(rowSetEstimatedSize, pRows);
        mFirstRow = iterFirstRow;
        mFirstRowIndex = (mFirstRow < 0) ? 0 : mFirstRow;
        SvcMsgIteratorState iterState = getCliIteratorState();

        setDetailSet((ArrayList)dataRows.clone(), pRowEvent.getSeqId(), pRspValues.getIntValues(), pRspValues.getObjectValues(), pRspValues.getLongValues()[0], this, iterState);
    }
    else
        if (evtOper == 4097)
        {
        boolean skipPiggyBack = false;

        // A refresh older than the last one applied has its rows ignored. It only re-raises a
        // refresh event, and only when the response is not 4199.
        if (pRowEvent.getSeqId() < mRangeRefreshedSeqId)
        {
            skipPiggyBack = true;
        }
        else
        {
           mRangeRefreshedSeqId = pRowEvent.getSeqId();
        }
        if (skipPiggyBack)
        {
           if (rspOper != 4199)
           {
             if (pRowEvent.isRangeRefreshed())
             {
                notifyRangeRefreshed(mFirstRowIndex, pRowEvent.isRangeReset());
             }
           }
        }        
        else
        {
           processRowsFromEvent(rowSetEstimatedSize, pRows);
           if (dtlMgr.isBatchModeWork)
           {
              // re-sync cli/mt data set
              if (dtlMgr.hasValidRowFilter && rowSet.isDetailRowSet())
              {

                // In batch mode with a valid filter on a detail row set: if the set known by these
                // master handles also matches the filters, the new rows go into it; otherwise a
                // new set is stored and made current.
                int[] mtMasterRowHandles = pRowEvent.getMasterRowHandles();
                MasterRowHandles mtMasterRowHandlesObj = mtMasterRowHandles != null ? new MasterRowHandles(mtMasterRowHandles) : null;
                DetailSet mtDtlSet = null;
                DetailSet newCurrDtlSet = dtlMgr.targetDtlSet;

                if (mtMasterRowHandlesObj != null)
                {
                   mtDtlSet = getDetailSetByRowHandles(mtMasterRowHandlesObj);
                }
                if (mtDtlSet != null && mtDtlSet.isForMasterRows(mtMasterRowHandlesObj) && mtDtlSet.isForRowFilter(dataRowFilters))
                {
                    mtDtlSet.setRows(dataRows);
                    mtDtlSet.setRowHandles(getRowHandles());
                    mIsRangeAtBottom = pRowEvent.isRangeAtBottom() ? 1 : 0;
                    mIsRangeAtTop = pRowEvent.isRangeAtTop() ? 1 : 0;
                }
                else
                {
                    newCurrDtlSet = mCurrentDetailSet = setDetailSet(dataRows, pRowEvent.getSeqId(), mtMasterRowHandles, dataRowFilters, -1, this, getCliIteratorState());
                    dtlMgr.currDtlSet = newCurrDtlSet;
                }
                // When no set was current before, the set chosen above becomes current.
                if (dtlMgr.currDtlSet == null)
                {
                    mCurrentDetailSet = newCurrDtlSet;
                }
              }
              else if (dtlMgr.hasValidRowFilter)
              {
                // The rowset is not a master-detail
                mCurrentDetailSet = setDetailSet(dataRows, pRowEvent.getSeqId(), null, dataRowFilters, -1, this, getCliIteratorState());
                // Not a detail row set: the rows become the set for these filters, and if a set
                // was current before, the stack is redirected so restore brings back this new one.
                if (dtlMgr.currDtlSet != null)
                {
                    dtlMgr.currDtlSet = mCurrentDetailSet;
                }
              }
              else if (!rowSet.isDetailRowSet())
              {
                // The rowset is not a master-detail. Set the current detail set to null.
                mCurrentDetailSet = null;
              }
           }
           // The refreshed range is now trusted. A flagged reset also resets the cursor, the
           // default iterator resets its estimated count, and the event fires unless response 4199
           // targets another detail set.
           setCacheInSync(true);
           if (pRowEvent.isRangeRefreshed())
           {
              if (pRowEvent.isRangeReset())
              {
                 resetCrack();
              }
              mFirstRow = iterFirstRow;
              mFirstRowIndex = (mFirstRow < 0) ? 0 : mFirstRow;

              if (mIsDefaultRSI)
              {
                rowSet.resetEstimatedRowCount();
              }
              if (rspOper != 4199 || dtlMgr.isForCurrentDtlSet)
              {
                 notifyRangeRefreshed(iterFirstRow, pRowEvent.isRangeReset());
              }
           }
           else
           {
              mFirstRow = iterFirstRow;
              mFirstRowIndex = (mFirstRow < 0) ? 0 : mFirstRow;
           }
        }
    }
    else
    if (evtOper == 4098)
    {
        // Scroll: moving forward by n drops n leading rows, and moving back inserts n null
        // placeholders in front; a shift larger than the row count clears the list. Example: start
        // 10 to 13 drops 3 rows, and the event fills the tail.
        mPrevFirstRowIndex = mFirstRowIndex;
        int rangeChangeLen = iterFirstRow - mPrevFirstRowIndex;

        if (rangeChangeLen != 0)
        {
            mFirstRowIndex += rangeChangeLen;
            mFirstRow = mFirstRowIndex;
        }

        if (rangeChangeLen > 0)
        {
            mIsRangeAtTop = 0;
            if (rangeChangeLen <= rowSetEstimatedSize)
            {
               for(int i =0; i< rangeChangeLen; i++)
               {
                  if (dataRows.size() == 0)
                  {
                    break;
                  }
                  dataRows.remove(0);
               }
            }
            else
            {
               dataRows.clear();
            }
        }
        else
        {
            // Moving back and told the range is not at the bottom, the bottom flag is cleared.
            if (rangeChangeLen < 0 && !pRowEvent.isRangeAtBottom())
            {
               mIsRangeAtBottom = 0;
            }
            int rangeChangeLen1 = -rangeChangeLen;

            if (rangeChangeLen1 <= rowSetEstimatedSize)
            {
               for (int i = 0; i < rangeChangeLen1; i++)
               {
                  dataRows.add(0, null);
               }
            }
            else
            {
               dataRows.clear();
            }
        }
        processRowsFromEvent(rowSetEstimatedSize, pRows);
        notifyRangeScrolled(oldFirstRow);
        if (pRowEvent.getSeqId() < mRangeScrolledSeqId)
        {
          // Force current index check and sync to update the current row and current row index.
          if (mPrevFirstRowIndex != mFirstRowIndex)
          {
            // A scroll older than the last one applied that still moved the window asks for the
            // current position again with mode 21.
            syncIterWithMT(21, mFirstRowIndex, false);
          }
        }
        mRangeScrolledSeqId = pRowEvent.getSeqId();
    }
    dtlMgr.restore();
  }

  final void updateEvent(SvcMsgResponseEvent pEvent)
  {
    int oper = pEvent.getOperation();

    // 4176 flags the row set's max fetch size as exceeded. 4100 resets the cursor only if newer
    // than the last refresh. 4101 closes the iterator without removing it from rowSet.am.
    if (oper == 4176)
    {
       rowSet.mMaxFetchSizeExceeded = true;
    }
    else
    {
       Object[] dataRowFilters = pEvent.getObjectValues();
       if (oper == 4100)
       {
         DetailSetStateStack dtlMgr = new DetailSetStateStack(dataRowFilters);
         if (pEvent.getSeqId() > mRangeRefreshedSeqId)
         {
           resetCrack();
           setCacheInSync(false);
           notifyNavigationEvent((RowImpl)mPrevCurrentRow, (RowImpl)mCurrentRow, true, false);
           notifyIteratorReset();
         }
         dtlMgr.restore();
       }
       else if (oper == 4101)
       {
         clearClientSide(false);
       }
       else
       {
          Diagnostic.ASSERT(false, "Unknown SvcMsgResponse oper: " + oper);
       }
    }
  }

   /**
     * This function scans through all the rows that have changes. 
     * @return an array holding all the changes.
     */
  final SvcMsgDataRow[] getChanges()
  {
    // Sync mode 2 refuses to collect changes. Mode 5000 adds filter values, server keys, and the
    // row's own index and range start to each entry.
    if (getSyncMode() == 2)
        throw new InvalidOperException(CSMessageBundle.class, "25045", new Object[]{getName()});

    boolean isImproved = getSyncMode() == 5000;
    ArrayList works = new ArrayList();
    int indexOfChangedRow = 0;

    for (int i = 0; i < mChangedRows.size(); i++)
    {
      RowImpl changedRow = (RowImpl)mChangedRows.get(i);
      int rowIndex;

      // The row being inserted reports its recorded insert index; other rows report their place in
      // the window, or -1 outside it.
      if (changedRow == mRowBeingInserted)
      {
         rowIndex = mInsertRowAtRangeIndex;
      }
      else
      {
         rowIndex = dataRows.indexOf(changedRow);
      }
      try
      {
        if (changedRow != null)
        {
          int postval = changedRow._getPostState();
          SvcMsgDataRow dataRow = null;

          int postRowSetIterId = ((RowSetIteratorImpl)changedRow.getRowSetIterator()).getRemoteId();
          Object rowBindsValues = isImproved ? changedRow.getRowFilterValues() : null;
          DetailSet rowDtlSet = changedRow.getDetailSet();
          int rowRangeStart = mFirstRowIndex;

          // A row from a non-current detail set uses that set's saved range start.
          if (rowDtlSet != null)
          {
             if (rowDtlSet != getCurrentDetailSet())
             {
                SvcMsgIteratorState iterState = rowDtlSet.getCliIteratorState();

                if (iterState != null)
                {
                   rowRangeStart = iterState.getRangeStart();
                }
             }
          }
          // Post state 3 is sent as an entry with operation 10 and no attribute values.
          if (postval == 3)
          {
            if (isImproved)
            {
                rowIndex = changedRow.getRowIndex();
                rowRangeStart = changedRow.getRangeStart();
            }
            else
            {
               if (rowIndex < 0)
               {
                  rowIndex = changedRow.getRowIndex();
               }
            }

            dataRow = new SvcMsgDataRow(null, 10, viewId, rowRangeStart, 
                                        rowIndex, (Object[])null, null, changedRow.getHandle(), changedRow.getNewRowState(),
                                        isImproved ? changedRow.getRowFilterValues() : null, 
                                        isImproved ? changedRow.getServerRowKey() : null, postRowSetIterId);
          }
          else if (postval != 6 && postval != 7)
          {
            // Post states 1 and 5 produce no entry, though finishedProcessingChanges still runs
            // for them.
            if (postval != 1 && postval != 5)
            {
               int changeCount = changedRow.getAttributeChangedCount();
               int changeIndex = 0;
               boolean isCurrentRow = changedRow == mCurrentRow;
               int attrLen = ((ViewUsageImpl)rowSet.getViewObject()).getLocalAttributeCount();
               int rst;

               // Post state 0 is sent as operation 1 and -1 as operation 7; these use the row's
               // own index when in mode 5000 or outside the window, and in mode 5000 they fall
               // back to master row handles when no filter values exist.
               if (postval != 0 && postval != -1)
               {
                  rst = 0;
               }
               else
               {
                  rst = (postval == 0) ? 1 : 7;
                  if (isImproved || rowIndex < 0)
                  {
                     rowIndex = changedRow.getRowIndex();
                  }
                  if (isImproved && changedRow.getDetailSet() != null && rowBindsValues == null)
                  {
                     rowBindsValues = changedRow.getMasterRowHandles();
                  }
               }

               // The arrays are sized to the changed count and filled in attribute order. Example:
               // changes to attributes 1 and 4 give changes [1,4] and their two values.
               Object[] rowValues = new Object[changeCount];
               int[] changes = new int[changeCount];

               // collect the values of the changed attributes
               for (int x = 0; x < attrLen; x++)
               {
                  if (changedRow.hasChanged(x))
                  {
                    try
                    {
                      rowValues[changeIndex] = changedRow.getAttribute(x);
                    }
                    catch (Exception e)
                    {
                      e.printStackTrace();
                      throw (RuntimeException)e;
                    }

                    changes[changeIndex] = x;
                    changeIndex++;
                  }
               }
               dataRow = new SvcMsgDataRow(null, rst, viewId, rowRangeStart, rowIndex, rowValues, changes, changedRow.getHandle(), changedRow.getNewRowState(), rowBindsValues, isImproved ? changedRow.getServerRowKey() : null, postRowSetIterId);
               dataRow.setRowCurrent(isCurrentRow);
            }
          }
          else
          {
            // Post state 6 is sent as operation 11 and 7 as operation 12.
            int rst = (postval == 6) ? 11 : 12;

            dataRow = new SvcMsgDataRow(null, rst, viewId, rowRangeStart,
                                        rowIndex, (Object[])null, null, changedRow.getHandle(), changedRow.getNewRowState(), 
                                        isImproved ? changedRow.getRowFilterValues() : null,
                                        isImproved ? changedRow.getServerRowKey() : null, postRowSetIterId);
          }
          if (dataRow != null)
             works.add(dataRow);
          changedRow.finishedProcessingChanges();
        }
      }
      finally
      {
        // The pending-insert marker is cleared even if building this entry throws.
        if (changedRow == mRowBeingInserted)
        {
          mRowBeingInserted = null;
          mInsertRowAtRangeIndex = -1;
        }
      }
    }
    // The removal count restarts once the changes are collected.
    mNumRowsRemoved = 0;
    return (SvcMsgDataRow[])works.toArray(new SvcMsgDataRow[works.size()]);
  }

  final RequestParams getRequestPost()
  {
    SvcMsgDataRow[] rows = getChanges();
    RequestParams req = null;

    // Returns null when there is nothing to post.
    if (rows.length > 0)
    {
       req = new SvcMsgRequestParams(8, viewId, null).setObjectParams(rows);
    }
    return req;
  }

  /**
    * Get Hashtable of view object properties.
    */
  public Hashtable getProperties()
  {
    synchronized (getSyncLock())
    {
      return rowSet.getProperties();
    }
  }

  /*
    * Factory to create a Key for this view. 
    */
  public Key createKey(AttributeList pKeyValues)
  {
    return rowSet.createKey(pKeyValues); 
  }

  /**
    * Method to find and set current row by a key.
    */
 public void findAndSetCurrentRowByKey(Key pKey, int pFindByKeyOper)
 {
    // In batch mode a local match is made current without a round trip; otherwise the search goes
    // to rowSet.am.
    if (isBatchModeWork())
    {
      Row[] foundRows = localFindByKey(pKey, 1);// local find

      if (foundRows != null)
      {
         setCurrentRow(foundRows[0]);
         return;
      }
    }
    rowSet.am.findAndSetCurrentRowByKey(viewId, pKey, pFindByKeyOper);
  }

  final Row[] localFindByKey(Key rowKey, int pFindByKeyOper)
  {
    // A key with no values but a row handle, with find mode 1, is resolved through the handle
    // table; otherwise the window is scanned by key. Returns null, not an empty array, when
    // nothing matches.
    if (rowKey.isNull() && pFindByKeyOper == 1 && rowKey.getRowHandle() != null && mRowHandles != null)
    {
      RowImpl row = (RowImpl)mRowHandles.get(rowKey.getRowHandle());

      if (row != null)
      {
        return new Row[] { row };
      }
    }

    // search the rows in range.
    for (int i = 0; i < dataRows.size(); i++)
    {
      RowImpl mtRow = (RowImpl)dataRows.get(i);
      Key key = mtRow.getKey();

      if (key != null && key.equals(rowKey))
      {
        return new Row[] { mtRow };
      }
    }
    return null;
  }

  /**
    * Returns rows that have primary key attribute values equal to the value(s) as
    * passed in.
    */
  public Row[] findByKey(Key pKey, int pFindByKeyOper)
  {
    synchronized (getSyncLock())
    {
      // Batch mode searches locally first when the key has no null parts or find mode is 1.
      if (isBatchModeWork() && (!pKey.isAnyNull() || pFindByKeyOper == 1))
      {
         if (dataRows != null)
         {
            Row[] rows = localFindByKey(pKey, pFindByKeyOper);

            if (rows != null)
            {
               return rows;
            }
         }
      }
      if (mRowsGotten == null)
      {
         mRowsGotten = new ArrayList();
      }
      needToReturnRows = true;
           
      // The result lists the rows returned by the call first, then any rows that updateRow
      // buffered during it; findByEntity below merges its results the same way.
      Row[] foundRows = rowSet.am.findByKey(viewId, pKey, pFindByKeyOper);

      needToReturnRows = false;
      Row[] rowsgotten = getRowsGotten();
      Row[] result = new Row[rowsgotten.length + foundRows.length];

      System.arraycopy(foundRows, 0, result, 0, foundRows.length);
      System.arraycopy(rowsgotten, 0, result, foundRows.length, rowsgotten.length);
      return result;
    }
  }

 
  /** 
    * Finds the rows that satisfy the given view criteria.
    * @param pViewCriteria  - ViewCriteria object for searching RowSet
    * @return RowIterator object
    */
  public RowIterator findByViewCriteria(ViewCriteria pViewCriteria, int pFetchRange,int pRequestedCount)
  {
    synchronized (getSyncLock())
    {
      return rowSet.am.findByViewCriteria(((ViewUsageImpl)rowSet.getViewObject()).getRemoteId(), 
                                                                                               viewId, 
                                                                                               pViewCriteria,
                                                                                               pFetchRange,
                                                                                               pRequestedCount);
    }
  }

  /** 
    * Finds rows in the entity cache.
    *
    * @param pFirstRow first row
    * @param pMaxRows maximum number of rows
    * @returns Row[]
    */
  public Row[] findByEntity(int pFirstRow, int pMaxRows)
  {
    synchronized (getSyncLock())
    {
      if (mRowsGotten == null)
      {
         mRowsGotten = new ArrayList();
      }
      needToReturnRows = true;
           
      Row[] foundRows = rowSet.am.findByEntity(viewId, pFirstRow, pMaxRows);

      needToReturnRows = false;
      Row[] rowsgotten = getRowsGotten();
      Row[] result = new Row[rowsgotten.length + foundRows.length];

      System.arraycopy(foundRows, 0, result, 0, foundRows.length);
      System.arraycopy(rowsgotten, 0, result, foundRows.length, rowsgotten.length);
      return result;
    }
  }

  void clearClientCache()
  {
    // Every known row is detached in state 5 before the table is emptied, and the range start -1
    // marks that no range exists.
    Enumeration elements = getRowHandles().elements();

    while (elements.hasMoreElements())
    {
      RowImpl row = (RowImpl)elements.nextElement();

      row._setState(5, this);
    }
    getRowHandles().clear();
    mCreatedRow = null;
    resetIterator();
    mFirstRow = -1;
  }

  WeakHashtable getRowHandles()
  {
    return mRowHandles;
  }

  /**
    * Returns the rows gotten from the last data retrieval and clears them.
    */
  public Row[] getRowsGotten()
  {
    synchronized (getSyncLock())
    {
      if (mRowsGotten == null)
      {
        return new Row[0];
      }
      // Draining: the buffer is copied and cleared, so each buffered row is returned only once.
      Row[] retRows = (Row[])mRowsGotten.toArray(new Row[mRowsGotten.size()]);

      mRowsGotten.clear();
      return retRows;
    }
  }

    /**
    * return a full name, consisting of dot-separated RowSet naming qualifiers
    **/
  public String getFullName()
  {
      RowSet rset = getRowSet();

      // The name is the row set's full name, then the view usage's name when the row set is a
      // ViewUsageImpl, then this iterator's name, joined by dots.
      if (rset instanceof RowSetImpl)
      {
        return new StringBuffer(((RowSetImpl)rset).getFullName()).append('.').append(getName()).toString();
    }
    else if (rset instanceof ViewUsageImpl)
    {
       return new StringBuffer(((ViewUsageImpl)rset).getFullName()).append('.').append(((ViewUsageImpl)rset).getName()).append('.').append(getName()).toString();
    }
    else
    {
        return getName();
    }
  }

  protected void finalize()
  {
    Diagnostic.println("--## finlCLI RowSetIteratorImpl id=" + viewId + ", name=" + getName() + ", obj=" + this);
    // Tells rowSet.am that this object is gone, but only while it is still attached.
    if (rowSet != null && rowSet.am != null)
    {
      rowSet.am.objectFinalized(viewId);
    }
  }

  DetailSet getCurrentDetailSet()
  {
    return mCurrentDetailSet;
  }

  DetailSet getDetailSetByRowHandles(MasterRowHandles pHandles)
  {
     return (DetailSet)((mDetailSetsByRowHandle != null) ? mDetailSetsByRowHandle.get(pHandles) : null);          
  }

  DetailSet getDetailSetByRowFilterValues(Object[] pFilters)
  {
     // A new RowFilterKey wraps the values for each lookup, so matching depends on RowFilterKey's
     // equality rather than array identity.
     return (DetailSet)((mDetailSetsByRowFilter != null) ? mDetailSetsByRowFilter.get(new RowFilterKey(pFilters)) : null);
  }

  void putDetailSetByRowFilterValues(Object[] pFilters, DetailSet pDetailSet)
  {
     // The map must already exist; setDetailSet creates it first.
     pDetailSet.setRowFilterValues(pFilters);
     mDetailSetsByRowFilter.put(new RowFilterKey(pFilters), pDetailSet);     
  }

  void removeDetailSetByRowFilterValues(Object[] pFilters)
  {
     mDetailSetsByRowFilter.remove(new RowFilterKey(pFilters));
  }

  void clearDetailSets()
  {
     mCurrentDetailSet = null;
     mDetailSetsByRowHandle = null;
     mDetailSetsByRowFilter = null;
  }

  DetailSet setDetailSet(ArrayList pRows, int pSeqId, int[] pMasterRowHandles, Object[] pRowFilterValues, 
                                 long pEstimatedRowCount, RowSetIteratorImpl pRSI, SvcMsgIteratorState pCliIterState)
  {
     DetailSet dtlDet = null;
     MasterRowHandles masterRowHandles = null;

     if (mDetailSetsByRowHandle == null)
     {
        mDetailSetsByRowHandle = new HashMap(10);
     } 
     if (mDetailSetsByRowFilter == null)
     {
        mDetailSetsByRowFilter = new HashMap(10);
     }
     else
     {
        // A set already stored for these filters is reused: it keeps its master handles and its
        // known estimated count when the caller passes a negative count. Handles passed in
        // override the stored ones.
        dtlDet = getDetailSetByRowFilterValues(pRowFilterValues);
     }
     if (dtlDet != null)
     {
        masterRowHandles = dtlDet.getMasterRowHandles();
        if (pEstimatedRowCount < 0 && dtlDet.mEstimatedRowCount >= 0)
        {
           pEstimatedRowCount = dtlDet.mEstimatedRowCount;
        }
     }
     if (pMasterRowHandles != null)
     {
        masterRowHandles = new MasterRowHandles(pMasterRowHandles);
     }

     // A new set is created and indexed by filters; an existing one is re-initialized with the
     // given rows and the shared handle table.
     if (dtlDet == null)
     {
        dtlDet = new DetailSet(masterRowHandles, pRowFilterValues, pRows, pSeqId, pEstimatedRowCount, pRSI, pCliIterState);
        putDetailSetByRowFilterValues(pRowFilterValues, dtlDet);
     }
     else
     {
        dtlDet.initialize(masterRowHandles, pCliIterState);
        dtlDet.setRows(pRows);
        dtlDet.setRowHandles(getRowHandles());
        dtlDet.setEstimatedRowCount(pEstimatedRowCount);
     }
     // The set is indexed by master handles only when handles were passed.
     if (pMasterRowHandles != null)
     {
        mDetailSetsByRowHandle.put(masterRowHandles, dtlDet);
     }
     return dtlDet;
  }

  public void masterNavigated(NavigationEvent pEvt, boolean pNotifyRangeRefreshed)
  {
     // Builds the handle vector from each master's current row. A master with no current row stops
     // the loop, leaving the remaining slots 0, and such a vector is used only when an event is
     // passed.
     RowSetIterator[] masterRSIs = rowSet.getMasterRSIsInternal();

     if (masterRSIs != null && mDetailSetsByRowHandle != null)
     {
        int[] currentRowHandles = new int[masterRSIs.length];
        boolean allViable = true;

        for (int i = 0; i < masterRSIs.length; i++)
        {
           Row masterCurrRow = masterRSIs[i].getCurrentRow();

           if (masterCurrRow == null)
           {
              // if no currentRow is current, no detail is there
              allViable = false;
              break;
           }
           currentRowHandles[i] = ((RowImpl)masterCurrRow).getHandleAsInt();
        }
        MasterRowHandles masterHandles = null;
        DetailSet dtlSet;

        masterHandles = new MasterRowHandles(currentRowHandles);
        if ((allViable || pEvt != null))
        {
           // An unknown handle combination gets an empty detail set, which is registered.
           dtlSet = (DetailSet)mDetailSetsByRowHandle.get(masterHandles);
           if (dtlSet == null)
           {
              dtlSet = new DetailSet(masterHandles, null, new ArrayList(2), 0, 0, null, null);
              mDetailSetsByRowHandle.put(masterHandles, dtlSet);
           }
           // The detail set is switched unless it is already current and either no event was
           // passed or the current set matches these handles.
           if (!(mCurrentDetailSet == dtlSet && (pEvt == null || mCurrentDetailSet == null || mCurrentDetailSet.isForMasterRows(masterHandles))))
           {
              if (mCurrentDetailSet != null)
              {
                 // Preserve state
                 mCurrentDetailSet.setIteratorState(getCliIteratorState());
              }
              // The outgoing set keeps the cursor state, and the iterator loads the new set's
              // rows, position and sequence id, raising a refresh when requested.
              mCurrentDetailSet = dtlSet;
              mCurrentDetailSet.setMasterRowHandles(masterHandles);
              SvcMsgIteratorState iterState = dtlSet.getCliIteratorState();

              setDataRows(dtlSet.getRows(), dtlSet.getRowHandles(), dtlSet.getEventSeqId(), iterState, pNotifyRangeRefreshed);
           }
        }
     }
  }

  void notifyMasterRowHandleChanged(Object pOldMasterRowHandle, Object pNewMasterRowHandle)
  {
     // Only real changes are broadcast: both handles set and different.
     if (mInternalListeners != null && pOldMasterRowHandle != null && pNewMasterRowHandle != null && !pOldMasterRowHandle.equals(pNewMasterRowHandle))
     {
        for (int i = 0; i < mInternalListeners.size(); i++)
        {
           Object listener = mInternalListeners.get(i);

           if (listener instanceof RowSetImpl)
           {
              ((RowSetImpl)listener).masterRowHandleChanged(getRowSetIterator(), pOldMasterRowHandle, pNewMasterRowHandle);
           }
        }
     }
  }

  void masterRowHandleChanged(RowSetIterator pMaster, Object pOldMasterRowHandle, Object pNewMasterRowHandle)
  {
     RowSetIterator[] masterRSIs = rowSet.getMasterRSIsInternal();

     if (masterRSIs != null && mDetailSetsByRowHandle != null)
     {
        for (int i = 0; i < masterRSIs.length; i++)
        {
           // The position of pMaster in the masters list selects which slot of each detail set's
           // handles to compare.
           if (pMaster == masterRSIs[i])
           {
              Object[] detailSets = mDetailSetsByRowHandle.values().toArray();

              for (int j = 0; j < detailSets.length; j++)
              {
                 DetailSet detailSet = (DetailSet)detailSets[j];
                 MasterRowHandles detailHandle = detailSet.getMasterRowHandles();
                 int[] detailRowHandleValues = detailHandle.getMasterRowHandleValues();

                 if (detailRowHandleValues[i] == ((Integer)pOldMasterRowHandle).intValue())
                 {
                    // handles is used as map key.
                    // rehash is necessary
                    mDetailSetsByRowHandle.remove(detailHandle);
                    // The handle object is a map key, so it is removed, edited in place, rehashed
                    // and put back; editing it while still in the map would leave it under its old
                    // hash.
                    detailRowHandleValues[i] = ((Integer)pNewMasterRowHandle).intValue();
                    detailHandle.rehash();
                    mDetailSetsByRowHandle.put(detailHandle, detailSet);
                 }
              }
              break;
           }
        }
     }
  }

  void notifyMasterRowHandlesChanged(Object[] pOldMasterRowHandles, Object[] pNewMasterRowHandles, int pLength)
  {
     if (mInternalListeners != null)
     {
        for (int i = 0; i < mInternalListeners.size(); i++)
        {
           Object listener = mInternalListeners.get(i);

           if (listener instanceof RowSetImpl)
           {
              ((RowSetImpl)listener).masterRowHandlesChanged(getRowSetIterator(), pOldMasterRowHandles, pNewMasterRowHandles, pLength);
           }
        }
     }
  }

  /**
   * Bulk form of masterRowHandleChanged. Each old/new pair is nulled after its first rewrite, so
   * later detail sets are not matched against it.
   */
  void masterRowHandlesChanged(RowSetIterator pMaster, Object[] pOldMasterRowHandles, Object[] pNewMasterRowHandles, int pLength)
  {
     RowSetIterator[] masterRSIs = rowSet.getMasterRSIsInternal();

     if (masterRSIs != null && mDetailSetsByRowHandle != null)
     {
        for (int i = 0; i < masterRSIs.length; i++)
        {
           if (pMaster == masterRSIs[i])
           {
              Object[] detailSets = mDetailSetsByRowHandle.values().toArray();

              for (int j = 0; j < detailSets.length; j++)
              {
                 DetailSet detailSet = (DetailSet)detailSets[j];
                 MasterRowHandles detailHandle = detailSet.getMasterRowHandles();
                 int[] detailRowHandleValues = detailHandle.getMasterRowHandleValues();

                 for (int k = 0; k < pLength; k++)
                 {
                    if (pOldMasterRowHandles[k] != null && pNewMasterRowHandles[k] != null && 
                        !pOldMasterRowHandles[k].equals(pNewMasterRowHandles[k]))
                    {
                       if (detailRowHandleValues[i] == ((Integer)pOldMasterRowHandles[k]).intValue())
                       {
                          // handles is used as map key.
                          // rehash is necessary
                          mDetailSetsByRowHandle.remove(detailHandle);
                          detailRowHandleValues[i] = ((Integer)pNewMasterRowHandles[k]).intValue();
                          detailHandle.rehash();
                          mDetailSetsByRowHandle.put(detailHandle, detailSet);
                          pOldMasterRowHandles[k] = null;
                       }
                    }
                 }
              }
              break;
           }
        }
     }
  }

  boolean adjustEstimatedRowCount(int pDiff)
  {
     // Applies only when the current set has a known count (0 or more); the return value tells
     // whether it was applied.
     if (mCurrentDetailSet != null && mCurrentDetailSet.mEstimatedRowCount >= 0)
     {
        mCurrentDetailSet.mEstimatedRowCount += pDiff;
        return true;
     }
     return false;
  }

  long getEstimatedRowCount()
  {
     // Returns -1 when there is no current detail set.
     return mCurrentDetailSet != null ? mCurrentDetailSet.mEstimatedRowCount : -1;
  }

  void setEstimatedRowCount(long pEstimatedRowCount)
  {
     if (mCurrentDetailSet != null)
     {
        mCurrentDetailSet.setEstimatedRowCount(pEstimatedRowCount);
     }
  }

  public VariableValueManager getVariableManager()
  {
     return mVariableManager;
  }

  public boolean hasVariables()
  {
     if (mVariableManager != null)
     {
        return true;
     }
     return false;
  }

  public VariableValueManager ensureVariableManager()
  {
     if (mVariableManager == null)
     {
        // Created on first use, with the row set's manager as its parent.
        ClientVariableValueManager parentVariableManager = (ClientVariableValueManager)rowSet.ensureVariableManager();

        mVariableManager = new ClientVariableValueManager(rowSet.am, this,new ClientVariableValueManager[]{parentVariableManager});
     }
     return mVariableManager;
  }

  public java.util.ArrayList getVariableOpers()
  {
     return (mVariableManager != null) ? mVariableManager.getBatchOpers() : null;
  }

  public void resetVariableOpers()
  {
     if (mVariableManager != null)
     {
        mVariableManager.resetBatchOpers();
     }
  }

  public void mergeVariableValues(Variable[] pVariables, Object[] pValues)
  {
     mergeVariableValues(pVariables, pValues, true);
  }

  void mergeVariableValues(Variable[] pVariables, Object[] pValues, boolean pUpdateOverride)
  {
     // Null or empty input does not create a manager. The public overload always overrides
     // existing values.
     if (pVariables != null && pVariables.length > 0)
     {
        ensureVariableManager();
        mVariableManager.mergeVariableValues(pVariables, pValues, pUpdateOverride);
     }
  }

   // Returns the message bundle class of the view object.
   public Class getMessageBundleClass()
   {
      return ((ViewUsageImpl)rowSet.getViewObject()).getMessageBundleClass();
   }

   /**
    * Brackets processing of a message addressed to one detail set. In batch mode the constructor
    * saves the current set's rows and cursor and loads the target set into the iterator; restore
    * saves the result into the target set and reloads the previous one.
    */
   class DetailSetStateStack
   {
      /**
       * Flags decided in the constructor: batch mode, whether no swap is needed, and whether the
       * filter values hold any values.
       */
      boolean isBatchModeWork;
      boolean isForCurrentDtlSet;
      boolean hasValidRowFilter;
      Object[] rowFilterValues;
      DetailSet currDtlSet;
      DetailSet targetDtlSet;

      private void initFlags()
      {
         isBatchModeWork = false;
         isForCurrentDtlSet = true;
         hasValidRowFilter = false;
      }

      DetailSetStateStack(Object[] pRowFilterValues)
      {
         initFlags();
         isBatchModeWork = isBatchModeWork();
         currDtlSet = getCurrentDetailSet();
         rowFilterValues = pRowFilterValues;
         // In batch mode with a current set, a swap is assumed. Filters then pick the target.
         // Filters with no values fall back to a current set that has no filters, and a target
         // equal to the current set needs no swap.
         if (isBatchModeWork)
         { 
            if (currDtlSet != null)
            {
                isForCurrentDtlSet = false;
            }
            if (rowFilterValues != null)
            {
               RowFilterKey filterObj = new RowFilterKey(rowFilterValues);

               if (!filterObj.isNull())
               {
                   hasValidRowFilter = true;
               }
               targetDtlSet = getDetailSetByRowFilterValues(rowFilterValues);
               if (!hasValidRowFilter && targetDtlSet == null && currDtlSet != null && (currDtlSet.getRowFilterValues() == null))
               {
                  targetDtlSet = currDtlSet;
               }
               if (targetDtlSet == currDtlSet)
               {
                   isForCurrentDtlSet = true;
               }
            }
         }
         // Without a target set, the iterator works on a fresh empty list, so the processed rows
         // do not land in the current set.
         if (!isForCurrentDtlSet)
         {
            if (currDtlSet != null)
            {
               currDtlSet.setIteratorState(getCliIteratorState());
               currDtlSet.setRows(dataRows);
               currDtlSet.setRowHandles(getRowHandles());
            }
            if (targetDtlSet != null)
            {
               setDataRows(targetDtlSet.getRows(), targetDtlSet.getRowHandles(), targetDtlSet.getEventSeqId(), targetDtlSet.getCliIteratorState(), false);
            }
            else
            {
               setDataRows(new ArrayList(4), null, mRangeRefreshedSeqId, null, false);
            }
         }
      }

      void restore()
      {
         // Nothing happens if no swap took place in the constructor.
         if (!isForCurrentDtlSet)
         {
            if (targetDtlSet != null)
            {
               // Copy over the state.
               targetDtlSet.setIteratorState(getCliIteratorState());
            }
            if (currDtlSet != null)
            {
               setDataRows(currDtlSet.getRows(), currDtlSet.getRowHandles(), currDtlSet.getEventSeqId(), currDtlSet.getCliIteratorState(), false);
            }
         }
      }
   }
}
