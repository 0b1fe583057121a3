package oracle.jbo.common.ampool;

import java.util.Hashtable;

import oracle.jbo.ApplicationModule;

/**
 * A client session of an application pool: it checks an application module
 * out of the pool and releases it back.
 */
public interface SessionCookie
{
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

  public EnvInfoProvider getEnvInfoProvider();

  /**
   * Sets the provider that may add connection information when an application
   * module is created for this session.
   */
  public void setEnvInfoProvider(EnvInfoProvider envInfoProvider);

  /**
   * Returns the application module this session holds, checking one out of
   * the pool first if it holds none.
   */
  public ApplicationModule useApplicationModule();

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
