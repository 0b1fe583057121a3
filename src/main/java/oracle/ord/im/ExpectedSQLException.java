/*
 * Copies the message, SQL state and vendor error code of the held exception and keeps it as the
 * cause.
 */
package oracle.ord.im;

import java.sql.SQLException;

/**
 * Carries a SQLException that an image domain held back until its own work was done. It is itself
 * a SQLException, so callers that fall back on a failed setProperties catch it.
 */
public class ExpectedSQLException extends SQLException
{
  public ExpectedSQLException(SQLException cause)
  {
    super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
  }
}
