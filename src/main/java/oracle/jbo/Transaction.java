/*
 * Minimal transaction contract: connect, commit, roll back, and register listeners that hear of
 * commits and rollbacks. The client module implements it on itself and returns itself from
 * getTransaction.
 */
package oracle.jbo;

import java.util.Properties;

/**
 * The database transaction of an application module.
 */
public interface Transaction
{
  /**
   * Connects to the database at the JDBC URL with the given connection properties.
   */
  void connect(String url, Properties info);

  void commit();

  void rollback();

  void addTransactionStateListener(TransactionStateListener listener);

  void removeTransactionStateListener(TransactionStateListener listener);
}
