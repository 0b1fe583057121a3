/*
 * Puts the localized object type and the rejected object name into a fixed message.
 */
package oracle.jbo;

/**
 * Raised for an invalid object name of the given object type.
 */
public class InvalidObjNameException extends JboException
{
  public InvalidObjNameException(int objType, String name)
  {
    super(CSMessageBundle.class, "25005", new Object[] { new ObjectType(objType), name });
  }
}
