/*
 * Base response value: an operation code and a name fixed at construction, plus a reference flag
 * that starts false and is the only field that can change afterwards.
 */
package oracle.jbo.common;

import java.io.Serializable;

import oracle.svcmsg.Response;

/**
 * One response of a service message, numbered by its operation. A reference response stands for
 * an application module on the other side and is written as a self-contained block.
 */
public class SvcMsgResponse implements Response, Serializable
{
  private int mOperation;
  private String mName;
  private boolean mReference;

  public SvcMsgResponse(int operation, String name)
  {
    mOperation = operation;
    mName = name;
  }

  public int getOperation()
  {
    return mOperation;
  }

  public String getName()
  {
    return mName;
  }

  public boolean isReference()
  {
    return mReference;
  }

  /**
   * The flag is false until this is called, because the constructor does not set it.
   */
  public void setReference(boolean reference)
  {
    mReference = reference;
  }
}
