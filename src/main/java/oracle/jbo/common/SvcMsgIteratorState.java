/*
 * Holds a snapshot of a client iterator's position and range, built whole in the constructor; only
 * the range start and the at-bottom flag can change later.
 */
package oracle.jbo.common;

import java.io.Serializable;

import oracle.jbo.Row;

/**
 * The state of a client iterator: executed flag, range start and size, current row index, slot
 * and row, whether the range is at the bottom or top (-1 unknown, 0 no, 1 yes) and the number of
 * rows removed since the last post.
 */
public class SvcMsgIteratorState implements Serializable
{
  private boolean mExecuted;
  private int mRangeStart;
  private int mRangeSize;
  private int mCurrentRowIndex;
  private int mCurrentRowSlot;
  /**
   * The field is transient, so the row is not serialized. After the state crosses tiers,
   * getCurrentRow returns null and only the index and slot describe the current row.
   */
  private transient Row mCurrentRow;
  /**
   * An int rather than a boolean, so that -1 can mean unknown. A test for at-bottom must check for
   * 1, since -1 is also nonzero.
   */
  private int mIsRangeAtBottom;
  private int mIsRangeAtTop;
  private int mRowsRemoved;

  public SvcMsgIteratorState(boolean executed, int rangeStart, int rangeSize, int currentRowIndex,
                             int currentRowSlot, Row currentRow, int isRangeAtBottom,
                             int isRangeAtTop, int rowsRemoved)
  {
    mExecuted = executed;
    mRangeStart = rangeStart;
    mRangeSize = rangeSize;
    mCurrentRowIndex = currentRowIndex;
    mCurrentRowSlot = currentRowSlot;
    mCurrentRow = currentRow;
    mIsRangeAtBottom = isRangeAtBottom;
    mIsRangeAtTop = isRangeAtTop;
    mRowsRemoved = rowsRemoved;
  }

  public boolean isExecuted()
  {
    return mExecuted;
  }

  public int getRangeStart()
  {
    return mRangeStart;
  }

  public void setRangeStart(int rangeStart)
  {
    mRangeStart = rangeStart;
  }

  public int getRangeSize()
  {
    return mRangeSize;
  }

  public int getCurrentRowIndex()
  {
    return mCurrentRowIndex;
  }

  public int getCurrentRowSlot()
  {
    return mCurrentRowSlot;
  }

  public Row getCurrentRow()
  {
    return mCurrentRow;
  }

  public int isRangeAtBottom()
  {
    return mIsRangeAtBottom;
  }

  public void setIsRangeAtBottom(int isRangeAtBottom)
  {
    mIsRangeAtBottom = isRangeAtBottom;
  }

  public int isRangeAtTop()
  {
    return mIsRangeAtTop;
  }

  public int getRowsRemoved()
  {
    return mRowsRemoved;
  }
}
