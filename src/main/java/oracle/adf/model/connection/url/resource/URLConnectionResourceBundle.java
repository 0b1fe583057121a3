/*
 * Holds the default message texts for the nine URLConnectionResource keys. ResourceBundle uses
 * this class as the last parent in the fallback chain, so a key missing from a locale-specific
 * subclass resolves here. ListResourceBundle calls getContents once, when it first builds its
 * key-to-text map. The ERR_PROVIDER and ERR_RESOURCE_UNAVAILABLE texts include a {0} argument
 * slot.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

/**
 * Exception Resource Bundle for the Connection Framework
 */
public class URLConnectionResourceBundle extends ListResourceBundle {
  /**
   * Returns the same static array on every call, not a copy.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * The order of the pairs does not matter. If a key were repeated, the later text would replace
   * the earlier one in the lookup map. A null key or text makes ListResourceBundle throw
   * NullPointerException when it builds that map.
   */
  static final Object[][] contents =
      { { URLConnectionResource.ERR_INV_DESC,
          "Invalid Connection metadata. Failed to create Connection." },
        { URLConnectionResource.ERR_PROVIDER,
          "Error initializing the Authentication provider \"{0}\"." }, 
        { URLConnectionResource.ERR_RELEASED,
          "Invalid Operation. Connection already released to the pool. " },
        { URLConnectionResource.ERR_DESC,
          "Error creating Connection description." },
        { URLConnectionResource.ERR_CLOSE, "Connection not Open." },
        { URLConnectionResource.ERR_OPEN, "Connection Already Open. " }, 
        { URLConnectionResource.ERR_NO_PROXY_SUPPORT, "Proxy is not supported for 'file' protocol." },
        { URLConnectionResource.ERR_RESOURCE_UNAVAILABLE, "Failed to open the connection. Resource endpoint \"{0}\" does not exist." },
        { URLConnectionResource.ERR_NO_URL, "Cannot create the connection instance. Resource endpoint not provided. " }
      };

  /**
   * Each MSGID constant has the same value as the ERR constant with that number. For example,
   * MSGID_80005 and ERR_INV_DESC are both "80005", so either one finds the same entry.
   */
  public static final String MSGID_80005 = "80005";
  public static final String MSGID_80004 = "80004";
  public static final String MSGID_80003 = "80003";
  public static final String MSGID_80002 = "80002";
  public static final String MSGID_80001 = "80001";
  public static final String MSGID_80000 = "80000";
  public static final String MSGID_80008 = "80008";
  public static final String MSGID_80007 = "80007";
  public static final String MSGID_80006 = "80006";
}
