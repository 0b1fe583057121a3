/*
 * Carries the failed value of an attribute set and can attach several causes to it, either as
 * peers or as details.
 */
package oracle.jbo;

/**
 * Raised when setting an attribute to a value fails.
 */
public class AttrSetValException extends AttrValException
{
  public AttrSetValException(int objType, Class bundleClass, String errorCode, String objName,
                             String attrName, Object value)
  {
    super(objType, bundleClass, errorCode, objName, attrName, value);
  }

  public AttrSetValException(int objType, Class bundleClass, String errorCode, String objName,
                             String attrName, Object value, Exception[] exceptions, boolean bundled)
  {
    this(objType, bundleClass, errorCode, objName, attrName, value);
    // A null array adds nothing. When bundled is true each cause is filed as a peer exception,
    // otherwise as a detail.
    for (int i = 0; exceptions != null && i < exceptions.length; i++)
    {
      if (bundled)
      {
        addToExceptions(exceptions[i]);
      }
      else
      {
        addToDetails(exceptions[i]);
      }
    }
  }
}
