/*
 * Exception whose message takes the object type, the owning object's name and the attribute name,
 * with the bundle and code chosen by the caller.
 */
package oracle.jbo;

/**
 * Raised on an attempt to set an attribute that is not updateable.
 */
public class ReadOnlyAttrException extends JboException
{
  public ReadOnlyAttrException(int objType, Class bundleClass, String errorCode, String objName, String attrName)
  {
    super(bundleClass, errorCode, new Object[] { new ObjectType(objType), objName, attrName });
  }
}
