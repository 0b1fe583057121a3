/*
 * Static helpers that read connection parts: the JDBC URL from a connection descriptor, and the
 * host and port of a server URL parsed with java.net.URI.
 */
package oracle.jbo.client;

import java.net.URI;
import java.net.URISyntaxException;

import oracle.jdeveloper.cm.ConnectionDescriptor;

/**
 * Reads the parts of a connection that a configuration needs: the JDBC URL of
 * a connection descriptor, and the host and port of a server URL.
 */
public class JboCMUtils
{
  public static String getJdbcUrl(ConnectionDescriptor connInfo)
  {
    return connInfo.getURL();
  }

  /**
   * @param url a server URL, e.g. scheme://host:port/path
   */
  public static String getHostNameFromUrl(String url) throws URISyntaxException
  {
    // A URI without a host part gives null; a string that isn't a valid URI throws
    // URISyntaxException.
    return new URI(url).getHost();
  }

  /**
   * Returns the port of a server URL, -1 if it names none.
   */
  public static int getPortFromUrl(String url) throws URISyntaxException
  {
    return new URI(url).getPort();
  }
}
