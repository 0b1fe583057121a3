/*
 * Supplies the English texts of the common classes through ListResourceBundle, which looks
 * messages up in the id and text pairs that getContents returns; the {0} markers stand for the
 * arguments given with a message.
 */
package oracle.jbo.common;

import java.util.ListResourceBundle;

/**
 * English messages of the common classes (configuration, locking, security), keyed by message id.
 */
public class CommonMessageBundle extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return sMessageStrings;
  }

  /**
   * Each entry pairs a message id with its text; the array is static, so getContents returns the
   * same instance on every call.
   */
  private static final Object[][] sMessageStrings =
  {
    {"33000", "The configuration could not be loaded ({0})."},
    {"33001", "The configuration file {0} was not found on the class path."},
    {"33003", "The connection {0} is not defined in the configuration."},
    {"33004", "The configuration document could not be read."},
    {"33005", "The configuration {0} was not found."},
    {"33006", "Data sources are not supported by this SQL builder (properties: {0})."},
    {"33020", "The query for the current database time returned no row. Statement: {0}"},
    {"33021", "The user {0} could not be authenticated."},
    {"33022", "The thread {0} timed out waiting for a lock."},
    {"33023", "The thread {0} does not hold the lock it tried to release."}
  };
}
