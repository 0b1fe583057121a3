/*
 * Exception whose message names the missing definition's object type, its name and the owner that
 * was searched.
 */
package oracle.jbo;

/**
 * Raised when a definition of the given type and name is not found in its owner.
 */
public class NoDefException extends JboException
{
  public NoDefException(int objType, String name, String ownerName)
  {
    super(CSMessageBundle.class, "25058", new Object[] { new ObjectType(objType), name, ownerName });
  }
}
