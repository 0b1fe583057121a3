/*
 * Adds to the iterator base what a row set itself does. It reads properties from its own table and
 * delegates property refresh to its view object. A static routine copies where-clause variable
 * values from a variable manager into a row set.
 */
package oracle.jbo.common;

import java.util.Hashtable;

import oracle.jbo.RowSet;
import oracle.jbo.Variable;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewObject;

/**
 * Base of the row sets. A row set shares the properties of its view object.
 */
public abstract class RowSetHelper extends RowSetIteratorHelper
{
  public abstract ViewObject getViewObject();

  public abstract Hashtable getProperties();

  public Object getProperty(String name)
  {
    Hashtable props = getProperties();
    return (props != null) ? props.get(name) : null;
  }

  public Object refreshProperty(String name)
  {
    return getViewObject().refreshProperty(name);
  }

  /**
   * Gives the row set the values of the "where" variables of varMgr: a name the row set does not
   * know yet is defined as a named where-clause parameter, a known one gets the new value. With
   * clearOldParams, the row set's own "where" variables that varMgr does not have are set to null
   * first.
   */
  public static void updateNamedWhereParamValues(RowSet rs, VariableValueManager varMgr,
                                                 boolean clearOldParams)
  {
    // Example with clearOldParams: the row set has where variables A and B, and varMgr has B and
    // C. A is set to null, then B gets the value from varMgr and C is defined. A stays defined,
    // holding null.
    if (clearOldParams && rs.getVariableManager() != null)
    {
      Variable[] old = rs.getVariableManager().getVariablesOfKind("where");
      for (int i = 0; i < old.length; i++)
      {
        if (varMgr == null || varMgr.lookupVariable(old[i].getName()) == null)
        {
          rs.setNamedWhereClauseParam(old[i].getName(), null);
        }
      }
    }
    if (varMgr == null)
    {
      return;
    }
    Variable[] vars = varMgr.getVariablesOfKind("where");
    for (int i = 0; i < vars.length; i++)
    {
      String name = vars[i].getName();
      Object value = varMgr.getVariableValue(vars[i]);
      if (rs.ensureVariableManager().lookupVariable(name) == null)
      {
        // The variable's extended data becomes the int[] argument of the new parameter; any other
        // type fails the cast.
        rs.defineNamedWhereClauseParam(name, value, (int[])vars[i].getExtendedData());
      }
      else
      {
        rs.setNamedWhereClauseParam(name, value);
      }
    }
  }
}
