/*
 * Holds the rejected value alongside the message parameters built from the constructor arguments.
 * Once setRowKey is called, it also holds the key of the failing row.
 */
package oracle.jbo;

import com.sun.java.util.collections.ArrayList;

/**
 * Raised when the value of an attribute fails validation. The message parameters are the
 * object type, the object name, the attribute name and the value.
 */
public class AttrValException extends ValidationException
{
  private Object mValue;
  private Key mEntityKey;

  public AttrValException(int objType, Class bundleClass, String errorCode, String objName, String attrName)
  {
    this(objType, bundleClass, errorCode, objName, attrName, null);
  }

  AttrValException(int objType, Class bundleClass, String errorCode, String objName, String attrName,
                   Object value)
  {
    // The type code is wrapped in ObjectType so the message shows its localized name; code 221,
    // for example, resolves through bundle id 01221.
    super(bundleClass, errorCode, new Object[] { new ObjectType(objType), objName, attrName, value });
    mValue = value;
  }

  /**
   * @param exceptions the failures of the value, kept as peer exceptions when bundled, else as
   *   details.
   */
  public AttrValException(Class bundleClass, String errorCode, String objName, String attrName,
                          Object value, ArrayList exceptions, boolean bundled)
  {
    // This constructor leaves the object-type parameter null, so that slot of the message gets no
    // type name.
    super(bundleClass, errorCode, new Object[] { null, objName, attrName, value });
    mValue = value;
    addAll(this, exceptions, bundled);
  }

  /**
   * Shared with BatchDMLException. A null list adds nothing, and each element is cast to
   * Throwable, so a list holding any other type throws ClassCastException.
   */
  static void addAll(JboException ex, ArrayList exceptions, boolean bundled)
  {
    for (int i = 0; exceptions != null && i < exceptions.size(); i++)
    {
      if (bundled)
      {
        ex.addToExceptions((Throwable)exceptions.get(i));
      }
      else
      {
        ex.addToDetails((Throwable)exceptions.get(i));
      }
    }
  }

  public Object getAttrValue()
  {
    return mValue;
  }

  /**
   * Records the key of the row whose attribute failed; the object type is that of the row.
   */
  public void setRowKey(int objType, Key key)
  {
    mEntityKey = key;
  }

  public Key getEntityKey()
  {
    return mEntityKey;
  }
}
