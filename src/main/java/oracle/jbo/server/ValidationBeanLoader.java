/*
 * One static helper that builds a ValidationException and throws it, so a call to it never returns
 * normally.
 */
package oracle.jbo.server;

import oracle.jbo.AttributeDef;
import oracle.jbo.Row;
import oracle.jbo.ValidationException;

/**
 * Reports the failure of a validation method of a row.
 */
public class ValidationBeanLoader
{
  /**
   * Throws a ValidationException whose message parameters are the row's definition name, the
   * row's key and the method that failed (and the attribute validated, when given); the cause is
   * kept in its details.
   * @param source the object whose validation method failed
   * @param attrDef the attribute validated, or null for the row
   */
  public static void raiseException(Class bundleClass, String errorCode, Object source,
                                    AttributeDef attrDef, Row row, String methodName,
                                    Exception cause)
  {
    // The message always gets four parameters, and the fourth is null when no attribute is given,
    // so message text must allow a null there. row must not be null, because its definition and
    // key are read first.
    ValidationException ex = new ValidationException(bundleClass, errorCode, new Object[] {
      row.getStructureDef().getFullName(), row.getKey(), methodName,
      (attrDef != null) ? attrDef.getName() : null });
    ex.addToDetails(cause);
    throw ex;
  }
}
