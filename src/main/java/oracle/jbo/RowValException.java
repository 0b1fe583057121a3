/*
 * Builds a row-level validation failure from a bundle entry, then attaches the per-attribute
 * failures through AttrValException.addAll, which the bundled flag steers.
 */
package oracle.jbo;

import com.sun.java.util.collections.ArrayList;

/**
 * Raised when a row fails validation: the message parameters are the row's object name
 * and key, the failures are its peer exceptions.
 */
public class RowValException extends ValidationException
{
  public RowValException(Class bundleClass, String errorCode, String objName, Key key,
                         ArrayList exceptions, boolean bundled)
  {
    // Parameter order is object name, then key; TooManyObjectsException passes its two values the
    // other way round.
    super(bundleClass, errorCode, new Object[] { objName, key });
    AttrValException.addAll(this, exceptions, bundled);
  }
}
