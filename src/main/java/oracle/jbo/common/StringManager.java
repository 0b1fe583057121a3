/*
 * Resolves localized message text by bundle name and key, and falls back to a caller-supplied
 * default or a generated "not found" text. Every public static accessor fills in the default
 * locale when none is given and funnels into one six-argument call on the lazily created
 * singleton. That call first offers the request to the chain of extension instances registered
 * through setExtension. If no extension answers, it searches the subclass-supplied custom bundles
 * in order, then the named bundle. Loaded ResourceBundles are cached in one static map keyed by
 * locale and bundle name, shared by every instance.
 */
package oracle.jbo.common;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class StringManager
{

  /**
   * The base instance made by the factory. The shown code never assigns its mLast, so that field
   * stays null, and that null is what ends the chain walk in getString.
   */
  private static StringManager mInst = null;
  /**
   * Newest extension added through setExtension, or mInst when none has been added; lookups made
   * on the base start here.
   */
  private static StringManager mLastInst = null;
  /**
   * Cache of loaded bundles keyed by MsgBundleKey. It is static and shared by all instances, so
   * every access is synchronized on the map itself.
   */
  private static HashMap mMsgBundles;
  /**
   * Locale chosen by getDefaultLocale; null until the first call, then refreshed there whenever
   * the JVM default object changes.
   */
  private static Locale mDefaultLocale;
  /**
   * Points from an extension to the instance added just before it, so links run newest to oldest
   * and end at the base.
   */
  protected StringManager mLast;

  private void initFields()
  {
    // Only extensions get a non-null mLast, and only later, through setInstExtension.
    mLast = null;
  }

  /**
   * <p>
   * Retrieve the singleton string manager.
   * 
   * <p>
   * Code is generally written to retrieve this singleton and call one of the static accessor methods.
   * 
   * @return the singleton message resource accessor.
   * @see #getString
   * @see #getLocalizedString
   */
  public static StringManager getSingleton()
  {
    // Creation is lazy. The first caller also makes the new base the chain tail, so setExtension
    // always has something to link to.
    if (mInst == null)
    {
      mInst = StringManagerFactory.getFactory().create();
      mLastInst = mInst;
    }
    return mInst;
  }

  /**
   * <p>
   * Add another StringManager to the extension chain.
   * <p>
   * The extension chain is a chain of StringManager singletons that are replaceable by customers to override any of
   * the string access methods on the StringManager.
   */
  void setInstExtension(StringManager baseInst)
  {
    // Here baseInst is the newcomer and this is the previous tail. After registering E1 and then
    // E2, the links are E2 to E1 to the base.
    baseInst.mLast = this;
  }

  /**
   * <p>
   * Add another string manager singleton to the extension chain.
   * <p>
   * The extension chain is a chain of StringManager singletons that are replaceable by customers to override any of
   * the string access methods on the StringManager.
   */
  public static void setExtension(StringManager aInst)
  {
    // Forces the base to exist so that mLastInst is non-null before linking.
    getSingleton();
    mLastInst.setInstExtension(aInst);
    // The newcomer becomes the tail, so the most recently added extension is consulted first.
    mLastInst = aInst;
  }

  /**
   * Cache key pairing a locale with a bundle name, so each locale gets its own cached copy of a
   * bundle.
   */
  class MsgBundleKey
  {

    private Locale loc;
    private String bundleName;
    private int hashcode;

    private void initFields()
    {
      // -1 marks the hash as not yet computed. A real hash that happens to equal -1 is simply
      // recomputed on each call.
      hashcode = -1;
    }

    MsgBundleKey(Locale locale, String name)
    {
      initFields();
      loc = locale;
      bundleName = name;
    }

    public int hashCode()
    {
      if (hashcode == -1)
        hashcode = loc.hashCode() ^ bundleName.hashCode();

      return hashcode;
    }

    public boolean equals(Object object)
    {
      if (!(object instanceof MsgBundleKey))
        return false;
      MsgBundleKey bundlekey = (MsgBundleKey) object;
      // Both parts must match, so the same bundle name under fr and under fr_CA gives two separate
      // cache entries.
      return loc.equals(bundlekey.getLocale()) && bundleName.equals(bundlekey.getBundleName());
    }

    public Locale getLocale()
    {
      return loc;
    }
    
    public String getBundleName()
    {
      return bundleName;
    }

  }


  
  protected StringManager()
  {
    initFields();
  }


  /**
   * Retrieves a String from a message resource file with substitution parameters. For example, a <code>bundleName</code>
   * of "jbo.context.JboMgrMessageBundle", <code>key</code> of "LC-3061" and <code>defaultResourceString</code> of
   * "Please specify the client class name" would look for the message "LC-3061" in message bundle
   * "jbo.context.JboMgrMessageBundle" or return "Please specify the client class name" if the key is missing or the
   * bundle cannot be found. Other parameters may be inserted in the retrieved message following standard java message
   * formatting style.
   * 
   * 
   * @param bundleName the fully qualified class name of the resource bundle in which the message is found.
   * @param key the message id (also known as the key) for the message.
   * @param defaultResourceString a default message if the retrieved message cannot be found.
   * @return The message associated with the key or the <code>defaultResourceString</code>.
   */
  public final static String getString(String bundleName, String key, String defaultResourceString)
  {
    // Null locale means getDefaultLocale is used later. Null params means the found text is
    // returned without MessageFormat processing.
    return getLocalizedString(bundleName, key, defaultResourceString, null);
  }
  
  /**
   * Retrieves a String from a message resource file with substitution parameters. For example, a <code>bundleName</code>
   * of "jbo.context.JboMgrMessageBundle", <code>key</code> of "LC-3061" with <tt>params</tt> substitution parameters
   * and a <code>defaultResourceString</code> of "Please specify the client class name" would look for the message
   * "LC-3061" in message bundle "jbo.context.JboMgrMessageBundle", substituting the parameters from <tt>params</tt>
   * using standard Java message format strings. e.g. "the {0} is {1}" Returns "Please specify the client class name" if
   * the key is missing or the bundle cannot be found. Other parameters may be inserted in the retrieved message
   * following standard java message formatting style.
   * 
   * 
   * @param bundleName the fully qualified class name of the resource bundle in which the message is found.
   * @param key the message id (also known as the key) for the message.
   * @param defaultResourceString a default message if the retrieved message cannot be found.
   * @param params the parameters
   * @return The message associated with the key or the <code>defaultResourceString</code>.
   */
  public final static String getString(String bundleName, String key, String defaultResourceString, Object[] params)
  {
    return getLocalizedString(bundleName, key, defaultResourceString, null, params);
  }

  /**
   * Retrieves a String from a message resource file with substitution parameters. For example, a <code>bundleName</code>
   * of "jbo.context.JboMgrMessageBundle", <code>key</code> of "LC-3061" and <code>defaultResourceString</code> of
   * "Please specify the client class name" would look for the message "LC-3061" in message bundle
   * "jbo.context.JboMgrMessageBundle" or return "Please specify the client class name" if the key is missing or the
   * bundle cannot be found. Other parameters may be inserted in the retrieved message following standard java message
   * formatting style.
   * 
   * 
   * @param bundleName the fully qualified class name of the resource bundle in which the message is found.
   * @param key the message id (also known as the key) for the message.
   * @param defaultResourceString a default message if the retrieved message cannot be found.
   * @param locale the Locale to use to get the message, or <tt>null</tt> to use the default locale.
   * @param reportMissing whether missing entries are reported. If <tt>false</tt> <tt>null</tt> is
   *   returned if the entry is missing.
   * @return The message associated with the key or the <code>defaultResourceString</code>.
   */
  public final static String getLocalizedString(String bundleName, String key, String defaultResourceString, Locale locale,
      boolean reportMissing)
  {
    // Passes no params; the caller's reportMissing decides whether a miss yields text or null.
    return getLocalizedString(bundleName, key, defaultResourceString, locale, null, reportMissing);
  }

  /**
   * Retrieves a String from a message resource file with substitution parameters. For example, a <code>bundleName</code>
   * of "jbo.context.JboMgrMessageBundle", <code>key</code> of "LC-3061" and <code>defaultResourceString</code> of
   * "Please specify the client class name" would look for the message "LC-3061" in message bundle
   * "jbo.context.JboMgrMessageBundle" or return "Please specify the client class name" if the key is missing or the
   * bundle cannot be found. Other parameters may be inserted in the retrieved message following standard java message
   * formatting style.
   * 
   * 
   * @param bundleName the fully qualified class name of the resource bundle in which the message is found.
   * @param key the message id (also known as the key) for the message.
   * @param defaultResourceString a default message if the retrieved message cannot be found.
   * @param locale the Locale to use to get the message, or <tt>null</tt> to use the default locale.
   * @return The message associated with the key or the <code>defaultResourceString</code>.
   */
  public final static String getLocalizedString(String bundleName, String key, String defaultResourceString, Locale locale)
  {
    return getLocalizedString(bundleName, key, defaultResourceString, locale, null);
  }
  
  /**
   * Retrieves a String from a message resource file with substitution parameters. For example, a <code>bundleName</code>
   * of "jbo.context.JboMgrMessageBundle", <code>key</code> of "LC-3061" with <tt>params</tt> substitution parameters
   * and a <code>defaultResourceString</code> of "Please specify the client class name" would look for the message
   * "LC-3061" in message bundle "jbo.context.JboMgrMessageBundle", substituting the parameters from <tt>params</tt> using
   * standard Java message format strings. e.g. "the {0} is {1}" Returns "Please specify the client class name" if the
   * key is missing or the bundle cannot be found. Other parameters may be inserted in the retrieved message following
   * standard java message formatting style.
   * 
   * 
   * @param bundleName the fully qualified class name of the resource bundle in which the message is found.
   * @param key the message id (also known as the key) for the message.
   * @param defaultResourceString a default message if the retrieved message cannot be found.
   * @param locale the <code>Locale</code> to use to get the message, or <tt>null</tt> to use the default locale.
   * @param params the parameters
   * @return The message associated with the key or the <code>defaultResourceString</code>.
   */
  public final static String getLocalizedString(String bundleName, String key, String defaultResourceString, Locale locale,
      Object[] params)
  {
    // Every overload without a reportMissing argument reports misses, so it returns the default or
    // a generated message rather than null.
    return getLocalizedString(bundleName, key, defaultResourceString, locale, params, true);
  }

  /**
   * Retrieves a String from a message resource file with substitution parameters. For example, a <code>bundleName</code>
   * of "jbo.context.JboMgrMessageBundle", <code>key</code> of "LC-3061" with <tt>params</tt> substitution parameters
   * and a <code>defaultResourceString</code> of "Please specify the client class name" would look for the message
   * "LC-3061" in message bundle "jbo.context.JboMgrMessageBundle", substituting the parameters from <tt>params</tt> using
   * standard Java message format strings. e.g. "the {0} is {1}" Returns "Please specify the client class name" if the
   * key is missing or the bundle cannot be found. Other parameters may be inserted in the retrieved message following
   * standard java message formatting style.
   * 
   * 
   * @param bundleName the fully qualified class name of the resource bundle in which the message is found.
   * @param key the message id (also known as the key) for the message.
   * @param defaultResourceString a default message if the retrieved message cannot be found.
   * @param locale the <code>Locale</code> to use to get the message, or <tt>null</tt> to use the default locale.
   * @param params the parameters
   * @param reportMissing whether missing entries are reported. If <tt>false</tt> <tt>null</tt> is
   *   returned if the entry is missing.
   * @return The message associated with the key or the <code>defaultResourceString</code>.
   */
  public final static String getLocalizedString(String bundleName, String key, String defaultResourceString, Locale locale,
                                                    Object[] params, boolean reportMissing)
  {
    // The locale is resolved here, before the chain, so extensions and the cache receive a
    // concrete locale.
    if (locale == null)
    {
      locale = getDefaultLocale();
    }

    // Dispatches to the base singleton, whose overridable getString decides whether extensions
    // answer first.
    return getSingleton().getString(bundleName, key, defaultResourceString, locale, params, reportMissing);
  }


  /**
   * Convenience form that reports misses.
   */
  protected final String getString(String bundleName, String larKey, String defL, Locale loc, Object[] params)
  {
    return getString(bundleName, larKey, defL, loc, params, true);
  }
  /**
   * Retrieves a message from the chain of string manager instances. Normally, we will pass the request the first
   * instance on the chain and that instance will pass the request up the chain, finally reacing the base instance
   * (this singleton instance) - which will then perform the actual lookup in the usual way.
   * 
   * @param bundleName the fully qualified class name of the resource bundle in which the message is found.
   * @param larKey the message id (also known as the key) for the message.
   * @param defL a default message if the retrieved message cannot be found.
   * @param loc the Locale to use to get the message.
   * @return The message associated with the key or the <code>defaultResourceString</code>.
   */
  protected String getString(String bundleName, String larKey, String defL, Locale loc, Object[] params, boolean reportMissing)
  {
    String retv = null;
    // On the base, the walk starts at the newest extension. On an extension that inherits this
    // method, the same code runs and starts at the instance added before it.
    StringManager stringmanager = (this == mInst) ? mLastInst : mLast;
    // The loop stops at an instance with no mLast, which is the base, so the base is never called
    // here and answers through getStringInternal instead. The first non-null result from an
    // extension wins. Example: with E1 then E2 registered and neither overriding this method, a
    // call on the base asks E2, E2 asks E1, and E1 finds no further link and does the bundle
    // lookup itself.
    for (; stringmanager != null && stringmanager.mLast != null; stringmanager = stringmanager.mLast)
      if ((retv = stringmanager.getString(bundleName, larKey, defL, loc, params, reportMissing)) != null)
        return retv;
  
    // Reached when there are no extensions or none returned text; with reportMissing false this
    // may return null.
    return getStringInternal(bundleName, larKey, defL, loc, params, reportMissing);
  }
  
  /**
   * Retrieves a String from a message resource file with substitution parameters, first checking
   * any custom message bundles if they are set using setCustomMessageBundles and
   * if a message was not found using the default name bundleName.
   * @param bundleName the bundle name.
   * @param larKey the message id.
   * @param defL the default message.
   * @param loc the locale of the message.
   * @param params message parameters.
   * @param reportMissing if true, report a MissingResourceException.
   * @return the message.
   * @see #setCustomMessageBundles
   */
  protected final String getStringInternal(String bundleName, String larKey, String defL, Locale loc, Object[] params,
                                     boolean reportMissing)
  {
    String msgstr = null;
    // if the custom bundles are set, look for the string in each of them
    Iterator bundlesIter = getCustomMessageBundlesIter();
    // A null iterator from the subclass means no custom bundles are configured.
    if (bundlesIter != null)
    {
      // Stops at the first custom bundle that yields text, so bundles earlier in the list take
      // precedence.
      while (bundlesIter.hasNext() && msgstr == null)
      {
        // Custom bundles are searched with reportMissing false, so a miss returns null instead of
        // the default and the loop moves on to the next name.
        String bname = (String) bundlesIter.next();
        // Check custom bundles first, only if we find it, return the string.
        msgstr = getStringFromBundle(bname, larKey, defL, loc, params, false);
      }
    }

    if (msgstr == null)
    {
      // The named bundle is tried last and with the caller's reportMissing, so only here can a
      // miss produce the default or a generated message.
      msgstr = getStringFromBundle(bundleName, larKey, defL, loc, params, reportMissing);
    }

    return msgstr;
    
  }

  /**
   * Retrieves a String from a message resource file with substitution parameters.
   * @param bundleName the bundle name.
   * @param larKey the message id.
   * @param defL the default message.
   * @param loc the locale of the message.
   * @param params message parameters.
   * @param reportMissing if true, report a MissingResourceException.
   * @return the message.
   */
  protected String getStringFromBundle(String bundleName, String larKey, String defL, Locale loc, Object[] params, boolean reportMissing)
  {
    String retv = null;
      
    // A fresh key per call is enough, because equal locale and name hit an existing entry.
    MsgBundleKey key = new MsgBundleKey(loc, bundleName);
    ResourceBundle rb;
    // The lock covers only the map access and loading happens outside it. Two threads that miss at
    // once may each load the bundle, and the later put replaces the earlier one.
    synchronized (mMsgBundles)
    {
      rb = (ResourceBundle) mMsgBundles.get(key);
    }

    if (rb == null)
    {
      try
      {
          rb = JBOClass.loadResourceBundle(bundleName, loc);
      }
      catch (MissingResourceException mre)
      {
        // Without reporting, a missing bundle yields null so the caller can try elsewhere. With
        // reporting, it yields defL, or a "Message file not found" text naming the bundle and key
        // when defL is null.
        if(reportMissing)
        {
          if (Diagnostic.isOn())
          {
            Diagnostic.printStackTrace(mre);
          }
          if (defL == null)
            retv = getMissingResourceBundle(bundleName, larKey);
          else
            retv = defL;
        }
        // A failed load is not cached, so the next request for the same bundle and locale tries to
        // load it again.
        return retv;
      }
      synchronized (mMsgBundles)
      {
        mMsgBundles.put(key, rb);
      }
    }
    // Key lookup and formatting run outside the cache lock.
    retv = getString(rb, larKey, defL, params, reportMissing);
    return retv;
  }
  /**
   * Retrieves a message from a resource bundle
   * @param rb the resource bundle
   * @param larKey the message id (also known as the key) for the message.
   * @param defL a default message if the retrieved message cannot be found.
   * @param params message parameters.
   * @param reportMissing if true, report a MissingResourceException.
   */
  protected String getString(ResourceBundle rb, String larKey, String defL, Object[] params, boolean reportMissing)
  {
    String retval = null;
    try
    {
      // A value that is not a String makes ResourceBundle.getString throw ClassCastException,
      // which lands in the general Exception branch below.
      retval = rb.getString(larKey);

      // Formatting is skipped for null params, so a stored message containing {0} or doubled
      // quotes comes back exactly as stored. With params, MessageFormat rules apply: "the {0} is
      // {1}" with ["key", "missing"] gives "the key is missing".
      if (params != null)
      {
        retval = MessageFormat.format(retval, params);
      }

      // A found message returns here, so defL never replaces it.
      return retval;
    }
    catch (MissingResourceException me)
    {
      if(reportMissing)
      {
        if (Diagnostic.isOn())
        {
          Diagnostic.printStackTrace(me);
        }
        // The bundle is identified by its runtime class name rather than by the requested bundle
        // name.
        retval = getMissingResourceString(rb.getClass().getName(), larKey);
      }
    }
    catch (Exception e)
    {
      if(reportMissing)
      {
        // Covers failures other than a missing key, such as a pattern that MessageFormat rejects.
        retval = getGeneralExceptionString(larKey, rb.getClass().getName(), e);
      }
    }

    // When reporting, a non-null defL overrides the generated text; without reporting the result
    // is null whatever defL holds. Example with the key absent and defL "X": reportMissing true
    // gives "X" and false gives null. With defL null and reporting on, the "Key ... not found"
    // text is returned.
    return (defL == null || !reportMissing) ? retval : defL;
  }
  
  private final static String getMissingResourceString(String larBundle, String larKey)
  {
    StringBuffer retv = new StringBuffer();
    // The fixed prefix marks the text as generated here rather than taken from a bundle.
    retv.append("STRINGMANAGER: ").append("Key: '").append(larKey).append("' not found in bundle '").append(larBundle).append("'");
    return retv.toString();
  }

  private final static String getMissingResourceBundle(String larBundle, String larKey)
  {
    StringBuffer retv = new StringBuffer();
    retv.append("STRINGMANAGER: ").append("Message file: '").append(larBundle).append("' not found.");
    retv.append(" (Looking for '").append(larKey).append("')");
    return retv.toString();
  }

  /**
   * Public, so other code can build the same style of message; it also prints the stack trace when
   * diagnostics are on.
   */
  public final static String getGeneralExceptionString(String larKey, String larClass, Exception e)
  {
    if (Diagnostic.isOn())
    {
      Diagnostic.printStackTrace(e);
    }
    StringBuffer retv = new StringBuffer();
    retv.append("STRINGMANAGER: ").append("StringManager ").append(larKey).append(" (").append(larClass).append(")");
    retv.append(" exception " + e.toString());
    return retv.toString();
  }

  public static Locale getDefaultLocale()
  {
    // Read on every call so that a later change of the JVM default is noticed in the else branch
    // below.
    Locale currentLocale = Locale.getDefault();

    Locale stringmanagerDefaultLocale = mDefaultLocale;
    if (stringmanagerDefaultLocale == null)
    {
      try
      {
        // Allow system property to override default locale.
        String lang = JboEnvUtil.getProperty("jbo.default.language");
        String country = JboEnvUtil.getProperty("jbo.default.country");
        String variant = JboEnvUtil.getProperty("jbo.default.locale.variant");

        // Each part falls back separately to the JVM default when its property is unset or is the
        // word default in any letter case. Example: jbo.default.language=fr with the other
        // properties unset on an en_US JVM gives fr_US.
        if (lang == null || lang.equalsIgnoreCase("default"))
          lang = currentLocale.getLanguage();

        if (country == null || country.equalsIgnoreCase("default"))
          country = currentLocale.getCountry();

        if (variant == null || variant.equalsIgnoreCase("default"))
          variant = currentLocale.getVariant();

        // If the result equals the JVM default, the JVM's own instance is kept. Otherwise
        // Locale.setDefault replaces the JVM default for all locale-sensitive code in the process.
        // Either way, the next Locale.getDefault returns this same object, so the identity test in
        // the else branch sees no change.
        stringmanagerDefaultLocale = new Locale(lang, country, variant);
        // Is it faster to set the Locale here or lazy set it?
        if (currentLocale != null && stringmanagerDefaultLocale.equals(currentLocale))
          stringmanagerDefaultLocale = currentLocale;
        else
          Locale.setDefault(stringmanagerDefaultLocale);

        if (Diagnostic.isOn())
        {
          Diagnostic.println("Stringmanager using default locale: \'" + stringmanagerDefaultLocale + "\'");
        }
      }
      catch (Exception e)
      {
        // Any failure while reading the properties falls back to the JVM default.
        stringmanagerDefaultLocale = currentLocale;
        if (Diagnostic.isOn())
        {
          Diagnostic.println("Exception thrown getting locale: " + e.getMessage());
          Diagnostic.println("Using Locale.getDefault() = '" + stringmanagerDefaultLocale + "'");
        }
      }
      // Cached, so the properties are read only on the first call.
      mDefaultLocale = stringmanagerDefaultLocale;
    }
    // otherwise follow the current default locale if it has changed
    else if (currentLocale != null && stringmanagerDefaultLocale != currentLocale)
    {
      // The comparison is by identity. A later Locale.setDefault by other code, even to an equal
      // locale, replaces the cached value, and the properties are not consulted again.
      stringmanagerDefaultLocale = currentLocale;
      mDefaultLocale = stringmanagerDefaultLocale;
    }
    return stringmanagerDefaultLocale;
  }

  /**
   * Gets the Iterator of a collection of custom bundle names. These bundles contain application or project specific
   * messages. The text in these bundles override other message entries including those found in the default
   * StringManager bundles. The StringManager attempts to lookup the required text in these bundles in the order they
   * are stored in the Collection. The search stops when a match is first found. To sequence the order you need to place
   * them earlier/later in the list. The contents of this Collection should be no more and no less than when you set
   * it.
   *
   * @return the iterator of a collection of bundle names.
   * @see #getString
   * @see #getLocalizedString
   * @see #setCustomMessageBundles
   * @see #appendCustomMessageBundles
   * @see #removeCustomMessageBundle
   */
  public abstract Iterator getCustomMessageBundlesIter();

  /**
   * Sets the collection of bundle names. These bundles contain application or project specific messages. The text in
   * these bundles override other message entries including those found in the default StringManager bundles. The
   * StringManager attempts to lookup the required text in these bundles in the order they are stored in the Collection.
   * The search stops when a match is first found. To sequence the order you need to place them earlier/later in the
   * list. You can view current list of custom bundles by calling getCustomMessageBundlesIter().
   *
   * @param bundleNames collection of bundle names.
   * @see #getString
   * @see #getLocalizedString
   * @see #getCustomMessageBundlesIter
   * @see #appendCustomMessageBundles
   * @see #removeCustomMessageBundle
   */
  public abstract void setCustomMessageBundles(ArrayList bundleNames);
  
  /**
   * Append to the collection of custom message bundle names.
   * @param bundleNames to add.
   * @see #getCustomMessageBundlesIter
   * @see #setCustomMessageBundles
   * @see #appendCustomMessageBundles
   * @see #getString
   * @see #getLocalizedString
   */
  public abstract void appendCustomMessageBundles(ArrayList bundleNames);

  /**
   * Remove a custom message bundle from the collection.
   * @param bundleName bundle name to remove.
   * @see #getCustomMessageBundlesIter
   * @see #setCustomMessageBundles
   * @see #appendCustomMessageBundles
   * @see #getString
   * @see #getLocalizedString
   */
  public abstract void removeCustomMessageBundle(String bundleName);

  static {
    // The capacity is only a starting size; the cache grows as more bundle and locale pairs are
    // loaded.
    mMsgBundles = new HashMap(20);
    mDefaultLocale = null;
  }
}
