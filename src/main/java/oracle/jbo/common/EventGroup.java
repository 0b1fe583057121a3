/*
 * Numbers the groups of timed events and maps each number to its name for printing.
 */
package oracle.jbo.common;

/**
 * The kinds of timed events reported through InstrumentedEvent.
 */
public class EventGroup
{
  public static final int JDBC_CONNECT = 1;
  public static final int JDBC_CREATE_STATEMENT = 2;
  public static final int JDBC_EXECUTE = 3;
  public static final int JDBC_SELECT = 4;
  public static final int EXECUTE_QUERY = 5;
  public static final int VIEWOBJECT_GETSTATEMENT = 6;
  public static final int BC4J_CREATE_AM = 7;

  /**
   * Indexed by the constants above, so slot 0 is a placeholder and a new constant needs its name
   * at its own index.
   */
  private static final String[] NAMES = { null, "JDBC_CONNECT", "JDBC_CREATE_STATEMENT",
    "JDBC_EXECUTE", "JDBC_SELECT", "EXECUTE_QUERY", "VIEWOBJECT_GETSTATEMENT", "BC4J_CREATE_AM" };

  static String getName(int group)
  {
    // A number outside the table prints as the number itself, so getName(9) gives "9" and
    // getName(0) gives "0".
    return (group > 0 && group < NAMES.length) ? NAMES[group] : String.valueOf(group);
  }
}
