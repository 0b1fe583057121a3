package oracle.jbo.common;

import oracle.svcmsg.Request;
import oracle.svcmsg.ServiceMessage;

/**
 * The service message the client tier sends to an application module. It may carry, ahead of its
 * requests, a request that brings the module's objects back in step with the client.
 */
public class JboServiceMessage extends ServiceMessage
{
  private int mType;
  private Request mSyncROTReq;

  public JboServiceMessage(String name, int type)
  {
    super(name);
    mType = type;
  }

  public int getType()
  {
    return mType;
  }

  public Request getSyncROTReq()
  {
    return mSyncROTReq;
  }

  public void setSyncROTReq(Request syncROTReq)
  {
    mSyncROTReq = syncROTReq;
  }
}
