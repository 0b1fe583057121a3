/*
 * Checks message lookup and formatting in StringManager: placeholders filled from arguments, the
 * default text, the diagnostic text when a key or bundle is missing, a registered extension, and
 * custom bundles searched before the named one. StringManager is a singleton, so custom bundles
 * are cleared after every test.
 */
package oracle.jbo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.Iterator;

import java.util.ListResourceBundle;
import java.util.Locale;

import oracle.jbo.client.remote.StringManagerImpl;

import org.junit.After;
import org.junit.Test;

public class StringManagerTest
{
  private static final String CS = "oracle.jbo.CSMessageBundle";

  /**
   * It must be a public static class with a public no-argument constructor, so that the resource
   * bundle machinery can create it by its name.
   */
  public static class Custom extends ListResourceBundle
  {
    protected Object[][] getContents()
    {
      return new Object[][] { { "25000", "Custom: {0}" } };
    }
  }

  @After
  public void clearCustomBundles()
  {
    StringManager.getSingleton().setCustomMessageBundles(null);
  }

  @Test
  public void looksUpAndFormatsMessages()
  {
    assertEquals("Unknown SQL type: XMLTYPE",
                 StringManager.getLocalizedString(CS, "25000", null, Locale.ENGLISH, new Object[] { "XMLTYPE" }));
    // A non-null default is returned when the key is missing.
    assertEquals("fallback", StringManager.getLocalizedString(CS, "99999", "fallback", Locale.ENGLISH));
    // With a null default, a missing key yields a diagnostic text naming the key and the bundle.
    assertEquals("STRINGMANAGER: Key: '99999' not found in bundle '" + CS + "'",
                 StringManager.getLocalizedString(CS, "99999", null, Locale.ENGLISH));
    // The trailing false turns that diagnostic off, so the call returns null.
    assertNull(StringManager.getLocalizedString(CS, "99999", null, Locale.ENGLISH, false));
    // A missing bundle gives its own diagnostic, naming the bundle and the key.
    assertEquals("STRINGMANAGER: Message file: 'no.Such' not found. (Looking for '1')",
                 StringManager.getLocalizedString("no.Such", "1", null, Locale.ENGLISH));
  }

  @Test
  public void extensionPassesLookupsOn()
  {
    // The extension stays registered for the whole run, so it uses the custom bundles of the base.
    StringManager.setExtension(new StringManagerImpl()
    {
      public Iterator getCustomMessageBundlesIter()
      {
        // The extension delegates to the singleton, so custom bundles set by other tests still
        // take effect through it.
        return StringManager.getSingleton().getCustomMessageBundlesIter();
      }
    });
    assertEquals("Row set R is forward only.",
                 StringManager.getLocalizedString(CS, "25011", null, Locale.ENGLISH, new Object[] { "R" }));
  }

  @Test
  public void customBundleComesFirst()
  {
    ArrayList names = new ArrayList();
    names.add(Custom.class.getName());
    StringManager.getSingleton().setCustomMessageBundles(names);
    // Custom defines 25000, so its text wins over the named bundle's.
    assertEquals("Custom: X", StringManager.getLocalizedString(CS, "25000", null, Locale.ENGLISH, new Object[] { "X" }));
    // Custom lacks 25011, so that lookup falls through to the named bundle.
    assertEquals("Row set R is forward only.",
                 StringManager.getLocalizedString(CS, "25011", null, Locale.ENGLISH, new Object[] { "R" }));
  }
}
