/*
 * Carries a CSMessageBundle message code with the class name, and the value when given, as
 * arguments, plus the failing exception as its first detail. A caller that knows which attribute
 * failed adds it with setAttrInfo after construction.
 */
package oracle.jbo.domain;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.JboException;

/**
 * Raised when a value cannot be converted to, or an object cannot be created of, an attribute's
 * type. The exception that caused it is its first detail.
 */
public class DataCreationException extends JboException
{
  static final long serialVersionUID = 2364188521389316752L;

  private int mObjType;
  private String mObjName;
  private String mAttrName;
  private Object mAttrValue;

  /**
   * No object of class className could be made from value (message 25009).
   */
  public DataCreationException(String className, Object value, Exception cause)
  {
    super(CSMessageBundle.class, "25009", new Object[] { className, value });
    // A null cause adds no detail; TypeFactory passes null when no conversion path exists at all.
    if (cause != null)
    {
      addToDetails(cause);
    }
  }

  /**
   * No object of class className could be made (message 25021).
   */
  public DataCreationException(String className, Exception cause)
  {
    super(CSMessageBundle.class, "25021", new Object[] { className });
    if (cause != null)
    {
      addToDetails(cause);
    }
  }

  /**
   * Records the attribute whose value failed: the owner's object type code and name, the
   * attribute name and the value.
   */
  public void setAttrInfo(int objType, String objName, String attrName, Object value)
  {
    // Each call replaces all four fields.
    mObjType = objType;
    mObjName = objName;
    mAttrName = attrName;
    mAttrValue = value;
  }
}
