/*
 * Keeps the variables and values of one owner and resolves names and values through an ordered
 * array of parent managers. A lookup checks the local definitions first, then each parent in array
 * order, and the first hit wins. Values are keyed by the Variable object itself, so a value
 * applies only to the exact instance that lookup finds. Local definitions and values can be
 * passivated into one string and restored later by activatePassivatedVariables, which recreates
 * missing definitions before it applies the values.
 */
package oracle.jbo.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import oracle.jbo.NoDefException;
import oracle.jbo.RowSet;
import oracle.jbo.Variable;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.VariableValueManager;

/**
 * Variables and values of one owner (a view object, row set or iterator), inheriting the
 * variables and values of its parent managers. A variable defined here hides a parent's variable
 * of the same name; a value set here hides the parents' values.
 */
public class VariableValueManagerImpl implements VariableValueManager
{
  private VariableManagerOwner mOwner;
  /**
   * May be null or hold null entries; every loop below checks for both.
   */
  private VariableValueManager[] mParents;
  /** Variables defined here, by name, in definition order. */
  private LinkedHashMap mVariables = new LinkedHashMap();
  /** Values set here, by variable. */
  private HashMap mValues = new HashMap();

  public VariableValueManagerImpl(VariableManagerOwner owner, VariableValueManager[] parents)
  {
    mOwner = owner;
    mParents = parents;
  }

  public VariableManagerOwner getVarMgrOwner()
  {
    return mOwner;
  }

  public Variable addVariable(String name)
  {
    Variable var = new VariableImpl(name, this);
    // Adding a name that already exists replaces the earlier Variable object and keeps the name's
    // place in the definition order.
    mVariables.put(name, var);
    return var;
  }

  public void removeVariable(String name)
  {
    // Removing the definition also drops its local value, and a parent's variable of the same name
    // becomes visible again through lookupVariable.
    Variable var = (Variable)mVariables.remove(name);
    if (var != null)
    {
      mValues.remove(var);
    }
  }

  public Variable lookupVariable(String name)
  {
    Variable var = (Variable)mVariables.get(name);
    // Stops at the first parent that knows the name, so earlier parents hide later ones; each
    // parent searches its own parents through its own lookupVariable.
    for (int i = 0; var == null && mParents != null && i < mParents.length; i++)
    {
      if (mParents[i] != null)
      {
        var = mParents[i].lookupVariable(name);
      }
    }
    return var;
  }

  public Variable findVariable(String name)
  {
    Variable var = lookupVariable(name);
    if (var == null)
    {
      // The exception is built with the variable name and the owner's name.
      throw new NoDefException(132, name, getOwnerName());
    }
    return var;
  }

  public Variable[] getVariablesOfKind(String kind)
  {
    ArrayList list = new ArrayList();
    collectVariablesOfKind(kind, list);
    // Local variables come first, then each parent's in parent order; a name defined at several
    // levels can appear more than once.
    return (Variable[])list.toArray(new Variable[list.size()]);
  }

  private void collectVariablesOfKind(String kind, ArrayList list)
  {
    for (Iterator it = mVariables.values().iterator(); it.hasNext(); )
    {
      Variable var = (Variable)it.next();
      // A null kind matches only variables whose kind is null.
      if (kind == null ? var.getVariableKind() == null : kind.equals(var.getVariableKind()))
      {
        list.add(var);
      }
    }
    for (int i = 0; mParents != null && i < mParents.length; i++)
    {
      // Parents of this class fill the same list directly; any other parent is asked through the
      // interface and its result is appended.
      if (mParents[i] instanceof VariableValueManagerImpl)
      {
        ((VariableValueManagerImpl)mParents[i]).collectVariablesOfKind(kind, list);
      }
      else if (mParents[i] != null)
      {
        Variable[] vars = mParents[i].getVariablesOfKind(kind);
        for (int j = 0; j < vars.length; j++)
        {
          list.add(vars[j]);
        }
      }
    }
  }

  public Object getVariableValue(Variable var)
  {
    // Falls back to the variable's default when no level has a value.
    return getVariableValueRaw(var, true);
  }

  public Object getVariableValue(String name)
  {
    return getVariableValue(findVariable(name));
  }

  public Object getVariableValueRaw(Variable var, boolean useDefault)
  {
    // Uses containsKey rather than get, so a value explicitly set to null here still hides the
    // parents' values and the default.
    if (mValues.containsKey(var))
    {
      return mValues.get(var);
    }
    for (int i = 0; mParents != null && i < mParents.length; i++)
    {
      // A parent is consulted only if its own lookup returns this very Variable object. For
      // example, if parent A defines its own variable of the same name that hides B's, A is
      // skipped when resolving B's variable.
      if (mParents[i] != null && mParents[i].lookupVariable(var.getName()) == var)
      {
        // Parents are asked without defaults, so a parent's default never hides a value set in a
        // later parent; a null here means not set, and the search moves on.
        Object value = mParents[i].getVariableValueRaw(var, false);
        if (value != null)
        {
          return value;
        }
      }
    }
    // Example: a variable defined in a parent with default 5 and no value at any level gives 5
    // from getVariableValue but null from getVariableValueRaw(var, false).
    return useDefault ? var.getDefaultValue() : null;
  }

  public void setVariableValue(Variable var, Object value)
  {
    // Goes through populateVariableValue, so a subclass that overrides it sees every value set,
    // including values restored by activatePassivatedVariables.
    populateVariableValue(var, value);
  }

  /**
   * Stores a value set through setVariableValue. Subclasses extend it to react to value changes.
   */
  protected void populateVariableValue(Variable var, Object value)
  {
    mValues.put(var, value);
  }

  /**
   * Passivates the variables defined here (name, kind, extended data and default value) and the
   * values set here, as hex digits of their serialized form. Returns null when there is nothing
   * to keep.
   */
  public String getPassivatableVariables()
  {
    // An empty manager passivates to null, which activatePassivatedVariables treats as nothing to
    // restore.
    if (mVariables.isEmpty() && mValues.isEmpty())
    {
      return null;
    }
    ArrayList defs = new ArrayList();
    for (Iterator it = mVariables.values().iterator(); it.hasNext(); )
    {
      Variable var = (Variable)it.next();
      // Each definition becomes an array {name, kind, extended data, default}, kept in definition
      // order.
      defs.add(new Object[] { var.getName(), var.getVariableKind(), var.getExtendedData(),
                              var.getDefaultValue() });
    }
    ArrayList values = new ArrayList();
    for (Iterator it = mValues.keySet().iterator(); it.hasNext(); )
    {
      Variable var = (Variable)it.next();
      // Values are stored by variable name, so activation can attach each one to whatever Variable
      // that name resolves to at that time, including a parent's.
      values.add(new Object[] { var.getName(), mValues.get(var) });
    }
    return RepConversion.serializeToString(new Object[] { defs, values });
  }

  public void activatePassivatedVariables(String passivated)
  {
    if (passivated == null || passivated.length() == 0)
    {
      return;
    }
    // The string must come from getPassivatableVariables: element 0 is the definitions list and
    // element 1 the values list.
    Object[] state = (Object[])RepConversion.deserializeFromString(passivated);
    ArrayList defs = (ArrayList)state[0];
    for (int i = 0; i < defs.size(); i++)
    {
      Object[] def = (Object[])defs.get(i);
      // An existing local definition is updated in place rather than replaced, so references
      // already held to it stay valid.
      Variable var = (Variable)mVariables.get(def[0]);
      if (var == null)
      {
        var = addVariable((String)def[0]);
      }
      var.setVariableKind((String)def[1]);
      var.setExtendedData(def[2]);
      var.setDefaultValue(def[3]);
    }
    ArrayList values = (ArrayList)state[1];
    for (int i = 0; i < values.size(); i++)
    {
      Object[] value = (Object[])values.get(i);
      // Values are restored only after all definitions, so findVariable can resolve names defined
      // in the same string; a name that no level defines throws NoDefException.
      setVariableValue(findVariable((String)value[0]), value[1]);
    }
  }

  private String getOwnerName()
  {
    // A row set owner is named by getName; any other owner, or null, by String.valueOf.
    return (mOwner instanceof RowSet) ? ((RowSet)mOwner).getName()
                                       : String.valueOf(mOwner);
  }
}
