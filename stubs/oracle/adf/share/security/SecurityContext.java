// Stand-in for oracle.adf.share.security.SecurityContext: the signed-in user's security
// environment (principal, subject) and whether authorization is enforced.
package oracle.adf.share.security;

import java.util.Hashtable;

import javax.naming.NamingException;

public class SecurityContext
{
  private final Hashtable mEnvironment = new Hashtable();

  /**
   * No policy store stands behind this stand-in, so permissions are never checked.
   */
  public boolean isAuthorizationEnabled()
  {
    return false;
  }

  public Object addToEnvironment(String name, Object value) throws NamingException
  {
    return mEnvironment.put(name, value);
  }

  public Object removeFromEnvironment(String name)
  {
    return mEnvironment.remove(name);
  }
}
