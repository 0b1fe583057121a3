/*
 * Fills the caller's message id with two parameters: the entity name and the owner key.
 */
package oracle.jbo;

/**
 * Raised when the owning entity of a detail entity cannot be found or invalidated.
 */
public class InvalidOwnerException extends JboException
{
  public InvalidOwnerException(Class bundleClass, String errorCode, String entityName, Key key)
  {
    super(bundleClass, errorCode, new Object[] { entityName, key });
  }
}
