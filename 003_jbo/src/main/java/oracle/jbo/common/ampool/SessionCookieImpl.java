package oracle.jbo.common.ampool;

import java.util.Hashtable;

import oracle.jbo.ApplicationModule;

/**
 * The session cookie of an application pool. It holds the application module
 * it checked out until it gives it back with a release.
 */
public class SessionCookieImpl implements SessionCookie
{
  private String mApplicationId;
  private String mSessionId;
  private ApplicationPool mPool;
  private Hashtable mUserData;
  private Hashtable mEnvironment;
  private EnvInfoProvider mEnvInfoProvider;
  private ApplicationModule mApplicationModule;

  public SessionCookieImpl(String applicationId, String sessionId, ApplicationPool pool)
  {
    if (applicationId == null || sessionId == null || pool == null)
    {
      throw new ApplicationPoolException(AMPoolMessageBundle.class, "30011",
                                         new Object[] { applicationId, sessionId,
                                                       (pool == null) ? null : pool.getName() });
    }
    mApplicationId = applicationId;
    mSessionId = sessionId;
    mPool = pool;
    mUserData = new Hashtable();
    mEnvironment = (Hashtable)pool.getEnvironment().clone();
    mEnvInfoProvider = null;
    mApplicationModule = null;
  }

  public String getApplicationId()
  {
    return mApplicationId;
  }

  public String getSessionId()
  {
    return mSessionId;
  }

  public ApplicationPool getApplicationPool()
  {
    return mPool;
  }

  public Hashtable getUserData()
  {
    return mUserData;
  }

  public Hashtable getEnvironment()
  {
    return mEnvironment;
  }

  public EnvInfoProvider getEnvInfoProvider()
  {
    return mEnvInfoProvider;
  }

  public void setEnvInfoProvider(EnvInfoProvider envInfoProvider)
  {
    mEnvInfoProvider = envInfoProvider;
  }

  public synchronized ApplicationModule useApplicationModule()
  {
    if (mApplicationModule == null)
    {
      mApplicationModule = mPool.useApplicationModule(this);
    }
    return mApplicationModule;
  }

  public synchronized boolean isApplicationModuleReserved()
  {
    return (mApplicationModule != null);
  }

  public synchronized void releaseApplicationModule(int releaseFlags)
  {
    if ((releaseFlags & ~7) != 0)
    {
      throw new ApplicationPoolException(AMPoolMessageBundle.class, "30020",
                                         new Object[] { mApplicationId, mSessionId });
    }
    if (mApplicationModule == null)
    {
      return;
    }
    if ((releaseFlags & 4) != 0)
    {
      mApplicationModule.getTransaction().commit();
    }
    if ((releaseFlags & 1) != 0)
    {
      ApplicationModule appModule = mApplicationModule;
      mApplicationModule = null;
      mPool.releaseApplicationModule(this, appModule, releaseFlags);
    }
  }
}
