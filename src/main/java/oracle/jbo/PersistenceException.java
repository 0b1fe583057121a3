/*
 * Exception that always uses CSMessageBundle, while callers choose the message code and
 * parameters.
 */
package oracle.jbo;

/**
 * Raised when definitions cannot be loaded or are not valid.
 */
public class PersistenceException extends JboException
{
  public PersistenceException(String errorCode, Object[] params)
  {
    super(CSMessageBundle.class, errorCode, params);
  }
}
