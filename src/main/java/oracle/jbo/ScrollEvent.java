/*
 * Event for a scrolled range; the rows now in view are not stored but read from the source
 * iterator when getAllRowsInRange is called.
 */
package oracle.jbo;

/**
 * The range of an iterator was scrolled; the event carries the range start before the scroll.
 */
public class ScrollEvent extends JboEvent
{

  public ScrollEvent(Object source, int oldRangeStart)
  {
    super(source);
  }

  /**
   * The rows now in the range of the scrolled iterator.
   */
  public Row[] getAllRowsInRange()
  {
    // The source must be a RowIterator, or the cast throws ClassCastException.
    return ((RowIterator)getSource()).getAllRowsInRange();
  }
}
