/*
 * initialize never returns an answer of its own, and both methods ignore the hints.
 * dumpQueryResult reads the metadata once, then moves forward through the result set to its end.
 */
package oracle.jbo.server;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The default query dump: a line of column labels, then one line per row, values separated by
 * tabs.
 */
public class QueryDumpTab implements QueryDump
{
  public String initialize(String stmt, String[] dumpHints)
  {
    return null;
  }

  public String dumpQueryResult(ResultSet rs, String[] dumpHints) throws SQLException
  {
    StringBuffer sb = new StringBuffer();
    ResultSetMetaData md = rs.getMetaData();
    int cols = md.getColumnCount();
    for (int i = 1; i <= cols; i++)
      sb.append(i > 1 ? "\t" : "").append(md.getColumnLabel(i));
    sb.append('\n');
    while (rs.next())
    {
      for (int i = 1; i <= cols; i++)
        sb.append(i > 1 ? "\t" : "").append(rs.getString(i));
      sb.append('\n');
    }
    return sb.toString();
  }
}
