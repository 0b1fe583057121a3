/*
 * Declares the state an image domain keeps, as read and write pairs for two flags: whether it is
 * connected to the database and whether it is registered with its transaction.
 */
package oracle.ord.im;

/**
 * The state an image domain keeps about its database connection and its registration as a
 * listener of the transaction.
 */
public interface OrdDomainState
{
  /**
   * Whether the domain is connected to the database, so that its database methods may run.
   */
  boolean isConnected();

  void setConnected(boolean value);

  /**
   * Removes the domain from the listeners of its transaction.
   */
  void removeListenerFromTransaction();

  /**
   * Whether the domain is registered as a listener of its transaction.
   */
  boolean isAddedToTransaction();

  /**
   * Sets the flag that isAddedToTransaction reports.
   */
  void setAddToTransactionState(boolean flag);
}
