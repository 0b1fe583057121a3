/*
 * Fixed-code exception whose two message parameters are the key first, then the object name.
 */
package oracle.jbo;

/**
 * Raised when more than one object matches a primary key.
 */
public class TooManyObjectsException extends JboException
{
  public TooManyObjectsException(String objName, Key key)
  {
    super(CSMessageBundle.class, "25013", new Object[] { key, objName });
  }
}
