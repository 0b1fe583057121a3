/*
 * Supplies the H2 strings and switches to the base builder and adds two paths for object types. On
 * read, doLoadFromResultSet turns a ROW column into a STRUCT through toStruct and hands it to the
 * attribute's CustomDatumFactory. On write, convertValueToStorageType turns a CustomDatum into its
 * STRUCT and then, through toRow, into a ROW result set. Savepoints are plain SQL run by
 * executeSavepointCommand, each on its own statement that is closed afterwards.
 */
package oracle.jbo.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import oracle.jbo.AttributeLoadException;
import oracle.jbo.JboException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboTypeMapEntries;
import oracle.sql.BLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.STRUCT;

import org.h2.tools.SimpleResultSet;

/**
 * The SQL builder for H2 in its Oracle compatibility mode, with JDBC "?" bind variables (the
 * default binding style of BaseSQLBuilderImpl). It adds to the base builder the lock trailer of
 * locking selects, savepoints run as SQL statements, the database time query and the object types:
 * a STRUCT attribute whose domain has a datum factory is kept in a ROW column, the object's STRUCT
 * bound as a ROW value and a ROW read back as a STRUCT for the factory.
 */
public class SQL92SQLBuilderImpl extends BaseSQLBuilderImpl
{
  static final String DB_TYPE = "SQL92";
  /**
   * Returned for every URL, since getJDBCDriverClassName does not look at it.
   */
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
    // Has no IF EXISTS, so dropping a table that does not exist raises an SQL error.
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
    // For example, sequence S with 100 gives CREATE SEQUENCE S START WITH 100.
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
    // The name is joined in unquoted, so it must be a valid SQL identifier; the same holds for
    // rollback and release.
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

  /**
   * A datum factory is used for STRUCT attributes only.
   */
  public boolean invalidDatumFactoryUsage(String className, int dbType, Class domainClass)
  {
    // True means misuse: any SQL type other than STRUCT, for example VARCHAR, rejects a factory,
    // and className and domainClass do not change the answer.
    return dbType != Types.STRUCT;
  }

  /**
   * With a datum factory the ROW value, which JDBC gives as a one-row result set, becomes a STRUCT
   * on the statement's connection and the factory builds the attribute value from it.
   */
  public Object doLoadFromResultSet(Object typeFactory, Object elemFactory, Class javaType,
                                    byte attrLoad, ResultSet set, int pos, DBTransactionImpl txn)
  {
    // Attributes without a factory load through the base class as ordinary columns.
    if (typeFactory == null)
    {
      return super.doLoadFromResultSet(typeFactory, elemFactory, javaType, attrLoad, set, pos,
                                       txn);
    }
    try
    {
      Object row = set.getObject(pos);
      // SQL NULL gives a null attribute without calling the factory.
      if (row == null)
      {
        return null;
      }
      // The STRUCT is built on the connection of the statement that produced the result set, so it
      // belongs to the session that read it.
      STRUCT struct = toStruct((ResultSet)row, set.getStatement().getConnection());
      return ((CustomDatumFactory)typeFactory).create(struct, Types.STRUCT);
    }
    catch (SQLException e)
    {
      // JDBC failures become an AttributeLoadException that names the column position and the
      // target Java type.
      throw new AttributeLoadException(pos, javaType, true, e);
    }
  }

  /**
   * An object value (CustomDatum) is stored as a ROW of its STRUCT's attributes.
   */
  public Object convertValueToStorageType(Object val)
  {
    // Values that are not object types are converted by the base class.
    if (!(val instanceof CustomDatum))
    {
      return super.convertValueToStorageType(val);
    }
    try
    {
      // toDatum gets a null connection; its result is cast to STRUCT and flattened by toRow.
      return toRow((STRUCT)((CustomDatum)val).toDatum(null));
    }
    catch (SQLException e)
    {
      // SQL failures during the conversion are wrapped in an unchecked JboException.
      throw new JboException(e);
    }
  }

  /**
   * The STRUCT of a ROW value; a nested ROW gives a nested STRUCT.
   */
  private static STRUCT toStruct(ResultSet row, Connection c) throws SQLException
  {
    // Moves to the single row, whose fields follow as columns 1 to n.
    row.next();
    Object[] attrs = new Object[row.getMetaData().getColumnCount()];
    for (int i = 0; i < attrs.length; i++)
    {
      // JDBC columns count from 1, hence i + 1.
      attrs[i] = row.getObject(i + 1);
      if (attrs[i] instanceof ResultSet)
      {
        // Recurses, so a ROW inside a ROW becomes a STRUCT attribute of the outer STRUCT.
        attrs[i] = toStruct((ResultSet)attrs[i], c);
      }
    }
    // No descriptor is passed; the STRUCT carries only the connection and the values.
    return new STRUCT(null, c, attrs);
  }

  /**
   * The ROW value of a STRUCT as JDBC binds it, a one-row result set: a nested STRUCT becomes a
   * nested ROW and a BLOB the stream of its bytes. Each field keeps the type of its value, so the
   * column's field types must be those of the values: where this database has to convert a field
   * of a ROW, it converts the fields after it to that field's type.
   */
  private static ResultSet toRow(STRUCT struct) throws SQLException
  {
    // Works on a copy, so replacing nested values below never writes into the array that
    // getAttributes returned.
    Object[] attrs = struct.getAttributes().clone();
    SimpleResultSet row = new SimpleResultSet();
    for (int i = 0; i < attrs.length; i++)
    {
      if (attrs[i] instanceof STRUCT)
      {
        // A nested STRUCT recurses into a nested ROW result set.
        attrs[i] = toRow((STRUCT)attrs[i]);
      }
      else if (attrs[i] instanceof BLOB)
      {
        // A BLOB is bound as its byte stream.
        attrs[i] = ((BLOB)attrs[i]).getBinaryStream();
      }
      // A type name the database does not know lets it take the field's type from the value.
      row.addColumn("A" + (i + 1), Types.OTHER, "", 0, 0);
    }
    // Exactly one row is added. The columns are named by position, so three fields give A1, A2 and
    // A3.
    row.addRow(attrs);
    return row;
  }

  private static void executeSavepointCommand(Connection c, String sql) throws SQLException
  {
    // Logged before the statement runs, so a failing command still shows in the diagnostic output.
    if (Diagnostic.isOn())
      Diagnostic.println("SQL92SQLBuilder: " + sql);
    Statement st = c.createStatement();
    try
    {
      st.executeUpdate(sql);
      // Traced only after executeUpdate returns, so a failed command is not traced, though its
      // close still is.
      if (JDBCInteract.mDoTrace)
        JDBCInteract.executeUpdate(st, sql);
    }
    finally
    {
      // Closed in finally so a failing savepoint command does not leave the statement open.
      st.close();
      if (JDBCInteract.mDoTrace)
        JDBCInteract.closeStmt(st);
    }
  }
}
