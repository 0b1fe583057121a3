// Stand-in for the shared application context oracle.adf.share.ADFContext: one context per thread,
// giving the metadata-store session, the request environment and the security context.
package oracle.adf.share;

import oracle.adf.share.security.SecurityContext;
import oracle.mds.core.MDSSession;

public class ADFContext
{
  // One metadata store for the whole program: definitions are read from the class path.
  private static final MDSSession sMDSSession = new MDSSession();

  private static final ThreadLocal sCurrent = new ThreadLocal()
  {
    protected Object initialValue()
    {
      return new ADFContext();
    }
  };

  private final SecurityContext mSecurityContext = new SecurityContext();

  // A plain Java program serves no web request, so no context has a request environment.
  private Environment mEnvironment;

  public static ADFContext getCurrent()
  {
    return (ADFContext)sCurrent.get();
  }

  public Object getMDSSessionAsObject()
  {
    return sMDSSession;
  }

  public SecurityContext getSecurityContext()
  {
    return mSecurityContext;
  }

  public boolean hasEnvironment()
  {
    return mEnvironment != null;
  }

  public Environment getEnvironment()
  {
    return mEnvironment;
  }
}
