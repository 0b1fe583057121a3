/*
 * Contract for a named variable: the manager that defines it, a kind string, data specific to that
 * kind, and a default value. The default is what VariableValueManager falls back on when no
 * manager holds a value.
 */
package oracle.jbo;

/**
 * A named variable defined in a variable manager, such as a named where-clause parameter (kind
 * "where").
 */
public interface Variable
{
  String getName();

  /**
   * The manager that defines this variable.
   */
  VariableManager getVariableManager();

  String getVariableKind();

  void setVariableKind(String kind);

  /**
   * Data the kind attaches to the variable; for "where" variables, the int[] of the positional
   * parameters it fills.
   */
  Object getExtendedData();

  void setExtendedData(Object data);

  Object getDefaultValue();

  void setDefaultValue(Object value);
}
