/*
 * Besides postChanges, keeps two pieces of state that the transaction sets and reads back: whether
 * the listener has been posted to the database, and its post handle.
 */
package oracle.jbo.server;

/**
 * Posts its changes to the database when the transaction posts. Transient post listeners get a
 * handle from the transaction (-1 when they have none) and are posted before the others.
 */
public interface TransactionPostListener
{
  void postChanges(TransactionEvent e);

  boolean isTransientTransactionPostListener();

  void setPostedToDB(boolean posted);

  int getTransPostHandle();

  void setTransPostHandle(int handle);
}
