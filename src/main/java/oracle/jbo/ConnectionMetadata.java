/*
 * A serializable holder whose getURL returns the URL passed to its constructor.
 */
package oracle.jbo;

import java.io.Serializable;

/**
 * Identifies the database connection of a transaction by its JDBC URL.
 */
public class ConnectionMetadata implements Serializable
{
  private String mURL;

  public ConnectionMetadata(String userName, String url, String dataSourceId)
  {
    mURL = url;
  }

  public String getURL()
  {
    return mURL;
  }
}
