/*
 * Event that describes a refreshed range of an iterator: where the range starts, how many rows it
 * holds, the rows themselves and whether the whole row set was reset. Every value comes from the
 * constructor except the position-reset flag, which can be changed afterwards through setPosReset.
 * Listeners read the flag to decide whether details must be refreshed as well.
 */
package oracle.jbo;

/**
 * The rows in the range of an iterator were refreshed.
 */
public class RangeRefreshEvent extends JboEvent
{
  private int mRangeStart;
  private int mRowCount;
  private Row[] mRows;
  private boolean mReset;
  /**
   * Starts as true, so details are refreshed unless someone clears the flag.
   */
  private boolean mPosReset = true;

  /**
   * @param rangeStart the range start of the refreshed range
   * @param rowCount the number of rows in the range
   * @param rows the rows in the range
   * @param reset true when the whole row set was refreshed (re-executed or reset)
   */
  public RangeRefreshEvent(Object source, int rangeStart, int rowCount, Row[] rows, boolean reset)
  {
    this(source, rangeStart, rowCount, rows, reset, null);
  }

  /**
   * @param eligibleRows the rows the refresh was limited to, or null for all rows
   */
  public RangeRefreshEvent(Object source, int rangeStart, int rowCount, Row[] rows, boolean reset,
                           Row[] eligibleRows)
  {
    super(source);
    mRangeStart = rangeStart;
    mRowCount = rowCount;
    mRows = rows;
    mReset = reset;
  }

  public Row[] getAllRowsInRange()
  {
    // Returns the array given to the constructor, not a copy, so changes to it are seen by every
    // listener.
    return mRows;
  }

  public boolean isReset()
  {
    return mReset;
  }

  /**
   * Whether the current row position of the source was reset by the refresh. Details of the
   * source are refreshed only when it was.
   */
  public boolean isPosReset()
  {
    return mPosReset;
  }

  public void setPosReset(boolean posReset)
  {
    mPosReset = posReset;
  }

  public int getRangeStart()
  {
    return mRangeStart;
  }

  public int getRowCount()
  {
    return mRowCount;
  }
}
