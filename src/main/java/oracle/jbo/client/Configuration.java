/*
 * Reads an XML configuration document from a stream, reader, file or classpath resource and
 * registers each ConnectionDefinition in it with a connection manager shared by all instances.
 * getConfiguration then turns one named AppModuleConfig into a Hashtable of name/value pairs and
 * fills in derived entries such as the JNDI name, the initial context factory, the connection URL
 * and the credentials. A load method must run first: until then configDocument is null, so every
 * lookup finds nothing and getConfiguration fails with 33005. Static helpers create and release
 * root application modules through pooled session cookies. main edits one property of a bc4j.xcfg
 * found on the classpath and rewrites the jar or directory file that holds it.
 */
package oracle.jbo.client;

import com.sun.java.util.collections.ArrayList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.Context;

import oracle.jbo.ApplicationModule;
import oracle.jbo.ConfigException;
import oracle.jbo.JboException;
import oracle.jbo.common.CommonMessageBundle;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.PropertyManager;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.common.RepConversion;
import oracle.jbo.common.ampool.ApplicationPool;
import oracle.jbo.common.ampool.EnvInfoProvider;
import oracle.jbo.common.ampool.PoolMgr;
import oracle.jbo.common.ampool.SessionCookie;
import oracle.jdeveloper.cm.ConnectionDescriptor;
import oracle.jdeveloper.cm.ConnectionManager;
import oracle.security.misc.Checksum;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/***************************************************************************
 *
 *  <p><b>Configuration</b></p>
 *
 *  <p>The base class for the JBO configuration mechanism.  This class supports
 *     loading and saving of configuration information from the currently
 *     defined XML format.</p>
 *
 **************************************************************************/
public class Configuration
{	
  // environment property names
  private static final String SESSION_POOL_NAME = "jbo.poolname" ;
  
  /**
   * The root level element in the XML form, which contains all the config info.
   **/
  public static final String BC4J_CONFIG = "BC4JConfig";

  /** element name for bag of AppModule configurations */
  protected static final String APP_MODULE_CONFIG_BAG = "AppModuleConfigBag";

  /** element name for each configuration of an AppModule */
  protected static final String APP_MODULE_CONFIG_NAME = "AppModuleConfig";

  /** element name for each defined connection for connecting to the DB */
  protected static final String CONNECTION_DEF_NAME = "ConnectionDefinition";

  /** attribute name for the name of a given configuration */
  protected static final String ATTR_CONFIG_NAME = "name";

  /** environment property name for the configuration */
  public static final String CONFIGURATION_NAME = "jbo.configname";
  
  /** property name for the application name */
  public static final String APPLICATION_NAME_PROPERTY = "ApplicationName";

  /** property name for the ApplicationModule JNDI name */
  public static final String APPMODULE_JNDI_NAME = "AppModuleJndiName";

  /** property name for BC4J Configuration name */
  public static final String BC4J_CONFIG_NAME = "BC4JConfigName";

  /** property name for BC4J Configuration names with optional ";port" */
  public static final String BC4J_CONFIG_NAMES = "BC4JConfigNames";

  /** Property name for the Application Type */
  public static final String APPLICATION_TYPE_PROPERTY = "ApplicationType";

  /** Value for Application Type supported by a package of the name of the configName and the AppModule */
  public static final String APPLICATION_TYPE_VALUE_PACKAGE = "PACKAGE";
  
  /** Value for Application Type supported by the AppModule */  
  public static final String APPLICATION_TYPE_VALUE_APPMODULE = "APPMODULE";

  
  /** the environment property name for the database connection string.  When
      a configuration includes a full database connect string, this property
      will be set to it. */
  public static final String DB_CONNECTION_PROPERTY = "DBconnection";
  
  // environment properties used in addition to preceding properties to establish
  // a connection or connect to a pool 
  
  /** property name for the user name for the connection string */
  public static final String DB_USERNAME_PROPERTY = "user";
  
  /** the property name for the password */
  public static final String DB_PASSWORD_PROPERTY = "password";
   
  /**
   * The environment property name for the database connect string, to be used
   * by native JDBC from the cliesnt.
  **/
  public static final String DB_CONNECT_STRING_PROPERTY = "jbo.jdbc.connectstring";
   
  /**
   * The environment property for the datasource name
  **/
  public static final String DB_DATASOURCE_PROPERTY = "DsName";
   
  /**
  * The environment property name for the database datasource user name
  **/
  public static final String DB_DATASOURCE_USERNAME_PROPERTY = "DsUserName";
   
  /**
  * The environment property name for the database datasource passwd
  **/
  public static final String DB_DATASOURCE_PASSWD_PROPERTY = "DsPasswd";
   
  /**
   * The environment property for an embedded configuration
  **/
  public static final String IS_INTERNAL = "jbo.internal.embedded";
    
  /**
   * The configuration property which contains the local connection name
  **/
  public static final String JDBC_CONNECTION_NAME = "JDBCName";
  
  /**
   * The configuration property which contains deployment profile name.
   */
  public static final String DT_DEPLOYMENTPROFILE = "DtDeploymentProfile";
  
  /**
   * The configuration property which contains deployment profile name.
   */
  public static final String DT_COMMONDEPLOYMENTPROFILE = "DtCommonDeploymentProfile";

  public static final String DT_MIDDLETIERDEPLOYMENTPROFILE = "DtMiddleTierDeploymentProfile";

  /**
   * The configuration property which contains the oracle.jbo.remoting connectio 
   * name.
  **/
  public static final String IIOP_CONNECTION_NAME = "IIOPName";
  
  /**
   * The configuration property which contains application server
   * project/deployment profile name.
  **/
  public static final String APPSERVER_CONNECTION_NAME = "AppServerConnectionName";
  
  /**
   * The configuration property which contains the HTTP connection name
   */
  public static final String HTTP_CONNECTION_NAME = "HTTPName";
  
  /**
   * The configuration property which contains the jdbc datasourcename on OC4J
   */
  public static final String JDBC_DS_NAME = "JDBCDataSource";  
        
  public static final String  O8I_CONNECT_STRING = "jdbc:oracle:kprb:";

  /* config files related constants */
  public static final String COMMON = "common";

  /* name and extension of the default config file */
  /* name of the config file in jar is bc4j.xcfg and not BC4JConfig.xcfg */
  public static final String DEFAULT_CONFIG_FILE_EXT = "xcfg";
  public static final String DEFAULT_CONFIG_FILE = "bc4j";
  /**
   * Resolves to "bc4j.xcfg", the file name that both buildConfigurationFileName helpers append
   * after the common directory.
   */
  public static final String DEFAULT_CONFIG_FILENAME = DEFAULT_CONFIG_FILE + "." + DEFAULT_CONFIG_FILE_EXT;

  /** key for the JBO session cookie in the environment */
  public final static String JBO_SESSION_COOKIE = "jbo.sessioncookie";
  
  /** The DOM document in which the configuration is/will be stored */
  protected XMLDocument configDocument;
  /**
   * One parser per instance, shared by both getXMLDocument overloads; it is reset after each
   * successful parse so the next load starts from an empty parser.
   */
  protected DOMParser domParser;

  /* package of the loaded configuration file */
  /* default value is "" */

  private String mConfigPackage;

  /**
   * Static, so connection definitions registered while loading one document can be looked up from
   * any other Configuration instance.
   */
  protected static ConnectionManager connectionManager = ConnectionManager.getPrivateInstance();
  /**
   * Added to the current time in getApplicationModule so that sessions created in the same
   * millisecond get different names; mStaticLock guards the increment.
   */
  private static long mCounter = 0;
  private static Object mStaticLock = new Object();

  private void initFields() {
    // mConfigPackage starts as "", so a document loaded from a path without a common directory
    // gives pool names of the form ".configName" in createRootApplicationModuleFromConfig.
    domParser = JboXMLUtil.createDOMParser(false);
    mConfigPackage = "";
  }

  /**
   * Creates a new instance of this class.
   **/
  public Configuration() {
    this.initFields();
  }

  /**
   * Loads the jbo configuration file from the InputStream given.
   * @param is the InputStream for the file
  **/
  public void loadFromStream(InputStream is) throws JboException
  {
    // Replaces any previously loaded document as a whole, then registers its connections; a null
    // stream yields an empty BC4JConfig/AppModuleConfigBag skeleton.
    configDocument = getXMLDocument(is);
    registerConnectionsFromDocument();
  }

  /**
   * Same as loadFromStream, but parses characters from a Reader; it does not derive
   * mConfigPackage.
   */
  public void loadFromReader(Reader rd) throws JboException
  {
    configDocument = getXMLDocument(rd);
    registerConnectionsFromDocument();
  }

  /**
   * Parses the file, then derives mConfigPackage from the path; if the path has no "common"
   * segment, mConfigPackage keeps the value an earlier load set.
   */
  public void loadFromFile(String filename) throws JboException
  {
    InputStream is = null;
    try {
      is = new FileInputStream(filename);
      loadFromStream(is);
      is.close();
      is = null;

      /* filename format is package1/package2/.../common/yyy.xcfg */
      /* remove the last filename , yyy.xcfg */
      /* remove common */
      int cnt = filename.lastIndexOf(COMMON);
      // lastIndexOf matches "common" anywhere in the path, and cnt - 1 drops the separator before
      // it: "src/pkg1/pkg2/common/bc4j.xcfg" gives "src/pkg1/pkg2".
      if (cnt >= 0)
        mConfigPackage = filename.substring(0, (cnt - 1));

      /* on windows the filesep is set to '\' it should be '/' for package name */
      /* check for ':' in the filename for windows path like 'C:/...' */

      cnt = mConfigPackage.indexOf(':');
      // Drops a drive prefix along with the separator that follows the colon: "C:/app/pkg" becomes
      // "app/pkg", and in the end "app.pkg".
      if ( cnt >= 0)
        mConfigPackage = mConfigPackage.substring(cnt + 2);

      // Both separator forms become dots, so Windows and Unix paths give the same package; an
      // absolute "/home/pkg" becomes ".home.pkg", and the leading dot is then stripped.
      mConfigPackage = mConfigPackage.replace('/', '.');
      mConfigPackage = mConfigPackage.replace('\\', '.');
      
      /* check if mConfigPackage start with '.' */
      if ( mConfigPackage.startsWith("."))
        mConfigPackage = mConfigPackage.substring(1);

    }
    catch (JboException e) {
      // A JboException raised while parsing keeps its own error code; any other failure, such as a
      // missing file, is wrapped in ConfigException 33000 that names the file.
      throw e;
    }
    catch (Exception ex) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("Configuration.loadFromFile() failed");
        Diagnostic.printStackTrace(ex);
      }
      ConfigException cfge = new ConfigException(CommonMessageBundle.class, "33000",
                                                 new Object[] { filename } );
      cfge.addToDetails(ex);
      throw cfge;
    }
  }

  /**
   * Loads the jbo configuration file from the classpath
   * @param filename the filename to load, e.g. /bc4j.cfg or /netscape/bc4j.cfg
  **/
  public void loadFromClassPath(String filename) throws JboException
  {
    // The leading slash makes the resource name absolute before native separators are converted,
    // so "pkg\common\bc4j.xcfg" becomes "/pkg/common/bc4j.xcfg".
    String fname = (new StringBuffer()).append("/").append(filename).toString();
    // Be sure the name is correct on Windows. Ensures that the right filename separator is
    // used (/ (slash) as in package and classnames rather than \ (native separator))
    fname = fname.replace(File.separatorChar, '/');
    // Tries the absolute name first and, when that finds nothing, the same name without the
    // leading slash.
    InputStream is = JBOClass.getResourceAsStream(fname);
    if (is == null) {
      // LOGIC: for some reason some classLoaders want absolutename, some others need removing 
      // the leading slash
      is = JBOClass.getResourceAsStream(fname.substring(1));
    }
    // Neither form was found; the error reports the slashed name, while the catch below reports
    // the name as passed in.
    if (is == null)
    {
      ConfigException cfge = new ConfigException(CommonMessageBundle.class, "33001", 
                                           new Object[] { fname }); 
      if ( Diagnostic.isOn() )
      {
        Diagnostic.println("Configuration.loadFromClassPath() failed");
        Diagnostic.printStackTrace(cfge);
      }
      throw cfge ;
    }
    
    try
    {
      loadFromStream(is);
      is.close(); 
      is = null ;
      /* filename format is package1/package2/.../common/yyy.xcfg */
      /* remove the last filename , yyy.xcfg */
      /* remove common */
  
      int cnt = filename.lastIndexOf(COMMON);
      // Classpath names are relative, so no drive or leading-dot handling is needed:
      // "pkg1/pkg2/common/bc4j.xcfg" gives "pkg1.pkg2".
      if (cnt >= 0)
        mConfigPackage = filename.substring(0, (cnt - 1));
     
      mConfigPackage = mConfigPackage.replace('/', '.');
      mConfigPackage = mConfigPackage.replace('\\', '.');
     
    }
    catch (JboException e)
    {
      // Parse and registration failures keep their JboException; anything else, such as an
      // IOException from close, becomes ConfigException 33001.
      throw e;
    } 
    catch (Exception ex)
    {
      if ( Diagnostic.isOn() )
      {
        Diagnostic.println("Configuration.loadFromClassPath() failed");
        Diagnostic.printStackTrace(ex);
      }
      ConfigException cfge = new ConfigException(CommonMessageBundle.class, "33001", 
                                                 new Object[] { filename } ); 
      cfge.addToDetails(ex); 
      throw cfge ;
    }
  }

  /**
   * Returns a configuration with the given configuration name.  The
   * configuration will be returned in a hashtable which contains all
   * the configuration information in simple p1=v1 type entries.
   * @param configName the configuration name
  **/
  public Hashtable getConfiguration(String configName) throws JboException
  {
    // doHook is true, so connection names named in the configuration are resolved into URL and
    // credential entries.
    return getConfiguration(configName, true);
  }
  
  public Hashtable getConfiguration(String configName, boolean doHook)
  {
    // A fresh table for each call; the four-argument form can instead merge into a table the
    // caller supplies.
    Hashtable ht = new Hashtable(20); 
    getConfiguration(configName, ht, doHook);
    return(ht);
  }
  
  /**
   * Returns a configuration with the given configuration name.  The
   * configuration will be returned in a hashtable which contains all
   * the configuration information in simple p1=v1 type entries.
   * @param configName the configuration name
  **/
   public void getConfiguration(String configName, Hashtable ht) throws JboException
   {
     getConfiguration(configName, ht, true);
   }
  
   public void getConfiguration(String configName, Hashtable ht, boolean doHook)
   {
     // Configuration names are matched case-insensitively, and the first match in document order
     // wins.
     Node n = getConfigurationNode(configName);
    
     if (n != null)
     {
       // Each child element becomes one entry keyed by its tag name, with the text of its first
       // child as the value; whitespace text nodes have no children, so their value is null and
       // they are skipped.
       NodeList list = n.getChildNodes();
       
       for (int i=0; i < list.getLength(); i++)
       {
         Node childNode = list.item(i);
         String propertyName = childNode.getNodeName();
         String propertyValue = null;
         
         Node value = childNode.getFirstChild();
         if (value != null) 
           propertyValue = value.getNodeValue();


         // A password element is decoded through getPassword only when its text is missing or
         // empty (it then falls back to its "value" attribute); the security-credentials element
         // is always read through getPassword.
         if ((propertyName.equals(DB_PASSWORD_PROPERTY) && 
             (propertyValue == null || (propertyValue.length() == 0))) || 
             propertyName.equals(PropertyMetadata.SECURITY_CREDENTIALS.pName))
           propertyValue = getPassword(childNode);


         // Entries with no value are left out rather than stored, since a Hashtable cannot hold
         // null.
         if (propertyValue != null)
           ht.put(propertyName, propertyValue);
       }
         
       // Runs before the clone so that the derived AppModuleJndiName appears in both tables.
       upgradeConfiguration(ht);
                 
       // LOGIC: Initialize the properties needed to get initial context
       Hashtable ht2 = (Hashtable)ht.clone();
       // Gets a copy, so nothing that call does to the table shows up in the ht returned to the
       // caller.
       loadClientProperties(ht2);
       // put replaces any initial context factory set in the document with the default, and
       // connection resolution follows only when doHook is true.
       addProperties(ht);    
       
       // try loading the connection if one is named in the config 

       if (doHook)
         initializeFromConnectionName(ht);
     }
     else
     {
       // Error code 33005 marks a configuration that does not exist; isEmbeddedConfig(String)
       // depends on this code to tell "missing" apart from other failures.
       ConfigException cfge = new ConfigException(CommonMessageBundle.class, "33005", 
                                                  new Object[] { configName } ); 
       if ( Diagnostic.isOn() )
       {
         Diagnostic.println("Configuration.getConfiguration() failed");
         Diagnostic.printStackTrace(cfge);
       }
       throw cfge ;
     }
  }
  
  // ------------------------------------------------------------------------
  /**
    * Returns true if this is an embedded app module.
   */
  public boolean isEmbeddedConfig(String configName)
  {
    // A missing configuration gives false instead of an exception, but the lookup runs with
    // connection resolution, so an unresolvable connection name still throws.
    boolean retVal = false;
    Hashtable ht = null;

    try
    {
      ht = getConfiguration(configName);
    } 
    catch (JboException e)
    {
      if (!"33005".equals(e.getErrorCode()))
        throw e;
    }

    if (ht != null)
      retVal = isEmbeddedConfig(ht);

    return retVal;
  }

  public static boolean isEmbeddedConfig(Hashtable ht)
  {
    boolean retVal = false;
    // Boolean.valueOf gives true only for "true" in any letter case; any other non-empty value
    // counts as not embedded.
    String isEmbedded = (String) ht.get(IS_INTERNAL);
    if (isEmbedded != null && isEmbedded.length() > 0)
      retVal = (Boolean.valueOf(isEmbedded)).booleanValue();

    return retVal;
  }

  /**
   * Example: ApplicationName "pkg.AppMod" without AppModuleJndiName adds
   * AppModuleJndiName=pkg.AppMod; an existing JNDI name is never overwritten.
   */
  private void upgradeConfiguration(Hashtable ht) {
    // adds the JNDI name tag from the application name so that
    // configurations without it still work
    String applicationName = (String) ht.get(APPLICATION_NAME_PROPERTY);
    if (applicationName != null) {
      if (ht.get(APPMODULE_JNDI_NAME) == null) {
        ht.put(APPMODULE_JNDI_NAME, applicationName);
      }
    }
  }

  /**
   * Loads the client properties
   */ 
  private void loadClientProperties(Hashtable ht)
  {
    // LOGIC: Set some properties if they were passed explicitly
    PropertyManager.loadProperty(PropertyMetadata.ENV_MAX_POOL_COOKIE_AGE, null, ht, null, null, null, null, null, null);
  }
  
  /**
   * Add any default properties to the properties used to allow you to use
   * getInitialContext()
   */ 
  protected void addProperties(Hashtable ht)
  {
    // Always overwrites, so a factory named in the configuration document does not survive
    // getConfiguration.
    ht.put(PropertyMetadata.INITIAL_CONTEXT_FACTORY.getName(), PropertyMetadata.INITIAL_CONTEXT_FACTORY.getDefault()); 
  }

        
  // ------------------------------------------------------------------------
  /**
   * Returns a list of the possible configuration names in the file.
   **/
  public String[] getConfigurationNameList() throws JboException
  {
    // Includes embedded configurations; getExternalConfigurationNameList leaves them out.
    return getConfigurationNameList(true);
  }

  public String[] getConfigurationNameList(String appName) throws JboException
  {
    // Loads every configuration in full, connection resolution included, and keeps those whose
    // ApplicationName equals appName exactly; the ArrayList result is then copied into a String[].
    String[] names = getConfigurationNameList(true);
    ArrayList list = new ArrayList();
    for(int i = 0; i < names.length; i++) {
      Hashtable ht = getConfiguration(names[i]);
      String val = (String)ht.get(APPLICATION_NAME_PROPERTY);
      if(val.equals(appName)) {
        list.add(names[i]);
      }
    }
    Object retVal[] = list.toArray();
    names = new String[retVal.length];
    for(int i = 0; i < retVal.length; i++) {      
      names[i] = (String) retVal[i]; 
    }
    return names;
  }
  // ------------------------------------------------------------------------
public String[] getExternalConfigurationNameList()
  {
    return getConfigurationNameList(false);
  }
  /**
   * Nodes without a name attribute are skipped and duplicate names are kept; excluding embedded
   * ones costs a full getConfiguration per name.
   */
  private String[] getConfigurationNameList(boolean includeEmbedded )
  {
    ArrayList retList = new ArrayList();
    
    NodeList configNodes = getAppModuleConfigNodes();
    if (configNodes != null)
    {
      for (int i=0; i < configNodes.getLength(); i++)
      {
        Node n = configNodes.item(i);
        NamedNodeMap nm = n.getAttributes();
        
        if (nm != null)
        {
          String configName = null;
          Node nameNode = nm.getNamedItem(ATTR_CONFIG_NAME);
          if (nameNode != null)
          {
            configName = nameNode.getNodeValue();
          }
          boolean getName = true;
          // LOGIC: If we aren't supposed to get embedded configurations,
          // then have a closer look
          if (!includeEmbedded && configName != null)
          {
            boolean isEmbedded = isEmbeddedConfig(configName);
            getName = !isEmbedded;
          }
          // LOGIC: If we asked to see embedded configs,
          // then get name
          // If not, but config isn't embedded, then get name 
          if (configName != null && getName) 
            retList.add(configName);
        }
      }
    }
    // Names come back in document order.
    String retVal[] = new String[retList.size()];
    retList.toArray(retVal);
    return(retVal);
  }
        
  // ------------------------------------------------------------------------
  /**
   * Static method to help you build a full configuration file name
   * @param packageName the package (path) which contains the configuration
   **/
  /*
    The new Config file layout is package1/package2/../common/name.xcfg
    We need to know the package name. Client have to provide the full packageName (ex: package1.package2)
  */
  public static String buildConfigurationFileName(String packageName)
  {
     // Treats its argument as a file path: "/proj/pkg" gives "/proj/pkg/common/bc4j.xcfg", and no
     // separator is doubled when the path already ends in one.
     StringBuffer fname = new StringBuffer(packageName);
  
     if (!(packageName.endsWith(File.separator)))
        fname.append(File.separator);

     fname.append(COMMON).append(File.separator);
     fname.append(DEFAULT_CONFIG_FILENAME);
     return(fname.toString());
  }
  
  /**
   * Converts a dotted package into a path: "pkg1.pkg2" gives "pkg1/pkg2/common/bc4j.xcfg" where
   * the separator is '/', and null gives "common/bc4j.xcfg".
   */
  public static String buildConfigurationFileNameFromClassPath(String packageName)
  {
     StringBuffer fname = new StringBuffer();
     if (packageName != null)
     {   
         fname.append(packageName.replace('.', File.separatorChar));
         if (!(fname.toString().endsWith(File.separator)))
           fname.append(File.separator);
     }
     fname.append(COMMON).append(File.separator).append(DEFAULT_CONFIG_FILENAME);
     return(fname.toString());
  }
  
  // ------------------------------------------------------------------------
  /**
   * Returns the Configuration node with the specified name
   **/
  protected Node getConfigurationNode(String name)
  {
    // getElementsByTagName searches the whole document, so an AppModuleConfig element counts
    // wherever it is nested.
    NodeList configNodes = getAppModuleConfigNodes();
    if (configNodes != null)
    {
      for (int i=0; i < configNodes.getLength(); i++)
      {
        Node n = configNodes.item(i);
        NamedNodeMap nm = n.getAttributes();
        if (nm != null)
        {
          Node nameNode = nm.getNamedItem(ATTR_CONFIG_NAME);
          if (nameNode != null)
          {
            String configNodeName = nameNode.getNodeValue();
            if (configNodeName.equalsIgnoreCase(name))
            {
              return(n);
            }
          }
        }
      }
    }
    else
    {
      return(null);
    }
    
    return(null);
  }
  
  /**
   * Returns a list of the configuration nodes
   **/
  protected NodeList getAppModuleConfigNodes()
  {
    // Null before any load, which callers treat as "no configurations".
    if (configDocument != null)
    {
      return(configDocument.getElementsByTagName(APP_MODULE_CONFIG_NAME));
    }
    else
      return(null);
  }
  
  /**
   * Any exception is swallowed and reported as null, which callers handle as "no connection
   * definitions".
   */
  protected NodeList getConnectionDefinitionNodes()
  {
    try
    {
      if (configDocument != null)
      {
        return(configDocument.getElementsByTagName(CONNECTION_DEF_NAME));
      }
    }
    catch (Exception e) {}
    
    return(null);
  }
  
  protected Node getAppModuleConfigBagNode()
  {
    if (configDocument != null)
    {
      // item(0) returns null when the document has no bag element.
      return(configDocument.getElementsByTagName(APP_MODULE_CONFIG_BAG).item(0));
    }
    else
      return(null);
  }
  
  // ------------------------------------------------------------------------
  /**
   * Loads the configuration document from the given InputStream.
   *
   * @param  is the InputStream to read the document from
   **/
  protected XMLDocument getXMLDocument(InputStream is) throws JboException
  {
    XMLDocument doc = null;
    try
    {
      
      // A null input builds a minimal document instead of failing, so a configuration can be
      // assembled from nothing.
      if (is != null)
      {
        domParser.parse(is);
        doc = domParser.getDocument();
        // Reset only after getDocument, so the returned document survives and the parser can be
        // reused for the next load.
        domParser.reset();
      }
      else
      {
        // create DOMDocument
        doc = new XMLDocument();
        Element domRoot = doc.createElement(BC4J_CONFIG);
        doc.appendChild(domRoot);
        // create root node
        Element configNode = doc.createElement(APP_MODULE_CONFIG_BAG);
        domRoot.appendChild(configNode);
      }
      
    }
    catch (JboException e)
    {
      throw e;
    }
    catch (Exception ex)
    {
      if ( Diagnostic.isOn() )
      {
        Diagnostic.println("Configuration.getXMLDocument() failed");
        Diagnostic.printStackTrace(ex);
      }
      // Parse failures become ConfigException 33004 with no message arguments; the cause is
      // attached as a detail.
      ConfigException cfge = new ConfigException(CommonMessageBundle.class, "33004", 
                                                 null);
      cfge.addToDetails(ex);
      throw cfge ;
    }
    return(doc);
  }
 
  /**
   * Mirrors the InputStream overload, including the empty skeleton created for a null Reader.
   */
  protected XMLDocument getXMLDocument(Reader rd) throws JboException
  {
    XMLDocument doc = null;
    try
    {
      
      if (rd != null)
      {
        domParser.parse(rd);
        doc = domParser.getDocument();
        domParser.reset();
      }
      else
      {
        // create DOMDocument
        doc = new XMLDocument();
        Element domRoot = doc.createElement(BC4J_CONFIG);
        doc.appendChild(domRoot);
        // create root node
        Element configNode = doc.createElement(APP_MODULE_CONFIG_BAG);
        domRoot.appendChild(configNode);
      }
      
    }
    catch (JboException e)
    {
      throw e;
    }
    catch (Exception ex)
    {
      if ( Diagnostic.isOn() )
      {
        Diagnostic.println("Configuration.getXMLDocument() failed");
        Diagnostic.printStackTrace(ex);
      }
      ConfigException cfge = new ConfigException(CommonMessageBundle.class, "33004", 
                                                 null);
      cfge.addToDetails(ex);
      throw cfge ;
    }
    return(doc);
  }
  
  private static ConnectionManager getCM()
  {
      return connectionManager;
  }

  /**
   * Looks in the private manager first, then in the one returned by
   * ConnectionManager.getInstance(); returns null when neither knows the name.
   */
  private static ConnectionDescriptor resolveConnection(String configName) 
    throws IOException
  {
      ConnectionManager cm = getCM();
      ConnectionDescriptor cd = cm.getConnectionDescriptor(configName);
      if(cd == null)
        cd = ConnectionManager.getInstance().getConnectionDescriptor(configName);
      return cd;
  }
  
  /**
   * Side effect: copies the connection's user name and, if set, its password into ht; the return
   * value is the JDBC URL built by JboCMUtils.
   */
  private static String getConnectionInfo(String configName, Hashtable ht)
  {
    try
    {
      ConnectionDescriptor connInfo = resolveConnection(configName);

      if(connInfo == null)
      {
        // An unknown connection name and any other failure below both end as ConfigException 33003
        // that names the connection.
        ConfigException cfge = new ConfigException(CommonMessageBundle.class, "33003", 
                                                   new Object[] { configName } ); 
        if ( Diagnostic.isOn() )
        {
          Diagnostic.println("Configuration.getConnectionInfo() failed");
          Diagnostic.printStackTrace(cfge);
        }
        throw cfge ;
      }
      String sJdbcUrlPropValue = null;

      String sUserPropValue = connInfo.getUsername();
      // The password is copied only when the descriptor is marked for password deployment;
      // otherwise any password already in ht is kept.
      String sPasswordPropValue = connInfo.isDeployPassword()?connInfo.getPassword(): null;
     
      if (sUserPropValue != null)
        ht.put(DB_USERNAME_PROPERTY,sUserPropValue);

      if (sPasswordPropValue != null)
        ht.put(DB_PASSWORD_PROPERTY,sPasswordPropValue);

      sJdbcUrlPropValue = JboCMUtils.getJdbcUrl(connInfo);
      return(sJdbcUrlPropValue);
    }
    catch (JboException e)
    {
      throw e;
    }
    catch (Exception ex)
    {
      if ( Diagnostic.isOn() )
      {
        Diagnostic.println("Configuration.getConnectionInfo() failed");
        Diagnostic.printStackTrace(ex);
      }
      ConfigException cfge = new ConfigException(CommonMessageBundle.class, "33003", 
                                                 new Object[] { configName } ); 
      cfge.addToDetails(ex); 
      throw cfge ;
    }   
  }
  
  /**
   * Precedence: HTTPName, if present, is the only connection used. Otherwise JDBCName supplies the
   * URL and credentials, JDBCDataSource then replaces the resulting connection value with the data
   * source name, and AppServerConnectionName adds the JNDI entries. Example: JDBCName=c1 and
   * JDBCDataSource=ds give DBconnection=ds while the credentials from c1 stay in ht.
   */
  public void initializeFromConnectionName(Hashtable ht)
  {
    String cName = null;
    boolean doPut = false;
      
    //  Get the full database connection string for the app
    String httpConnectionName = (String)ht.get(HTTP_CONNECTION_NAME); 

    if (httpConnectionName != null)
    {
      cName = getConnectionInfo(httpConnectionName, ht);
      doPut = true;
    } else {
    
     /**  If running locally (from the client), then see if we can get
          the complete JDBC database connect string using the
          JDBC_CONNECTION_NAME
      */

      String jdbcConnectionName = (String)ht.get(JDBC_CONNECTION_NAME); 
       
      if (jdbcConnectionName != null)
      {
         cName = getConnectionInfo(jdbcConnectionName, ht);
         doPut = true;
      }
      
      String jdbcDataSource = (String)ht.get(JDBC_DS_NAME); 
      if (jdbcDataSource != null)
      {
         cName = jdbcDataSource;
         doPut = true;

         // Read from this instance's document rather than from the connection manager; every entry
         // of that definition overwrites the same key in ht.
         ConnectionDescriptor dn = getConnectionDescriptor(jdbcDataSource);
         if ( dn != null ){
                if ( Diagnostic.isOn() )
                {
                }
                Enumeration keys = dn.keys();
                while (keys.hasMoreElements()) {
                  Object key = keys.nextElement();
                  ht.put(key,dn.get(key));
                }
         }  
      }
      
      // LOGIC: If we can determine a 'real' host and port from the
      // IIOP connecton, then do it
      String iiopConnectionName = (String)ht.get(APPSERVER_CONNECTION_NAME);
      if (iiopConnectionName != null)
      {
        try
        {
          // Uses the same private-then-global lookup as JDBC names, so this connection may be
          // defined in another loaded document.
          ConnectionDescriptor dn = resolveConnection(iiopConnectionName);
          if (dn == null)
          {
            ConfigException cfge = new ConfigException(CommonMessageBundle.class, "33003", 
                                                       new Object[] { iiopConnectionName } );
            if ( Diagnostic.isOn() )
            {
              Diagnostic.println("Configuration.initializeFromConnectionName() failed");
              Diagnostic.printStackTrace(cfge);
            }
            throw cfge ;
          }

          String jndiLoc = null;
          String cmUsername, cmPassword;
          String cmtype = dn.getConnectionType();
          // For the three listed connection types, the URL and credentials come from the ormi-*
          // properties of the descriptor; any other type uses its plain URL, user name and
          // password.
          if(cmtype.equals("IAS_via_REMOTE_DCM") || cmtype.equals("IAS_via_LOCAL_DCM") || cmtype.equals("Oracle_AS_10g")) 
          {
            jndiLoc = dn.getProperty("ormi-client-url");
            cmUsername = dn.getProperty("ormi-username");
            cmPassword = dn.getProperty("ormi-password");
          } else {
            jndiLoc = dn.getURL();
            cmUsername = dn.getUsername();
            cmPassword = dn.getPassword();
          }
          String jndiURL = jndiLoc;          

                    
          // The provider URL is always replaced, but host, port and credentials below are filled
          // in only when the configuration did not already give them.
          ht.put(Context.PROVIDER_URL, jndiURL);
          
          // LOGIC: Setup the host name and port, if not provided explicitly
          if (ht.get(PropertyMetadata.HOST_NAME.getName()) == null)
          {
            // The host is derived from the URL by JboCMUtils only when the configuration leaves it
            // out.
            String hostName = JboCMUtils.getHostNameFromUrl(jndiURL);
            ht.put(PropertyMetadata.HOST_NAME.getName(), hostName);
          }
          if (ht.get(PropertyMetadata.CONNECTION_PORT.getName()) == null)
          {
            int port = JboCMUtils.getPortFromUrl(jndiURL);
            // Stored as a string, so all values in ht stay strings.
            ht.put(PropertyMetadata.CONNECTION_PORT.getName(), Integer.toString(port));
          }
          
          // LOGIC: Default the username and password, if they were not explicitly provided
          if (ht.get(PropertyMetadata.SECURITY_PRINCIPAL.getName()) == null)
          {
            if (cmUsername!= null)
              ht.put(PropertyMetadata.SECURITY_PRINCIPAL.getName(), cmUsername);
          }
          // The descriptor password goes through getRestoredChecksumValue, so a value stored with
          // the "{904}" prefix is converted back before use.
          if (ht.get(PropertyMetadata.SECURITY_CREDENTIALS.getName()) == null && cmPassword != null)
          {
            if(dn.isDeployPassword()) 
              ht.put(PropertyMetadata.SECURITY_CREDENTIALS.getName(), getRestoredChecksumValue(cmPassword));
          }
        }
        catch (JboException e)
        {
          throw e;
        }
        catch (Exception ex)
        {
          if ( Diagnostic.isOn() )
          {
            Diagnostic.println("Configuration.initializeFromConnectionName() failed");
            Diagnostic.printStackTrace(ex);
          }
          ConfigException cfge = new ConfigException(CommonMessageBundle.class, "33003", 
                                                     new Object[] { iiopConnectionName } );   
          cfge.addToDetails(ex); 
          throw cfge ;     
        }
      }
    }
    
    // DBconnection is removed when no connection source was found, so a value left in a reused
    // table from an earlier call does not survive.
    if (doPut)
      ht.put(DB_CONNECTION_PROPERTY, cName);
    else
      ht.remove(DB_CONNECTION_PROPERTY);
  }
  
  // ------------------------------------------------------------------------
  /**
   * Load the list of conenctions from the document
   **/
  protected void registerConnectionsFromDocument() throws JboException
  {
    // Assumes every child of a ConnectionDefinition is an element with a name attribute; any other
    // child causes an exception that is wrapped as ConfigException 33000.
    try
    {
      // load connections into the bag
      NodeList connNodes = getConnectionDefinitionNodes();
      if (connNodes == null)
        return;
  
      for (int i=0; i < connNodes.getLength(); i++)
      {
        Node n = connNodes.item(i);
        String cName = n.getAttributes().getNamedItem("name").getNodeValue();
        
        // now get all the params from the node and register them
        NodeList nodeList = n.getChildNodes();

        ConnectionDescriptor info = new ConnectionDescriptor();
        
        for (int j=0; j < nodeList.getLength(); j++)
        {
          Node paramNode = nodeList.item(j);
          String pName = paramNode.getAttributes().getNamedItem("name").getNodeValue();
          String pVal = null;
          // Password and credential entries go through getPassword, because
          // createNewConnectionEntry stores them as CDATA content rather than in a value
          // attribute.
          if (pName.equals(DB_PASSWORD_PROPERTY) || pName.equals(PropertyMetadata.SECURITY_CREDENTIALS.pName))
            pVal = getPassword(paramNode);
          else
            pVal = paramNode.getAttributes().getNamedItem("value").getNodeValue();
          if (pVal != null)
            info.put((Object)pName, (Object)pVal);
        }
        // Registered under the definition's name attribute in the private manager shared by all
        // instances.
        getCM().putConnectionDescriptor(cName, info);
      }
    }
    catch (JboException e)
    {
      throw e;
    }
    catch (Exception ex)
    {
      if ( Diagnostic.isOn() )
      {
        Diagnostic.println("Configuration.registerConnectionsFromDocument() failed");
        Diagnostic.printStackTrace(ex);
      }
      ConfigException cfge = new ConfigException(CommonMessageBundle.class, "33000", 
                                                 new Object[] { "registerConnectionsFromDocument" } );
      cfge.addToDetails(ex); 
      throw cfge ;
    }
  }
  
  /**
   * Gets a connection name from the list of properties for the application
   * module configuration.  If the connection does not exist, then null
   * will be returned
   **/
  public ConnectionDescriptor getConnectionDescriptor(String connName)
  {
    // Builds the descriptor from the document, not from the connection manager, and returns null
    // when no definition has exactly this name.
    ConnectionDescriptor props = null;
    
    try
    {
      Node nconn = findConnectionNode(connName);
      if (nconn == null)
      {
        return(props);
      }
      
      NodeList properties = nconn.getChildNodes();
      props = new ConnectionDescriptor();
      for (int i=0; i < properties.getLength(); i++)
      {
        Node np = properties.item(i);
        String pName = np.getAttributes().getNamedItem("name").getNodeValue();
        String pVal = null;
        if (pName.equals(DB_PASSWORD_PROPERTY) || pName.equals(PropertyMetadata.SECURITY_CREDENTIALS.pName))
          pVal = getPassword(np);
        else
          pVal = np.getAttributes().getNamedItem("value").getNodeValue();
        
        if (pVal != null)
          props.put((Object)pName, (Object)pVal);
      }
      
    }
    catch (JboException e)
    {
      throw e;
    }
    catch (Exception ex)
    {
      if ( Diagnostic.isOn() )
      {
        Diagnostic.println("Configuration.getConnectionDescriptor() failed");
        Diagnostic.printStackTrace(ex);
      }
      throw new JboException(ex);
    }
    
    return(props);
  }
  
  /**
   * Updates a connection definition
   **/
  public void updateConnectionDefinition(String connName, ConnectionDescriptor props)
  {
    // Changes only the document; the descriptor registered in the connection manager at load time
    // stays as it was.
    removeConnectionEntry(connName);
    createNewConnectionEntry(connName, props);
  }
  
  // ------------------------------------------------------------------------
  /**
   * Finds a connection node based on the name.  This takes a connName as input 
   * and returns the matching node in the doc
   **/
  private Node findConnectionNode(String connName)
  {
    try
    {
      NodeList connNodes = getConnectionDefinitionNodes();
      if (connNodes != null)
      {
        for (int i=0; i < connNodes.getLength(); i++)
        {
          Node conn = connNodes.item(i);
          // Names are compared with case, unlike removeConnectionEntry, which ignores case.
          if (conn.getAttributes().getNamedItem("name").getNodeValue().equals(connName))
            return(conn);
        }
        
        // if we got to here
        return(null);
      }
      else
        return(null);
    }
    catch (JboException e)
    {
      throw e;
    }
    catch (Exception ex) 
    {
      if ( Diagnostic.isOn() )
      {
        Diagnostic.println("Configuration.findConnectionNode() failed");
        Diagnostic.printStackTrace(ex);
      }
      throw new JboException(ex);
    }
  }
  
  /**
   * Removes a connection entry if it already exists in the doc
   **/
  protected void removeConnectionEntry(String connName)
  {
    NodeList connNodes = getConnectionDefinitionNodes();
    if (connNodes == null)
      return;
    
    for (int i=0; i < connNodes.getLength(); i++)
    {
      Node n = connNodes.item(i);
      // Removes only the first definition whose name matches ignoring case; breaking at once also
      // avoids iterating a live NodeList after changing it.
      if (n.getAttributes().getNamedItem("name").getNodeValue().equalsIgnoreCase(connName))
      {
        Node nodeToDelete = n;
        nodeToDelete.getParentNode().removeChild(nodeToDelete);
        break;
      }
    }
  }
  
  /**
   * Builds a new ConnectionDefinition entry into the config file and removes
   * the old entry with the same name if it already exists.
   * @param connName the name of the new connection definition
   * @param cds the new properties for the defined connection
   **/
  public void createNewConnectionEntry(String connName, Properties cds)
  {
    // Without a loaded document the call does nothing.
    if (configDocument == null)
      return;
      
    // If there already exists one with the same name, remove it
    removeConnectionEntry(connName);
    
    Element connctNode = 
          configDocument.createElement(CONNECTION_DEF_NAME);
    connctNode.setAttribute("name", connName);
    
     
    // The definition is appended to the document's root element, not inside the configuration bag.
    configDocument.getDocumentElement().appendChild(connctNode);
  
    // Passwords are deployed by default; for the one connection type named below, they are
    // deployed only when DeployPassword is present and parses as true.
    boolean deployPassword = true;
    
    if(cds.containsKey("ConnectionType"))
    {
      String connType = cds.getProperty("ConnectionType");
      if(connType.equals("OC4J")) {
        if(cds.containsKey("DeployPassword"))
        {
          deployPassword = Boolean.valueOf(cds.getProperty("DeployPassword")).booleanValue();
        } else {
          deployPassword = false;
        }
      }
    }
    
    Enumeration keys = cds.keys();
    String key, value;
    Element pNode;
    while (keys.hasMoreElements())
    {
      key = (String)keys.nextElement();
      value = (String)cds.get(key);
      
      pNode = configDocument.createElement("ENTRY");
      pNode.setAttribute("name",key);
      // Passwords are written as prefixed CDATA; when getChecksumValue returns null, for example
      // because the value already starts with "{904}", the raw value goes into the value
      // attribute, which getPassword later returns unchanged.
      if (key.equals(DB_PASSWORD_PROPERTY) || (key.equals(PropertyMetadata.SECURITY_CREDENTIALS.pName)))
      {
        String sChecksum = getChecksumValue(value);
        if (sChecksum != null)
        {
          pNode.appendChild(configDocument.createCDATASection(sChecksum));
        }
        else
          pNode.setAttribute("value",value);
      }
      else
        pNode.setAttribute("value",value);
        
      connctNode.appendChild(pNode);
    }
  
    // Appends an extra DeployPassword=true entry so that a descriptor rebuilt from the document
    // carries the flag.
    if(deployPassword) {
      pNode = configDocument.createElement("ENTRY");
      pNode.setAttribute("name", "DeployPassword");
      pNode.setAttribute("value", "true");
      connctNode.appendChild(pNode);
    }
   }

  // ------------------------------------------------------------------------
  /**
   * Removes any configuration Properties found for the given config name
   * @param configName the configuration name
   * @param prop the name of the Property to remove
  **/
  protected void removeConfigurationProperty(String configName, String prop)
  {
    // The configuration is found ignoring case, but the property element must match exactly; only
    // its first occurrence is removed, and an unknown configuration raises 33005.
    Node nConfig = getConfigurationNode(configName);
    if (nConfig != null)
    {
      NodeList pairs = nConfig.getChildNodes();
      
      for (int i=0; i < pairs.getLength(); i++)
      {
        Node n = pairs.item(i);
        if (n.getNodeName().equals(prop))
        {
          nConfig.removeChild(n);
          break;
        }
      }
    }
    else
    {
      ConfigException cfge = new ConfigException(CommonMessageBundle.class, "33005",
                                                 new Object[] { configName } )  ;
      if ( Diagnostic.isOn() )
      {
        Diagnostic.println("Configuration.removeConfigurationProperty() failed");
        Diagnostic.printStackTrace(cfge);
      }
      throw cfge ;
    }
  }


  /*************************************************************************************
   *
   *   Public static single user methods
   *      These are simplified methods for single user applications
   *
   * -----------------------------------------------------------------------------------
  */
  public static void releaseRootApplicationModule(ApplicationModule rootAM, boolean doCommit)
  {
    // when used programatically via SessionCookie.createApplicationModule() there is no cookie
    SessionCookie cookie = (SessionCookie)rootAM.getSession().getEnvironment().get(JBO_SESSION_COOKIE);
    // A module created without a cookie in its environment is left untouched.
    if (cookie != null)
    {
      // fetch the pool name stored when the cookie was created
      Hashtable ht = cookie.getUserData();
      // The pool name is the one getApplicationModule stored in the cookie's user data.
      String poolName = (String)ht.get(SESSION_POOL_NAME);
      
      // for backward compatibility accept client without pool name
      if (poolName == null) poolName = rootAM.getDefFullName();

      ApplicationPool jboPool = 
                    (ApplicationPool)PoolMgr.getInstance().
                                              getResourcePool(poolName);
      // release flags: 1 = unkeep state, 4 = commit on release
      int flags = 1;
                                    
      if (doCommit)
        flags |= 4;
      // The module is released through the cookie before the cookie is removed from the pool; if
      // the pool is not found, the release still happens.
      cookie.releaseApplicationModule(flags);
      
      if (jboPool != null) {
        jboPool.removeSessionCookie(cookie);
      }
    }
  }
   public static ApplicationModule createRootApplicationModule(String appName, String nodeUnitName)
   {
     // Same as the three-argument form with no environment info provider.
     return Configuration.createRootApplicationModule(appName, nodeUnitName, null);  
   }

   public static ApplicationModule createRootApplicationModule(String appName, String nodeUnitName, EnvInfoProvider envp)
   {
     String packageName = null;
     
     // With a null appName, packageName stays null and StringBuffer appends "null", giving the
     // pool name "null." plus nodeUnitName.
     if (appName != null)
        packageName = JboNameUtil.getContainerPartOfName(appName);
        
     // Reuse a cached pool if there is one, otherwise create a new one.
     ApplicationPool jboPool = PoolMgr.getInstance().
                        findPool((new StringBuffer()).append(packageName).append(".").append(nodeUnitName).toString(), packageName, nodeUnitName,null);
     return getApplicationModule(jboPool,envp);  
   }
  
    /**
     * The pool name joins mConfigPackage and configName, e.g. after loading
     * "pkg1/pkg2/common/bc4j.xcfg", config MyLocal gives "pkg1.pkg2.MyLocal"; the pool receives
     * this instance and the configuration name.
     */
    public ApplicationModule createRootApplicationModuleFromConfig(String configName,EnvInfoProvider envp)
   {
     // Reuse a cached pool if there is one, otherwise create a new one.
     ApplicationPool jboPool = PoolMgr.getInstance().
                        findPool((new StringBuffer()).append(mConfigPackage).append(".").append(configName).toString(),this,configName);  
                                             
     return getApplicationModule(jboPool,envp);
   }
   
   private static ApplicationModule getApplicationModule(ApplicationPool jboPool,EnvInfoProvider envp)
   {
     // The session name is the sum of the current time and a counter value taken under the static
     // lock: at time 1000 with counter 5 the name is "1005". The counter separates calls made in
     // the same millisecond.
     long l1 = System.currentTimeMillis();
     long l2 = 0;
     synchronized (mStaticLock) {
       l2 = mCounter++;
     }
     
     String ssname = Long.toString(l1+l2);
     // Create a new Session Cookie. The pool will store its state;
     SessionCookie cookie =  jboPool.createSessionCookie(ssname, ssname, null);
     Hashtable ht = cookie.getUserData();
     // Stored so that releaseRootApplicationModule can find the owning pool again from the cookie
     // alone.
     ht.put(SESSION_POOL_NAME, jboPool.getName());
     cookie.setEnvInfoProvider(envp);
     return cookie.useApplicationModule();
   }

  
  
  /**
   * static method to help command line builds.
   * usage: Configuration -name <fully qualified configuration name> <paramname> <paramvalue>
   * An empty or missing value removes the property from the configuration.
   * @param args the cmd line args: -name <configName> <jboParamName> <jboParamValue>
   **/
  public static void main(String[] args)
  {
    boolean usage = false;
    String appName = null;
    String paramName = null;
    String paramValue = null;

    // "-name" takes the next argument as the qualified configuration name; any other argument is
    // the property name, and the argument after it, if there is one, its value. Later pairs
    // overwrite earlier ones.
    for (int i=0; i < args.length; i++)
    {
      String s = args[i];
      if ("-name".equals(s))
      {
        if ((i+1) >= args.length)
          usage = true;
        else
          appName = args[i+1];
        i++;
      }
      else
      {
        paramName = s;
        if ((i+1) < args.length)
        {
          paramValue = args[i+1];
          i++;
        }
      }
    }
    
    // A missing name or property prints the usage text and exits with status 0, not an error code.
    if (usage || ( appName == null || appName.length() <= 0) || 
        ( paramName == null || (paramName.length() <= 0)) )
    {
      printUsage();
      System.exit(0);
    }

    Configuration configObj = new Configuration();

    // With no value given, paramValue stays null and the property is removed from the
    // configuration.
    configObj.updateConfigurationFile(appName, paramName, paramValue);
  }
  
  // ------------------------------------------------------------------------
  private void updateAndSaveConfiguration(OutputStream os, String packageName, String paramName, String paramValue)
                                                      throws IOException
  {
     // packageName here is the configuration node name, looked up ignoring case. The first child
     // of a matching element is assumed to be a text node and gets the new value; a null or empty
     // value removes the element instead. After the change, the whole document is printed to os.
     boolean replaced=false;
      Node nConfig = getConfigurationNode(packageName);
        
      // Have we already found it?
      NodeList pairs = nConfig.getChildNodes();
      Node n=null;
      int listLen = pairs.getLength();
      for (int i=0; i < listLen ; i++)
      {
        n = pairs.item(i);
        if (paramName.equals(n.getNodeName()))
        {
          replaced = true;
          // Just update that node
          if (paramValue != null && paramValue.length() > 0)
          {
            Text txt = (Text)n.getFirstChild();
            txt.setNodeValue(paramValue);
          }
          else
          {
            nConfig.removeChild(n);
          }
          
          break;
        }
      }

      // An empty value for a property that does not exist changes nothing, but the document is
      // still written out.
      if (!replaced)
      {
        if (paramValue != null && paramValue.length() > 0)
        {
          // We didn't replace it, so create a new property
          Element prop = configDocument.createElement(paramName);
          prop.appendChild(configDocument.createTextNode(paramValue));
          nConfig.appendChild(prop);
        }
      }

      configDocument.print(os);
  }
  
  /**
   * Updates the configuration file for the given configName
   *
   * @param packageName the configuration name in packaging syntax
   * @param paramName the name of the parameter
   * @param paramValue the value for the parameter
   **/
  private void updateConfigurationFile(String packageName, String paramName, String paramValue)
  {
    // Needs at least one dot: "mypackage1.Mypackage1ModuleLocal" gives package "mypackage1", node
    // "Mypackage1ModuleLocal" and resource "mypackage1/common/bc4j.xcfg".
    int i = packageName.lastIndexOf('.');
    // Get the package name
    String shortAppName = packageName.substring(0, i);
    // Get the configuration node name and aem name
    String configNodeName = packageName.substring(i+1);
    
    // Get the StringName of the configuration file path=shortAppName with all '.' converted to File.separatorChar
    String canonicalPath = buildConfigurationFileNameFromClassPath(shortAppName);
    
    // Load the configuration file
    loadFromClassPath(canonicalPath);  
    
    //Get the url for this specified package name
    String filename = (new StringBuffer()).append("/").append(canonicalPath).toString();
    // Be sure the name is correct on Windows. Ensures that the right filename separator is
    // used (/ (slash) as in package and classnames rather than \ (native separator))
    filename = filename.replace(File.separatorChar, '/');
    
    // Returns the classpath root (a jar or a directory) holding the resource, not the resource's
    // own URL.
    URL configURL = findConfigurationURL(JBOClass.getCurrentClassLoader(), filename);
     
    //Read the Configuration file
    InputStream propertyFileStream = null;
    OutputStream clientJar = null;
    File tempJar = null;
    
    try 
    {
        boolean dirUpdate = false;

        try
        {
          // Opening the root as a file works for a jar; for a directory it throws, and that
          // IOException is what selects the directory branch.
          propertyFileStream = new FileInputStream(configURL.getFile());
        }
        catch (IOException e)
        {
          // the URL is a directory, not a jar file
          dirUpdate = true;
        }
        
        if (!dirUpdate)
        { 
          // Zip entries cannot be rewritten in place, so the whole jar is copied into a temporary
          // file with the original manifest, when there is one.
          tempJar = File.createTempFile("jboconfig", null);
          tempJar.deleteOnExit();

          JarInputStream jpin = new JarInputStream(new BufferedInputStream(propertyFileStream, BUFFER));
          clientJar = (jpin.getManifest() != null)
            ? new JarOutputStream(new BufferedOutputStream(new FileOutputStream(tempJar), BUFFER), jpin.getManifest())
            : new JarOutputStream(new BufferedOutputStream(new FileOutputStream(tempJar), BUFFER));
          ZipEntry jped = jpin.getNextEntry();
          ZipEntry newEntry = null;
          
          byte[] copyBuffer = new byte[BUFFER];
          // Every entry is copied as-is except the configuration file, matched with or without its
          // leading slash, which is replaced by the edited document.
          for (; jped != null; jped = jpin.getNextEntry())
          {
            // Are we at the node we need to update?
            
            if (filename.equals(jped.getName()) || 
                filename.substring(1).equals(jped.getName()))
            {
              // Need to write it out since can't just update in place
              newEntry = new ZipEntry(jped.getName());
              ((ZipOutputStream)clientJar).putNextEntry(newEntry);
              
              updateAndSaveConfiguration(clientJar, configNodeName, paramName, paramValue);
            }
            else
            {
              // Not the entry we are interested in
              ((ZipOutputStream)clientJar).putNextEntry((ZipEntry)jped.clone());
              int nRead;
              while ((nRead = jpin.read(copyBuffer, 0, copyBuffer.length)) != -1)
                ((ZipOutputStream)clientJar).write(copyBuffer, 0, nRead);
            }
          
            ((ZipOutputStream)clientJar).flush();
            ((ZipOutputStream) clientJar).closeEntry();
          }
          ((ZipOutputStream) clientJar).finish();
          // The temporary jar is finished first and only then copied over the original jar path.
          clientJar.close();
          propertyFileStream.close();
          
          clientJar = new BufferedOutputStream(new FileOutputStream(configURL.getFile()), BUFFER);            
          propertyFileStream = new BufferedInputStream(new FileInputStream(tempJar), BUFFER);
          
          int nRead;
          while ((nRead = propertyFileStream.read(copyBuffer, 0, copyBuffer.length)) != -1)
          {
            clientJar.write(copyBuffer, 0, nRead);
          }
          
          clientJar.flush();
        }
        else  // Not Jar file
        {
          // The directory path plus the resource name without its leading slash, e.g.
          // "/proj/classes/" + "mypackage1/common/bc4j.xcfg".
          String dir = configURL.getFile() + filename.substring(1);
          // As with a jar, the file is written only once the update has succeeded.
          ByteArrayOutputStream updated = new ByteArrayOutputStream();
          updateAndSaveConfiguration(updated, configNodeName, paramName, paramValue);
          clientJar = new BufferedOutputStream(new FileOutputStream(dir), BUFFER);
          updated.writeTo(clientJar);
          clientJar.flush();
        }
        return ;
    }
    catch(IOException ioe)
    {
      // Only the message survives in the RuntimeException; the stack trace is printed here.
      ioe.printStackTrace();
      throw new RuntimeException(ioe.getMessage());
    }
    finally
    {
      try 
      {
        // Runs on every path to close both streams and delete the temporary jar; close errors are
        // ignored.
        if (propertyFileStream != null)
          propertyFileStream.close();
        if (clientJar != null)
          clientJar.close();
        if (tempJar != null)
          tempJar.delete();
      }
      catch(IOException ioe){}
    }
  }
  
  /*
    Returns the classpath entry URL (a directory or a jar file) which contains
    the given resource, searching the parent loaders first.
  */
  private URL findConfigurationURL(ClassLoader loader, String filename)
  {
    // Recurses through the parent loaders first, so the entry seen by the highest loader wins;
    // only URLClassLoader instances and the system loader are searched.
    URL retURL = null;
    // parse upwards first (up means loader's parents first!)
    ClassLoader parent = loader.getParent();
    if (parent != null)
      retURL = findConfigurationURL(parent, filename);
      
    if (retURL == null && (loader instanceof URLClassLoader || loader == ClassLoader.getSystemClassLoader()))
    {
      // A system loader that is not a URLClassLoader exposes no URL list, so the class path
      // property is used instead.
      URL[] urls = (loader instanceof URLClassLoader) ? ((URLClassLoader)loader).getURLs() : getClassPathURLs();
      URL[] singleURL = new URL[1];
      for (int i=0; i < urls.length; i++)
      {
        singleURL[0] = urls[i];
        // A null parent limits each probe to that single classpath entry, so the match cannot come
        // from delegation; the resource name is tried without and then with the leading slash.
        URLClassLoader newLoader = new URLClassLoader(singleURL, null);
        URL configURL = null;
        
        InputStream is = newLoader.getResourceAsStream(filename.substring(1));
        if (is == null)
        {
          is = newLoader.getResourceAsStream(filename);
        }
        
        if (is != null)
        {
          configURL = singleURL[0];
          retURL = configURL;
          
          try
          {
            is.close();
          }
          catch (IOException e) {}
          
          break;
        }
      }
    }
    return(retURL);
  }

  /*
    The URLs of the class path entries, for a system class loader that does not list them.
  */
  private static URL[] getClassPathURLs()
  {
    // Example: "lib/a.jar" + pathSeparator + "classes" gives two file URLs; File.toURI resolves
    // relative entries against the working directory.
    String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
    URL[] urls = new URL[entries.length];
    try
    {
      for (int i = 0; i < entries.length; i++)
        urls[i] = new File(entries[i]).toURI().toURL();
    }
    catch (IOException e)
    {
      // MalformedURLException is an IOException, so a bad entry surfaces as a JboException.
      throw new JboException(e);
    }
    return urls;
  }
  
  private static void printUsage()
  {		
    // Only prints; main exits after calling it.
    System.out.println("Usage:  java -cp <classpath> -name <fully qualified configuration name> <property name> <property value>");
    System.out.println("Example:  java -cp <classpath> -name mypackage1.Mypackage1ModuleLocal jbo.doconnectionpooling true");
    System.out.println("Notes:  The classpath must include bc4jct.jar and the bc4j.xcfg in which the target configuration is defined.");
  }
  
  /**
   * When the element has content, its first child's value (the CDATA written by
   * createNewConnectionEntry) is restored through getRestoredChecksumValue; with no children, the
   * "value" attribute is returned unchanged.
   */
  public String getPassword(Node passwordNode)
  {
     String sPassword = null;
     NodeList list = passwordNode.getChildNodes();    
   
     if (list.getLength() > 0)
     {
       Node value = list.item(0);
       if (value != null)
         sPassword = getRestoredChecksumValue(value.getNodeValue());
     }
     else
     {
       NamedNodeMap nm = passwordNode.getAttributes();
       if (nm != null)
       {
         Node value = nm.getNamedItem("value");
         sPassword = value.getNodeValue();
       }
     }
     return sPassword;
 } 

  /**
   * Returns null for null input, for input that already has the prefix, and on failure; callers
   * then store the raw value. Otherwise the result is the prefix followed by the string form of
   * the Checksum.MD5 bytes.
   */
  public static final String getChecksumValue(String sPassword)
  {
     String sChecksum = null;
     
     if (sPassword != null && !sPassword.startsWith(CHECKSUM_904))
     {
       try
       {
         byte[] b = Checksum.MD5(sPassword.getBytes(), checksumKey);
         StringBuffer sb = new StringBuffer (CHECKSUM_904);
         sb.append(RepConversion.bArray2String(b));
         sChecksum  = sb.toString();
       } 
       catch (Exception ex)
       {
         if (Diagnostic.isOn())
            ex.printStackTrace();
       }
     }
     return sChecksum;   
  }
  
  /**
   * Input without the prefix comes back unchanged. Prefixed input has the prefix removed, the rest
   * read as hex, passed through Checksum.SHA, and turned into a String with the default charset;
   * on failure it checks the security providers and retries once, and if the retry also fails the
   * input comes back as-is.
   */
  public static final String getRestoredChecksumValue(String restoredPassword)
  {
     String sPassword = restoredPassword;
     
     if (restoredPassword != null && restoredPassword.startsWith(CHECKSUM_904))
     {      
       byte[] b = null;
       try
       {
         b = RepConversion.convertHexStringToByte(restoredPassword.substring(CHECKSUM_904.length()));
         byte[] restored = Checksum.SHA(b, checksumKey);
         sPassword = new String(restored);
       }
       catch (Exception ex)
       {
         /* just trying to work around JDK bug of not finding which
          * Security Provider supplies the algorithm
         */
         
         if (Diagnostic.isOn())
            ex.printStackTrace();
        
         checkSecurityProviders();
         
         try
         {
            byte[] restored = Checksum.SHA(b, checksumKey);
            sPassword = new String(restored);
        }
        catch (Exception e2){}  // swallow error here since just a work around not too big a deal not to succeed
       }
     }
     return sPassword;   
  }
  
  /**
   * Installs the provider class loaded by name only when no provider named "SUN" is registered;
   * Security.addProvider appends it at the lowest priority, and failures are only traced.
   */
  static void checkSecurityProviders()
  {
     java.security.Provider[] pList = java.security.Security.getProviders();
     boolean bFound = false;
   
     /* may need to add sun provider for double-hop scenarios */
     for (int i=0; (i < pList.length); i++)
     {
      if ((pList [i].getName()).equals("SUN"))
      {
        bFound = true;
        break;
      } 
     }      
   
     if (!bFound)
     {
      try
      {   
        Class p = null;
        try
        {
          p = JBOClass.forName("sun.security.provider.Sun");
        }
        catch (Exception ex)
        {
          if (Diagnostic.isOn())
            ex.printStackTrace();
        }
        
        if (p != null) 
          java.security.Security.addProvider((java.security.Provider)p.newInstance());
      }  
      catch (Exception e2)
      {
          if (Diagnostic.isOn())
            e2.printStackTrace();
      }
    }
  }

  /**
   * Copy buffer size in bytes for the jar and file streams used by updateConfigurationFile.
   */
  private final static int BUFFER = 512;
  /**
   * Marks stored password values; getChecksumValue adds it and getRestoredChecksumValue checks for
   * it and strips it.
   */
  private final static String CHECKSUM_904 = "{904}";
  /**
   * The same key is passed to both Checksum calls, so writing and restoring use one shared value.
   */
  private static final byte[] checksumKey = null;
}
