/*
 * Declares paired index and name access to a row's values, so callers can loop up to
 * getAttributeCount by index, as the sample does.
 */
package oracle.jbo;

/**
 * A list of attribute values, reachable by attribute index or by attribute name.
 */
public interface AttributeList
{
  Object getAttribute(int index);

  Object getAttribute(String name);

  void setAttribute(int index, Object value);

  void setAttribute(String name, Object value);

  int getAttributeCount();

  /**
   * Returns the index of the named attribute, or -1 when there is none.
   */
  int getAttributeIndexOf(String name);

  String[] getAttributeNames();

  Object[] getAttributeValues();
}
