/*
 * Builds one connected application module per call. Both public entry points end in the private
 * method. That method clones the given environment and has the server tier create the root module
 * from the clone by reflection. It connects the module's transaction when a JDBC URL is
 * configured, and for the co-located platform it returns the client-tier wrapper instead of the
 * server module.
 */
package oracle.jbo.common.ampool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import java.util.Hashtable;
import java.util.Properties;

import oracle.jbo.ApplicationModule;
import oracle.jbo.JboException;
import oracle.jbo.client.Configuration;
import oracle.jbo.common.AppModuleRequestHandlerImpl;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.colo.ColoApplicationModuleImpl;

/**
 * Creates the application module that the configuration names in
 * ApplicationName, as a root module of the server tier, and connects its
 * transaction with the configuration's JDBC URL (DBconnection), user and
 * password. With the deploy platform COLO the pool hands out the client tier's
 * module in front of it.
 */
public class DefaultConnectionStrategy implements ConnectionStrategy
{
  /**
   * Named by string and loaded at run time, so this class has no compile-time tie to the server
   * tier.
   */
  private static final String APPLICATION_MODULE_IMPL = "oracle.jbo.server.ApplicationModuleImpl";
  private static final String CREATE_ROOT_METHOD = "createRootApplicationModule";

  public ApplicationModule createApplicationModule(Hashtable environment)
  {
    return createApplicationModule(environment, null);
  }

  public ApplicationModule createApplicationModule(SessionCookie cookie, EnvInfoProvider envInfo)
  {
    return createApplicationModule(cookie.getEnvironment(), envInfo);
  }

  private ApplicationModule createApplicationModule(Hashtable environment, EnvInfoProvider envInfo)
  {
    // The root module's session gets this copy, so changes made to it do not reach the cookie's or
    // the pool's environment.
    Hashtable env = (Hashtable)environment.clone();
    ApplicationModule appModule =
      createRootApplicationModule((String)env.get(Configuration.APPLICATION_NAME_PROPERTY), env);

    String jdbcURL = (String)env.get(Configuration.DB_CONNECTION_PROPERTY);
    // Without a DBconnection entry the module is returned unconnected.
    if (jdbcURL != null)
    {
      Properties jdbcInfo = new Properties();
      String user = (String)env.get(Configuration.DB_USERNAME_PROPERTY);
      String password = (String)env.get(Configuration.DB_PASSWORD_PROPERTY);
      if (user != null)
      {
        jdbcInfo.put(Configuration.DB_USERNAME_PROPERTY, user);
      }
      if (password != null)
      {
        jdbcInfo.put(Configuration.DB_PASSWORD_PROPERTY, password);
      }
      // The provider gets the user and password gathered so far, and its result replaces them, so
      // it may add to them or override them.
      if (envInfo != null)
      {
        jdbcInfo = (Properties)envInfo.getInfo(EnvInfoProvider.INFO_TYPE_JDBC_PROPERTIES, jdbcInfo);
      }
      appModule.getTransaction().connect(jdbcURL, jdbcInfo);
    }
    if ("COLO".equals(JboEnvUtil.getDeployPlatform(env)))
    {
      // the client gets the co-located client module over an in-process request handler
      appModule = ColoApplicationModuleImpl.createClientApplicationModule(
        new AppModuleRequestHandlerImpl(appModule, true)).getApplicationModule();
    }
    return appModule;
  }

  /**
   * The server tier is loaded by name: ApplicationModuleImpl.createRootApplicationModule(
   * String definitionName, Hashtable environment) creates the root module from its
   * definition, in a new session with that environment.
   */
  private ApplicationModule createRootApplicationModule(String defName, Hashtable env)
  {
    try
    {
      Class amClass = JBOClass.forName(APPLICATION_MODULE_IMPL);
      Method create = amClass.getMethod(CREATE_ROOT_METHOD,
                                        new Class[] { String.class, Hashtable.class });
      return (ApplicationModule)create.invoke(null, new Object[] { defName, env });
    }
    catch (InvocationTargetException ex)
    {
      // An error thrown inside createRootApplicationModule arrives wrapped in
      // InvocationTargetException. A JboException is rethrown as it was, and anything else is
      // wrapped in one.
      Throwable cause = ex.getTargetException();
      if (cause instanceof JboException)
      {
        throw (JboException)cause;
      }
      throw new JboException(cause);
    }
    catch (JboException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new JboException(ex);
    }
  }
}
