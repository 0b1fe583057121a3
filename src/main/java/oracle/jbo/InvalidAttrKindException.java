/*
 * Names the offending attribute in a fixed message; no kind value is passed.
 */
package oracle.jbo;

/**
 * Raised when an attribute of a column has an invalid kind.
 */
public class InvalidAttrKindException extends JboException
{
  public InvalidAttrKindException(String attrName)
  {
    super(CSMessageBundle.class, "27016", new Object[] { attrName });
  }
}
