/*
 * Delivers the removed row and the index it had to a row set's listeners, with the source passed
 * on to JboEvent. Because the row is gone, that index now marks where it used to be, so use the
 * stored row to identify what was removed.
 */
package oracle.jbo;

/**
 * A row was removed from a row set.
 */
public class DeleteEvent extends JboEvent
{
  private Row mRow;
  private int mRowIndex;

  /**
   * @param rowIndex the index the row had in the row set
   * @param oldSize the range size before the removal
   * @param newSize the range size after the removal
   * @param rangeFit whether the range was adjusted to the removal
   */
  public DeleteEvent(Object source, Row row, int rowIndex, int oldSize, int newSize,
                     boolean rangeFit)
  {
    super(source);
    mRow = row;
    mRowIndex = rowIndex;
  }

  public int getRowIndex()
  {
    return mRowIndex;
  }

  public Row getRow()
  {
    return mRow;
  }
}
