/*
 * Checks application modules out to registered session cookies and takes them back, on top of the
 * ResourcePool base, which keeps availability, reference counts and the pool size. Two maps, kept
 * as inverses of each other, record which released module still holds which session's state. Every
 * read or write of them, and of the cookie registry, happens under the base pool's sync lock. A
 * check-out picks and reserves a module under that lock and creates one outside it when needed. It
 * then drops the chosen module's state link and, if that state belonged to another session,
 * passivates it onto that session's cookie before handing the module out.
 */
package oracle.jbo.common.ampool;

import com.sun.java.util.collections.HashMap;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import oracle.jbo.ApplicationModule;
import oracle.jbo.client.Configuration;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.pool.ResourcePool;

/**
 * The application pool: a resource pool of the application modules of one
 * configuration, with the pool sizes and ages of its jbo.ampool properties.
 * A session that releases its module with its state kept gets the same module
 * back while the module is still available. Other sessions get an available
 * module that holds no session's state, or a new one while the pool is below
 * its maximum size; only a full pool recycles a module that holds another
 * session's state, which is passivated and activated into the module that
 * session gets next.
 */
public class ApplicationPoolImpl extends ResourcePool implements ApplicationPool
{
  private String mName;
  /**
   * The configuration properties: the pool sizes and ages are parsed from it at every call, and
   * each new session cookie starts from a clone of it.
   */
  private Hashtable mEnvironment;
  private ConnectionStrategy mConnectionStrategy;

  /** the registered session cookies by application id and session id */
  private HashMap mSessionCookies = new HashMap(10);

  /** the module that holds the state of a session, by session cookie */
  private HashMap mReferencedModules = new HashMap(10);

  /** the session cookie whose state a module holds, by module */
  private HashMap mReferencingCookies = new HashMap(10);

  /**
   * @param name the pool name (package.configuration)
   * @param environment the configuration properties
   */
  public ApplicationPoolImpl(String name, Hashtable environment)
  {
    mName = name;
    mEnvironment = environment;
    mConnectionStrategy = new DefaultConnectionStrategy();
    // The base pool is initialized from a Properties copy of the configuration, while mEnvironment
    // keeps the original table.
    Properties contextEnv = new Properties();
    contextEnv.putAll(environment);
    initialize(contextEnv);
  }

  public String getName()
  {
    return mName;
  }

  public Hashtable getEnvironment()
  {
    return mEnvironment;
  }

  public ConnectionStrategy getConnectionStrategy()
  {
    return mConnectionStrategy;
  }

  protected Object getResourcePoolKey()
  {
    return mName;
  }

  public SessionCookie createSessionCookie(String applicationId, String sessionId,
                                           Properties properties)
  {
    // The cookie is built before the duplicate check, so on a duplicate it is thrown away
    // unregistered.
    SessionCookie cookie = new SessionCookieImpl(applicationId, sessionId, this);
    if (properties != null)
    {
      cookie.getEnvironment().putAll(properties);
    }
    // A List of the two ids compares element by element, so ("app", "s1") built twice gives equal
    // keys, and the second registration throws 30012.
    Object key = Arrays.asList(new String[] { applicationId, sessionId });
    synchronized (getSyncLock())
    {
      if (mSessionCookies.get(key) != null)
      {
        throw new ApplicationPoolException(AMPoolMessageBundle.class, "30012",
                                           new Object[] { sessionId, applicationId, mName });
      }
      mSessionCookies.put(key, cookie);
    }
    return cookie;
  }

  public void removeSessionCookie(SessionCookie cookie)
  {
    // A cookie that still holds a module cannot be removed: this throws 30014 and the cookie stays
    // registered until it releases the module.
    if (cookie.isApplicationModuleReserved())
    {
      throw new ApplicationPoolException(AMPoolMessageBundle.class, "30014",
                                         new Object[] { cookie.getSessionId(),
                                                        cookie.getApplicationId() });
    }
    synchronized (getSyncLock())
    {
      mSessionCookies.remove(Arrays.asList(new String[] { cookie.getApplicationId(),
                                                          cookie.getSessionId() }));
      // The module that kept this session's state becomes one that any session may take as
      // stateless.
      dropReference(cookie);
    }
  }

  public ApplicationModule useApplicationModule(SessionCookie cookie)
  {
    // The cookie travels in the context, so a module created for this check-out is built from the
    // session's environment through instantiateResource.
    Properties contextEnv = new Properties();
    contextEnv.put(Configuration.JBO_SESSION_COOKIE, cookie);
    ApplicationModule appModule = null;
    boolean create = false;
    synchronized (getSyncLock())
    {
      // the module that holds this session's state if no one took it meanwhile, else an
      // available module that holds no session's state
      Object resource = mReferencedModules.get(cookie);
      // The session's own module is taken only while it is still available. Otherwise the search
      // skips every available module still listed in mReferencingCookies, so another session's
      // state is recycled only through useResource when the pool is full.
      if (resource == null || !isAvailable(resource))
      {
        resource = seekMRUAvailableResource(null);
        while (resource != null && mReferencingCookies.get(resource) != null)
        {
          resource = seekLRUAvailableResource(resource);
        }
      }
      if (resource != null)
      {
        // Marking the module unavailable and counting the reference before leaving the lock keeps
        // another thread from taking the same module.
        setAvailable(resource, false);
        incrementRefCount(resource);
        appModule = (ApplicationModule)resource;
      }
      else if (getResourceCount() < getMaxPoolSize())
      {
        // reserves the place of a new module
        allocateResource();
        // The module itself is created after the lock is left, so other check-outs are not held up
        // while it is built and connected.
        create = true;
      }
    }

    try
    {
      if (create)
      {
        appModule = (ApplicationModule)createResource(contextEnv);
        synchronized (getSyncLock())
        {
          incrementRefCount(appModule);
        }
        logPoolEvent((byte)3);
      }
      else if (appModule == null)
      {
        // the pool is full: wait for a module, which may hold another session's state
        appModule = (ApplicationModule)useResource(contextEnv);
      }
      else
      {
        logPoolEvent((byte)3);
      }
    }
    catch (Exception ex)
    {
      if (create)
      {
        logPoolEvent((byte)9);
      }
      // Any failure to create or obtain a module becomes a 30003 error for this pool, with the
      // original exception attached and the cookie set on it.
      ApplicationPoolException ape =
        new ApplicationPoolException(AMPoolMessageBundle.class, "30003", new Object[] { mName },
                                     new Exception[] { ex });
      ape.setSessionCookie(cookie);
      throw ape;
    }

    SessionCookie owner;
    synchronized (getSyncLock())
    {
      // Whatever module came back, its state link is dropped. When a session gets its own module
      // back, the link exists again only after its next release with flag 2.
      owner = (SessionCookie)mReferencingCookies.get(appModule);
      if (owner != null)
      {
        dropReference(owner);
      }
    }
    // a module that held another session's state is recycled: that state is passivated for the
    // other session's next check-out
    if (owner != null && owner != cookie)
    {
      try
      {
        // The owner's cookie receives the passivation id and the activation flag, and its next
        // check-out in SessionCookieImpl activates that state into whatever module it gets. The
        // rollback and resetState then clear the module for this session.
        owner.setPassivationId(appModule.passivateState(null));
        owner.setActivationRequired(true);
        appModule.getTransaction().rollback();
        appModule.resetState(0x10);
      }
      catch (RuntimeException ex)
      {
        // If passivation or the reset fails, the module goes back to the pool and this session
        // gets the exception; the owner's link is already gone.
        releaseResource(appModule, null);
        throw ex;
      }
    }

    // The module's session names the cookie using it until releaseApplicationModule removes the
    // entry.
    appModule.getSession().getEnvironment().put(Configuration.JBO_SESSION_COOKIE, cookie);
    return appModule;
  }

  public void releaseApplicationModule(SessionCookie cookie, ApplicationModule appModule,
                                       int releaseFlags)
  {
    appModule.getSession().getEnvironment().remove(Configuration.JBO_SESSION_COOKIE);
    synchronized (getSyncLock())
    {
      // Any older link of this cookie is dropped first, so a cookie maps to at most one module.
      dropReference(cookie);
      // SessionCookieImpl passes its own flags. With 3 the module keeps the state and the link;
      // with 1 alone the state is rolled back and reset below.
      if ((releaseFlags & 2) != 0)
      {
        mReferencedModules.put(cookie, appModule);
        mReferencingCookies.put(appModule, cookie);
      }
    }
    try
    {
      if ((releaseFlags & 2) == 0)
      {
        appModule.getTransaction().rollback();
        appModule.resetState(0x10);
      }
    }
    finally
    {
      // Runs in finally, so a failing rollback or reset still returns the module to the pool.
      releaseResource(appModule, null);
    }
  }

  /**
   * Forgets the module that holds the state of the session. Called holding the pool lock.
   */
  private void dropReference(SessionCookie cookie)
  {
    // A cookie with no link leaves both maps unchanged.
    Object appModule = mReferencedModules.remove(cookie);
    if (appModule != null)
    {
      mReferencingCookies.remove(appModule);
    }
  }

  /**
   * Creates an application module through the connection strategy: for the
   * session cookie in the context, if there is one.
   */
  public Object instantiateResource(Properties contextEnv)
  {
    // Modules created without a cookie in the context are built from the pool's configuration.
    SessionCookie cookie = (SessionCookie)contextEnv.get(Configuration.JBO_SESSION_COOKIE);
    if (cookie != null)
    {
      return mConnectionStrategy.createApplicationModule(cookie, cookie.getEnvInfoProvider());
    }
    return mConnectionStrategy.createApplicationModule(mEnvironment);
  }

  protected void beforeResourceFinalized(Object resource)
  {
    // The session whose state the module held loses its link, so its next check-out takes another
    // module without that state.
    SessionCookie owner = (SessionCookie)mReferencingCookies.get(resource);
    if (owner != null)
    {
      dropReference(owner);
    }
  }

  protected void finalizeResource(Object resource, Object userData)
  {
    ((ApplicationModule)resource).remove();
  }

  /**
   * A pool is empty when it holds no application module and no session.
   */
  protected boolean removeFromManager()
  {
    return super.removeFromManager() && mSessionCookies.isEmpty();
  }

  protected int getMinAvailableSize()
  {
    return getIntProperty(PropertyMetadata.ENV_AMPOOL_MIN_AVAIL_SIZE);
  }

  protected int getMaxAvailableSize()
  {
    return getIntProperty(PropertyMetadata.ENV_AMPOOL_MAX_AVAIL_SIZE);
  }

  protected int getMaxInactiveAge()
  {
    return getIntProperty(PropertyMetadata.ENV_AMPOOL_MAX_INACTIVE_AGE);
  }

  protected int getTimeToLive()
  {
    return getIntProperty(PropertyMetadata.ENV_AMPOOL_TIME_TO_LIVE);
  }

  protected int getInitPoolSize()
  {
    return getIntProperty(PropertyMetadata.ENV_AMPOOL_INIT_POOL_SIZE);
  }

  protected int getMaxPoolSize()
  {
    return getIntProperty(PropertyMetadata.ENV_AMPOOL_MAX_POOL_SIZE);
  }

  private int getIntProperty(PropertyMetadata property)
  {
    // Every size and age is parsed at each call, so a value that is not a decimal integer throws
    // NumberFormatException wherever the base pool asks for it.
    return Integer.parseInt(property.getProperty(mEnvironment));
  }
}
