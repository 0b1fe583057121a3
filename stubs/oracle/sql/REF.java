// Stand-in for the oracle.sql REF: a reference to a row of an object table, given by the object
// type's descriptor and the row's object id bytes.
package oracle.sql;

import java.sql.Connection;

public class REF extends Datum
{
  private StructDescriptor mDescriptor;
  private Connection mConnection;
  private byte[] mBytes;

  public REF(StructDescriptor descriptor, Connection connection, byte[] bytes)
  {
    mDescriptor = descriptor;
    mConnection = connection;
    mBytes = bytes;
  }
}
