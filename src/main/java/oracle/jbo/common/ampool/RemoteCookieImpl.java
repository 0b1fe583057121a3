/*
 * Hands out worker application modules for a pool session through a helper. The helper is built on
 * first use from the owning pool's environment and connection strategy, and because the field is
 * transient it is built again after deserialization.
 */
package oracle.jbo.common.ampool;

import oracle.jbo.ApplicationModule;

public class RemoteCookieImpl 
  extends SessionCookieImpl
  implements RemotePoolCookie
{
  private transient RemoteCookieHelper mHelper;

  public RemoteCookieImpl(String session, String config, ApplicationPool parent)
  {
    super(session, config, parent);
  }

  public ApplicationModule createWorkerApplicationModule()
  {
     return getCookieHelper().createWorkerApplicationModule();
  }

  private RemoteCookieHelper getCookieHelper()
  {
    if (mHelper == null)
    {
      ApplicationPool parent = getApplicationPool();
      if (parent == null ) { throw new IllegalStateException(); }
      mHelper = new RemoteCookieHelper(parent.getEnvironment(), parent.getConnectionStrategy());
    }  
    
    return mHelper;
  }  
}
