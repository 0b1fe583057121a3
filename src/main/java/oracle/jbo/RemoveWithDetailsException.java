/*
 * Exception with a fixed message code and no message parameters.
 */
package oracle.jbo;

/**
 * Raised when a parent entity is removed while it still has child entities.
 */
public class RemoveWithDetailsException extends JboException
{
  public RemoveWithDetailsException()
  {
    super(CSMessageBundle.class, "26019", null);
  }
}
