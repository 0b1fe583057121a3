/*
 * Event handed to TransactionStateListener; only the event type is kept and returned. The client
 * module fires it with type 1 after a commit and 0 after a rollback, passing false for
 * cacheCleared.
 */
package oracle.jbo;

import java.util.EventObject;

/**
 * A transaction was committed (event type 1) or rolled back (event type 0).
 */
public class TransactionStateEvent extends EventObject
{
  private int mEventType;

  /**
   * @param cacheCleared whether the caches were cleared at the end of the transaction
   */
  public TransactionStateEvent(Object source, int eventType, boolean cacheCleared)
  {
    super(source);
    mEventType = eventType;
  }

  public int getEventType()
  {
    return mEventType;
  }
}
