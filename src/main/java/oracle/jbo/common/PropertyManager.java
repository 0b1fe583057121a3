/*
 * Resolves one framework property from a chain of sources and stores the first value found in the
 * environment table.
 */
package oracle.jbo.common;

import java.util.Hashtable;

/**
 * Loads framework properties into an environment.
 */
public class PropertyManager
{
  /**
   * Puts the property into the environment: the given value, else the environment's own value,
   * else the first of the other sources (null ones are skipped) that has it, else the system
   * property, else the default. Nothing is put when all of these are null.
   */
  public static void loadProperty(PropertyMetadata meta, String value, Hashtable env,
                                  Hashtable... sources)
  {
    Object found = value;
    if (found == null)
    {
      found = env.get(meta.pName);
    }
    // The loop stops at the first non-null value. Example: the value is null, env lacks the name,
    // and sources are {null, s1, s2}, where s1 and s2 both hold it. The value from s1 is taken,
    // and s2 is never read.
    for (int i = 0; found == null && sources != null && i < sources.length; i++)
    {
      if (sources[i] != null)
      {
        found = sources[i].get(meta.pName);
      }
    }
    if (found == null)
    {
      found = meta.getProperty();
    }
    if (found != null)
    {
      env.put(meta.pName, found);
    }
  }
}
