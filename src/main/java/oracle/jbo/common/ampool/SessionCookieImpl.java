/*
 * Tracks one session's hold on a pooled module with per-thread reference counts under the cookie's
 * own monitor. The first use checks a module out of the pool and activates passivated state if the
 * pool asked for it; later uses only count. A release lowers the counts and frees a thread lock
 * once its holder has no references left. Only when no thread holds a reference does it act on the
 * flags: commit, then return the module to the pool. timeout forces the same end for every thread
 * and unregisters the cookie.
 */
package oracle.jbo.common.ampool;

import java.util.Hashtable;

import oracle.jbo.ApplicationModule;
import oracle.jbo.common.PropertyMetadata;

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
  /** the references of each thread (Integer by Thread) */
  private Hashtable mThreadRefCounts = new Hashtable(2);
  /**
   * The thread that locked the session; other threads that lock wait on this monitor until it is
   * null.
   */
  private Thread mLockThread;
  /**
   * False by default, so a single release clears every thread's references.
   */
  private boolean mReferenceCounting;
  /** set by the pool from another session's check-out, which must not wait for this cookie */
  private volatile int mPassivationId = -1;
  private volatile boolean mActivationRequired;
  private boolean mIgnorePiggyback;
  private boolean mWasActivated;

  public SessionCookieImpl(String applicationId, String sessionId, ApplicationPool pool)
  {
    // All three are required, and a missing one throws 30011.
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
    // A clone, so setEnvironment on one session never changes the pool's configuration or other
    // sessions.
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

  public void setEnvironment(String name, Object value)
  {
    if (value == null)
    {
      mEnvironment.remove(name);
    }
    else
    {
      mEnvironment.put(name, value);
    }
  }

  public Object getEnvironment(String name)
  {
    return mEnvironment.get(name);
  }

  public boolean isFailoverEnabled()
  {
    // A null property value gives false, as Boolean.valueOf(null) does.
    return Boolean.valueOf(PropertyMetadata.ENV_DO_FAILOVER.getProperty(mEnvironment)).booleanValue();
  }

  public int getPassivationId()
  {
    return mPassivationId;
  }

  public void setPassivationId(int passivationId)
  {
    mPassivationId = passivationId;
  }

  public void setActivationRequired(boolean activationRequired)
  {
    mActivationRequired = activationRequired;
  }

  public synchronized void setIgnorePiggyback(boolean ignorePiggyback)
  {
    mIgnorePiggyback = ignorePiggyback;
  }

  public synchronized void setReferenceCounting(boolean referenceCounting)
  {
    mReferenceCounting = referenceCounting;
  }

  public synchronized boolean wasActivated()
  {
    return mWasActivated;
  }

  public synchronized int getThreadRefCount()
  {
    Integer refs = (Integer)mThreadRefCounts.get(Thread.currentThread());
    return (refs == null) ? 0 : refs.intValue();
  }

  /**
   * A cookie of this process has no value kept by a client: the session is the
   * cookie object itself, so there is nothing to write to the request.
   */
  public void writeValue(Object request)
  {
  }

  public ApplicationModule useApplicationModule()
  {
    return useApplicationModule(false);
  }

  public synchronized ApplicationModule useApplicationModule(boolean lock)
  {
    Thread current = Thread.currentThread();
    // An interrupt does not end the wait; the loop checks the lock again.
    while (lock && mLockThread != null && mLockThread != current)
    {
      try
      {
        wait();
      }
      catch (InterruptedException ex)
      {
        // looks again whether the session is free
      }
    }
    mWasActivated = false;
    if (mApplicationModule == null)
    {
      // The pool is called while this monitor is held. Meanwhile the pool may set another cookie's
      // passivation fields, which are volatile, so no lock on that cookie is needed.
      mApplicationModule = mPool.useApplicationModule(this);
      // Activation happens once: the id and the flag are cleared, so a later check-out does not
      // activate the same state again.
      if (mActivationRequired && !mIgnorePiggyback && mPassivationId != -1)
      {
        mApplicationModule.activateState(mPassivationId, true, null);
        mPassivationId = -1;
        mActivationRequired = false;
        mWasActivated = true;
      }
    }
    if (lock)
    {
      mLockThread = current;
    }
    // Each call adds one for the calling thread: two calls on one thread give 2, and with
    // reference counting two releases are then needed.
    mThreadRefCounts.put(current, new Integer(getThreadRefCount() + 1));
    return mApplicationModule;
  }

  public synchronized boolean isApplicationModuleReserved()
  {
    return (mApplicationModule != null);
  }

  public synchronized void releaseApplicationModule(int releaseFlags)
  {
    // Only bits 1, 2 and 4 may be set; a value of 8 or more throws 30020 before any count changes.
    if ((releaseFlags & ~7) != 0)
    {
      throw new ApplicationPoolException(AMPoolMessageBundle.class, "30020",
                                         new Object[] { mApplicationId, mSessionId });
    }
    int refs = getThreadRefCount();
    if (!mReferenceCounting)
    {
      mThreadRefCounts.clear();
    }
    else if (refs > 1)
    {
      mThreadRefCounts.put(Thread.currentThread(), new Integer(refs - 1));
    }
    else
    {
      mThreadRefCounts.remove(Thread.currentThread());
    }
    // The lock ends once its thread holds no references, and the waiting threads are woken.
    if (mLockThread != null && mThreadRefCounts.get(mLockThread) == null)
    {
      mLockThread = null;
      notifyAll();
    }
    // Nothing more happens while any thread still holds a reference, or when no module is held.
    // Without flag 1 the module stays reserved even with no references left.
    if (mApplicationModule == null || !mThreadRefCounts.isEmpty())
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
      // Cleared before the pool call, so the cookie no longer counts as reserved even if the pool
      // throws.
      mApplicationModule = null;
      mPool.releaseApplicationModule(this, appModule, releaseFlags);
    }
  }

  /**
   * Ends the session: the application module it holds goes back to the pool
   * without the session's state, and the pool forgets the cookie.
   */
  public synchronized void timeout()
  {
    mThreadRefCounts.clear();
    mLockThread = null;
    notifyAll();
    if (mApplicationModule != null)
    {
      ApplicationModule appModule = mApplicationModule;
      mApplicationModule = null;
      // Flag 1 alone, so the pool rolls the state back instead of keeping it. The module is
      // cleared first, so removeSessionCookie does not refuse the cookie.
      mPool.releaseApplicationModule(this, appModule, 1);
    }
    // Any passivated state of this session is abandoned.
    mPassivationId = -1;
    mPool.removeSessionCookie(this);
  }
}
