/*
 * Fixes a locale context to the default locale, read once at construction; a later change of the
 * default does not reach existing instances.
 */
package oracle.jbo.common;

import java.util.Locale;

import oracle.jbo.LocaleContext;

/**
 * The locale context of the default locale (see StringManager.getDefaultLocale).
 */
public class DefLocaleContext implements LocaleContext
{
  private final Locale mLocale;

  public DefLocaleContext()
  {
    mLocale = StringManager.getDefaultLocale();
  }

  public Locale getLocale()
  {
    return mLocale;
  }
}
