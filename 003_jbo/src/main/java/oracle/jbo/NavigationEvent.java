package oracle.jbo;

/**
 * The current row of an iterator moved from one row to another.
 */
public class NavigationEvent extends JboEvent
{
  private Row mPrevious;
  private Row mRow;

  public NavigationEvent(Object source, Row previous, Row row)
  {
    super(source);
    mPrevious = previous;
    mRow = row;
  }

  /**
   * The new current row.
   */
  public Row getRow()
  {
    return mRow;
  }

  public Row getPrevious()
  {
    return mPrevious;
  }
}
