/*
 * Exception with a fixed message and no parameters, so the constructor takes none.
 */
package oracle.jbo;

/**
 * Raised when the application module is not connected to a database.
 */
public class NotConnectedException extends JboException
{
  public NotConnectedException()
  {
    super(CSMessageBundle.class, "25200", null);
  }
}
