/*
 * Returns a Formatter for a class name and locale, caching instances in a shared static table
 * keyed by locale and class name. On a miss it resolves the Formatter base class once, asks
 * JBOClass for the class to use for the name, instantiates it, applies the locale, then caches it.
 */
package oracle.jbo.format;

import java.util.Hashtable;

import oracle.jbo.JboException;
import oracle.jbo.LocaleContext;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboNameUtil;

public class FormatterFactory
{

  /**
   * Create (or reuse a cached) formatter of the given class for the given locale.
   */
  public static Formatter getFormatter(String className,
                                       LocaleContext locale)
  {
    Formatter f = null;
    String key = JboNameUtil.getLocaleName(locale,className);
    f = (Formatter)mFormatters.get(key); 
    if (f==null)
    {
      Class cls = formatterClass;
      if (cls==null)
      {
        cls = loadClass(Formatter.class.getName());       
        formatterClass = cls;
      }
      // The Formatter base class is passed as the type the found class is resolved against.
      cls = JBOClass.findCustomClass(className,cls);      
      f = (Formatter)JBOClass.newInstance(cls); 
      try 
      {
        f.setLocale(locale);
      }
      catch (Exception e) 
      {
        // The put below is skipped when setLocale fails, so nothing is cached and a later call
        // retries.
        throw new JboException(e);
      }
      mFormatters.put(key, f);
    }
    return f;    
  }

  static Class loadClass(String className) 
  {
    try 
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) 
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }  
  }

  private static Hashtable mFormatters = new Hashtable(8);
  private static Class formatterClass = null; // Resolved upon first use lazily
}
