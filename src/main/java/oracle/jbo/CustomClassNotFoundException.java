/*
 * Puts the class name in the message and keeps the loading failure, when there is one, as a
 * detail.
 */
package oracle.jbo;

/**
 * Raised when a custom class cannot be found or loaded.
 */
public class CustomClassNotFoundException extends JboException
{
  public CustomClassNotFoundException(String className, Exception cause)
  {
    super(CSMessageBundle.class, "26022", new Object[] { className });
    if (cause != null)
    {
      addToDetails(cause);
    }
  }
}
