/*
 * Declares the transaction services server components rely on. Besides the base Transaction, it
 * adds registration of commit/rollback listeners and post listeners, each with add, add-no-check
 * and remove methods, and explicit posting of changes. It also gives prepared statements with a
 * prefetch row count, the SQL builder, and the locking, validation and exception-bundling
 * settings.
 */
package oracle.jbo.server;

import java.sql.PreparedStatement;

import oracle.jbo.Transaction;

/**
 * The database transaction of a root application module as the server components see it: the
 * listeners of its commit, rollback and post, its statements and its settings. DBTransactionImpl
 * is the connected transaction; NullDBTransactionImpl stands in until the module connects. It
 * holds the post listeners and the entities waiting for validation of the top-level entities
 * (TransactionManager, ValidationManager).
 */
public interface DBTransaction extends Transaction, TransactionManager, ValidationManager
{
  void addTransactionListener(TransactionListener listener);

  void addTransactionListenerNoCheck(TransactionListener listener);

  void removeTransactionListener(TransactionListener listener);

  void addTransactionPostListener(TransactionPostListener listener);

  void addTransactionPostListenerNoCheck(TransactionPostListener listener);

  void removeTransactionPostListener(TransactionPostListener listener);

  void postChanges();

  /**
   * noRowsPrefetch is the number of rows to prefetch for statements created this way.
   */
  PreparedStatement createPreparedStatement(String str, int noRowsPrefetch);

  SQLBuilder getSQLBuilder();

  int getLockingMode();

  int getValidationThreshold();

  boolean isBundledExceptionMode();

  boolean isTrackNewAndModifiedRowsOnly();
}
