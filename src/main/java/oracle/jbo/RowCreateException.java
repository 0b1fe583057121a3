/*
 * Exception whose message code depends on entity row versus view row, and which keeps the failure
 * that caused it as a detail.
 */
package oracle.jbo;

/**
 * Raised when a new entity or view row cannot be created; the cause is its detail.
 */
public class RowCreateException extends JboException
{
  public RowCreateException(boolean entityRow, String objName, Exception cause)
  {
    super(CSMessageBundle.class, entityRow ? "25017" : "25018", new Object[] { objName });
    // A null cause adds no detail.
    if (cause != null)
    {
      addToDetails(cause);
    }
  }
}
