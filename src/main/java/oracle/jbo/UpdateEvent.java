/*
 * Event for a changed row: it keeps the row and the indices of its changed attributes, and
 * getChangedAttrIndices returns the very array it was given, so a listener that writes into it
 * changes the event for the others.
 */
package oracle.jbo;

/**
 * Attributes of a row of a row set changed.
 */
public class UpdateEvent extends JboEvent
{
  private Row mRow;
  private int[] mChangedAttrIndices;

  /**
   * @param rangeIndex the index of the row in the range, or -1 when it is outside the range
   * @param changedAttrIndices the indices of the changed attributes
   */
  public UpdateEvent(Object source, Row row, int rangeIndex, int[] changedAttrIndices)
  {
    super(source);
    mRow = row;
    mChangedAttrIndices = changedAttrIndices;
  }

  public Row getRow()
  {
    return mRow;
  }

  public int[] getChangedAttrIndices()
  {
    return mChangedAttrIndices;
  }
}
