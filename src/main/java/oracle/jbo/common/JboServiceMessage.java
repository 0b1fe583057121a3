/*
 * Names a service message through ServiceMessage and reports, by always returning null from
 * getSyncROTReq, that no synchronizing request comes before its others.
 */
package oracle.jbo.common;

import oracle.svcmsg.Request;
import oracle.svcmsg.ServiceMessage;

/**
 * The service message the client tier (type 1) or a working set (type 2) sends to an application
 * module.
 */
public class JboServiceMessage extends ServiceMessage
{
  public JboServiceMessage(String name, int type)
  {
    super(name);
  }

  /**
   * The request carried ahead of the others that brings the module's objects back in step with
   * the client. No message of the client tier carries one: after an activation the client's
   * pending changes are put ahead of the requests instead.
   */
  public Request getSyncROTReq()
  {
    return null;
  }
}
