/*
 * Puts the entity name and the removed row's key into a fixed message.
 */
package oracle.jbo;

/**
 * Raised on access to an entity that was removed.
 */
public class DeadEntityAccessException extends JboException
{
  public DeadEntityAccessException(String entityName, Key key)
  {
    super(CSMessageBundle.class, "27101", new Object[] { entityName, key });
  }
}
