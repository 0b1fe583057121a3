// Stand-in for oracle.security.jazn.spi.LoginConfigProvider of the outside sign-in service: the JAAS
// login configuration (named by the security property login.configuration.provider) that signs
// every application in through the realm login module alone.
package oracle.security.jazn.spi;

import java.util.HashMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import oracle.security.jazn.realm.RealmLoginModule;

public class LoginConfigProvider extends Configuration
{
  public AppConfigurationEntry[] getAppConfigurationEntry(String name)
  {
    return new AppConfigurationEntry[]
      {
        new AppConfigurationEntry(RealmLoginModule.class.getName(),
                                  AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap())
      };
  }
}
