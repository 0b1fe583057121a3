/*
 * Extends a request with optional int, boolean and object parameter arrays. Each setter returns
 * this, so a caller can build a whole request in one chained expression. A request addressed by
 * name carries -1 as its target id and keeps the name in a separate field; a request addressed by
 * id leaves that field null.
 */
package oracle.jbo.common;

import oracle.svcmsg.RequestParams;

/**
 * A request with its int, boolean and object parameters. The target is an object id, or a full
 * object name when the id is not known on the sending side.
 */
public class SvcMsgRequestParams extends SvcMsgRequest implements RequestParams
{
  private String mTargetName;
  /**
   * All three parameter arrays stay null until they are set, and the getters return the stored
   * arrays themselves.
   */
  private int[] mIntParams;
  private boolean[] mBooleanParams;
  private Object[] mObjectParams;

  public SvcMsgRequestParams(int operation, int targetId, String name)
  {
    super(operation, targetId, name);
  }

  public SvcMsgRequestParams(int operation, String targetName, String name)
  {
    super(operation, -1, name);
    mTargetName = targetName;
  }

  public String getTargetName()
  {
    return mTargetName;
  }

  public int[] getIntParams()
  {
    return mIntParams;
  }

  public RequestParams setIntParams(int[] intParams)
  {
    mIntParams = intParams;
    return this;
  }

  public boolean[] getBooleanParams()
  {
    return mBooleanParams;
  }

  public RequestParams setBooleanParams(boolean[] booleanParams)
  {
    mBooleanParams = booleanParams;
    return this;
  }

  public Object[] getObjectParams()
  {
    return mObjectParams;
  }

  public RequestParams setObjectParams(Object[] objectParams)
  {
    mObjectParams = objectParams;
    return this;
  }

  public RequestParams setObjectParam(Object objectParam)
  {
    // Wraps the single value in a one-element array and replaces any object parameters set before.
    mObjectParams = new Object[] { objectParam };
    return this;
  }
}
