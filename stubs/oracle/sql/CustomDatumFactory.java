// Stand-in for the oracle.sql CustomDatumFactory: builds the Java object for a SQL value.
package oracle.sql;

import java.sql.SQLException;

public interface CustomDatumFactory
{
  /**
   * Returns the object for the value d of the given java.sql.Types type, null for a SQL NULL.
   */
  CustomDatum create(Datum d, int sqlType) throws SQLException;
}
