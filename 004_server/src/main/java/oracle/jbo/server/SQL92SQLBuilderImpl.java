package oracle.jbo.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboTypeMapEntries;

/**
 * The SQL builder for H2 in its Oracle compatibility mode, with JDBC "?" bind variables (the
 * default binding style of BaseSQLBuilderImpl). It adds to the base builder the lock trailer of
 * locking selects, savepoints run as SQL statements and the database time query.
 */
public class SQL92SQLBuilderImpl extends BaseSQLBuilderImpl
{
  static final String DB_TYPE = "SQL92";
  static final String DRIVER_CLASS = "org.h2.Driver";
  // A row locked by another transaction fails at once instead of waiting.
  static final String LOCK_TRAILER = "FOR UPDATE NOWAIT";
  static final String DB_TIME_QUERY = "SELECT CURRENT_TIMESTAMP FROM DUAL";

  public String getVersion()
  {
    return "1.0";
  }

  public String getDbType()
  {
    return DB_TYPE;
  }

  /**
   * The project's type map: the built-in converters between the Java types.
   */
  public String getTypeMapName()
  {
    return JboTypeMapEntries.class.getName();
  }

  /**
   * The row store of this database keeps its rows in memory, so there is no persist manager.
   */
  public String getPersistManagerClassName()
  {
    return null;
  }

  public String getDbTimeQuery()
  {
    return DB_TIME_QUERY;
  }

  public String getDropTableSQL(String tableName)
  {
    return "DROP TABLE " + tableName;
  }

  /**
   * Returns null: triggers of this database are Java classes, not SQL, so there is no trigger
   * SQL to give.
   */
  public String getCreateSequenceInsertTriggerSQL(String triggerName, String tableName,
                                                  String columnName, String sequenceName)
  {
    return null;
  }

  public String getCreateSequenceSQL(String sequenceName, int startWith)
  {
    return "CREATE SEQUENCE " + sequenceName + " START WITH " + startWith;
  }

  public String getDropSequenceSQL(String sequenceName)
  {
    return "DROP SEQUENCE " + sequenceName;
  }

  public boolean isDisplayBindValueUI()
  {
    return false;
  }

  protected String getJDBCDriverClassName(String url)
  {
    return DRIVER_CLASS;
  }

  /**
   * The lock trailer goes after the WHERE clause (getLockTrailerIsAtEnd of the base).
   */
  protected String getSqlVariantLockTrailer()
  {
    return LOCK_TRAILER;
  }

  public void setSavepoint(Connection c, String saveStmt) throws SQLException
  {
    executeSavepointCommand(c, "SAVEPOINT " + saveStmt);
  }

  public void rollbackToSavepoint(Connection c, String savePointStr) throws SQLException
  {
    executeSavepointCommand(c, "ROLLBACK TO SAVEPOINT " + savePointStr);
  }

  public void releaseSavepoint(Connection c, String savePointStr) throws SQLException
  {
    executeSavepointCommand(c, "RELEASE SAVEPOINT " + savePointStr);
  }

  private static void executeSavepointCommand(Connection c, String sql) throws SQLException
  {
    if (Diagnostic.isOn())
      Diagnostic.println("SQL92SQLBuilder: " + sql);
    Statement st = c.createStatement();
    try
    {
      st.executeUpdate(sql);
      if (JDBCInteract.mDoTrace)
        JDBCInteract.executeUpdate(st, sql);
    }
    finally
    {
      st.close();
      if (JDBCInteract.mDoTrace)
        JDBCInteract.closeStmt(st);
    }
  }
}
