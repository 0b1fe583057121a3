/*
 * Exception whose one message parameter is the name of the iterator that lacked the row.
 */
package oracle.jbo;

/**
 * Raised when the requested row is not available in a row set iterator.
 */
public class RowNotAvailableException extends JboException
{
  public RowNotAvailableException(String iteratorName)
  {
    super(CSMessageBundle.class, "25046", new Object[] { iteratorName });
  }
}
