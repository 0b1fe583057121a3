/*
 * Extends JboObjectOutputStream with a locale and an application module fixed at construction.
 * Code that writes entries through this stream can read both back from the stream itself.
 */
package oracle.jbo.common;

import java.io.IOException;
import java.io.OutputStream;

import java.util.Locale;

import oracle.jbo.ApplicationModule;

/**
 * Writes piggyback entries: the responses and events that travel with a message, with the locale
 * and application module they were made for.
 */
public class PiggybackObjectOutputStream extends JboObjectOutputStream
{
  private Locale mLocale;
  private ApplicationModule mApplicationModule;

  public PiggybackObjectOutputStream(OutputStream out, Locale locale, ApplicationModule am,
                                     ObjectMarshaller marshaller) throws IOException
  {
    super(out, marshaller);
    mLocale = locale;
    mApplicationModule = am;
  }

  public Locale getLocale()
  {
    return mLocale;
  }

  public ApplicationModule getApplicationModule()
  {
    return mApplicationModule;
  }
}
