/*
 * Passes the caller's bundle, message id and parameters straight to JboException.
 */
package oracle.jbo;

/**
 * Raised for an operation that is not valid in the current state.
 */
public class InvalidOperException extends JboException
{
  public InvalidOperException(Class bundleClass, String errorCode, Object[] params)
  {
    super(bundleClass, errorCode, params);
  }
}
