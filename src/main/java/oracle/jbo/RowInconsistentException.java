/*
 * Exception whose single message parameter is the key of the row that changed.
 */
package oracle.jbo;

/**
 * Raised when another user changed the row since it was read.
 */
public class RowInconsistentException extends JboException
{
  public RowInconsistentException(Key key)
  {
    super(CSMessageBundle.class, "25014", new Object[] { key });
  }
}
