/*
 * Gets currency and percentage formatters from FormatterFactory by class name for a US locale
 * context. It checks that each one formats a value, parses its own output back to a
 * java.lang.Number, and refuses text with trailing junk by throwing ParseException. A value that
 * cannot be formatted raises FormatErrorException with code 29000.
 */
package oracle.jbo.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Locale;

import oracle.jbo.LocaleContext;

import org.junit.Test;

public class FormatterFactoryTest
{
  /**
   * LocaleContext is written as a lambda returning Locale.US, which fixes the dollar sign, comma
   * grouping and point decimal in the expected strings.
   */
  private static final LocaleContext US = () -> Locale.US;

  @Test
  public void currencyFormatsAndParsesForTheLocale() throws Exception
  {
    Formatter f = FormatterFactory.getFormatter(DefaultCurrencyFormatter.class.getName(), US);
    assertEquals("$1,234.50", f.format(null, new BigDecimal("1234.5")));
    assertEquals(1234.5, ((Number)f.parse(null, "$1,234.50")).doubleValue(), 0);
    assertUnparsable(f, "abc");
    // "$12" alone would parse, so this case requires that the whole text be consumed.
    assertUnparsable(f, "$12abc");
  }

  @Test
  public void percentageFormatsAndParsesForTheLocale() throws Exception
  {
    Formatter f = FormatterFactory.getFormatter(DefaultPercentageFormatter.class.getName(), US);
    // format also accepts a numeric string, so "0.25" renders as 25%.
    assertEquals("25%", f.format(null, "0.25"));
    assertEquals(0.25, ((Number)f.parse(null, "25%")).doubleValue(), 0);
    assertUnparsable(f, "25%x");
  }

  /**
   * Passes only when parse throws ParseException; a normal return fails with the text as the
   * message.
   */
  private static void assertUnparsable(Formatter f, String text)
  {
    try
    {
      f.parse(null, text);
      fail(text);
    }
    catch (ParseException e)
    {
    }
  }

  @Test
  public void badStringRaisesFormatError()
  {
    Formatter f = FormatterFactory.getFormatter(DefaultCurrencyFormatter.class.getName(), US);
    try
    {
      // Non-numeric text given to format fails with FormatErrorException, not with ParseException.
      f.format(null, "twelve");
      fail();
    }
    catch (FormatErrorException e)
    {
      assertEquals("29000", e.getErrorCode());
    }
  }
}
