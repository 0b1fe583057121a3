/*
 * Adds values to a variable manager. A value is resolved in three steps: this manager's own value,
 * then the inherited managers, then the variable's default value. Definitions and values are saved
 * to one string and restored from it, so passivation and activation must use the pair below
 * together.
 */
package oracle.jbo;

/**
 * A variable manager that also holds variable values. A value not set here comes from the
 * managers this one inherits from, else from the variable's default value.
 */
public interface VariableValueManager extends VariableManager
{
  Object getVariableValue(Variable var);

  Object getVariableValue(String name);

  /**
   * Returns the value as stored; when no manager holds one, the default value if useDefault is
   * set, else null.
   */
  Object getVariableValueRaw(Variable var, boolean useDefault);

  void setVariableValue(Variable var, Object value);

  /**
   * The definitions and values of this manager as a string, for passivation.
   */
  String getPassivatableVariables();

  /**
   * Restores definitions and values from a string made by getPassivatableVariables.
   */
  void activatePassivatedVariables(String passivated);
}
