/*
 * Checks class and resource loading through JBOClass. One test finds a resource whose name starts
 * with a slash. The other swaps the thread's context class loader and checks that the class loads
 * through it.
 */
package oracle.jbo.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * The framework's class loading (JBOClass over JDK2ClassLoader).
 */
public class JDK2ClassLoaderTest
{
  @Test
  public void resourceNamedWithLeadingSlashIsFound() throws Exception
  {
    InputStream in = JBOClass.getResourceAsStream("/sample/common/bc4j.xcfg");
    assertNotNull(in);
    in.close();
  }

  @Test
  public void classLoadsThroughTheContextLoader() throws Exception
  {
    URL classes = JBOClassLoader.class.getProtectionDomain().getCodeSource().getLocation();
    // With a null parent, this loader never delegates to the application loader, so a class it
    // returns can only come from it.
    URLClassLoader own = new URLClassLoader(new URL[] { classes }, null);
    ClassLoader saved = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(own);
    try
    {
      assertSame(own, JBOClass.forName(JBOClassLoader.class.getName()).getClassLoader());
    }
    finally
    {
      // The saved loader is restored whatever the outcome, because the context loader belongs to
      // the thread and other tests run on it.
      Thread.currentThread().setContextClassLoader(saved);
      own.close();
    }
  }
}
