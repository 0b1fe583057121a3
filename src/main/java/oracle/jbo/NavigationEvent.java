/*
 * Event that carries its source and the row that became current after navigation, and getRow
 * returns that row.
 */
package oracle.jbo;

/**
 * The current row of an iterator moved from one row to another.
 */
public class NavigationEvent extends JboEvent
{
  private Row mRow;

  public NavigationEvent(Object source, Row previous, Row row)
  {
    super(source);
    mRow = row;
  }

  /**
   * The new current row.
   */
  public Row getRow()
  {
    return mRow;
  }
}
