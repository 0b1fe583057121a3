/*
 * Holds a name, an optional parent and a property map that is created lazily. getFullName climbs
 * the parent chain. The map exists only once getPropertiesMap or setProperty has been called;
 * getProperty reads without creating it.
 */
package oracle.jbo.common;

import com.sun.java.util.collections.HashMap;

/**
 * An object with a name, a parent and a map of properties. Its full name is the parent's full
 * name and its own name, joined by a dot.
 */
public abstract class NamedObjectImpl
{
  protected String mName;
  protected NamedObjectImpl mParent;
  protected HashMap mProperties;

  public String getName()
  {
    return mName;
  }

  protected void setName(String name)
  {
    mName = name;
  }

  public NamedObjectImpl getParent()
  {
    return mParent;
  }

  protected void setParent(NamedObjectImpl parent)
  {
    mParent = parent;
  }

  public String getFullName()
  {
    // Example: a parent full name of "Dept" and the name "Emp" give "Dept.Emp"; a parent whose
    // full name is null leaves just "Emp".
    if (mParent == null || mParent.getFullName() == null)
    {
      return mName;
    }
    return mParent.getFullName() + "." + mName;
  }

  /**
   * The properties, created empty on first use.
   */
  public HashMap getPropertiesMap()
  {
    if (mProperties == null)
    {
      mProperties = new HashMap();
    }
    return mProperties;
  }

  public Object getProperty(String name)
  {
    return mProperties == null ? null : mProperties.get(name);
  }

  public void setProperty(String name, Object value)
  {
    getPropertiesMap().put(name, value);
  }
}
