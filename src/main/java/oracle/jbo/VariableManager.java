/*
 * Contract for defining, removing and finding variables. The lookups search this manager and then
 * the managers it inherits from, while addVariable and removeVariable act on this manager alone;
 * findVariable differs from lookupVariable only in throwing where the other returns null.
 */
package oracle.jbo;

/**
 * Defines variables. A manager also sees the variables of the managers it inherits from.
 */
public interface VariableManager
{
  VariableManagerOwner getVarMgrOwner();

  /**
   * Defines a new variable in this manager.
   */
  Variable addVariable(String name);

  /**
   * Removes a variable defined in this manager.
   */
  void removeVariable(String name);

  /**
   * Returns the named variable, from this manager or an inherited one, or null.
   */
  Variable lookupVariable(String name);

  /**
   * Returns the named variable, from this manager or an inherited one, throwing NoDefException
   * when there is none.
   */
  Variable findVariable(String name);

  /**
   * Returns the variables of a kind, this manager's first, then the inherited ones.
   */
  Variable[] getVariablesOfKind(String kind);
}
