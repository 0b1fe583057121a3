/*
 * Contract for the session of an application module: its environment and user data tables, locale,
 * user roles, and the loading of definition packages with the names of the module, view, entity,
 * association and view link definitions in them. Each kind of name comes in a per-package form and
 * an all-packages form. The client module's ClientSession wraps a module's session and passes
 * every call on except isClient, which it answers itself.
 */
package oracle.jbo;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The session of an application module: its environment, locale and user, and the definition
 * packages it can load.
 */
public interface Session
{
  Hashtable getEnvironment();

  Hashtable getUserData();

  String getVersion();

  boolean isClient();

  Locale getLocale();

  void setLocale(Locale locale);

  LocaleContext getLocaleContext();

  String[] getUserRoles();

  boolean isUserInRole(String role);

  String[] getPackageNames();

  void loadPackage(String packageName);

  String[] getApplicationModuleDefNames(String packageName);

  String[] getAllApplicationModuleDefNames();

  String[] getViewDefNames(String packageName);

  String[] getAllViewDefNames();

  String[] getEntityDefNames(String packageName);

  String[] getAllEntityDefNames();

  String[] getEntityAssociationDefNames(String packageName);

  String[] getAllEntityAssociationDefNames();

  String[] getViewLinkDefNames(String packageName);

  String[] getAllViewLinkDefNames();
}
