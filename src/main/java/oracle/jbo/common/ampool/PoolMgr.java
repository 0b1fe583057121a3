/*
 * Hands out application pools by name from one static manager. Both public lookups first try the
 * registered pool without locking; only a miss builds the environment. The private findPool then
 * repeats the lookup under the manager's monitor before creating and registering a pool, so
 * concurrent first uses of one name end with a single pool.
 */
package oracle.jbo.common.ampool;

import java.util.Hashtable;
import java.util.Properties;

import oracle.jbo.client.Configuration;
import oracle.jbo.pool.ResourcePoolManager;

/**
 * The manager of the application pools of this process. A pool is named
 * package.configuration and is created from that configuration on first use;
 * the manager drops a pool once it holds no application module and no session.
 */
public class PoolMgr extends ResourcePoolManager
{
  /**
   * Created when the class loads; getInstance never returns null.
   */
  private static final PoolMgr mInstance = new PoolMgr();

  public static PoolMgr getInstance()
  {
    return mInstance;
  }

  /**
   * Returns the named pool, creating it if needed from the configuration
   * read from package/common/bc4j.xcfg on the class path.
   * @param properties properties that override those of the configuration (may be null)
   */
  public ApplicationPool findPool(String poolName, String packageName, String configName,
                                  Properties properties)
  {
    ApplicationPool pool = (ApplicationPool)getResourcePool(poolName);
    if (pool == null)
    {
      Configuration config = new Configuration();
      // The configuration file is read only when the pool is missing.
      config.loadFromClassPath(Configuration.buildConfigurationFileNameFromClassPath(packageName));
      pool = findPool(poolName, config, configName, properties);
    }
    return pool;
  }

  /**
   * Returns the named pool, creating it if needed from a configuration of
   * the loaded configuration file.
   */
  public ApplicationPool findPool(String poolName, Configuration config, String configName)
  {
    ApplicationPool pool = (ApplicationPool)getResourcePool(poolName);
    if (pool == null)
    {
      pool = findPool(poolName, config, configName, null);
    }
    return pool;
  }

  private ApplicationPool findPool(String poolName, Configuration config, String configName,
                                   Properties properties)
  {
    Hashtable environment = config.getConfiguration(configName);
    if (properties != null)
    {
      // The override properties reach only a pool created here. A thread that finds the pool
      // already registered under the lock gets that pool, and its properties are ignored.
      environment.putAll(properties);
    }
    synchronized (this)
    {
      ApplicationPool pool = (ApplicationPool)getResourcePool(poolName);
      if (pool == null)
      {
        pool = new ApplicationPoolImpl(poolName, environment);
        addResourcePool(poolName, (ApplicationPoolImpl)pool);
      }
      return pool;
    }
  }
}
