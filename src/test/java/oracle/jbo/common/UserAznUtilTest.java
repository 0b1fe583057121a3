/*
 * Checks login through the SampleModuleAuth configuration: alice gets the module with her name as
 * the session's principal, and a wrong password makes the pool refuse the module. Because the pool
 * wraps errors, the refusal is searched for through the exception's nested details and peer
 * exceptions.
 */
package oracle.jbo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import oracle.jbo.ApplicationModule;
import oracle.jbo.JboException;
import oracle.jbo.client.Configuration;
import oracle.jbo.common.ampool.ApplicationPool;
import oracle.jbo.common.ampool.PoolMgr;
import oracle.jbo.server.SessionImpl;

import org.junit.Test;

/**
 * The example configuration SampleModuleAuth asks for authentication of the user alice, whom the
 * realm file META-INF/jazn.xml lists.
 */
public class UserAznUtilTest
{
  @Test
  public void listedUserGetsTheModule()
  {
    ApplicationModule am =
      Configuration.createRootApplicationModule("sample.SampleModule", "SampleModuleAuth");
    try
    {
      assertEquals("alice", ((SessionImpl)am.getSession()).getUserPrincipalName());
    }
    finally
    {
      Configuration.releaseRootApplicationModule(am, false);
    }
  }

  @Test
  public void wrongPasswordIsRefused()
  {
    Properties wrong = new Properties();
    // This property overrides the configuration's password for the pool found below.
    wrong.put(PropertyMetadata.SECURITY_CREDENTIALS.getName(), "wrong");
    // The pool gets a name of its own, so the override does not reach pools that other tests use.
    ApplicationPool pool = PoolMgr.getInstance()
      .findPool("sample.SampleModuleAuthWrong", "sample", "SampleModuleAuth", wrong);
    try
    {
      pool.createSessionCookie("wrong", "wrong", null).useApplicationModule();
      fail("a wrong password was accepted");
    }
    catch (JboException ex)
    {
      assertTrue("the refusal is reported", isRefusal(ex));
    }
  }

  /**
   * Whether the exception, or one it carries (the pool wraps the errors of a module's creation),
   * is the refused login.
   */
  private static boolean isRefusal(Throwable t)
  {
    if (!(t instanceof JboException))
      return false;
    JboException ex = (JboException)t;
    // The refusal is error 33021 with alice as its first parameter.
    if ("33021".equals(ex.getErrorCode()) && "alice".equals(ex.getErrorParameters()[0]))
      return true;
    // The search goes depth first, through details before peer exceptions, and stops at the first
    // match.
    Throwable[] details = ex.getDetails();
    for (int i = 0; i < details.length; i++)
    {
      if (isRefusal(details[i]))
        return true;
    }
    Exception[] peers = ex.getExceptions();
    for (int i = 0; i < peers.length; i++)
    {
      if (isRefusal(peers[i]))
        return true;
    }
    return false;
  }
}
