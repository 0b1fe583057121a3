/*
 * Delivers the inserted row and its index in the row set to listeners. The source is passed on to
 * JboEvent and from there to EventObject.
 */
package oracle.jbo;

/**
 * A row was inserted into a row set.
 */
public class InsertEvent extends JboEvent
{
  private Row mRow;
  private int mRowIndex;

  /**
   * @param rowIndex the index of the new row in the row set
   * @param oldSize the range size before the insert
   * @param newSize the range size after the insert
   */
  public InsertEvent(Object source, Row row, int rowIndex, int oldSize, int newSize)
  {
    super(source);
    mRow = row;
    mRowIndex = rowIndex;
  }

  public Row getRow()
  {
    return mRow;
  }

  public int getRowIndex()
  {
    return mRowIndex;
  }

}
