/*
 * Formats each traced JDBC call as a line that reads like the Java call and prints it. Callers
 * check mDoTrace themselves before calling, as SQL92SQLBuilderImpl does after executeUpdate and
 * close, so the methods here print whenever they are called. The statement name comes from the
 * identity hash in hex: hash 255 gives stmt ff, so every line about one statement object carries
 * the same name.
 */
package oracle.jbo.server;

import java.sql.Statement;
import java.util.Properties;

/**
 * Traces the JDBC calls the framework makes, one line each on standard output, while mDoTrace
 * is set. Statements are named by their identity, so the lines of one statement can be
 * followed.
 */
public class JDBCInteract
{
  /**
   * Read by the callers, not by the methods here, which print whether or not it is set.
   */
  public static boolean mDoTrace = false;

  public static void header()
  {
    trace("-- JDBC calls of the framework");
  }

  public static void connect(String url)
  {
    trace("DriverManager.getConnection(\"" + url + "\")");
  }

  public static void connect(String url, Properties info)
  {
    // Only the property names are printed, not their values.
    trace("DriverManager.getConnection(\"" + url + "\", " + info.keySet() + ")");
  }

  public static void connect(String url, String user, String password)
  {
    trace("DriverManager.getConnection(\"" + url + "\", \"" + user + "\", \"" + password + "\")");
  }

  public static void createStatement()
  {
    trace("conn.createStatement()");
  }

  public static void prepareStatement(String sql)
  {
    trace("conn.prepareStatement(\"" + sql + "\")");
  }

  public static void prepareCall(String sql)
  {
    trace("conn.prepareCall(\"" + sql + "\")");
  }

  public static void setObject(Statement st, int pos, Object value, AttributeDefImpl ad)
  {
    trace(name(st) + ".setObject(" + pos + ", " + value + ")" + attr(ad));
  }

  public static void setNull(Statement st, int pos, int sqlType, AttributeDefImpl ad)
  {
    trace(name(st) + ".setNull(" + pos + ", " + sqlType + ")" + attr(ad));
  }

  /**
   * A prepared statement was executed as an update.
   */
  public static void execute(Statement st)
  {
    trace(name(st) + ".executeUpdate()");
  }

  public static void executeQuery(Statement st)
  {
    trace(name(st) + ".executeQuery()");
  }

  public static void executeUpdate(Statement st, String sql)
  {
    trace(name(st) + ".executeUpdate(\"" + sql + "\")");
  }

  public static void closeStmt(Statement st)
  {
    trace(name(st) + ".close()");
  }

  private static String name(Statement st)
  {
    // Identity hash codes need not be unique, so two different statements can print under the same
    // name.
    return "stmt" + Integer.toHexString(System.identityHashCode(st));
  }

  private static String attr(AttributeDefImpl ad)
  {
    // A null attribute definition leaves the line without the trailing attribute comment.
    return (ad == null) ? "" : "  // " + ad.getName();
  }

  private static void trace(String line)
  {
    System.out.println(line);
  }
}
