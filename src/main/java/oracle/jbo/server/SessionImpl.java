/*
 * Holds the session's environment, user data, locale and transaction handler factory, and answers
 * definition lookups from the class path. loadPackage records a package name only after it finds
 * at least one class-path resource for that folder. Every get*DefNames call rescans the folder's
 * resources, lists the .xml documents directly inside it, and parses each one to read its root
 * element name. Results therefore reflect the class path at call time and are not cached. The user
 * and security answers come from the environment table given at construction.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.jbo.JboException;
import oracle.jbo.LocaleContext;
import oracle.jbo.Session;
import oracle.jbo.common.DefLocaleContext;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.common.UserAznUtil;

/**
 * The session of a root application module: the environment it was created with (the
 * configuration's properties), user data, locale and user, the factory of its transaction
 * handlers, and the definition packages it loaded. A package is a folder (in a directory or jar
 * on the class path) holding definition documents; the root element of a document tells its kind:
 * AppModule, ViewObject, Entity, Association or ViewLink.
 */
public class SessionImpl implements Session
{
  private static final String VERSION = "1.0";
  private static final String TAG_APP_MODULE = "AppModule";
  private static final String TAG_VIEW = "ViewObject";
  private static final String TAG_ENTITY = "Entity";
  private static final String TAG_ASSOCIATION = "Association";
  private static final String TAG_VIEW_LINK = "ViewLink";

  private Hashtable mEnvironment;
  private Hashtable mUserData = new Hashtable();
  private LocaleContext mLocaleContext;
  private TransactionHandlerFactory mTxnHandlerFactory = new TransactionHandlerFactory();
  /**
   * Package names in load order, without duplicates, because loadPackage returns early for a name
   * already present.
   */
  private ArrayList mPackageNames = new ArrayList();

  SessionImpl(Hashtable environment)
  {
    // A null environment becomes an empty table, so later property lookups never see null.
    mEnvironment = (environment != null) ? environment : new Hashtable();
    mLocaleContext = new DefLocaleContext();
    // The user check runs on the final table, after any null has been replaced.
    UserAznUtil.authenticateUser(mEnvironment);
  }

  /**
   * The context telling apart the sessions of a shared transaction: the calling thread, as each
   * session works on its module from the thread that checked it out.
   */
  static Object getCurrentSessionContext()
  {
    return Thread.currentThread();
  }

  public Hashtable getEnvironment()
  {
    return mEnvironment;
  }

  public Hashtable getUserData()
  {
    return mUserData;
  }

  public String getVersion()
  {
    return VERSION;
  }

  public boolean isClient()
  {
    return false;
  }

  public Locale getLocale()
  {
    return mLocaleContext.getLocale();
  }

  public void setLocale(final Locale locale)
  {
    // Replaces the context rather than changing it, so a context already handed out by
    // getLocaleContext keeps the locale it had.
    mLocaleContext = new LocaleContext()
    {
      public Locale getLocale()
      {
        return locale;
      }
    };
  }

  public LocaleContext getLocaleContext()
  {
    return mLocaleContext;
  }

  TransactionHandlerFactory getTransactionHandlerFactory()
  {
    return mTxnHandlerFactory;
  }

  /**
   * The user the session runs for (jbo.user.principal), or null.
   */
  public String getUserPrincipalName()
  {
    return PropertyMetadata.USER_PRINCIPAL.getProperty(mEnvironment);
  }

  /**
   * Permissions are checked unless jbo.security.enforce is None.
   */
  boolean isCheckPermission()
  {
    // If the lookup gives null, equalsIgnoreCase returns false and permission checks stay on.
    return !"None".equalsIgnoreCase(PropertyMetadata.ENV_SECURITY_ENFORCE.getProperty(mEnvironment));
  }

  /**
   * The roles come with a sign-in; this session has none.
   */
  public String[] getUserRoles()
  {
    return new String[0];
  }

  public boolean isUserInRole(String role)
  {
    // With the empty array getUserRoles returns here, the loop finds nothing and the result is
    // false.
    String[] roles = getUserRoles();
    for (int i = 0; i < roles.length; i++)
    {
      if (roles[i].equals(role))
        return true;
    }
    return false;
  }

  public String[] getPackageNames()
  {
    // Returns a new array, so callers cannot change the recorded list through it.
    return (String[])mPackageNames.toArray(new String[mPackageNames.size()]);
  }

  /**
   * Records a package whose definitions the session uses; it must exist on the class path.
   */
  public void loadPackage(String packageName)
  {
    if (mPackageNames.contains(packageName))
      return;
    // The folder is looked up by resource path; package a.b.model is sought as a/b/model.
    if (findPackageURLs(packageName).size() == 0)
      throw new JboException("Package " + packageName + " not found on the class path");
    mPackageNames.add(packageName);
  }

  public String[] getApplicationModuleDefNames(String packageName)
  {
    return getDefNames(packageName, TAG_APP_MODULE);
  }

  public String[] getAllApplicationModuleDefNames()
  {
    return getAllDefNames(TAG_APP_MODULE);
  }

  public String[] getViewDefNames(String packageName)
  {
    return getDefNames(packageName, TAG_VIEW);
  }

  public String[] getAllViewDefNames()
  {
    return getAllDefNames(TAG_VIEW);
  }

  public String[] getEntityDefNames(String packageName)
  {
    return getDefNames(packageName, TAG_ENTITY);
  }

  public String[] getAllEntityDefNames()
  {
    return getAllDefNames(TAG_ENTITY);
  }

  public String[] getEntityAssociationDefNames(String packageName)
  {
    return getDefNames(packageName, TAG_ASSOCIATION);
  }

  public String[] getAllEntityAssociationDefNames()
  {
    return getAllDefNames(TAG_ASSOCIATION);
  }

  public String[] getViewLinkDefNames(String packageName)
  {
    return getDefNames(packageName, TAG_VIEW_LINK);
  }

  public String[] getAllViewLinkDefNames()
  {
    return getAllDefNames(TAG_VIEW_LINK);
  }

  private String[] getAllDefNames(String tag)
  {
    // Gathers names package by package in load order; each name carries its package prefix, so
    // names from different packages cannot collide.
    ArrayList names = new ArrayList();
    for (int i = 0; i < mPackageNames.size(); i++)
    {
      String[] pkgNames = getDefNames((String)mPackageNames.get(i), tag);
      for (int j = 0; j < pkgNames.length; j++)
        names.add(pkgNames[j]);
    }
    return (String[])names.toArray(new String[names.size()]);
  }

  /**
   * The full names (package.Name) of the documents of the package whose root element is tag.
   */
  private String[] getDefNames(String packageName, String tag)
  {
    ArrayList names = new ArrayList();
    ArrayList urls = findPackageURLs(packageName);
    String path = packageName.replace('.', '/');
    try
    {
      for (int i = 0; i < urls.size(); i++)
      {
        URL url = (URL)urls.get(i);
        ArrayList docs = new ArrayList();
        // A package may be found both in jars and in directories, and each URL is scanned by its
        // protocol; any other protocol adds no documents.
        if ("jar".equals(url.getProtocol()))
        {
          JarFile jar = ((JarURLConnection)url.openConnection()).getJarFile();
          for (Enumeration e = jar.entries(); e.hasMoreElements(); )
          {
            String entry = ((JarEntry)e.nextElement()).getName();
            // Keeps only entries directly in the folder. For path a/b, a/b/Dept.xml passes, but
            // a/b/sub/Emp.xml fails because a slash follows position path.length()+1.
            if (entry.startsWith(path + "/") && entry.endsWith(".xml")
                && entry.indexOf('/', path.length() + 1) < 0)
              docs.add(entry.substring(path.length() + 1));
          }
        }
        else if ("file".equals(url.getProtocol()))
        {
          // File.list returns null when the path is not a readable directory, hence the null check
          // in the loop.
          String[] files = new File(url.toURI()).list();
          for (int j = 0; files != null && j < files.length; j++)
          {
            if (files[j].endsWith(".xml"))
              docs.add(files[j]);
          }
        }
        for (int j = 0; j < docs.size(); j++)
        {
          String doc = (String)docs.get(j);
          // Drops the four-character .xml suffix, so Dept.xml in package a.b gives a.b.Dept.
          String name = packageName + "." + doc.substring(0, doc.length() - 4);
          // The root tag is read through the class loader by resource path, not from the URL being
          // scanned. When two class-path entries hold the same document, the first one on the
          // class path decides its kind. Names already listed are skipped.
          if (tag.equals(readRootTag(path + "/" + doc)) && !names.contains(name))
            names.add(name);
        }
      }
    }
    catch (Exception ex)
    {
      // Any I/O, URI or parse failure is rethrown as JboException, so one unreadable document
      // fails the whole listing.
      throw new JboException(ex);
    }
    return (String[])names.toArray(new String[names.size()]);
  }

  private static ArrayList findPackageURLs(String packageName)
  {
    ArrayList urls = new ArrayList();
    try
    {
      // getResources returns every class-path location holding the folder, so a package split
      // across jars yields several URLs.
      Enumeration e = getClassLoader().getResources(packageName.replace('.', '/'));
      while (e.hasMoreElements())
        urls.add(e.nextElement());
    }
    catch (Exception ex)
    {
      throw new JboException(ex);
    }
    return urls;
  }

  private static String readRootTag(String resource) throws Exception
  {
    // A missing resource gives a null tag, which never equals a tag constant, so that document is
    // left out.
    InputStream in = getClassLoader().getResourceAsStream(resource);
    if (in == null)
      return null;
    try
    {
      // Each call parses the whole document with a new DOM builder only to read its root element
      // name.
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
        .getDocumentElement().getNodeName();
    }
    finally
    {
      in.close();
    }
  }

  private static ClassLoader getClassLoader()
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    // Prefers the thread's context loader and falls back to this class's loader when none is set.
    return (loader != null) ? loader : SessionImpl.class.getClassLoader();
  }
}
