package oracle.jbo;

/**
 * An object that owns a variable manager (view objects, row sets and their iterators).
 */
public interface VariableManagerOwner
{
  /**
   * Returns the variable manager, or null when none was created yet.
   */
  VariableValueManager getVariableManager();

  /**
   * Tells whether this owner, or the owner it inherits variables from, has variables.
   */
  boolean hasVariables();

  /**
   * Returns the variable manager, creating it on first use.
   */
  VariableValueManager ensureVariableManager();
}
