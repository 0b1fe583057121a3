/*
 * getConnection first takes an idle connection stored under the pool key, in the normal or the
 * internal map, and opens a new one through DriverManager only when none is open. returnConnection
 * puts the connection back under its key, up to getMaxPoolSize() per key. Each map entry is a list
 * used as a stack, and both maps are guarded by the manager's own lock. Callers must use the same
 * key to get and return a connection, built by one of the generatePoolKey methods.
 */
package oracle.jbo.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Hands out JDBC connections opened through DriverManager and keeps returned ones for reuse,
 * per pool key (the URL with its user and password or JDBC properties). Connections for
 * internal use are kept apart from the others. At most getMaxPoolSize() idle connections are
 * kept per key; a connection returned beyond that is closed.
 */
public class ConnectionPoolManager
{
  private final int mMaxPoolSize;
  // pool key -> ArrayList of idle connections
  private final HashMap mPools = new HashMap();
  /**
   * Same shape as mPools, so internal and ordinary connections under one key never mix.
   */
  private final HashMap mInternalPools = new HashMap();

  ConnectionPoolManager(int maxPoolSize)
  {
    mMaxPoolSize = maxPoolSize;
  }

  /**
   * Returns the most idle connections kept per key; 0 means connections are not pooled.
   */
  public int getMaxPoolSize()
  {
    return mMaxPoolSize;
  }

  public String generatePoolKey(String url, Properties info)
  {
    // sorted, so equal properties give equal keys
    return (info == null) ? url : url + "/" + new TreeMap(info);
  }

  public String generatePoolKey(String url, String user, String password)
  {
    // User and password are both part of the key, so differing credentials never share
    // connections.
    return url + "/" + user + "/" + password;
  }

  /**
   * Returns an idle connection of the key, or opens a new one with the URL and either the JDBC
   * properties or the user and password.
   */
  public Connection getConnection(String poolKey, String url, Properties info, String user,
                                  String password) throws SQLException
  {
    return getConnection(mPools, poolKey, url, info, user, password);
  }

  public Connection getConnectionForInternalUse(String poolKey, String url, Properties info,
                                                String user, String password) throws SQLException
  {
    return getConnection(mInternalPools, poolKey, url, info, user, password);
  }

  /**
   * Takes a connection back for reuse under its key. The JDBC properties it was opened with are
   * part of the key already.
   */
  public void returnConnection(String poolKey, Connection conn, Properties info)
  {
    returnConnection(mPools, poolKey, conn);
  }

  public void returnConnectionForInternalUse(String poolKey, Connection conn, Properties info)
  {
    returnConnection(mInternalPools, poolKey, conn);
  }

  /**
   * Closes a checked-out connection instead of taking it back, e.g. when it failed to open a
   * transaction.
   */
  public void removeConnection(String poolKey, Connection conn)
  {
    // The connection is closed, not searched for in the idle lists.
    close(conn);
  }

  private Connection getConnection(HashMap pools, String poolKey, String url, Properties info,
                                   String user, String password) throws SQLException
  {
    synchronized (this)
    {
      ArrayList idle = (ArrayList)pools.get(poolKey);
      while (idle != null && !idle.isEmpty())
      {
        // Takes the most recently returned connection first. Connections found closed are dropped
        // and the search goes on. An SQLException from isClosed propagates.
        Connection conn = (Connection)idle.remove(idle.size() - 1);
        if (!conn.isClosed())
          return conn;
      }
    }
    // Opening happens outside the lock, so a slow open does not hold up other callers. JDBC
    // properties win over a user; with neither, only the URL is used.
    if (info != null)
      return DriverManager.getConnection(url, info);
    if (user != null)
      return DriverManager.getConnection(url, user, password);
    return DriverManager.getConnection(url);
  }

  private void returnConnection(HashMap pools, String poolKey, Connection conn)
  {
    synchronized (this)
    {
      ArrayList idle = (ArrayList)pools.get(poolKey);
      if (idle == null)
      {
        idle = new ArrayList();
        pools.put(poolKey, idle);
      }
      // With a maximum of 0 every returned connection is closed. The list for the key is created
      // even when nothing ends up added to it.
      if (idle.size() < mMaxPoolSize && !idle.contains(conn))
      {
        idle.add(conn);
        return;
      }
    }
    // Closing also happens outside the lock.
    close(conn);
  }

  private static void close(Connection conn)
  {
    try
    {
      // Failures to close are ignored.
      conn.close();
    }
    catch (SQLException e)
    {
    }
  }
}
