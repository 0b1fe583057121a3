/*
 * Exception whose message code depends on whether an entity row or a view row is gone, naming the
 * object and the key.
 */
package oracle.jbo;

/**
 * Raised when the row is no longer in the database.
 */
public class RowAlreadyDeletedException extends JboException
{
  public RowAlreadyDeletedException(boolean entityRow, String objName, Key key)
  {
    super(CSMessageBundle.class, entityRow ? "25019" : "25020", new Object[] { objName, key });
  }
}
