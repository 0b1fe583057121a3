/*
 * Reports an iterator's new current row under the fixed operation 4099 with a null name. It
 * carries the absolute index, the range-relative index and the slot together, along with the row
 * filter values.
 */
package oracle.jbo.common;

/**
 * The new current position of an iterator: its absolute row index, the index within the range
 * (-1 outside the range) and the slot.
 */
public class SvcMsgResponseNavig extends SvcMsgResponse
{
  private int mTargetId;
  private int mAbsRowIndex;
  private int mRangeRowIndex;
  private int mCurrentRowSlot;
  /**
   * Stored as passed; the getter returns this same array.
   */
  private Object[] mRowFilterValues;

  public SvcMsgResponseNavig(int targetId, int absRowIndex, int rangeRowIndex, int currentRowSlot,
                             Object[] rowFilterValues)
  {
    super(4099, null);
    mTargetId = targetId;
    mAbsRowIndex = absRowIndex;
    // -1 when the new current row lies outside the range, so in that case only the absolute index
    // locates it.
    mRangeRowIndex = rangeRowIndex;
    mCurrentRowSlot = currentRowSlot;
    mRowFilterValues = rowFilterValues;
  }

  public int getTargetId()
  {
    return mTargetId;
  }

  public int getAbsRowIndex()
  {
    return mAbsRowIndex;
  }

  public int getRangeRowIndex()
  {
    return mRangeRowIndex;
  }

  public int getCurrentRowSlot()
  {
    return mCurrentRowSlot;
  }

  public Object[] getRowFilterValues()
  {
    return mRowFilterValues;
  }
}
