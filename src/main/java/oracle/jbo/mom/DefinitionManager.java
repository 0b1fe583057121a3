/*
 * Fronts one DefinitionContextStandard, built in the constructor with a parser that reads through
 * the metadata store, and passes finds, loads, adds and removals to it. Adding a definition caches
 * it and, for a DefinitionObject, also finishes its loading and resolves its references.
 */
package oracle.jbo.mom;

import oracle.jbo.mom.xml.DefDocument;

/**
 * Reads definition documents through the metadata store and caches the definition objects made
 * from them, by full name.
 */
public class DefinitionManager
{
  public DefinitionManager()
  {
    // The parser is given this manager as well, so the context and the parser both work for the
    // same manager.
    mContext = new DefinitionContextStandard(this, new MOMParserMDS(this));
  }

  /**
   * Returns the cached definition of this full name, or null when none has been added.
   */
  public Object findDefinitionObject(String name)
  {
    return mContext.findDefObj(name);
  }

  /**
   * Reads and parses the document of the definition named (pkg.Name is read from /pkg/Name.xml).
   * @throws oracle.jbo.NoXMLFileException when there is no such document
   */
  public DefDocument loadDocument(String name)
  {
    return mContext.readAndParse(name);
  }

  /**
   * Caches a definition made from its document. A DefinitionObject is then told that its loading
   * has finished, and resolves its references; it is in the cache already, so references back to
   * it find it.
   */
  public void addDefinitionObject(String name, Object def)
  {
    mContext.insertDefObj(name, def, false);
    if (def instanceof DefinitionObject)
    {
      DefinitionObject defObj = (DefinitionObject)def;
      // finishedLoading runs before resolveReferences, and both run only after the insert above.
      defObj.finishedLoading();
      defObj.resolveReferences();
    }
  }

  /**
   * Drops the cached definition of this full name; it is read from its document again when next
   * asked for.
   */
  public void removeDefinitionObject(String name)
  {
    mContext.removeDefObj(name);
  }

  /**
   * Set once in the constructor and never replaced, so every call goes through the same cache.
   */
  private DefinitionContext mContext;
}
