/*
 * Base validation exception plus static helpers that turn a list of collected failures into one
 * thrown exception. raise always ends by throwing, unless the list is empty and raiseIfEmpty is
 * false.
 */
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
    raise(bundleClass, errorCode, params, exceptions, true, true);
  }

  /**
   * Raises the given exceptions. In bundled mode they become the peer exceptions of a
   * ValidationException; otherwise the first of them is thrown as it is. With no exceptions, a
   * ValidationException is thrown only when raiseIfEmpty is set.
   */
  public static void raise(Class bundleClass, String errorCode, Object[] params, ArrayList exceptions,
                           boolean bundled, boolean raiseIfEmpty)
  {
    // A null list and an empty list are treated alike.
    boolean empty = exceptions == null || exceptions.size() == 0;
    if (empty && !raiseIfEmpty)
    {
      return;
    }
    // Unbundled mode rethrows the first failure only when it is unchecked; a checked first failure
    // falls through and is bundled as in bundled mode.
    if (!bundled && !empty && exceptions.get(0) instanceof RuntimeException)
    {
      throw (RuntimeException)exceptions.get(0);
    }
    // An empty list with raiseIfEmpty set reaches here and throws a ValidationException with no
    // peers.
    ValidationException ve = new ValidationException(bundleClass, errorCode, params);
    if (!empty)
    {
      // Example: a list of three failures becomes a three-element Throwable array of peers on the
      // one ValidationException thrown.
      ve.setExceptions((Throwable[])exceptions.toArray(new Throwable[exceptions.size()]));
    }
    throw ve;
  }
}
