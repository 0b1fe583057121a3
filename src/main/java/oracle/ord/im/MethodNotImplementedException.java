/*
 * Passes message code "05003", with the method name and then the class name as arguments.
 */
package oracle.ord.im;

/**
 * Raised by a method that the class does not support.
 */
public class MethodNotImplementedException extends OrdJboException
{
  public MethodNotImplementedException(String methodName, String className)
  {
    super("05003", new Object[] { methodName, className });
  }
}
