/*
 * Declares the per-session handle a client keeps across requests. A client calls
 * useApplicationModule, possibly several times and from several threads, and balances each call
 * with releaseApplicationModule. The flags of the last release decide whether the module goes back
 * to the pool, keeps the session's state, and commits first. The pool sets the passivation id and
 * the activation flag when another session takes this session's module, and the next check-out
 * reads them.
 */
package oracle.jbo.common.ampool;

import java.util.Hashtable;

import oracle.jbo.ApplicationModule;

/**
 * A client session of an application pool: it checks an application module
 * out of the pool and releases it back.
 */
public interface SessionCookie
{
  /**
   * Together with the session id, the key that makes a cookie unique in its pool.
   */
  public String getApplicationId();

  public String getSessionId();

  public ApplicationPool getApplicationPool();

  /**
   * Returns the client's own data for this session.
   */
  public Hashtable getUserData();

  /**
   * Returns the environment of this session: the pool's configuration
   * properties and those the session was created with.
   */
  public Hashtable getEnvironment();

  /**
   * May be null; the connection strategy then uses the user and password of the session's
   * environment as they are.
   */
  public EnvInfoProvider getEnvInfoProvider();

  /**
   * Sets the provider that may add connection information when an application
   * module is created for this session.
   */
  public void setEnvInfoProvider(EnvInfoProvider envInfoProvider);

  /**
   * Sets an environment property of this session; a null value removes it.
   */
  public void setEnvironment(String name, Object value);

  /**
   * Returns a single property of the session's environment, or null.
   */
  public Object getEnvironment(String name);

  /**
   * Returns true if the environment of this session turns failover on
   * (jbo.dofailover).
   */
  public boolean isFailoverEnabled();

  /**
   * Returns the application module this session holds, checking one out of
   * the pool first if it holds none. Each call is a reference of the calling
   * thread that a release gives back.
   */
  public ApplicationModule useApplicationModule();

  /**
   * As useApplicationModule(); with lock the calling thread holds the session
   * until it has released all its references, and other threads that lock it
   * wait until then.
   */
  public ApplicationModule useApplicationModule(boolean lock);

  /**
   * Returns true if the last use of the application module activated the
   * session's passivated state into it.
   */
  public boolean wasActivated();

  /**
   * Returns the number of references the calling thread holds on the
   * application module of this session.
   */
  public int getThreadRefCount();

  /**
   * With reference counting a release gives the application module back only
   * when it releases the last reference; else every release gives it back.
   */
  public void setReferenceCounting(boolean referenceCounting);

  /**
   * Returns the id of the session's passivated state, or -1.
   */
  public int getPassivationId();

  /**
   * -1 stands for no passivated state.
   */
  public void setPassivationId(int passivationId);

  /**
   * With true the next check-out activates the passivated state of the
   * session into the application module it gets.
   */
  public void setActivationRequired(boolean activationRequired);

  /**
   * With true the check-out does not activate the passivated state (the client
   * brings its own state back, as a working set does).
   */
  public void setIgnorePiggyback(boolean ignorePiggyback);

  /**
   * Writes the value of this cookie to the request being served.
   */
  public void writeValue(Object request);

  /**
   * Returns true while this session holds an application module.
   */
  public boolean isApplicationModuleReserved();

  /**
   * Releases the application module of this session.
   * @param releaseFlags 1: give the module back to the pool (without it the
   *        session keeps the module reserved), 2: keep the session's state in
   *        the module so that the session gets the same module back, 4: commit
   *        the transaction first
   */
  public void releaseApplicationModule(int releaseFlags);
}
