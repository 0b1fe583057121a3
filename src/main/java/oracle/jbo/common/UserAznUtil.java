/*
 * Performs JAAS login and logout driven by an environment Hashtable. authenticateUser checks
 * whether authentication is requested, calls authenticate, and on success stores the principal and
 * an authorized flag in env. On failure it throws, unless authorization is enabled or the enforce
 * mode is "Test". authenticate picks the login module, locates a config, sets the JVM-wide JAZN
 * config and login-provider properties, and reuses or builds a LoginContext. It then logs in and
 * matches the subject's principals against the requested name. logout undoes this through the
 * LoginContext cached in env.
 */
package oracle.jbo.common;

import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.security.Principal;
import java.security.Security;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import oracle.adf.share.ADFContext;
import oracle.adf.share.security.SecurityContext;
import oracle.jbo.JboException;

// ---------------------------------------------------------------------
// ---    File:        UserAznUtil
// ---------------------------------------------------------------------
/**
 *  Utility class with methods to help handle user
 *  authentication.
 *
 */
// ---------------------------------------------------------------------
public class UserAznUtil {

  public static final String JAZN_LOGINMODULE = "oracle.security.jazn.realm.RealmLoginModule";

  /**
   * Name of the system property that setLoginConfigSystemProperty points at the chosen config
   * file.
   */
  static final String JAZN_CONFIG = "oracle.security.jazn.config";
  // jar whose location gives the default jazn config
  static final String JAZN_JAR = "jazn.jar";
  // default jazn config location relative to the jazn.jar directory
  static final String JAZN_XML = "config/jazn.xml";
  //Adfs runtime classes
  static final String ADFS_JAZN_JAR = "adfs-jazn.jar";

  /**
   * JVM security property naming the login configuration provider; setLoginConfigProvider sets it
   * to JAZN_LOGIN_PROVIDER.
   */
  static final String LOGIN_CONFIG_PROVIDER = "login.configuration.provider";
  static final String JAZN_LOGIN_PROVIDER = "oracle.security.jazn.spi.LoginConfigProvider";


  /**
   * Key under which a successful LoginContext is cached in env; the methods below use the same
   * literal.
   */
  public static final String LOGINCONTEXT = "javax.security.auth.login.LoginContext";
  /**
   * Resources searched by findApplicationConfig; orion-application.xml is tried before jazn.xml.
   */
  static final String APPLICATION_JAZNCONFIG =
    "/META-INF/jazn.xml";
  static final String APPLICATION_CONFIG =
    "/META-INF/orion-application.xml";

  private static Class commonMessageBundleClass;

  // ---------------------------------------------------------------------
  // ---    authenticateUser()
  // ---------------------------------------------------------------------
  public static void authenticateUser(final Hashtable env) {
    // Does nothing at all when env does not request authentication.
    if (!JboEnvUtil.isAuthenticateUser(env)) {
      return;
    }

    String principal = authenticate(env);

    //no principal but authorization is enabled: just return.
    if (principal == null &&
        ADFContext.getCurrent().getSecurityContext().isAuthorizationEnabled()) {
      return;
    }

    if (principal == null) {
      // ADFSec: if we are in Test mode
      String mode = (String)env.get(PropertyMetadata.ENV_SECURITY_ENFORCE.pName);
      // Only the exact string "Test" suppresses the failure.
      if ( mode != null && "Test".equals(mode)) {
        // Don't throw exception
        return;
      }

      // The message bundle class is loaded on first failure and then cached.
      if ( commonMessageBundleClass == null)
        commonMessageBundleClass = loadClass("oracle.jbo.common.CommonMessageBundle");

      // Message "33021" carries the principal name the caller asked for.
      throw new JboException(commonMessageBundleClass, "33021",
                             new Object[] { env.get("java.naming.security.principal") });
    } else {
      // The authorized flag is stored as the string "true"; logout later sets it to "false".
      env.put(PropertyMetadata.USER_PRINCIPAL.pName, principal);
      env.put("jbo.security.authorized", "true");
    }
  }

  // ---------------------------------------------------------------------
  // ---    authenticate()
  // ---------------------------------------------------------------------
  public static String authenticate(final Hashtable env) {

    boolean loginSuccess = false;
    String principal = null;
    Principal subjectPrincipal = null;
    String loginmodule, config;

    LoginContext loginContext = null;
    UserAznCallbackHandler handler = null;
    // Any exception during setup is swallowed. If it occurs before loginContext is assigned, login
    // is skipped and authenticate returns null.
    try {
      // run authentication using un/pwd
      loginmodule = (String)env.get(PropertyMetadata.ENV_SECURITY_LOGINMODULE.pName);
      if (loginmodule == null) {
        loginmodule = "oracle.security.jazn.tools.Admintool";
      }

      config = (String)env.get("jbo.security.config");
      // Only the default module falls back to the application config, and only when no non-empty
      // config was given.
      if (loginmodule.equals("oracle.security.jazn.tools.Admintool")) {
        if ( (config == null) || (config.length() == 0) ) {
          //for the default login module, use the application config as config parameter
          config = findApplicationConfig(env);
        }
      }
      // Both calls change JVM-wide properties, so they affect every LoginContext created later in
      // this process.
      setLoginConfigSystemProperty(loginmodule, config);
      setLoginConfigProvider(loginmodule);

      String loginCtxStr = "javax.security.auth.login.LoginContext";
      // A context cached by an earlier successful login is reused. handler then stays null, so no
      // new credentials are supplied to it.
      loginContext = (LoginContext)env.get(loginCtxStr);
      if (loginContext == null) {
        handler = new UserAznCallbackHandler();
        loginContext = new LoginContext(loginmodule, handler);
      }

      // Hand over user-data to the callback handler (must be set before calling login())
      if (handler != null) {
        handler.setUsername((String)env.get("java.naming.security.principal"));
        handler.setPassword((String)env.get("java.naming.security.credentials"));
        // An empty config string is not passed to the handler.
        if ( (config!=null) && (config.length() > 0) )
          handler.setConfig(config);
      }
    } catch (LoginException e) {
    } catch (SecurityException e) {
    } catch (Exception e) {
    }
    try {
      // run authentication using the assigned handler
      if (loginContext != null) {
        // login() pulls the username and password from the handler through the callbacks.
        loginContext.login();
        loginSuccess = true;
      }
    } catch (LoginException le) {
      // print error message
      Diagnostic.println("Authentication failed:");
      Diagnostic.println("  " + le.getMessage());
      // continue here - will throw exception at outside level
    }

    if (loginSuccess) {
      // Caching the context lets later calls reuse it and lets logout find it.
      env.put("javax.security.auth.login.LoginContext", loginContext);
      Diagnostic.println("Authentication succeeded!");

      Subject subject = loginContext.getSubject();
      Iterator it = subject.getPrincipals().iterator();
      String validatePrincipal = (String)env.get("java.naming.security.principal");
      while (it.hasNext()) {
        subjectPrincipal = (Principal)it.next();
        principal = subjectPrincipal.getName();
        // A name of the form "realm/user1" is matched on the part after the slash: indexOf gives
        // 5, and characters 6 to 10 are compared with "user1". The first
        // validatePrincipal.length() characters after the slash are compared, and an exact match
        // of the whole name also counts.
        int ind = principal.indexOf("/");
        if ((ind > 0 && validatePrincipal.regionMatches(0, principal, ind + 1, validatePrincipal.length())) ||
            validatePrincipal.equals(principal)) {
          // put the matching principal and the subject in the security context
          SecurityContext secContext =
            ADFContext.getCurrent().getSecurityContext();
          try {
            secContext.addToEnvironment("java.naming.security.principal",
                                        subjectPrincipal);
            secContext.addToEnvironment ( "jaas.subject",
                                         subject);
          } catch (NamingException  e) {
            e.printStackTrace();
          }

          // Stops at the first matching principal, leaving principal set to its name.
          break;

        }
        // Reset so that a loop with no match returns null.
        principal = null;
      }
    }

    // Null when login failed or no subject principal matched the requested name.
    return principal;
  }

  static void setLoginConfigProvider(final String loginmodule) {
    final String configPropStr = LOGIN_CONFIG_PROVIDER;
    final String configPropStr2 = JAZN_LOGIN_PROVIDER;
    // Skips the write when the property already names the JAZN provider.
    String prevConfigProp = Security.getProperty(configPropStr);
    if ((prevConfigProp != null) && (prevConfigProp.equals(configPropStr2))) {
      return;
    }
    Security.setProperty(configPropStr, configPropStr2);
  }

  public static final void setLoginConfigSystemProperty(String loginmodule,
                                                        String config) {

    final String configPropStr = JAZN_CONFIG;
    // Only the default Admintool module touches the config system property.
    if (loginmodule.equals("oracle.security.jazn.tools.Admintool")) {
      if ((config != null) && (config.length() > 0)) {
        //only use the given config if it can be opened as a file
        try {
          // A given config is used only if it opens as a file. Either way the method returns here,
          // without falling back to jazn.jar.
          boolean jaznConfigFound = false;
          try {
            final FileInputStream f = new FileInputStream(config);
            f.close();
            jaznConfigFound = true;
          } catch (Exception fe) {
          }

          if (jaznConfigFound) {
            JboEnvUtil.setSystemProperty(configPropStr, config);
          }
        } catch (Exception e) {
        }
        return;
      }
      try {
        // Fallback: finds jazn.jar among the URLs of the loader that holds RealmLoginModule. This
        // works only when that loader is a URLClassLoader.
        Class cls = Class.forName(JAZN_LOGINMODULE);
        ClassLoader loader = cls.getClassLoader();
        if (loader instanceof URLClassLoader) {
          URL[] urls = ((URLClassLoader)loader).getURLs();
          String location = null;

          for (int i = 0; i < urls.length; i++) {
            // Decoding turns escapes such as %20 in the URL file part into plain characters before
            // the suffix test.
            String path = URLDecoder.decode(urls[i].getFile());
            if ((path.endsWith(JAZN_JAR) && (!path.endsWith(ADFS_JAZN_JAR)))) { // skip adfs-jazn.jar, which also ends with jazn.jar
              int iloc = path.indexOf(JAZN_JAR);
              // e.g. "/lib/jazn.jar" gives "/lib/" plus "config/jazn.xml", that is
              // "/lib/config/jazn.xml".
              location = path.substring(0, iloc) + JAZN_XML;
              JboEnvUtil.setSystemProperty(configPropStr, location);
              break;
            }
          }
        }

      } catch (Exception e) {
        // so, jazn.jar cannot be found...nothing we can do about it
      }
    }
  }


  public static final String findJAZNConfig() {
    // Always returns null.
    return null;

  }

  public static final String findApplicationConfig(final Hashtable env) {
    // ADFSec: don't read application jazn.xml if in Auth mode
    if ( env != null) {
      final String mode = (String)env.get(PropertyMetadata.ENV_SECURITY_ENFORCE.pName);
      // Enforce mode "Auth" skips the application config entirely.
      if ( mode != null && "Auth".equals(mode))
        return null;
    }
    String location = APPLICATION_CONFIG;

    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    URL url;
    // Each resource is looked up with its leading slash and then without it, since class-loader
    // lookups resolve names without one.
    url = loader.getResource(location);
    if (url == null)
      url = loader.getResource(location.substring(1));
    // jazn.xml is tried only when orion-application.xml is not found.
    if (url == null) {
      location = APPLICATION_JAZNCONFIG;
      url = loader.getResource(location);
      if (url == null)
        url = loader.getResource(location.substring(1));
    }
    if (url != null) {
      String path = url.getPath();
      // For a resource inside an archive, the path is cut before the "!/" marker, one further
      // character is dropped, and the resource location is appended.
      int iloc = path.indexOf("!/");
      if (iloc > 0) {
        final StringBuffer sb = new StringBuffer();
        sb.append(path.substring(0, iloc - 1));
        sb.append(location);
        path = sb.toString();
      }
      // Returns the URL's path, not a full URL; null when neither resource is found.
      return path;
    }
    return null;
  }

  // ---------------------------------------------------------------------
  // ---    logout()
  // ---------------------------------------------------------------------
  public static void logout(final Hashtable env) {
   // Does nothing unless authenticate cached a LoginContext in env.
   LoginContext loginContext =
((LoginContext)env.get("javax.security.auth.login.LoginContext"));
    if (loginContext != null) {
      try {
        java.security.Principal p= null;
        final Subject subject = loginContext.getSubject();
        final Iterator principals = subject.getPrincipals().iterator();
        while (principals.hasNext()) {
          p = (java.security.Principal)principals.next();
        }
        loginContext.logout();

        // Failure to clear the security-context principal is ignored so that logout continues.
        try {
          SecurityContext secContext = 
                ADFContext.getCurrent().getSecurityContext();
          secContext.removeFromEnvironment("java.naming.security.principal");
        } catch (Exception e) {
        }

      } catch (LoginException le) {
        // print error message
        Diagnostic.println("Logout failed:");
        Diagnostic.println("  " + le.getMessage());
        // continue here - will throw exception at outside level
      }
      // The cache entry is removed even when logout failed, so the next authenticate builds a
      // fresh LoginContext.
      env.remove("javax.security.auth.login.LoginContext");
      env.put("jbo.security.authorized","false");
    }
  }

  /**
   * Turns a missing class into an unchecked NoClassDefFoundError.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
