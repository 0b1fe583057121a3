/*
 * Either passes a caller's message through unchanged, or fills a fixed message with the method,
 * parameter, rejected value and reason, in that order.
 */
package oracle.jbo;

/**
 * Raised for an invalid parameter value.
 */
public class InvalidParamException extends JboException
{
  public InvalidParamException(Class bundleClass, String errorCode, Object[] params)
  {
    super(bundleClass, errorCode, params);
  }

  public InvalidParamException(String methodName, String paramName, Object value, String reason)
  {
    super(CSMessageBundle.class, "25006", new Object[] { methodName, paramName, value, reason });
  }
}
