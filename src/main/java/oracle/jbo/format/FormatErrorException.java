/*
 * Wraps a formatting failure, passing the cause straight to JboException's constructor.
 */
package oracle.jbo.format;

import oracle.jbo.JboException;

/**
 * Raised when a value cannot be formatted; the cause is kept as a detail.
 */
public class FormatErrorException extends JboException
{
  public FormatErrorException(Exception cause)
  {
    super(cause);
  }
}
