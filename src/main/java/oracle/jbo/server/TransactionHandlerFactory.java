/*
 * Returns a new handler on every call, either the local JDBC kind or the JTA kind; nothing is
 * cached.
 */
package oracle.jbo.server;

/**
 * Creates the transaction handlers of a session's transactions.
 */
public class TransactionHandlerFactory
{
  public TransactionHandler createTransactionHandler()
  {
    return new TransactionHandler();
  }

  public JTATransactionHandler createJTATransactionHandler()
  {
    return new JTATransactionHandler();
  }
}
