/*
 * Read access to the shape of a row. Attributes are reached by position, from 0 to
 * getAttributeCount() - 1, or by name, through three lookups that differ only in what a missing
 * name gives: an exception, null or -1.
 */
package oracle.jbo;

/**
 * The shape of a row: its attribute definitions, by index and by name.
 */
public interface StructureDef
{
  String getName();

  String getFullName();

  AttributeDef[] getAttributeDefs();

  int getAttributeCount();

  /**
   * Returns the named attribute definition, throwing NoDefException when there is none.
   */
  AttributeDef findAttributeDef(String name);

  /**
   * Returns the named attribute definition, or null when there is none.
   */
  AttributeDef lookupAttributeDef(String name);

  AttributeDef getAttributeDef(int index);

  /**
   * Returns the index of the named attribute, or -1 when there is none.
   */
  int getAttributeIndexOf(String name);
}
