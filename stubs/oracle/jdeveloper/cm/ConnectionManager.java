// Stand-in for oracle.jdeveloper.cm.ConnectionManager: named connection descriptors, in one shared
// manager (getInstance) or in private managers (getPrivateInstance).
package oracle.jdeveloper.cm;

import java.util.Hashtable;

public class ConnectionManager
{
  private static final ConnectionManager sInstance = new ConnectionManager();

  private final Hashtable mDescriptors = new Hashtable();

  public static ConnectionManager getInstance()
  {
    return sInstance;
  }

  public static ConnectionManager getPrivateInstance()
  {
    return new ConnectionManager();
  }

  public ConnectionDescriptor getConnectionDescriptor(String name)
  {
    return (ConnectionDescriptor)mDescriptors.get(name);
  }

  public void putConnectionDescriptor(String name, ConnectionDescriptor descriptor)
  {
    mDescriptors.put(name, descriptor);
  }
}
