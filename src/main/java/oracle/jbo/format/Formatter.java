package oracle.jbo.format;

import java.text.Format;
import java.text.ParseException;

import oracle.jbo.LocaleContext;

/**
 * A formatter of attribute values for a locale (see FormatterFactory).
 */
public abstract class Formatter extends Format
{
  public abstract String format(String formatString, Object value) throws FormatErrorException;

  public abstract Object parse(String formatString, String value) throws ParseException;

  public abstract void setLocale(LocaleContext locale) throws UnknownLocaleException;

  public abstract LocaleContext getLocale();

  /**
   * The format string used when the attribute names none; none by default.
   */
  public String getDefaultFormatString()
  {
    return "";
  }
}
