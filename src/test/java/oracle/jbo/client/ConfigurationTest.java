/*
 * Tests Configuration's handling of bc4j.xcfg. Its main adds, changes and removes a property of a
 * named configuration, in a file or in a jar found through the context class loader, and it runs
 * from the command line. Loading joins a configuration with its connection definition and turns
 * the stored password back into plain text. A module created from a configuration on the class
 * path gets a pool named by the file's package. setUp writes a fresh file before each test and
 * installs the folder loader; tearDown puts the saved loader back.
 */
package oracle.jbo.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import oracle.jbo.common.ampool.ApplicationPoolException;
import oracle.jbo.common.ampool.PoolMgr;
import oracle.jdeveloper.cm.ConnectionDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The configuration file cfgtest/common/bc4j.xcfg in a temporary folder that
 * is on the class path of the context class loader.
 */
public class ConfigurationTest
{
  /**
   * JUnit creates this folder before each test and deletes it after, so every test starts from the
   * file setUp writes.
   */
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  private File mFile;
  /**
   * The context loader in place before setUp; tearDown puts it back so later tests see the usual
   * class path.
   */
  private ClassLoader mSavedLoader;
  /**
   * Loader over the temporary folder, with the saved loader as its parent so other classes still
   * resolve.
   */
  private URLClassLoader mLoader;

  @Before
  public void setUp() throws Exception
  {
    // Cfg points to the TestConn definition through JDBCName, and Other has none; both name
    // cfgtest.NoSuchModule. The password entry holds the checksum form of secret.
    String config =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
      "<BC4JConfig>\n" +
      "  <AppModuleConfigBag>\n" +
      "    <AppModuleConfig name=\"Cfg\">\n" +
      "      <ApplicationName>cfgtest.NoSuchModule</ApplicationName>\n" +
      "      <JDBCName>TestConn</JDBCName>\n" +
      "    </AppModuleConfig>\n" +
      "    <AppModuleConfig name=\"Other\">\n" +
      "      <ApplicationName>cfgtest.NoSuchModule</ApplicationName>\n" +
      "    </AppModuleConfig>\n" +
      "  </AppModuleConfigBag>\n" +
      "  <ConnectionDefinition name=\"TestConn\">\n" +
      "    <ENTRY name=\"URL\" value=\"jdbc:h2:mem:cfgtest\"/>\n" +
      "    <ENTRY name=\"user\" value=\"sa\"/>\n" +
      "    <ENTRY name=\"password\"><![CDATA[" + Configuration.getChecksumValue("secret") + "]]></ENTRY>\n" +
      "    <ENTRY name=\"DeployPassword\" value=\"true\"/>\n" +
      "  </ConnectionDefinition>\n" +
      "</BC4JConfig>\n";
    // The folder path matches the package cfgtest.common, so the file is found on the class path,
    // and its configurations are named cfgtest.Cfg and cfgtest.Other.
    File dir = new File(mFolder.getRoot(), "cfgtest/common");
    dir.mkdirs();
    mFile = new File(dir, "bc4j.xcfg");
    OutputStream os = new FileOutputStream(mFile);
    // Written as UTF-8, the encoding the XML declaration states.
    os.write(config.getBytes("UTF-8"));
    os.close();

    mSavedLoader = Thread.currentThread().getContextClassLoader();
    mLoader = new URLClassLoader(new URL[] { mFolder.getRoot().toURI().toURL() }, mSavedLoader);
    // main and loadFromClassPath find the file through this loader.
    Thread.currentThread().setContextClassLoader(mLoader);
  }

  @After
  public void tearDown() throws Exception
  {
    Thread.currentThread().setContextClassLoader(mSavedLoader);
    // Closed only after it has stopped being the context loader.
    mLoader.close();
  }

  /**
   * Loads a new Configuration from disk, so it sees what main wrote to the file.
   */
  private Object readProperty(String name)
  {
    Configuration config = new Configuration();
    config.loadFromFile(mFile.getPath());
    return config.getConfiguration("Cfg", false).get(name);
  }

  @Test
  public void mainAddsChangesAndRemovesAProperty()
  {
    // The name is the file's package followed by the configuration name.
    Configuration.main(new String[] { "-name", "cfgtest.Cfg", "jbo.x", "one" });
    assertEquals("one", readProperty("jbo.x"));
    Configuration.main(new String[] { "-name", "cfgtest.Cfg", "jbo.x", "two" });
    assertEquals("two", readProperty("jbo.x"));
    // A property name with no value removes the property.
    Configuration.main(new String[] { "-name", "cfgtest.Cfg", "jbo.x" });
    assertNull(readProperty("jbo.x"));
  }

  @Test
  public void unknownConfigurationLeavesTheFileAsItWas() throws Exception
  {
    // Length before the failed update; the same length afterwards shows nothing was written.
    long length = mFile.length();
    try
    {
      Configuration.main(new String[] { "-name", "cfgtest.Nope", "jbo.x", "one" });
      // fail throws an AssertionError, not a RuntimeException, so the catch below does not swallow
      // it.
      fail("an unknown configuration was updated");
    }
    catch (RuntimeException e)
    {
    }
    assertEquals(length, mFile.length());
  }

  @Test
  public void mainUpdatesAConfigurationInAJarAndKeepsItsManifest() throws Exception
  {
    // The same configuration packed into a jar whose manifest names a main class, to check that
    // main rewrites the jar and keeps the manifest.
    File jar = new File(mFolder.getRoot(), "cfg.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "cfgtest.Main");
    JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar), manifest);
    jos.putNextEntry(new ZipEntry("cfgtest/common/bc4j.xcfg"));
    jos.write(Files.readAllBytes(mFile.toPath()));
    jos.close();

    // This loader sees only the jar and not the folder, so main has to find and update the entry
    // inside the jar.
    URLClassLoader jarLoader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, mSavedLoader);
    Thread.currentThread().setContextClassLoader(jarLoader);
    try
    {
      Configuration.main(new String[] { "-name", "cfgtest.Cfg", "jbo.x", "one" });
    }
    finally
    {
      // Puts back the folder loader that setUp installed, which is the state tearDown expects.
      Thread.currentThread().setContextClassLoader(mLoader);
      jarLoader.close();
    }

    JarFile jarFile = new JarFile(jar);
    assertEquals("cfgtest.Main", jarFile.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS));
    Configuration config = new Configuration();
    // The entry is read while the JarFile is still open.
    config.loadFromStream(jarFile.getInputStream(jarFile.getEntry("cfgtest/common/bc4j.xcfg")));
    jarFile.close();
    assertEquals("one", config.getConfiguration("Cfg", false).get("jbo.x"));
  }

  /**
   * Runs main as a user does, in a process of its own (main exits the JVM after the usage).
   */
  private String runMain(String... args) throws Exception
  {
    // The command is java, -cp, the class path and the main class, followed by the arguments,
    // which start at index 4.
    String[] command = new String[args.length + 4];
    command[0] = System.getProperty("java.home") + "/bin/java";
    command[1] = "-cp";
    // The temporary folder comes first, so the child process finds cfgtest/common/bc4j.xcfg on its
    // class path.
    command[2] = mFolder.getRoot().getPath() + File.pathSeparator + System.getProperty("java.class.path");
    command[3] = Configuration.class.getName();
    System.arraycopy(args, 0, command, 4, args.length);
    // Error output is merged with standard output, so the usage text is caught whichever stream it
    // goes to.
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // All output is read before waitFor, so a full pipe cannot block the child.
    String out = new String(p.getInputStream().readAllBytes());
    // The output is the failure message, so a nonzero exit shows what the child printed.
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  @Test
  public void commandLineFindsTheFolderOnItsClassPathAndPrintsTheUsageWithoutName() throws Exception
  {
    runMain("-name", "cfgtest.Cfg", "jbo.x", "one");
    assertEquals("one", readProperty("jbo.x"));
    // Without -name main prints the usage, and the process still exits with 0, as runMain asserts.
    String out = runMain("jbo.x", "one");
    assertTrue(out, out.startsWith("Usage:"));
  }

  @Test
  public void configurationJoinsItsConnectionAndKeepsPasswords() throws Exception
  {
    Configuration config = new Configuration();
    config.loadFromFile(mFile.getPath());
    // Names come back in the order the file lists them.
    assertEquals(Arrays.asList("Cfg", "Other"), Arrays.asList(config.getConfigurationNameList()));

    // The one-argument getConfiguration adds the TestConn entries under the database property
    // keys.
    Hashtable ht = config.getConfiguration("Cfg");
    assertEquals("jdbc:h2:mem:cfgtest", ht.get(Configuration.DB_CONNECTION_PROPERTY));
    assertEquals("sa", ht.get(Configuration.DB_USERNAME_PROPERTY));
    // The stored checksum form is turned back into the plain password.
    assertEquals("secret", ht.get(Configuration.DB_PASSWORD_PROPERTY));

    ConnectionDescriptor cd = new ConnectionDescriptor();
    cd.setProperty("URL", "jdbc:h2:mem:other");
    cd.setProperty("password", "p@ss");
    // Adds a connection definition to the document held in memory.
    config.updateConnectionDefinition("NewConn", cd);
    assertEquals("p@ss", config.getConnectionDescriptor("NewConn").getPassword());
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    config.configDocument.print(file);
    // The new password is still returned by getPassword, yet its plain text does not appear in the
    // printed document.
    assertFalse(file.toString("UTF-8").contains("p@ss"));
  }

  @Test
  public void poolOfAConfigurationOnTheClassPathIsNamedByItsPackage()
  {
    Configuration config = new Configuration();
    // Loaded by resource name through the context loader instead of by file path.
    config.loadFromClassPath("cfgtest/common/bc4j.xcfg");
    try
    {
      // the configuration names no application module that exists
      config.createRootApplicationModuleFromConfig("Other", null);
      fail();
    }
    catch (ApplicationPoolException e)
    {
      assertEquals("30003", e.getErrorCode());
    }
    // The pool exists even though creating the module failed, and it is named by the file's
    // package plus the configuration name, cfgtest.Other.
    assertNotNull(PoolMgr.getInstance().getResourcePool("cfgtest.Other"));
  }
}
