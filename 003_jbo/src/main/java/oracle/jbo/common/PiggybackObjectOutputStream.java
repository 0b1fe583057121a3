package oracle.jbo.common;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import java.util.Locale;

import oracle.jbo.ApplicationModule;

/**
 * Writes piggyback entries: the responses and events that travel with a message, with the locale
 * and application module they were made for.
 */
public class PiggybackObjectOutputStream extends ObjectOutputStream
{
  private Locale mLocale;
  private ApplicationModule mApplicationModule;
  private ObjectMarshaller mMarshaller;

  public PiggybackObjectOutputStream(OutputStream out, Locale locale, ApplicationModule am,
                                     ObjectMarshaller marshaller) throws IOException
  {
    super(out);
    mLocale = locale;
    mApplicationModule = am;
    mMarshaller = marshaller;
  }

  public Locale getLocale()
  {
    return mLocale;
  }

  public ApplicationModule getApplicationModule()
  {
    return mApplicationModule;
  }

  public ObjectMarshaller getMarshaller()
  {
    return mMarshaller;
  }
}
