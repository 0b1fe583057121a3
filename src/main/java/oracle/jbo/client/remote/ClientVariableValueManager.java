/*
 * Keeps the client-side variables and mirrors each add, remove and value change to the application
 * module, tagged with the owner's remote id. recordOper either queues the operation, which the
 * caller collects with getBatchOpers and clears with resetBatchOpers, or sends it at once.
 * setNeedsRefresh makes the next lookupVariable pull the variables from the module through
 * refresh. That merge runs with recording switched off by mMerging.
 */
package oracle.jbo.client.remote;

import java.util.ArrayList;

import oracle.jbo.Variable;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.common.SvcMsgVariable;
import oracle.jbo.common.VariableValueManagerImpl;

/**
 * The client's copy of the variables of a view object, row set or iterator. Every change made on
 * the client is also made on the application module's object: at once, or in batch mode kept as
 * an operation that goes with the next batch. Values that come from the module are merged in
 * without being sent back.
 */
class ClientVariableValueManager extends VariableValueManagerImpl
{
  private ApplicationModuleImpl mAM;
  /**
   * Created on the first queued operation; null means nothing is queued, which is also the state
   * after resetBatchOpers.
   */
  private ArrayList mBatchOpers;
  private boolean mNeedsRefresh;
  /**
   * True only inside mergeVariableValues, so values arriving from the module are not recorded and
   * sent back.
   */
  private boolean mMerging;

  ClientVariableValueManager(ApplicationModuleImpl am, VariableManagerOwner owner,
                             ClientVariableValueManager[] parents)
  {
    super(owner, parents);
    mAM = am;
  }

  public Variable addVariable(String name)
  {
    Variable var = super.addVariable(name);
    recordOper(SvcMsgVariable.VARIABLE_ADD, var, name, null);
    return var;
  }

  public void removeVariable(String name)
  {
    super.removeVariable(name);
    recordOper(SvcMsgVariable.VARIABLE_REMOVE, null, name, null);
  }

  public Variable lookupVariable(String name)
  {
    if (mNeedsRefresh)
    {
      refresh();
    }
    return super.lookupVariable(name);
  }

  protected void populateVariableValue(Variable var, Object value)
  {
    super.populateVariableValue(var, value);
    recordOper(SvcMsgVariable.VARIABLE_SET_VALUE, var, var.getName(), value);
  }

  private int getRemoteId()
  {
    VariableManagerOwner owner = getVarMgrOwner();
    // Gives -1 when the owner has no remote id, and refresh then skips the fetch.
    return (owner instanceof ClientComponentObject) ? ((ClientComponentObject)owner).getRemoteId() : -1;
  }

  private void recordOper(int oper, Variable var, String name, Object value)
  {
    if (mMerging)
    {
      return;
    }
    SvcMsgVariable msgVar = new SvcMsgVariable(oper, getRemoteId(), var, name, value);
    // With no application module the mode counts as 2, so the operation is queued and the direct
    // send below is never reached with a null mAM.
    int syncMode = (mAM != null) ? mAM.getSyncMode() : 2;
    if (syncMode == 2 || syncMode == 5000)
    {
      if (mBatchOpers == null)
      {
        mBatchOpers = new ArrayList(4);
      }
      mBatchOpers.add(msgVar);
    }
    else
    {
      mAM.sendVariableOpers(getRemoteId(), new SvcMsgVariable[] { msgVar });
    }
  }

  ArrayList getBatchOpers()
  {
    return mBatchOpers;
  }

  void resetBatchOpers()
  {
    mBatchOpers = null;
  }

  /**
   * The variables are read again from the application module when next looked up.
   */
  void setNeedsRefresh()
  {
    mNeedsRefresh = true;
  }

  private void refresh()
  {
    // Cleared before fetching, so each setNeedsRefresh causes at most one fetch, even when there
    // is no id or no reply.
    mNeedsRefresh = false;
    int id = getRemoteId();
    if (mAM != null && id >= 0)
    {
      Object[] varsAndValues = mAM.getVariables(id);
      if (varsAndValues != null)
      {
        // The reply holds the variables at index 0 and their values, in the same order, at index
        // 1.
        mergeVariableValues((Variable[])varsAndValues[0], (Object[])varsAndValues[1], false);
      }
    }
  }

  /**
   * Takes in variables and values from the application module: a variable not known here is
   * added; its value is set here without being sent back.
   */
  void mergeVariableValues(Variable[] vars, Object[] values, boolean clientSource)
  {
    mMerging = true;
    try
    {
      for (int i = 0; i < vars.length; i++)
      {
        // These calls go to the superclass, so the lookup cannot start another refresh and the add
        // does not queue an operation.
        Variable var = super.lookupVariable(vars[i].getName());
        if (var == null)
        {
          var = super.addVariable(vars[i].getName());
          var.setVariableKind(vars[i].getVariableKind());
          var.setDefaultValue(vars[i].getDefaultValue());
        }
        // A missing or shorter values array leaves the values of the remaining variables
        // untouched.
        if (values != null && i < values.length)
        {
          super.populateVariableValue(var, values[i]);
        }
      }
    }
    finally
    {
      // Reset in finally, so an exception during the merge does not leave recording switched off.
      mMerging = false;
    }
  }
}
