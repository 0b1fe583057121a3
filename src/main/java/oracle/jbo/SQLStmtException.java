/*
 * Wraps a failed SQL statement: the statement text fills the message's single parameter, and the
 * underlying exception, when there is one, is added as a detail.
 */
package oracle.jbo;

/**
 * Raised when a SQL statement fails; the message parameter is the statement, the cause
 * is its detail.
 */
public class SQLStmtException extends JboException
{
  public SQLStmtException(Class bundleClass, String errorCode, String statement, Exception cause)
  {
    super(bundleClass, errorCode, new Object[] { statement });
    // A null cause is skipped, so no detail is added.
    if (cause != null)
    {
      addToDetails(cause);
    }
  }
}
