/*
 * Named variable with a kind, extended data and default value, all plain settable fields, linked
 * back to the manager that created it.
 */
package oracle.jbo.common;

import java.io.Serializable;

import oracle.jbo.Variable;
import oracle.jbo.VariableManager;

/**
 * A variable as defined by VariableValueManagerImpl.addVariable.
 */
public class VariableImpl implements Variable, Serializable
{
  private String mName;
  /**
   * Transient: a deserialized copy has a null manager, so getVariableManager returns null for it.
   */
  private transient VariableManager mManager;
  private String mKind;
  private Object mExtendedData;
  /**
   * The manager's getVariableValue returns this when no level has a value set for the variable.
   */
  private Object mDefaultValue;

  public VariableImpl(String name, VariableManager manager)
  {
    mName = name;
    mManager = manager;
  }

  public String getName()
  {
    return mName;
  }

  public VariableManager getVariableManager()
  {
    return mManager;
  }

  public String getVariableKind()
  {
    return mKind;
  }

  public void setVariableKind(String kind)
  {
    mKind = kind;
  }

  public Object getExtendedData()
  {
    return mExtendedData;
  }

  public void setExtendedData(Object data)
  {
    mExtendedData = data;
  }

  public Object getDefaultValue()
  {
    return mDefaultValue;
  }

  public void setDefaultValue(Object value)
  {
    mDefaultValue = value;
  }
}
