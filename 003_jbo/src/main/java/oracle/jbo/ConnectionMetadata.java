package oracle.jbo;

import java.io.Serializable;

/**
 * Identifies the database connection of a transaction: its user, its JDBC URL and, for a data
 * source, the data source's id.
 */
public class ConnectionMetadata implements Serializable
{
  private String mUserName;
  private String mURL;
  private String mDataSourceId;

  public ConnectionMetadata(String userName, String url, String dataSourceId)
  {
    mUserName = userName;
    mURL = url;
    mDataSourceId = dataSourceId;
  }

  public String getUserName()
  {
    return mUserName;
  }

  public String getURL()
  {
    return mURL;
  }

  public String getDataSourceId()
  {
    return mDataSourceId;
  }
}
