/*
 * Defines the nine string keys that the URLConnectionResourceBundle classes use to look up error
 * message texts; each key is a five-digit message number from 80000 to 80008.
 */
package oracle.adf.model.connection.url.resource;

/**
 * Resource constants for the Connections Framework
 */
public final class URLConnectionResource {

  public static final String ERR_OPEN = "80000";
  public static final String ERR_CLOSE = "80001";
  public static final String ERR_DESC = "80002";
  public static final String ERR_RELEASED = "80003";
  public static final String ERR_PROVIDER = "80004";
  public static final String ERR_INV_DESC = "80005";
  public static final String ERR_NO_URL = "80006";
  public static final String ERR_RESOURCE_UNAVAILABLE = "80007";
  public static final String ERR_NO_PROXY_SUPPORT = "80008";
}
