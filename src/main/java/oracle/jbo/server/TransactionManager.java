/*
 * Lets a post listener be added and later removed again by passing the same listener object.
 */
package oracle.jbo.server;

/**
 * Holds the post listeners of an entity tree: the transaction, or a parent entity for its
 * composed children.
 */
public interface TransactionManager
{
  void addTransactionPostListenerNoCheck(TransactionPostListener listener);

  void removeTransactionPostListener(TransactionPostListener listener);
}
