/*
 * Passes message code "05002", with the method name and then the object name as its arguments.
 */
package oracle.ord.im;

/**
 * Raised when a method of an image domain needs the database but the domain is not connected.
 */
public class NotConnectedException extends OrdJboException
{
  public NotConnectedException(String methodName, String objName)
  {
    super("05002", new Object[] { methodName, objName });
  }
}
