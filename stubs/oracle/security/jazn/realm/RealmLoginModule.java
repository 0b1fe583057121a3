// Stand-in for oracle.security.jazn.realm.RealmLoginModule, the JAAS login module of the outside
// sign-in service. It signs in the user whose name and password are listed in the realm file, an
// XML file whose <user name="..." password="..."/> elements (at any depth) list the users; any other
// name or password is refused. The realm file is the one the callback handler names through a
// JAZNContextCallback, else the file in the system property oracle.security.jazn.config; with
// neither, every login is refused. A signed-in user gets a principal of the user's name.
package oracle.security.jazn.realm;

import com.sun.security.auth.UserPrincipal;

import java.io.File;
import java.security.Principal;
import java.util.Arrays;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.security.jazn.callback.JAZNContextCallback;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RealmLoginModule implements LoginModule
{
  static final String REALM_PROPERTY = "oracle.security.jazn.config";

  private Subject mSubject;
  private CallbackHandler mHandler;
  private Principal mUser;

  public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options)
  {
    mSubject = subject;
    mHandler = handler;
  }

  public boolean login() throws LoginException
  {
    mUser = null;
    NameCallback nameCb = new NameCallback("user: ");
    PasswordCallback passwordCb = new PasswordCallback("password: ", false);
    JAZNContextCallback contextCb = new JAZNContextCallback();
    String realm;
    try
    {
      mHandler.handle(new Callback[] { nameCb, passwordCb, contextCb });
      realm = (contextCb.getJAZNConfig() != null) ? contextCb.getJAZNConfig().getLocation()
                                                  : System.getProperty(REALM_PROPERTY);
    }
    catch (Exception ex)
    {
      throw (LoginException)new LoginException(ex.toString()).initCause(ex);
    }
    char[] password = passwordCb.getPassword();
    passwordCb.clearPassword();
    if (realm == null)
      throw new LoginException("No realm file");
    String name = nameCb.getName();
    if (!isListed(realm, name, password))
      throw new FailedLoginException("User " + name + " refused");
    mUser = new UserPrincipal(name);
    return true;
  }

  private static boolean isListed(String realm, String name, char[] password) throws LoginException
  {
    NodeList users;
    try
    {
      users = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(realm))
        .getElementsByTagName("user");
    }
    catch (Exception ex)
    {
      throw (LoginException)new LoginException("Cannot read realm file " + realm).initCause(ex);
    }
    for (int i = 0; i < users.getLength(); i++)
    {
      Element user = (Element)users.item(i);
      if (user.getAttribute("name").equals(name) && password != null
          && Arrays.equals(user.getAttribute("password").toCharArray(), password))
        return true;
    }
    return false;
  }

  public boolean commit()
  {
    if (mUser == null)
      return false;
    mSubject.getPrincipals().add(mUser);
    return true;
  }

  public boolean abort()
  {
    if (mUser == null)
      return false;
    logout();
    return true;
  }

  public boolean logout()
  {
    if (mUser != null)
      mSubject.getPrincipals().remove(mUser);
    mUser = null;
    return true;
  }
}
