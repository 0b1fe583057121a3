/*
 * Copies the JVM system properties into a new Hashtable; changes to the copy stay local.
 */
package oracle.jbo.common;

import java.util.Hashtable;

/**
 * The environment of the framework outside any session: the system properties.
 */
public class MOMProperties
{
  public static Hashtable getProperties()
  {
    return new Hashtable(System.getProperties());
  }
}
