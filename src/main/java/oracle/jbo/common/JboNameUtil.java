/*
 * Splits, joins and checks dotted names such as "pkg.sub.Name", and finds declared methods by
 * reflection. The splitting helpers differ in whether a name without a dot gives null or the name
 * itself.
 */
package oracle.jbo.common;

import java.lang.reflect.Method;

import oracle.jbo.LocaleContext;

/**
 * Helpers for the dotted names of definitions and objects ("package.Container.Name").
 */
public class JboNameUtil
{
  public static String fastTrim(String s)
  {
    return s == null ? null : s.trim();
  }

  /**
   * The method of the given name and parameter types declared in the class or one of its
   * superclasses below the stop class (which is not searched), or null.
   */
  public static Method findMethod(Class cls, String name, Class[] params, Class stopClass)
  {
    // Searches from the class upward and returns the first match, so an override in a subclass
    // wins. getDeclaredMethod also finds non-public methods, and a null stop class searches the
    // whole chain.
    for (Class c = cls; c != null && c != stopClass; c = c.getSuperclass())
    {
      try
      {
        return c.getDeclaredMethod(name, params);
      }
      catch (NoSuchMethodException e)
      {
      }
    }
    return null;
  }

  /**
   * The name with its dots replaced by underscores.
   */
  public static String flattenName(String name)
  {
    // Example: "pkg.sub.Name" becomes "pkg_sub_Name".
    return name.replace('.', '_');
  }

  /**
   * The part before the last dot, or null for a name without a dot.
   */
  public static String getContainerPartOfName(String name)
  {
    // For "pkg.sub.Name", the container part is "pkg.sub", the last part "Name", the first part
    // "pkg" and the remaining part "sub.Name".
    int i = name.lastIndexOf('.');
    return i < 0 ? null : name.substring(0, i);
  }

  public static String getLastPartOfName(String name)
  {
    // Without a dot, lastIndexOf gives -1, so the whole name is returned.
    return name.substring(name.lastIndexOf('.') + 1);
  }

  public static String getFirstPartOfName(String name)
  {
    int i = name.indexOf('.');
    return i < 0 ? name : name.substring(0, i);
  }

  /**
   * The part after the first dot, or null for a name without a dot.
   */
  public static String getRemainingPartOfName(String name)
  {
    int i = name.indexOf('.');
    return i < 0 ? null : name.substring(i + 1);
  }

  /**
   * The class path resource of a definition: "pkg.Name" is "pkg/Name.xml".
   */
  public static String getDocumentName(String defName)
  {
    return defName.replace('.', '/') + ".xml";
  }

  /**
   * The instance name that a definition gives by default: the last part of its name.
   */
  public static String getInstNameFromDefName(String defName)
  {
    return getLastPartOfName(defName);
  }

  /**
   * The name qualified by the locale, "name_locale"; the name alone with no locale context.
   */
  public static String getLocaleName(LocaleContext locale, String name)
  {
    if (locale == null || locale.getLocale() == null)
    {
      return name;
    }
    // Example: "Msgs" with the locale fr_CA gives "Msgs_fr_CA".
    return name + "_" + locale.getLocale().toString();
  }

  /**
   * Whether the name can be used as an object name: a Java identifier.
   */
  public static boolean isNameValid(String name)
  {
    // Example: "empNo" is valid, while "1emp" and "emp.No" are not, since a dot is not a Java
    // identifier part.
    if (name == null || name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0)))
    {
      return false;
    }
    for (int i = 1; i < name.length(); i++)
    {
      if (!Character.isJavaIdentifierPart(name.charAt(i)))
      {
        return false;
      }
    }
    return true;
  }

  public static String toUpperCaseFirstChar(String s)
  {
    if (s == null || s.length() == 0)
    {
      return s;
    }
    // Example: "empNo" becomes "EmpNo"; null and empty strings are returned as they are.
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }
}
