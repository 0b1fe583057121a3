/*
 * Extends java.text.Format with format and parse calls that take a format string, and with the
 * locale the formatter is set to; parseWhole lets subclasses insist that parseObject consume the
 * entire input.
 */
package oracle.jbo.format;

import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;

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

  /**
   * Parses the whole value with parseObject; a value it cannot read, or text left after it, throws
   * ParseException.
   */
  protected Object parseWhole(String value) throws ParseException
  {
    ParsePosition pos = new ParsePosition(0);
    Object result = parseObject(value, pos);
    // A parser that reads "12" from "12abc" leaves the index at 2, not 5, so the input is
    // rejected; the offset reported is the error index when parseObject set one, else where
    // parsing stopped.
    if (result == null || pos.getIndex() != value.length())
      throw new ParseException(value, pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex());
    return result;
  }
}
