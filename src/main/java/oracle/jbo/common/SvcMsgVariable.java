/*
 * Serializable record of one variable operation: an operation code (one of the VARIABLE_
 * constants) together with a remote id, the variable, its name and a value.
 */
package oracle.jbo.common;

import java.io.Serializable;

import oracle.jbo.Variable;

public final class SvcMsgVariable implements Serializable {
  public static final int VARIABLE_UPDATE = 0;
  public static final int VARIABLE_ADD = 1;
  public static final int VARIABLE_REMOVE = 2;
  public static final int VARIABLE_SET_VALUE = 3;
  public static final int VARIABLE_CLEAR_ALL = 4;
  private int mOper;
  private int mRemoteId;
  private Variable mVariable;
  private String mName;
  private Object mValue;

  public SvcMsgVariable() {
    // -1 lies outside the 0–4 operation codes and marks a record with no operation.
    mOper = -1;
  }

  public SvcMsgVariable(int oper, int remoteId, Variable var, String name, Object value) {
    mOper = oper;
    mRemoteId = remoteId;
    mVariable = var;
    // When a variable is given, its own name wins and the name argument is ignored.
    mName = (var == null) ? name : var.getName();
    mValue = value;
  }

  public int getOperation() {
    return mOper;
  }

  public Variable getVariable() {
    return mVariable;
  }

  public String getName() {
    return mName;
  }

  public Object getValue() {
    return mValue;
  }
}
