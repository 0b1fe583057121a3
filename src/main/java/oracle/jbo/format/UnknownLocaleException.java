/*
 * Signals a locale that is not supported; its message is the locale's text, or "null" when the
 * locale is null.
 */
package oracle.jbo.format;

import java.util.Locale;

import oracle.jbo.JboException;

/**
 * Raised for a locale that a formatter does not support.
 */
public class UnknownLocaleException extends JboException
{
  public UnknownLocaleException(Locale locale)
  {
    super(String.valueOf(locale));
  }
}
