/*
 * Exception for a duplicate object whose message reports the object type, wrapped in an
 * ObjectType, and the name.
 */
package oracle.jbo;

/**
 * Raised when an object of the given type and name already exists.
 */
public class NameClashException extends JboException
{
  public NameClashException(int objType, String name)
  {
    super(CSMessageBundle.class, "25001", new Object[] { new ObjectType(objType), name });
  }
}
