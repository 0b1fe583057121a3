// Stand-in for the oracle.sql StructDescriptor: the name of a SQL object type and the connection it
// belongs to.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class StructDescriptor
{
  private String mName;
  private Connection mConnection;

  public StructDescriptor(String name, Connection connection) throws SQLException
  {
    mName = name;
    mConnection = connection;
  }
}
