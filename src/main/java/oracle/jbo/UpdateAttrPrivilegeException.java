/*
 * Privilege failure whose message parameters are the object type, wrapped as an ObjectType built
 * from its int code, the object name and the attribute name, in that order.
 */
package oracle.jbo;

/**
 * Raised when the user lacks the privilege to update an attribute.
 */
public class UpdateAttrPrivilegeException extends JboException
{
  public UpdateAttrPrivilegeException(int objType, Class bundleClass, String errorCode, String objName, String attrName)
  {
    super(bundleClass, errorCode, new Object[] { new ObjectType(objType), objName, attrName });
  }
}
