// Stand-in for the metadata-store exception oracle.mds.exception.MDSException: a failure of the
// metadata store, with its message.
package oracle.mds.exception;

public class MDSException extends Exception
{
  public MDSException(String message)
  {
    super(message);
  }

  public MDSException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public String getErrorMessage()
  {
    return getMessage();
  }
}
