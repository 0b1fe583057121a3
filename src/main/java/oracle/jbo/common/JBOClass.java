/*
 * Routes every class, resource and resource bundle lookup through one JBOClassLoader, which is
 * created and initialized when the class loads, and wraps loading failures in framework
 * exceptions. findCustomClass also checks that the loaded class extends the expected base, and
 * findDataClass reports an attribute type that cannot be found.
 */
package oracle.jbo.common;

import java.io.InputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.CustomClassNotFoundException;
import oracle.jbo.JboException;
import oracle.jbo.common.java2.JDK2ClassLoader;

/**
 * Class and resource loading of the framework, through its JBOClassLoader.
 */
public class JBOClass
{
  private static final JBOClassLoader mLoader = createLoader();

  private static JBOClassLoader createLoader()
  {
    JBOClassLoader loader = new JDK2ClassLoader();
    // init runs before the loader is stored, so no lookup sees an uninitialized loader.
    loader.init();
    return loader;
  }

  public static Class forName(String className) throws ClassNotFoundException
  {
    return mLoader.loadClassForName(className);
  }

  public static ClassLoader getCurrentClassLoader()
  {
    return mLoader.getCurrentClassLoader();
  }

  public static InputStream getResourceAsStream(String name)
  {
    return mLoader.loadResourceAsStream(name);
  }

  public static ResourceBundle loadResourceBundle(String bundleName, Locale locale)
  {
    // Bundles come from the framework's current class loader, not the caller's.
    return ResourceBundle.getBundle(bundleName, locale, getCurrentClassLoader());
  }

  public static Object newInstance(Class cls)
  {
    try
    {
      // Any failure, such as a missing no-argument constructor, is rethrown unchecked as a
      // JboException.
      return cls.newInstance();
    }
    catch (Exception e)
    {
      throw new JboException(e);
    }
  }

  /**
   * Loads the named class, which must be the base class or extend it. With no name the base
   * class itself is returned.
   */
  public static Class findCustomClass(String className, Class baseClass)
  {
    if (className == null)
    {
      return baseClass;
    }
    Class cls;
    try
    {
      cls = forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new CustomClassNotFoundException(className, e);
    }
    // A null base class skips the check; otherwise a class outside the hierarchy fails with
    // message 26023, given the class name and the base name.
    if (baseClass != null && !baseClass.isAssignableFrom(cls))
    {
      throw new JboException(CSMessageBundle.class, "26023",
                             new Object[] { className, baseClass.getName() });
    }
    return cls;
  }

  /**
   * Loads the class of an attribute's data type.
   */
  public static Class findDataClass(String className)
  {
    try
    {
      return forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // The ClassNotFoundException is kept in the details of the message 25029 exception.
      JboException ex = new JboException(CSMessageBundle.class, "25029", new Object[] { className });
      ex.addToDetails(e);
      throw ex;
    }
  }
}
