/*
 * Exception with a fixed message code whose one parameter is the view object name.
 */
package oracle.jbo;

/**
 * Raised on an attempt to change a read-only view object.
 */
public class ReadOnlyViewObjectException extends JboException
{
  public ReadOnlyViewObjectException(String voName)
  {
    super(CSMessageBundle.class, "25016", new Object[] { voName });
  }
}
