/*
 * Checks that a JboException message is built for the locale asked for, with the JBO- prefix, the
 * error code and its parameters, in English and in Japanese.
 */
package oracle.jbo;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class JboExceptionTest
{
  @Test
  public void messageIdReadsInEnglishAndJapanese()
  {
    // A message id from CSMessageBundle, with the row set name as its only parameter.
    JboException e = new InvalidOperException(CSMessageBundle.class, "25011", new Object[] { "EmpView" });
    assertEquals("JBO-25011: Row set EmpView is forward only.", e.getLocalizedMessage(Locale.ENGLISH));
    assertEquals("JBO-25011: \u884c\u30bb\u30c3\u30c8EmpView\u306f\u3001\u524d\u65b9\u691c\u7d22\u306e\u307f\u3067\u304d\u307e\u3059\u3002",
                 e.getLocalizedMessage(Locale.JAPANESE));
  }

  @Test
  public void objectTypeParameterReadsInTheLocale()
  {
    // The object type named in this message is given in the locale's language as well, not only
    // the text around it.
    JboException e = new NoDefException(131, "Sal", "EmpView");
    assertEquals("JBO-25058: Definition Sal of type Attribute is not found in EmpView.",
                 e.getLocalizedMessage(Locale.ENGLISH));
    assertEquals("JBO-25058: \u578b\u5c5e\u6027\u306e\u5b9a\u7fa9Sal\u304cEmpView\u3067\u898b\u3064\u304b\u308a\u307e\u305b\u3093",
                 e.getLocalizedMessage(Locale.JAPANESE));
  }
}
