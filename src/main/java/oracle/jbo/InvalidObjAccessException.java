/*
 * Reports the object in a fixed message by its type, localized through ObjectType, and by its
 * name.
 */
package oracle.jbo;

/**
 * Raised for an invalid operation on an object of the given type and name.
 */
public class InvalidObjAccessException extends JboException
{
  public InvalidObjAccessException(int objType, String name)
  {
    super(CSMessageBundle.class, "25036", new Object[] { new ObjectType(objType), name });
  }
}
