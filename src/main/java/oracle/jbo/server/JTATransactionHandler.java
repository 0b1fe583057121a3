/*
 * Overrides the connection hooks of TransactionHandler with empty bodies. Opening, committing and
 * rolling back through this handler therefore never touch the connection, and the global
 * transaction manages it.
 */
package oracle.jbo.server;

import java.sql.Connection;

/**
 * Handler for a connection taking part in a global (JTA) transaction: the transaction
 * coordinator, not this handler, decides autocommit and commits or rolls back the connection.
 */
public class JTATransactionHandler extends TransactionHandler
{
  public void handleOpen(Connection conn)
  {
  }

  public void handleCommit(Connection conn, boolean reserved)
  {
  }

  public void handleRollback(Connection conn, boolean reserved)
  {
  }

  /**
   * Would register the transaction to be told when the global transaction completes. This
   * runtime has no transaction coordinator to register with, so nothing is registered.
   */
  public void registerSynchronization(DBTransactionImpl txn)
  {
  }
}
