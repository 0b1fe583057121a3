// Stand-in for oracle.jdeveloper.cm.ConnectionDescriptor: the properties of one named connection,
// with accessors for the entries URL, user, password, DeployPassword and ConnectionType.
package oracle.jdeveloper.cm;

import java.util.Properties;

public class ConnectionDescriptor extends Properties
{
  public ConnectionDescriptor()
  {
  }

  public String getURL()
  {
    return getProperty("URL");
  }

  public String getUsername()
  {
    return getProperty("user");
  }

  public String getPassword()
  {
    return getProperty("password");
  }

  public boolean isDeployPassword()
  {
    return Boolean.valueOf(getProperty("DeployPassword")).booleanValue();
  }

  public String getConnectionType()
  {
    return getProperty("ConnectionType");
  }
}
