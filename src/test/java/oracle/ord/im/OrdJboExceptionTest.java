/*
 * Renders one NotConnectedException message in two locales: the Arabic text must keep the
 * OJI-05002 code and both arguments, and the English text must match word for word.
 */
package oracle.ord.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class OrdJboExceptionTest
{
  @Test
  public void ordMessageReadsInArabic()
  {
    OrdJboException e = new NotConnectedException("process()", "OrdImageDomain");
    String ar = e.getLocalizedMessage(new Locale("ar"));
    // Only the start is compared: the code, then the Arabic wording taken from the resources.
    assertTrue(ar, ar.startsWith("OJI-05002: \u062d\u0627\u0644\u0629 \u063a\u064a\u0631 \u0645\u0634\u0631\u0648\u0639\u0629: "));
    assertTrue(ar, ar.contains("process()") && ar.contains("OrdImageDomain"));
    assertEquals("OJI-05002: Illegal state: the method process() is not supported while the object OrdImageDomain is not connected to the database.",
                 e.getLocalizedMessage(Locale.ENGLISH));
  }
}
