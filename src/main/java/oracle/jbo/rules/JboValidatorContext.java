/*
 * Holds what a single attribute change offers its validators. They read the source's type code and
 * full name for messages and row keys, the attribute definition for its name, and the new value
 * they test.
 */
package oracle.jbo.rules;

import oracle.jbo.AttributeDef;

/**
 * What a validator is given: the object whose attribute is being set (its type code and full
 * name), the attribute, and the values before and after the change.
 */
public class JboValidatorContext
{
  /**
   * RulesBeanUtils passes this type code along with the row key when it gathers errors.
   */
  private int mSourceType;
  private String mSourceFullName;
  private AttributeDef mAttributeDef;
  private Object mNewValue;

  /**
   * @param sourceType the object type code of the source, as used in the messages
   * @param source the row whose attribute is set
   * @param sourceFullName the full name of the source's definition
   * @param attrDef the attribute being set
   * @param oldValue the value before the change
   * @param newValue the value to validate
   */
  public JboValidatorContext(int sourceType, Object source, String sourceFullName,
                             AttributeDef attrDef, Object oldValue, Object newValue)
  {
    mSourceType = sourceType;
    mSourceFullName = sourceFullName;
    mAttributeDef = attrDef;
    mNewValue = newValue;
  }

  public int getSourceType()
  {
    return mSourceType;
  }

  public String getSourceFullName()
  {
    return mSourceFullName;
  }

  public AttributeDef getAttributeDef()
  {
    return mAttributeDef;
  }

  public Object getNewValue()
  {
    return mNewValue;
  }
}
