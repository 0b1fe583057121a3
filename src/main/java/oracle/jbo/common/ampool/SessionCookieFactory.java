/*
 * Builds a session cookie for an application id and session id in the given pool, with optional
 * properties.
 */
package oracle.jbo.common.ampool;

import java.util.Properties;

/**
 * Creates the session cookies of an application pool.
 */
public interface SessionCookieFactory
{
  public SessionCookie createSessionCookie(String applicationId, String sessionId,
                                           ApplicationPool pool, Properties properties);
}
