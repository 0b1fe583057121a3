// Stand-in for oracle.security.jazn.JAZNConfig, the configuration of the outside sign-in service:
// here only the location of its realm file (see RealmLoginModule for what that file lists).
package oracle.security.jazn;

public class JAZNConfig
{
  private final String mLocation;

  public JAZNConfig(String location)
  {
    mLocation = location;
  }

  public String getLocation()
  {
    return mLocation;
  }
}
