/*
 * Keeps properties in a Hashtable that is created on the first setProperty. Reads go through
 * getProperties, so a subclass may supply a different table.
 */
package oracle.jbo.common;

import java.util.Hashtable;

/**
 * Keeps the name/value properties of an object.
 */
public abstract class PropertiesHelper
{
  protected Hashtable mProperties;

  public Hashtable getProperties()
  {
    return mProperties;
  }

  public Object getProperty(String name)
  {
    Hashtable props = getProperties();
    return props == null ? null : props.get(name);
  }

  /**
   * Sets the property; a null value removes it.
   */
  public void setProperty(String name, Object value)
  {
    if (mProperties == null)
    {
      mProperties = new Hashtable();
    }
    // Hashtable rejects null values, so a null value becomes a removal instead of a put.
    if (value == null)
    {
      mProperties.remove(name);
    }
    else
    {
      mProperties.put(name, value);
    }
  }
}
