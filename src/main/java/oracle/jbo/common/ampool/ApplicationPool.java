/*
 * Declares the contract between a pool and its session cookies. A caller first registers a session
 * with createSessionCookie, whose pair of application id and session id must be new to the pool.
 * The cookie then alternates useApplicationModule and releaseApplicationModule, and
 * removeSessionCookie ends the session once the cookie holds no module. Release flag 2 ties the
 * released module to the session, so the next check-out can hand that module back with its state.
 */
package oracle.jbo.common.ampool;

import java.util.Hashtable;
import java.util.Properties;

import oracle.jbo.ApplicationModule;

/**
 * A pool of application modules of one configuration. Clients reach it through
 * session cookies: a cookie checks an application module out of its pool and
 * releases it back.
 */
public interface ApplicationPool
{
  /**
   * Returns the name of this pool (package.configuration).
   */
  public String getName();

  /**
   * Returns the configuration properties this pool creates its application
   * modules with.
   */
  public Hashtable getEnvironment();

  /**
   * The strategy that creates and connects each new application module of this pool.
   */
  public ConnectionStrategy getConnectionStrategy();

  /**
   * Creates a session cookie and registers it with this pool.
   * @param applicationId the id of the client application
   * @param sessionId the id of the client session
   * @param properties environment properties of the session (may be null)
   */
  public SessionCookie createSessionCookie(String applicationId, String sessionId,
                                           Properties properties);

  /**
   * Unregisters a session cookie that holds no application module.
   */
  public void removeSessionCookie(SessionCookie cookie);

  /**
   * Checks an application module out for the session cookie: the one the
   * session released with its state kept, if it is still available, or else
   * any module of this pool.
   */
  public ApplicationModule useApplicationModule(SessionCookie cookie);

  /**
   * Takes back an application module that the session cookie checked out.
   * @param releaseFlags with 2 set the module keeps the session's state and is
   *        handed back to the same session, else the state is dropped
   */
  public void releaseApplicationModule(SessionCookie cookie, ApplicationModule appModule,
                                       int releaseFlags);
}
