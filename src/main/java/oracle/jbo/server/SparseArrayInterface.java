/*
 * Defines how a row's value store is read, written, tested and cleared by attribute index, plus
 * copy and dump. Implementations must keep an unset index distinct from one holding null.
 */
package oracle.jbo.server;

/**
 * Attribute values of a row by attribute index, where an index may hold no value at all
 * (not populated), which differs from holding null.
 */
public interface SparseArrayInterface
{
  Object get(int index);

  void set(int index, Object value);

  boolean isPopulated(int index);

  /**
   * Makes the index not populated.
   */
  void clear(int index);

  /**
   * Returns a copy of the values as a SparseArray.
   */
  SparseArray toSparseArray();

  String toString(int options);
}
