/*
 * Pairs a property name with a default and resolves its value. The environment table is checked
 * first, then JboEnvUtil is asked, with the default as the fallback. The static constants name the
 * properties the framework reads. The first three take their keys from javax.naming.Context, so
 * they share names with the standard JNDI environment entries. All defaults are held as strings,
 * numeric ones included.
 */
package oracle.jbo.common;

import java.util.Hashtable;

import javax.naming.Context;

/**
 * A framework property: its name and default value, and where its value is looked up.
 */
public class PropertyMetadata
{
  /**
   * These are public and final, so the name and default are fixed per instance and are read
   * directly, as PropertyManager does, as well as through the getters.
   */
  public final String pName;
  public final String pDefault;

  public PropertyMetadata(String name, String defaultValue)
  {
    pName = name;
    pDefault = defaultValue;
  }

  public String getName()
  {
    return pName;
  }

  public String getDefault()
  {
    return pDefault;
  }

  /**
   * The value from the system properties, else the default.
   */
  public String getProperty()
  {
    return JboEnvUtil.getProperty(pName, pDefault);
  }

  /**
   * The value from the environment, else from the system properties, else the default.
   */
  public String getProperty(Hashtable env)
  {
    // A null env falls straight through to the system properties. A non-String entry is converted
    // with toString, so an Integer 5 in env comes back as "5".
    Object value = env == null ? null : env.get(pName);
    return value != null ? value.toString() : getProperty();
  }

  /**
   * The default names a factory class in oracle.jbo.common by its fully qualified name; it is used
   * unless the environment or a system property gives another.
   */
  public static final PropertyMetadata INITIAL_CONTEXT_FACTORY =
    new PropertyMetadata(Context.INITIAL_CONTEXT_FACTORY, "oracle.jbo.common.JboInitialContextFactory");
  /**
   * Constants with a null default have nothing to fall back on: their value comes only from the
   * environment or the system properties.
   */
  public static final PropertyMetadata SECURITY_PRINCIPAL =
    new PropertyMetadata(Context.SECURITY_PRINCIPAL, null);
  public static final PropertyMetadata SECURITY_CREDENTIALS =
    new PropertyMetadata(Context.SECURITY_CREDENTIALS, null);
  public static final PropertyMetadata USER_PRINCIPAL =
    new PropertyMetadata("jbo.user.principal", null);
  public static final PropertyMetadata HOST_NAME =
    new PropertyMetadata("HostName", null);
  public static final PropertyMetadata CONNECTION_PORT =
    new PropertyMetadata("ConnectionPort", null);
  public static final PropertyMetadata INTERNAL_CONNECTION_PARAMS =
    new PropertyMetadata("jbo.server.internal_connection", null);
  public static final PropertyMetadata PN_SQLTYPEMAP =
    new PropertyMetadata("jbo.TypeMapEntries", null);

  public static final PropertyMetadata ENV_SECURITY_ENFORCE =
    new PropertyMetadata("jbo.security.enforce", "None");
  public static final PropertyMetadata ENV_SECURITY_LOGINMODULE =
    new PropertyMetadata("jbo.security.loginmodule", null);
  public static final PropertyMetadata ENV_DEPLOY_PLATFORM =
    new PropertyMetadata("jbo.deployplatform", "LOCAL");
  public static final PropertyMetadata ENV_TMPDIR =
    new PropertyMetadata("jbo.tmpdir", null);

  /**
   * These are the application module pool settings; their numeric defaults are kept as text, like
   * every default here.
   */
  public static final PropertyMetadata ENV_AMPOOL_MIN_AVAIL_SIZE =
    new PropertyMetadata("jbo.ampool.minavailablesize", "5");
  public static final PropertyMetadata ENV_AMPOOL_MAX_AVAIL_SIZE =
    new PropertyMetadata("jbo.ampool.maxavailablesize", "25");
  public static final PropertyMetadata ENV_AMPOOL_MAX_INACTIVE_AGE =
    new PropertyMetadata("jbo.ampool.maxinactiveage", "600000");
  public static final PropertyMetadata ENV_AMPOOL_TIME_TO_LIVE =
    new PropertyMetadata("jbo.ampool.timetolive", "3600000");
  public static final PropertyMetadata ENV_AMPOOL_INIT_POOL_SIZE =
    new PropertyMetadata("jbo.ampool.initpoolsize", "0");
  public static final PropertyMetadata ENV_AMPOOL_MAX_POOL_SIZE =
    new PropertyMetadata("jbo.ampool.maxpoolsize", "4096");
  public static final PropertyMetadata ENV_MAX_POOL_COOKIE_AGE =
    new PropertyMetadata("jbo.maxpoolcookieage", "-1");
  /**
   * Boolean settings likewise hold "true" or "false" as text.
   */
  public static final PropertyMetadata ENV_DO_FAILOVER =
    new PropertyMetadata("jbo.dofailover", "false");

  public static final PropertyMetadata ENV_BC4J_CONNECT_FAILOVER =
    new PropertyMetadata("jbo.doconnectionfailover", "true");
  public static final PropertyMetadata ENV_DISCONNECT_LEVEL =
    new PropertyMetadata("jbo.disconnect.level", "0");
  public static final PropertyMetadata ENV_TXN_HANDLE_AFTER_POST_EXC =
    new PropertyMetadata("jbo.txn.handleafterpostexc", "none");
  public static final PropertyMetadata ENV_FETCH_MODE =
    new PropertyMetadata("jbo.fetch.mode", "FETCH_AS_NEEDED");
  public static final PropertyMetadata ENV_VIEWLINK_MODE =
    new PropertyMetadata("jbo.viewlink.consistent", "DEFAULT");
  public static final PropertyMetadata ENV_USE_PERS_COLL =
    new PropertyMetadata("jbo.use.pers.coll", "false");
  public static final PropertyMetadata ENV_PCOLL_MGR =
    new PropertyMetadata("jbo.pcoll.mgr", null);
  public static final PropertyMetadata ENV_PERS_MAX_ROWS_PER_NODE =
    new PropertyMetadata("jbo.pers.max.rows.per.node", null);
  public static final PropertyMetadata ENV_PERS_MAX_ACTIVE_NODES =
    new PropertyMetadata("jbo.pers.max.active.nodes", null);
}
