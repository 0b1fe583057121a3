/*
 * Holds one request's operation code, target object id and name as a serializable value; the
 * constructor sets all three and afterwards they are only read.
 */
package oracle.jbo.common;

import java.io.Serializable;

import oracle.svcmsg.Request;

/**
 * One request of a service message: the operation to run and the id of the object it runs on.
 */
public class SvcMsgRequest implements Request, Serializable
{
  private int mOperation;
  /**
   * SvcMsgRequestParams stores -1 here when the target is given by name instead of by id.
   */
  private int mTargetId;
  private String mName;

  public SvcMsgRequest(int operation, int targetId, String name)
  {
    mOperation = operation;
    mTargetId = targetId;
    mName = name;
  }

  public int getOperation()
  {
    return mOperation;
  }

  /**
   * The id of the object the request runs on; -1 for the application module itself.
   */
  public int getTargetId()
  {
    return mTargetId;
  }

  public String getName()
  {
    return mName;
  }
}
