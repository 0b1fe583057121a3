/*
 * Hands out one shared factory, whose create only builds the transaction object.
 */
package oracle.jbo.server;

import java.util.Properties;

/**
 * Creates the database transactions of application modules.
 */
public class DatabaseTransactionFactory
{
  private static final DatabaseTransactionFactory sFactory = new DatabaseTransactionFactory();

  public static DatabaseTransactionFactory getFactory()
  {
    return sFactory;
  }

  /**
   * Creates a transaction that connects with the given URL, user, password and JDBC properties
   * when it begins.
   */
  public DBTransactionImpl create(String jdbcURL, String jdbcUser, String jdbcPassword,
                                  Properties jdbcInfo)
  {
    // No connection is opened here; the arguments are only passed to the transaction.
    return new DBTransactionImpl(jdbcURL, jdbcUser, jdbcPassword, jdbcInfo);
  }
}
