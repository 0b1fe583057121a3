/*
 * Checks that the URL connection resource bundle gives its unavailable-resource message with the
 * endpoint URL filled in, in English and in Japanese.
 */
package oracle.adf.model.connection.url.resource;

import static org.junit.Assert.assertEquals;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class URLConnectionResourceBundleTest
{
  /**
   * Looks up the bundle as a class only, never as a properties file, and with no fallback to the
   * JVM's default locale, so the text depends only on the locale asked for.
   */
  private static String message(Locale locale)
  {
    ResourceBundle bundle = ResourceBundle.getBundle(
      "oracle.adf.model.connection.url.resource.URLConnectionResourceBundle", locale,
      ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_CLASS));
    // The message is a pattern whose one placeholder takes the endpoint URL.
    return MessageFormat.format(bundle.getString(URLConnectionResource.ERR_RESOURCE_UNAVAILABLE),
                                "http://localhost/stock");
  }

  @Test
  public void givesMessageInEnglishAndInTheLocaleAskedFor()
  {
    assertEquals("Failed to open the connection. Resource endpoint \"http://localhost/stock\" does not exist.",
                 message(Locale.ENGLISH));
    // The Japanese text is written as Unicode escapes, with the same quoted URL inside it.
    assertEquals("\u63a5\u7d9a\u306e\u30aa\u30fc\u30d7\u30f3\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002"
                 + "\u30ea\u30bd\u30fc\u30b9\u30fb\u30a8\u30f3\u30c9\u30dd\u30a4\u30f3\u30c8"
                 + "\"http://localhost/stock\"\u304c\u5b58\u5728\u3057\u307e\u305b\u3093\u3002",
                 message(Locale.JAPANESE));
  }
}
