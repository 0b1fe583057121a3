// Stand-in for oracle.security.jazn.callback.JAZNContextCallback of the outside sign-in service:
// the callback through which a callback handler hands the login module the configuration to use.
package oracle.security.jazn.callback;

import javax.security.auth.callback.Callback;

import oracle.security.jazn.JAZNConfig;

public class JAZNContextCallback implements Callback
{
  private JAZNConfig mConfig;

  public void setJAZNConfig(JAZNConfig config)
  {
    mConfig = config;
  }

  public JAZNConfig getJAZNConfig()
  {
    return mConfig;
  }
}
