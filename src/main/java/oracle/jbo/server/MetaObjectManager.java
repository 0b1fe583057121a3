/*
 * Keeps one process-wide instance whose DefinitionManager caches definitions by full name.
 * findMetaObject delegates to the synchronized findDefinition. On a cache miss it reads the
 * document through loadBaseElement, builds the object by reflection in loadFromXML, attaches it to
 * a PackageDefImpl made on first use, and caches it. removeDefinition, reached when a package
 * drops a child, evicts the entry so the next lookup reads the document again.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.HashMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.jbo.JboException;
import oracle.jbo.NoDefException;
import oracle.jbo.NoXMLFileException;
import oracle.jbo.PersistenceException;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.mom.DefinitionManager;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.LongRunningStatementMonitor;
import oracle.jbo.mom.xml.DefElement;

/**
 * Finds the definitions (view, entity, association, view link, application module, ...) by full
 * name, loading each from its XML document (pkg.Name from /pkg/Name.xml on the class path) the
 * first time, placing it in its package pkg (so that its full name is pkg.Name) and caching it,
 * and hands out the monitor that cancels long-running statements.
 */
public class MetaObjectManager
{
  private static final MetaObjectManager sSingleton = new MetaObjectManager();

  private final DefinitionManager mDefManager = new DefinitionManager();

  private LongRunningStatementMonitor mStatementMonitor;

  /**
   * Package name to PackageDefImpl; touched only from findDefinition, under its lock.
   */
  private final HashMap mPackages = new HashMap();

  public static MetaObjectManager getSingleton()
  {
    return sSingleton;
  }

  /**
   * Returns the definition of this full name, loading it on the first call: the static
   * loadFromXML(DefElement) of defClass (or of its nearest superclass that has one) makes it from
   * the root element of its document. With sub set the caller accepts a definition declared as
   * the named one's substitute; this program declares no substitutes, so sub does not change the
   * lookup.
   * @param type the type code of the definition (MetaObjectBase.TYP_DEF_...)
   * @throws NoDefException when there is no document of that name, or the name is cached with a
   * definition of another class
   */
  public static Object findMetaObject(String name, int type, Class defClass, boolean sub)
  {
    return sSingleton.findDefinition(name, type, defClass);
  }

  /**
   * Returns the root element of the document of the definition named, for a definition that
   * extends it (Extends) to load the base's settings first.
   * @throws NoXMLFileException when there is no such document
   */
  public static DefElement loadBaseElement(String name)
  {
    return sSingleton.mDefManager.loadDocument(name).getDocumentElement();
  }

  /**
   * Synchronized so that two threads missing the same name do not both load and cache it. The
   * class check below also runs on cache hits, so asking for a cached name with the wrong class
   * fails every time, not only on the first load.
   */
  private synchronized Object findDefinition(String name, int type, Class defClass)
  {
    Object def = mDefManager.findDefinitionObject(name);
    if (def == null)
    {
      DefElement elem;
      try
      {
        // A missing document surfaces here as NoXMLFileException and is turned below into a
        // NoDefException, with the original in its details.
        elem = loadBaseElement(name);
      }
      catch (NoXMLFileException ex)
      {
        NoDefException noDef = noDefException(type, name);
        noDef.addToDetails(ex);
        throw noDef;
      }
      def = loadFromXML(defClass, elem, name);
      String pkgName = JboNameUtil.getContainerPartOfName(name);
      // Only a DefinitionObject that has no parent yet is attached, so a parent set by the loader
      // is kept; a name whose container part is null gets no package.
      if (pkgName != null && def instanceof DefinitionObject && ((DefinitionObject)def).getParent() == null)
        findPackageDef(pkgName).addChild((DefinitionObject)def);
      // Cached after the package link, so a later hit returns the object with its parent already
      // set.
      mDefManager.addDefinitionObject(name, def);
    }
    // For example, a name cached as an entity definition but requested with a view definition
    // class throws here instead of returning the wrong kind of object.
    if (!defClass.isInstance(def))
      throw noDefException(type, name);
    return def;
  }

  /**
   * The package of this name, made on first use; the definitions read from it take it as their
   * parent.
   */
  private PackageDefImpl findPackageDef(String pkgName)
  {
    // Not synchronized itself; it relies on the lock held by findDefinition, its only caller.
    PackageDefImpl pkg = (PackageDefImpl)mPackages.get(pkgName);
    if (pkg == null)
    {
      pkg = new PackageDefImpl(pkgName);
      mPackages.put(pkgName, pkg);
    }
    return pkg;
  }

  /**
   * Drops the definition of this full name; it is read again when next asked for.
   */
  synchronized void removeDefinition(String name)
  {
    mDefManager.removeDefinitionObject(name);
  }

  /**
   * The definition is reported as not found in its package.
   */
  private static NoDefException noDefException(int type, String name)
  {
    return new NoDefException(type, JboNameUtil.getLastPartOfName(name),
                              JboNameUtil.getContainerPartOfName(name));
  }

  /**
   * JboExceptions from loadFromXML pass through; any other failure becomes PersistenceException
   * 26049 naming the definition, with the cause in its details.
   */
  private static Object loadFromXML(Class defClass, DefElement elem, String name)
  {
    Throwable failure;
    try
    {
      Method loader = null;
      // getDeclaredMethod sees only the methods a class declares itself, so the loop walks up the
      // superclass chain and stops at the first class that declares loadFromXML(DefElement); a
      // subclass without its own loader uses its parent's.
      for (Class cls = defClass; loader == null && cls != null; cls = cls.getSuperclass())
      {
        try
        {
          loader = cls.getDeclaredMethod("loadFromXML", new Class[] { DefElement.class });
        }
        catch (NoSuchMethodException ex)
        {
        }
      }
      if (loader == null)
        throw new NoSuchMethodException(defClass.getName() + ".loadFromXML(DefElement)");
      // Opens the found method to reflection even if it is not public; it is invoked with no
      // instance because it is static.
      loader.setAccessible(true);
      return loader.invoke(null, new Object[] { elem });
    }
    catch (InvocationTargetException ex)
    {
      // The loader's own exception is unwrapped, and a JboException is rethrown as is so its code
      // and message reach the caller unchanged.
      failure = ex.getTargetException();
      if (failure instanceof JboException)
        throw (JboException)failure;
    }
    catch (Exception ex)
    {
      // Covers reflection failures too, including the NoSuchMethodException thrown above when no
      // class in the chain has a loader.
      failure = ex;
    }
    PersistenceException pex = new PersistenceException("26049", new Object[] { name });
    pex.addToDetails(failure);
    throw pex;
  }

  /**
   * This program loads definitions of the current release only, so the mode for packages of
   * release 3.2.3 is off.
   */
  public boolean is323Compatible()
  {
    return false;
  }

  /**
   * The mode of release 9.0.3 is off for the same reason.
   */
  public boolean is903Compatible()
  {
    return false;
  }

  /**
   * Returns the monitor that cancels statements running past their timeout; it is started on the
   * first call.
   */
  public synchronized LongRunningStatementMonitor getStatementMonitor()
  {
    if (mStatementMonitor == null)
    {
      // Created and started once under the lock, so concurrent first callers share one monitor.
      mStatementMonitor = new LongRunningStatementMonitor();
      mStatementMonitor.start();
    }
    return mStatementMonitor;
  }
}
