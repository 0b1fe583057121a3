/*
 * Gives the one locale that callers use for formatting and for messages.
 */
package oracle.jbo;

import java.util.Locale;

/**
 * The locale that formatting and messages use.
 */
public interface LocaleContext
{
  Locale getLocale();
}
