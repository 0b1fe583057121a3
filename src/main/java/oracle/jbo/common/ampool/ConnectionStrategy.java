package oracle.jbo.common.ampool;

import java.util.Hashtable;

import oracle.jbo.ApplicationModule;

/**
 * Creates the application modules of an application pool and connects them to
 * the database.
 */
public interface ConnectionStrategy
{
  /**
   * Creates and connects an application module from configuration properties.
   */
  public ApplicationModule createApplicationModule(Hashtable environment);

  /**
   * Creates and connects an application module for a session: from the
   * session's environment, with the connection information the provider adds.
   * @param envInfo may be null
   */
  public ApplicationModule createApplicationModule(SessionCookie cookie, EnvInfoProvider envInfo);
}
