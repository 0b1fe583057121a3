/*
 * Keeps one cached group of detail rows together with what selects it: a set of master row handles
 * or a set of row filter values. Callers match a set with isForMasterRows or isForRowFilter and
 * find its rows by handle through findRowByHandle. They restore the saved iterator state from
 * getCliIteratorState. The event sequence id marks which module event the rows reflect, and it is
 * reset to 0 on activation.
 */
package oracle.jbo.client.remote;

import com.sun.java.util.collections.ArrayList;

import oracle.jbo.common.MasterRowHandles;
import oracle.jbo.common.SvcMsgIteratorState;
import oracle.jbo.common.WeakHashtable;

/**
 * The rows a detail iterator holds for one set of master rows (by their handles) or one set of
 * row filter values, with the iterator state it had when it last showed them. The iterator swaps
 * detail sets in and out as its masters navigate.
 */
class DetailSet
{
  private MasterRowHandles mMasterRowHandles;
  private Object[] mRowFilterValues;
  private ArrayList mRows;
  /**
   * Handle-to-row table that findRowByHandle tries before it scans mRows.
   */
  private WeakHashtable mRowHandles;
  private int mEventSeqId;
  /**
   * The estimated row count of the set; -1 when not known.
   */
  long mEstimatedRowCount;
  private SvcMsgIteratorState mIterState;

  DetailSet(MasterRowHandles masterRowHandles, Object[] rowFilterValues, ArrayList rows,
            int eventSeqId, long estimatedRowCount, RowSetIteratorImpl rsi,
            SvcMsgIteratorState iterState)
  {
    mMasterRowHandles = masterRowHandles;
    mRowFilterValues = rowFilterValues;
    mRows = rows;
    mEventSeqId = eventSeqId;
    mEstimatedRowCount = estimatedRowCount;
    mIterState = iterState;
    // With an iterator, the set takes whatever table that iterator returns from getRowHandles;
    // without one, it starts its own table with initial capacity 10.
    mRowHandles = (rsi != null) ? rsi.getRowHandles() : new WeakHashtable(10);
  }

  /**
   * Rebinds the set to new master handles and a new state while it keeps its rows, handle table,
   * event id and count.
   */
  void initialize(MasterRowHandles masterRowHandles, SvcMsgIteratorState iterState)
  {
    mMasterRowHandles = masterRowHandles;
    mIterState = iterState;
  }

  MasterRowHandles getMasterRowHandles()
  {
    return mMasterRowHandles;
  }

  void setMasterRowHandles(MasterRowHandles masterRowHandles)
  {
    mMasterRowHandles = masterRowHandles;
  }

  Object[] getRowFilterValues()
  {
    return mRowFilterValues;
  }

  void setRowFilterValues(Object[] rowFilterValues)
  {
    mRowFilterValues = rowFilterValues;
  }

  ArrayList getRows()
  {
    return mRows;
  }

  void setRows(ArrayList rows)
  {
    mRows = rows;
  }

  WeakHashtable getRowHandles()
  {
    return mRowHandles;
  }

  void setRowHandles(WeakHashtable rowHandles)
  {
    mRowHandles = rowHandles;
  }

  int getEventSeqId()
  {
    return mEventSeqId;
  }

  SvcMsgIteratorState getCliIteratorState()
  {
    return mIterState;
  }

  void setIteratorState(SvcMsgIteratorState iterState)
  {
    mIterState = iterState;
  }

  void setEstimatedRowCount(long estimatedRowCount)
  {
    mEstimatedRowCount = estimatedRowCount;
  }

  /**
   * Adjusts a known estimated row count; an unknown one stays unknown.
   */
  void adjustEstimatedRowCount(int diff)
  {
    // E.g. 12 with diff -1 becomes 11, while -1 stays -1 whatever the diff.
    if (mEstimatedRowCount >= 0)
    {
      mEstimatedRowCount += diff;
    }
  }

  /**
   * The handle table is tried first, then the row list is scanned comparing handles with equals; a
   * null handle or no match gives null.
   */
  RowImpl findRowByHandle(Object handle)
  {
    if (handle == null)
    {
      return null;
    }
    if (mRowHandles != null)
    {
      RowImpl row = (RowImpl)mRowHandles.get(handle);
      if (row != null)
      {
        return row;
      }
    }
    // The scan finds rows that are in the list but not in the table; null slots and a null list
    // are skipped.
    for (int i = 0; mRows != null && i < mRows.size(); i++)
    {
      RowImpl row = (RowImpl)mRows.get(i);
      if (row != null && handle.equals(row.getHandle()))
      {
        return row;
      }
    }
    return null;
  }

  boolean isForMasterRows(MasterRowHandles masterRowHandles)
  {
    // A null master-handle set matches only a null argument; otherwise MasterRowHandles.equals
    // decides.
    return (mMasterRowHandles == null) ? masterRowHandles == null
                                       : mMasterRowHandles.equals(masterRowHandles);
  }

  boolean isForRowFilter(Object[] rowFilterValues)
  {
    // Both arrays are wrapped in RowFilterKey, so the match is whatever RowFilterKey.equals
    // defines for them, including null arrays.
    return new RowFilterKey(mRowFilterValues).equals(new RowFilterKey(rowFilterValues));
  }

  /**
   * After activation the events of the new module are numbered from the start again.
   */
  void resetForActivation()
  {
    mEventSeqId = 0;
  }
}
