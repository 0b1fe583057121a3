/*
 * Passes message code "05001", with the type name as its only argument.
 */
package oracle.ord.im;

/**
 * Raised for an attribute type that is not one of the image domains.
 */
public class NotOrdDomainException extends OrdJboException
{
  public NotOrdDomainException(String typeName)
  {
    super("05001", new Object[] { typeName });
  }
}
