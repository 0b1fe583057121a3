/*
 * Exception that reports message 05004, with the method name and the tier name as its two
 * arguments.
 */
package oracle.ord.im;

/**
 * Raised by a method that is not implemented on the tier it was called on.
 */
public class WrongTierException extends OrdJboException
{
  public WrongTierException(String methodName, String tierName)
  {
    super("05004", new Object[] { methodName, tierName });
  }
}
