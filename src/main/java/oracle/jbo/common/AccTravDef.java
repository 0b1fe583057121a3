/*
 * Describes which accessors to follow from a row: findMatch picks a qualifier for each row, and
 * the row count limit and all-levels flag bound the traversal.
 */
package oracle.jbo.common;

import oracle.jbo.Row;

/**
 * An accessor traversal definition: the qualifiers that choose which accessors of a row are
 * traversed, whether it applies at all levels, and the row count limit.
 */
public interface AccTravDef extends java.io.Serializable
{
  void setAllLevels(boolean allLevels);

  /**
   * The qualifier that applies to the row, or null.
   */
  AccTravQualifier findMatch(Row row);

  AccTravQualifier[] getAccTravQualifiers();

  int getAccTravLimit();
}
