/*
 * Five callbacks, each taking a TransactionEvent, plus isTransientTransactionListener, which the
 * transaction reads to order the listener and later drop it.
 */
package oracle.jbo.server;

/**
 * Told of the commit and rollback of a transaction, and of its own removal from the transaction.
 * Transient listeners are called before the others and leave the transaction when it ends.
 */
public interface TransactionListener
{
  void beforeCommit(TransactionEvent e);

  void afterCommit(TransactionEvent e);

  void beforeRollback(TransactionEvent e);

  void afterRollback(TransactionEvent e);

  void afterRemove(TransactionEvent e);

  boolean isTransientTransactionListener();
}
