/*
 * Declares the metadata read from one attribute definition, with byte constants for the kind and
 * updateability values. The sample skips attributes of kind ATTR_ASSOCIATED_ROWITERATOR because
 * their values are row sets.
 */
package oracle.jbo;

/**
 * The definition of one attribute of a row: its name, index, kind, Java and SQL types and the
 * column it maps to.
 */
public interface AttributeDef
{
  /**
   * Attribute kinds: a column of the entity table (0), a SQL-calculated value (1), an accessor
   * returning a row (2), a transient value (3), a dynamic attribute added at run time (4), a
   * value derived from an entity (5), an accessor returning a row iterator (6).
   */
  byte ATTR_PERSISTENT = 0;
  byte ATTR_SQL_DERIVED = 1;
  byte ATTR_ASSOCIATED_ROW = 2;
  byte ATTR_TRANSIENT = 3;
  byte ATTR_DYNAMIC = 4;
  byte ATTR_ENTITY_DERIVED = 5;
  byte ATTR_ASSOCIATED_ROWITERATOR = 6;

  /**
   * Updateable flags: never updateable (0), updateable only while the row is new (1), always
   * updateable (2).
   */
  byte READONLY = 0;
  byte UPDATEABLE_WHILE_NEW = 1;
  byte UPDATEABLE = 2;

  String getName();

  int getIndex();

  /**
   * Compared against the ATTR_ constants; the sample uses it to leave accessor attributes out of
   * the printed rows.
   */
  byte getAttributeKind();

  Class getJavaType();

  int getSQLType();

  String getColumnName();

  String getColumnNameForQuery();

  byte getUpdateableFlag();

  boolean isPrimaryKey();

  boolean isMandatory();

  boolean isQueriable();

  boolean isSelected();

  int getPrecision();

  int getScale();

  /**
   * The element type of an array attribute, or null.
   */
  Class getElemType();

  int getElemSQLType();

  Object getProperty(String name);
}
