/*
 * Supplies the pool's message texts as a ListResourceBundle, whose table maps each message id
 * string to its text. Ids 30000 to 30020 are error messages, several with placeholders numbered
 * from {0} for values such as session id, application id and pool name. Ids 30100 to 30123 are
 * labels for pool statistics, some of which take a minute count as {0}. Ids 31024 to 31030 are
 * headings for groups of those statistics. Bundles that extend this one can replace any entry by
 * its key.
 */
package oracle.jbo.common.ampool;

import java.util.ListResourceBundle;

/**
 * English messages of the application pool, keyed by message id. The localized bundles extend
 * this one.
 */
public class AMPoolMessageBundle extends ListResourceBundle
{
  public Object[][] getContents()
  {
    // Returns the static table itself rather than a copy; ListResourceBundle builds its key lookup
    // from it.
    return sMessageStrings;
  }

  /**
   * Each row is a {key, text} pair. A null key or text makes ListResourceBundle throw
   * NullPointerException when it loads the table, and a repeated key keeps only its last text.
   * Keys are strings, so callers must look messages up by the string form of the id.
   */
  private static final Object[][] sMessageStrings =
  {
    {"30000", "The application module pool {0} has already been created."},
    {"30001", "The cookie {0} is not valid."},
    {"30002", "The pool signature of the cookie is not valid."},
    {"30003", "The application pool ({0}) could not check out an application module because of the following exceptions:"},
    {"30004", "An application module that was not checked out was checked into the pool {0}."},
    {"30005", "A pool operation was given an application module instance that this pool did not create."},
    {"30006", "The cookie of session {0} and application {1} is not a valid handle of the application pool {2}. This cookie cannot be used to access this pool instance."},
    {"30009", "A thread tried to set an application module that may be in use. Once an application module has been made available, its use state cannot be changed from outside the pool."},
    {"30010", "The cookie of session {0} and application {1} cannot be copied from an active cookie instance."},
    {"30011", "A null application id, session id or application pool reference ({0}, {1}, {2}) was given to build a session cookie. The cookie cannot be built."},
    {"30012", "A cookie of session {0} and application {1} is already registered with the application pool {2}. That cookie must be removed first."},
    {"30013", "The environment of the cookie of session {0} and application {1} cannot be reset once the cookie is active."},
    {"30014", "The cookie of session {0} and application {1} cannot be removed from the application pool while it has a checked-out application module."},
    {"30015", "The cookie of session {0} and application {1} cannot be serialized while it is in use."},
    {"30016", "The request thread of session {0} and application {1} timed out while waiting for an available application module in the pool {2}."},
    {"30017", "The cookie of session {0} and application {1} cannot be reset while it holds an application module."},
    {"30018", "The cookie configuration does not match the given configuration. Application id: {0}, session id: {1}, cookie configuration: {2}, given configuration: {3}."},
    {"30019", "An unavailable cookie state was found while the cookie was being used. Application id: {0}, session id: {1}."},
    {"30020", "The release mode given for the session cookie is not valid. Application id: {0}, session id: {1}."},
    {"30100", "Number of application modules created"},
    {"30101", "Number of application modules removed"},
    {"30102", "Number of transaction states activated"},
    {"30103", "Number of transaction states waiting to be activated"},
    {"30104", "Number of application pool checkouts"},
    {"30105", "Number of application pool checkins"},
    {"30106", "Number of referenced application modules reused"},
    {"30107", "Number of referenced application modules recycled"},
    {"30108", "Number of unreferenced application modules recycled"},
    {"30109", "Total number of application modules in the pool"},
    {"30110", "Maximum number of application modules in the pool"},
    {"30111", "Average number of application modules in the pool"},
    {"30112", "Total number of available application modules in the pool"},
    {"30113", "Average number of available application modules in the pool"},
    {"30114", "Average number of unavailable application modules in the pool"},
    {"30115", "Total number of referenced application modules in the pool"},
    {"30116", "Number of referenced instances unused for more than {0} minutes"},
    {"30117", "Number of referenced instances used in the last {0} minutes"},
    {"30118", "Number of instances unused for more than {0} minutes"},
    {"30119", "Number of instances used in the last {0} minutes"},
    {"30120", "Number of sessions registered with the pool"},
    {"30121", "Average number of sessions referencing a transaction state"},
    {"30122", "Number of sessions inactive for more than {0} minutes"},
    {"30123", "Number of sessions active in the last {0} minutes"},
    {"31024", "Application module lifetime statistics"},
    {"31025", "State management statistics"},
    {"31026", "Application pool use statistics"},
    {"31027", "Application module statistics"},
    {"31028", "Application module age statistics"},
    {"31029", "Session statistics"},
    {"31030", "Session age statistics"}
  };
}
