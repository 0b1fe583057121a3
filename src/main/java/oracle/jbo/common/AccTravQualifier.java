/*
 * Links a row test, isMatch, to the accessor invocations run on the rows it matches, within a
 * parent traversal definition.
 */
package oracle.jbo.common;

import oracle.jbo.Row;

/**
 * Chooses the rows it applies to, and the accessors invoked on them.
 */
public interface AccTravQualifier extends java.io.Serializable
{
  AccTravDef getParent();

  void setParent(AccTravDef parent);

  boolean isMatch(Row row);

  AccTravInvoke[] getAccTravInvokes();
}
