/*
 * Callback pair for TransactionStateEvent; the client module calls doneCommit or doneRollback on
 * each listener registered with it.
 */
package oracle.jbo;

import java.util.EventListener;

/**
 * Hears when a transaction is committed or rolled back.
 */
public interface TransactionStateListener extends EventListener
{
  void doneCommit(TransactionStateEvent event);

  void doneRollback(TransactionStateEvent event);
}
