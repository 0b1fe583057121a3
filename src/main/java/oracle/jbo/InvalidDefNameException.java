/*
 * Puts the localized object type name and the rejected definition name into a fixed message.
 */
package oracle.jbo;

/**
 * Raised for an invalid definition name of the given object type.
 */
public class InvalidDefNameException extends JboException
{
  public InvalidDefNameException(int objType, String name)
  {
    super(CSMessageBundle.class, "25004", new Object[] { new ObjectType(objType), name });
  }
}
