/*
 * Event object for a reset or close of an iterator; the type code given at construction is kept as
 * it is and read back by getEventType.
 */
package oracle.jbo;

/**
 * An iterator was reset (event type 0) or closed (event type 1).
 */
public class RowSetManagementEvent extends JboEvent
{
  private int mEventType;

  public RowSetManagementEvent(Object source, int eventType)
  {
    super(source);
    mEventType = eventType;
  }

  public int getEventType()
  {
    return mEventType;
  }
}
