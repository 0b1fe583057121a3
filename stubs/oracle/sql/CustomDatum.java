// Stand-in for the oracle.sql CustomDatum: a Java object that stands for a SQL value and is built
// by a CustomDatumFactory; toDatum gives the SQL value back for binding.
package oracle.sql;

import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;

public interface CustomDatum
{
  /**
   * The SQL value of this object (a STRUCT for an object type), for the connection c.
   */
  Datum toDatum(OracleConnection c) throws SQLException;
}
