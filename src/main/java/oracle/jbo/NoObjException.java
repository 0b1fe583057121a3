/*
 * Exception for a missing object, built either from a type and a name or from any bundle, code and
 * parameters.
 */
package oracle.jbo;

/**
 * Raised when an object is not found.
 */
public class NoObjException extends JboException
{
  public NoObjException(int objType, String name)
  {
    super(CSMessageBundle.class, "25003", new Object[] { new ObjectType(objType), name });
  }

  /**
   * Lets callers pick their own message bundle and code.
   */
  public NoObjException(Class bundleClass, String errorCode, Object[] params)
  {
    super(bundleClass, errorCode, params);
  }
}
