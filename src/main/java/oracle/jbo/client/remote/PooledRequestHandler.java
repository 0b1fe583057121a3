/*
 * Routes service messages for a pooled application module session. A root handler holds the
 * session cookie, while child handlers made for nested proxy modules keep only a parent link and
 * pass every message up to it. For each message the root checks the module out through the cookie
 * and resyncs it after activation when needed. It then lets the module's own request handler
 * process the message and releases the module in a finally block.
 */
package oracle.jbo.client.remote;

import oracle.jbo.common.AppModuleRequestHandler;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboServiceMessage;
import oracle.jbo.common.ampool.SessionCookie;
import oracle.jbo.common.ws.WSApplicationModuleMarshaller;
import oracle.svcmsg.ResponseValues;
import oracle.svcmsg.ServiceMessage;

public class PooledRequestHandler extends AbstractAppModuleRequestHandler
{
  private SessionCookie mCookie;
  private PooledRequestHandler mParent;
  private boolean mLocal;
  
  private void initFields()
  {
    mParent = null;
  }

  PooledRequestHandler(ApplicationModuleImpl am,
                       ResponseValues amRef,
                       SessionCookie cookie)
  {
    super(am, amRef);
    initFields();
    mCookie = cookie;
    String plat = JboEnvUtil.getDeployPlatform(cookie.getEnvironment());
    // The handler is local only for the COLO or LOCAL deploy platforms; a null platform leaves it
    // false.
    if (plat != null && (plat.equals("COLO") || plat.equals("LOCAL")))
    {
      mLocal = true;
    }    
  }

  PooledRequestHandler(ApplicationModuleImpl am,
                       ResponseValues amRef,
                       PooledRequestHandler parent)
  {
    super(am, amRef);
    initFields();
    mParent = parent;
    mLocal = parent.mLocal;
  }

  protected ApplicationModuleImpl findApplicationModule(String name)
  {
    throw new UnsupportedOperationException();
  }

  public boolean isMarshalledLocally()
  {
    return false;
  }
  
  /**
   * Returns true if the request handler is for locally deployed component
   * @return true if local, false otherwise
   */
  public boolean isLocal()
  {
    return mLocal;
  }

  protected ResponseValues getAMFullRef(ResponseValues result)
  {
    // Only the two operation codes below are accepted; any other result is rejected with
    // IllegalArgumentException carrying the result's text.
    if (result.getOperation() == 4339)
    {
      // The AMRef is carried in the first object value.
      return (ResponseValues)result.getObjectValues()[0];
    }
    else
    {
      if (result.getOperation() == 4328)
      {
        // The result is a full app module reference.
        return result;
      }
      else
        throw new IllegalArgumentException(result.toString());
    }
  }

  protected ApplicationModuleImpl createProxyApplicationModule(ResponseValues result)
  {
    ApplicationModuleImpl proxyAM = ApplicationModuleImpl.createInstance(result);
    // The child takes this handler as parent, so its messages are dispatched through this
    // handler's cookie.
    new PooledRequestHandler(proxyAM, result, this);
    return proxyAM;
  }
  
  protected ApplicationModuleImpl createApplicationModule(String name, String env)
  {
    throw new UnsupportedOperationException();
  }

  public ServiceMessage doMessage(ServiceMessage message)
  {
    // Children hold no cookie, so their messages go through the root.
    if (mParent != null)
      return mParent.doMessage(message);
    if (mCookie == null)
      throw new IllegalStateException();
    AppModuleRequestHandler rh = null;
    try
    {
      rh =
((WSApplicationModuleMarshaller)mCookie.useApplicationModule(true)).getAppModuleRequestHandler();
      // After the pooled module was activated, a JboServiceMessage without a sync ROT request
      // first triggers afterActivation and a marshaller resync before the message runs.
      if (mCookie.wasActivated())
      {
        if (message instanceof JboServiceMessage)
        {
          JboServiceMessage jbosm = (JboServiceMessage)message;
          if (jbosm.getSyncROTReq() == null)
          {
            getApplicationModule().afterActivation(2);
            getApplicationModule().syncMarshaller(message);
          }
        }
      }
      ServiceMessage ret = rh.doMessage(message);
      return ret;
    }
    finally
    {
      // Release happens only when checkout succeeded; bit 2 of the release level selects mode 0,
      // otherwise mode 3, so level 6 takes mode 0 and level 1 takes mode 3.
      if (rh != null)
      {
        if (getApplicationModule().isBoundToWorkingSet())
          mCookie.setIgnorePiggyback(true);
        if ((getApplicationModule().getReleaseLevel() & 2) > 0)
          mCookie.releaseApplicationModule(0);
        else      
          mCookie.releaseApplicationModule(3);
      }
    }
  }
  
  public void riRemove()
  {
    if (mParent != null)
      mCookie = null;
    else
      mParent = null;
  }
  
  public static PooledRequestHandler createInstance(
    ResponseValues result, SessionCookie cookie)
  {
    ApplicationModuleImpl proxyAM = ApplicationModuleImpl.createInstance(result);
    PooledRequestHandler handler = new PooledRequestHandler(proxyAM, result, cookie);
    return handler;
  }

}
