/*
 * Keeps one ConnectionPoolManager per process behind a synchronized lazy getter.
 */
package oracle.jbo.server;

import java.util.Map;

/**
 * Gives the connection pool manager shared by all transactions of this process.
 */
public class ConnectionPoolManagerFactory
{
  static final String MAX_POOL_SIZE = "jbo.maxpoolsize";
  static final int DEFAULT_MAX_POOL_SIZE = 10;

  private static ConnectionPoolManager sManager;

  /**
   * Returns the shared manager, creating it on the first call; its pool size comes from the
   * jbo.maxpoolsize entry of those first properties (10 when absent).
   */
  public static synchronized ConnectionPoolManager getConnectionPoolManager(Map properties)
  {
    if (sManager == null)
    {
      Object size = (properties == null) ? null : properties.get(MAX_POOL_SIZE);
      // Only the properties of the first call count; later calls get the same manager whatever
      // they pass. The size is parsed from the value's toString, so "5" and Integer 5 both give 5;
      // any other text throws NumberFormatException.
      sManager = new ConnectionPoolManager((size == null) ? DEFAULT_MAX_POOL_SIZE
                                                          : Integer.parseInt(size.toString()));
    }
    return sManager;
  }
}
