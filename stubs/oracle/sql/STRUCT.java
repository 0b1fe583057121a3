// Stand-in for the oracle.sql STRUCT: the attribute values of a SQL object and the connection they
// were read from.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class STRUCT extends Datum
{
  private StructDescriptor mDescriptor;
  private Connection mConnection;
  private Object[] mAttributes;

  public STRUCT(StructDescriptor descriptor, Connection connection, Object[] attributes)
  {
    mDescriptor = descriptor;
    mConnection = connection;
    mAttributes = attributes;
  }

  public Object[] getAttributes() throws SQLException
  {
    return mAttributes;
  }

  public Connection getJavaSqlConnection() throws SQLException
  {
    return mConnection;
  }
}
