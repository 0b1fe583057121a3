package oracle.jbo;

import com.sun.java.util.collections.ArrayList;

/**
 * Raised when a validation fails; its peer exceptions are the failures it bundles.
 */
public class ValidationException extends JboException
{
  public ValidationException(Class bundleClass, String errorCode, Object[] params)
  {
    super(bundleClass, errorCode, params);
  }

  /**
   * Throws a ValidationException whose peer exceptions are the given ones.
   */
  public static void raise(Class bundleClass, String errorCode, Object[] params, ArrayList exceptions)
  {
    ValidationException ve = new ValidationException(bundleClass, errorCode, params);
    if (exceptions != null)
    {
      ve.setExceptions((Throwable[])exceptions.toArray(new Throwable[exceptions.size()]));
    }
    throw ve;
  }
}
