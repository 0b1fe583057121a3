/*
 * Declares how an owner of variables hands its kept variable operations to a sync, starts a fresh
 * list afterwards and takes back the values the module returns.
 */
package oracle.jbo.common.ws;

import oracle.jbo.Variable;

/**
 * An object whose variable changes a working set carries to the application module: the
 * operations kept since the last sync, and the merge of the values that come back.
 */
public interface WSVariableValueManagerMarshaller
{
  /**
   * The variable operations (SvcMsgVariable) kept since the last reset, or null.
   */
  java.util.ArrayList getVariableOpers();

  /**
   * Starts a new list of kept operations, so getVariableOpers returns only what is recorded after
   * this call; WSViewObjectImpl.afterSend calls it once a sync has been sent.
   */
  void resetVariableOpers();

  /**
   * Takes over the values of the given variables as sent by the application module.
   */
  void mergeVariableValues(Variable[] variables, Object[] values);

  /**
   * The message bundle of the owner's view object, for the messages of its variables.
   */
  Class getMessageBundleClass();
}
