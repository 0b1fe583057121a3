/*
 * Keeps two parallel lists, names and values, that always share indexes. Setting a value by a new
 * name appends to both lists; setting it by a known name replaces the value in place.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;

import oracle.jbo.AttributeList;

/**
 * A list of attribute values by name, in the order the names were first set.
 */
public class AttributeListImpl implements AttributeList
{
  private ArrayList mNames;
  private ArrayList mValues;

  public AttributeListImpl()
  {
    // Starts with room for four entries.
    this(4);
  }

  public AttributeListImpl(int size)
  {
    mNames = new ArrayList(size);
    mValues = new ArrayList(size);
  }

  public Object getAttribute(int index)
  {
    return mValues.get(index);
  }

  public Object getAttribute(String name)
  {
    int index = getAttributeIndexOf(name);
    // An unknown name returns null, the same as a name whose value is null.
    return (index >= 0) ? mValues.get(index) : null;
  }

  public void setAttribute(int index, Object value)
  {
    // Replaces the value at an existing index only. It never adds, so an index past the end
    // throws.
    mValues.set(index, value);
  }

  /**
   * Replaces the value of a name already in the list, or adds the name at the end.
   */
  public void setAttribute(String name, Object value)
  {
    int index = getAttributeIndexOf(name);
    if (index >= 0)
    {
      mValues.set(index, value);
    }
    else
    {
      mNames.add(name);
      mValues.add(value);
    }
  }

  public int getAttributeCount()
  {
    return mNames.size();
  }

  public int getAttributeIndexOf(String name)
  {
    // A linear search by equals; -1 when the name is absent.
    return mNames.indexOf(name);
  }

  public String[] getAttributeNames()
  {
    return (String[])mNames.toArray(new String[mNames.size()]);
  }

  public Object[] getAttributeValues()
  {
    return mValues.toArray();
  }
}
