/*
 * Works in two steps: initialize may return a finished answer, and the query is then skipped.
 * Otherwise the caller runs the query and passes the open result set to dumpQueryResult.
 */
package oracle.jbo.server;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Turns the result of a query into text, for DBTransactionImpl.dumpQueryResult.
 */
public interface QueryDump
{
  /**
   * Prepares to dump the query. A non-null result is the whole answer, and the query is not
   * run.
   */
  String initialize(String stmt, String[] dumpHints);

  String dumpQueryResult(ResultSet rs, String[] dumpHints) throws SQLException;
}
