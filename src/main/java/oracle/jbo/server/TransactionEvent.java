/*
 * Carries the transaction as the EventObject source and a separate, changeable object that
 * getSource returns instead.
 */
package oracle.jbo.server;

import java.util.EventObject;

/**
 * Passed to transaction and post listeners. Its source is the object on whose behalf the
 * listeners are called: the transaction itself, or the entity that starts a post.
 */
public class TransactionEvent extends EventObject
{
  // EntityImpl.postChanges sets this when it takes over an event as the top of a post.
  Object mSource;

  /**
   * @param txn the transaction the event belongs to
   * @param source the object the event is sent for
   */
  public TransactionEvent(DBTransaction txn, Object source)
  {
    // super stores txn in EventObject, but getSource is overridden to return mSource, so listeners
    // do not get the transaction from getSource.
    super(txn);
    mSource = source;
  }

  public Object getSource()
  {
    return mSource;
  }
}
