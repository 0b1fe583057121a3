/*
 * Carries a block of an iterator's range rows to the other side. It also carries the range window
 * (start, start before the event, size and row count) and flags telling whether the range is at
 * the top or bottom and whether it was refreshed or reset. The constructor sets every value once
 * and the getters expose them; arrays are kept as passed.
 */
package oracle.jbo.common;

import oracle.svcmsg.DataRow;

/**
 * The rows of an iterator's range after a range refresh (4097) or a scroll (4098). For a range
 * refresh the range start before the event is 0 when the row set has been executed, else -1.
 */
public class SvcMsgResponseRowEvent extends SvcMsgResponse
{
  private int mTargetId;
  private int mSeqId;
  private int mRangeStart;
  /**
   * Together with mRangeStart this gives the range position before and after the event; for
   * example 0 before and 10 after for a window moved ten rows down.
   */
  private int mRangeStartBefore;
  private int mRangeSize;
  /**
   * Held separately from mRangeSize, so the number of rows actually sent is carried apart from the
   * size the range is set to.
   */
  private int mRowCountInRange;
  private DataRow[] mRows;
  private boolean mRangeAtBottom;
  private boolean mRangeAtTop;
  private boolean mRangeRefreshed;
  private boolean mRangeReset;
  private Object[] mRowFilterValues;
  /**
   * Stored as passed; the getter returns this same array.
   */
  private int[] mMasterRowHandles;

  public SvcMsgResponseRowEvent(int operation, int targetId, int seqId, int rangeStart,
                                int rangeStartBefore, int rangeSize, int rowCountInRange,
                                DataRow[] rows, boolean rangeAtBottom, boolean rangeAtTop,
                                boolean rangeRefreshed, boolean rangeReset,
                                Object[] rowFilterValues, int[] masterRowHandles)
  {
    // Row events have no name; the operation code alone (4097 or 4098) tells the kind.
    super(operation, null);
    mTargetId = targetId;
    mSeqId = seqId;
    mRangeStart = rangeStart;
    mRangeStartBefore = rangeStartBefore;
    mRangeSize = rangeSize;
    mRowCountInRange = rowCountInRange;
    mRows = rows;
    mRangeAtBottom = rangeAtBottom;
    mRangeAtTop = rangeAtTop;
    mRangeRefreshed = rangeRefreshed;
    mRangeReset = rangeReset;
    mRowFilterValues = rowFilterValues;
    mMasterRowHandles = masterRowHandles;
  }

  public int getTargetId()
  {
    return mTargetId;
  }

  public int getSeqId()
  {
    return mSeqId;
  }

  public int getRangeStart()
  {
    return mRangeStart;
  }

  public int getRangeStartBefore()
  {
    return mRangeStartBefore;
  }

  public int getRangeSize()
  {
    return mRangeSize;
  }

  public int getRowCountInRange()
  {
    return mRowCountInRange;
  }

  public DataRow[] getRows()
  {
    return mRows;
  }

  public boolean isRangeAtBottom()
  {
    return mRangeAtBottom;
  }

  public boolean isRangeAtTop()
  {
    return mRangeAtTop;
  }

  public boolean isRangeRefreshed()
  {
    return mRangeRefreshed;
  }

  public boolean isRangeReset()
  {
    return mRangeReset;
  }

  public Object[] getRowFilterValues()
  {
    return mRowFilterValues;
  }

  public int[] getMasterRowHandles()
  {
    return mMasterRowHandles;
  }
}
