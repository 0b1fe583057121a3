/*
 * Declares the cache and parse operations that a DefinitionManager passes its calls to. The
 * members are package-private, so only classes of this package implement or call them.
 */
package oracle.jbo.mom;

import oracle.jbo.mom.xml.DefDocument;

/**
 * The cache of loaded definition objects of a DefinitionManager, and the parser that reads their
 * documents. DefinitionContextStandard keeps all of them in one map.
 * @see DefinitionContextStandard
 */
public abstract class DefinitionContext
{
  DefinitionContext(DefinitionManager manager)
  {
    mManager = manager;
  }

  /**
   * DefinitionManager passes false for permanent for every definition it adds.
   */
  abstract void insertDefObj(String def, Object o, boolean permanent);

  abstract Object findDefObj(String def);

  abstract Object removeDefObj(String def);

  /**
   * Drops every cached definition; subclasses drop their entries and call this.
   */
  void purgeCache()
  {
  }

  abstract DefDocument readAndParse(String moName);

  /**
   * The manager this context caches for.
   */
  private DefinitionManager mManager;
}
