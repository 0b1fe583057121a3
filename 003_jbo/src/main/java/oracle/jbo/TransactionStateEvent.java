package oracle.jbo;

import java.util.EventObject;

/**
 * A transaction was committed (event type 1) or rolled back (event type 0).
 */
public class TransactionStateEvent extends EventObject
{
  private int mEventType;
  private boolean mCacheCleared;

  /**
   * @param cacheCleared whether the caches were cleared at the end of the transaction
   */
  public TransactionStateEvent(Object source, int eventType, boolean cacheCleared)
  {
    super(source);
    mEventType = eventType;
    mCacheCleared = cacheCleared;
  }

  public int getEventType()
  {
    return mEventType;
  }

  public boolean isCacheCleared()
  {
    return mCacheCleared;
  }
}
