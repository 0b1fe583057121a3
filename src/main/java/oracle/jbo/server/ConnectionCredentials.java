/*
 * Plain holder of how a transaction connects, read and written directly by the classes of this
 * package; clone gives a copy to change on its own.
 */
package oracle.jbo.server;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * How a transaction reaches its database: a DataSource (with an optional user and password), or
 * a JDBC URL with either JDBC properties or a user and password.
 */
class ConnectionCredentials implements Cloneable
{
  DataSource mDataSource;
  String mjdbcURL;
  String mjdbcUser;
  String mjdbcPassword;
  Properties mjdbcInfo;
  // set once a connection was opened with these credentials, so a reconnect may use them again
  boolean mCredentialsOK;
  // connections for these credentials come from the internal-use side of the pool
  boolean mDefinesInternalConnection;
  // the connection takes part in a global (JTA) transaction
  boolean mIsJTABased;

  /**
   * Returns a copy holding the same values.
   */
  public Object clone()
  {
    try
    {
      // Object.clone copies fields shallowly, so the copy shares the same DataSource and
      // Properties objects.
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      // Cannot happen in practice, since the class implements Cloneable.
      throw new InternalError(e.getMessage());
    }
  }
}
