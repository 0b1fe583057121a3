/*
 * Gathers small environment helpers: system property access, configuration values read through
 * PropertyMetadata, the temporary directory, collection conversions and the parsing of sort
 * specifications.
 */
package oracle.jbo.common;

import com.sun.java.util.collections.ArrayList;

import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jbo.SortCriteria;

/**
 * Helpers for the environment the framework runs in.
 */
public class JboEnvUtil
{
  public static String getProperty(String name)
  {
    return System.getProperty(name);
  }

  public static String getProperty(String name, String defaultValue)
  {
    return System.getProperty(name, defaultValue);
  }

  public static void setSystemProperty(String name, String value)
  {
    System.setProperty(name, value);
  }

  /**
   * Whether the framework runs inside the database's Java VM.
   */
  public static boolean inJServer()
  {
    return System.getProperty("oracle.jserver.version") != null;
  }

  /**
   * The deploy platform named in the environment, else in the system properties, else "LOCAL".
   */
  public static String getDeployPlatform(Hashtable env)
  {
    return PropertyMetadata.ENV_DEPLOY_PLATFORM.getProperty(env);
  }

  /**
   * Whether users must be authenticated: the security enforce mode is other than "None".
   */
  public static boolean isAuthenticateUser(Hashtable env)
  {
    // A null enforce value compares unequal to "None", so it counts as requiring authentication.
    return !"None".equalsIgnoreCase(PropertyMetadata.ENV_SECURITY_ENFORCE.getProperty(env));
  }

  /**
   * The directory for the framework's temporary files: the given one, else the jbo.tmpdir
   * property, else the system's temporary directory.
   */
  public static String getBC4JTempDir(String dir)
  {
    if (dir == null)
    {
      dir = PropertyMetadata.ENV_TMPDIR.getProperty();
    }
    if (dir == null)
    {
      dir = System.getProperty("java.io.tmpdir");
    }
    // The result always ends with the separator: "/tmp" becomes "/tmp/", while "/tmp/" stays as it
    // is.
    return dir.endsWith(File.separator) ? dir : dir + File.separator;
  }

  public static Vector convertArrayListToVector(java.util.Collection list)
  {
    // A null collection gives null rather than an empty vector.
    return list == null ? null : new Vector(list);
  }

  public static java.util.Iterator javaIterator(java.util.Iterator iter)
  {
    return iter;
  }

  /**
   * Grows the list with nulls, or cuts it, to the given size.
   */
  public static void setSizeInArrayList(java.util.List list, int size)
  {
    // Example: a list of 3 set to size 5 gains two null entries, and set to size 1 it loses its
    // last two.
    while (list.size() > size)
    {
      list.remove(list.size() - 1);
    }
    while (list.size() < size)
    {
      list.add(null);
    }
  }

  /**
   * Parses a sort specification, "Attr1 [asc|desc], Attr2 ...", into sort criteria.
   */
  public static SortCriteria[] parseSortBy(String sortBy)
  {
    ArrayList list = new ArrayList();
    // Trace: "Ename desc, Sal" gives Ename descending and Sal ascending. Any second word other
    // than desc, such as asc, means ascending, further words are ignored, and empty items like ",
    // ," are skipped.
    StringTokenizer st = new StringTokenizer(sortBy, ",");
    while (st.hasMoreTokens())
    {
      StringTokenizer words = new StringTokenizer(st.nextToken());
      if (words.hasMoreTokens())
      {
        String name = words.nextToken();
        boolean descending = words.hasMoreTokens() && "desc".equalsIgnoreCase(words.nextToken());
        list.add(new SortCriteria(name, descending));
      }
    }
    return (SortCriteria[])list.toArray(new SortCriteria[list.size()]);
  }
}
