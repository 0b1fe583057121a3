/*
 * Keeps every definition in one synchronized HashMap keyed by name, with no partitioning and no
 * aging, so lookups, inserts and removals go straight to that map under the context's own lock.
 * purgeCache lets the superclass purge first, then swaps in a fresh empty map. Parsing is handed
 * to the MOMParser supplied at construction, and the parse calls are serialized by the same lock.
 */
package oracle.jbo.mom;

import com.sun.java.util.collections.Collections;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Map;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;

import oracle.jbo.mom.xml.DefDocument;

/**
 * DefinitionContextStandard is the non-partitioned version of DefinitionContext.
 * All Definition objects are kept in a single in-memory cache, and access
 * is synchronized at the method level.
 * @see DefinitionContext
 */
public class DefinitionContextStandard extends DefinitionContext
{
  /**
   * Constructor
   * @param manager The DefinitionManager instance.
   * @param parser The instance of the MOMParser.
   * @see oracle.jbo.mom.MOMParser
   */
  DefinitionContextStandard(DefinitionManager manager, MOMParser parser)
  {
    super(manager);
    mParser = parser;
  }

  // *********************************************************************
  // *              Getters for cache-information-related members        *
  // *********************************************************************

  private Map mDefinitionMap = Collections.synchronizedMap((Map)new HashMap(20));

  Map getDefinitionMap()
  {
    return mDefinitionMap;
  }

  /**
   * Every entry is held the same way here, so the entry count and the active count are both the
   * map size.
   */
  synchronized int getEntryCount()
  {
    return getDefinitionMap().size();
  }

  synchronized int getActiveCount()
  {
    return getDefinitionMap().size();
  }

  // *********************************************************************
  // *                     Cache-manipulation methods                    *
  // *********************************************************************

  synchronized void insertDefObj(String def, Object o, boolean permanent)
  {
    // The permanent flag does not change how the entry is stored; a later insert under the same
    // name replaces the earlier object.
    getDefinitionMap().put(def, o);
  }

  synchronized Object removeDefObj(String def)
  {
    return getDefinitionMap().remove(def);
  }

  synchronized Object findDefObj(String def)
  {
    return getDefinitionMap().get(def);
  }

  synchronized void purgeCache()
  {
    super.purgeCache();
    // A new map is installed rather than the old one cleared, so anyone still holding the map from
    // getDefinitionMap keeps the old contents.
    mDefinitionMap = Collections.synchronizedMap((Map)new HashMap(20));
  }

  synchronized void dumpMOM(Writer out, boolean resolve)
  {
    Map defMap = getDefinitionMap();
    PrintWriter pw = new PrintWriter(out, true);
    pw.println("-- "+getClass().getName()+".dumpMOM --");
    // The header line is printed even when the cache is empty; the PrintWriter auto-flushes on
    // each println.
    if (defMap == null || defMap.size() == 0)
      return;
    Object[] entryKeys = defMap.keySet().toArray();
    // Sorting the keys gives a stable dump order, and it relies on the keys being mutually
    // comparable Strings as supplied to insertDefObj.
    Arrays.sort(entryKeys);

    Object key;
    Object obj;
    for (int i = 0; i < entryKeys.length; i++)
    {
      key = entryKeys[i];
      obj = defMap.get(key);
      String type = (obj != null) ? obj.getClass().getName() : "null";
      pw.println("  Entry "+i+": "+key);
      pw.println("     Obj = "+type);
    }
  }

  synchronized DefDocument readAndParse(String moName)
  {
    return mParser.readAndParse(moName);
  }

  /**
   * MOMParser's own stream and reader parse methods throw UnsupportedOperationException, so these
   * work only with a parser subclass that overrides them.
   */
  synchronized DefDocument parse(InputStream inputStream, String moNameFilter)
  {
    return mParser.parse(inputStream, moNameFilter);
  }

  synchronized DefDocument parse(Reader reader, String moNameFilter)
  {
    return mParser.parse(reader, moNameFilter);
  }

  /**
   * The parser instance
   */
  private MOMParser mParser;
}
