/*
 * Declares the database-dependent steps the rest of the server layer calls, grouped by caller:
 * connection and statement setup, savepoints and database time, query helpers, entity SQL, and
 * value loading. Entity DML comes in pairs of the same statement kind. A build method returns the
 * statement text as a StringBuffer, and a bind method fills the PreparedStatement made from that
 * text and returns an int. Callers get the implementation through SQLBuilderFactory.create, which
 * hands every caller the same instance.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.HashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Properties;

import oracle.jbo.RowSet;
import oracle.jbo.Transaction;

/**
 * What the framework asks of the database: it builds and runs the SQL of entities, loads and
 * binds values, prepares statements and connections, and handles savepoints and the database
 * time. BaseSQLBuilderImpl implements it for any JDBC database; SQLBuilderFactory.create()
 * gives the builder in use.
 */
public interface SQLBuilder
{
  // ---- connections and statements (DBTransactionImpl, QueryCollection, ViewObjectImpl)

  void doRegisterDefaultDriver(String url) throws SQLException;

  /**
   * Takes the connection properties and the transaction context together, and declares no
   * SQLException, unlike the calls around it.
   */
  void jdbcClientSideSecurity(Properties sps, Hashtable transContext);

  /**
   * Reports with a boolean, not an exception, whether the connection still answers.
   */
  boolean isConnectionAlive(Connection cn);

  /** Returns the persist manager class of the row store for this database, or null. */
  String getPersistManagerClassName();

  void doStatementSetRowPrefetch(Statement st, int cnt) throws SQLException;

  void doStatementSetBindingStyle(Statement st, int bindStyle);

  void doStatementSetBindingStyleDefault(Statement st);

  /**
   * sqlType is a java.sql.Types code, and position is a 1-based JDBC parameter or column position.
   */
  void doPreparedStatementDefineColumnType(PreparedStatement st, int position, int sqlType)
    throws SQLException;

  /**
   * Handles a whole array of persistent attributes in one call and, unlike
   * doPreparedStatementDefineColumnType, declares no SQLException.
   */
  void doPreparedStatementDefines(PreparedStatement st, AttributeDefImpl[] persistantAttrs);

  void bindParametersForStmt(int paramType, Object[] params, PreparedStatement ps)
    throws SQLException;

  /** Throws the exception that reports a failed statement. */
  void processException(String userMessageID, Exception originalException,
                        Object[] exceptionParams);

  Object convertValueToStorageType(Object val);

  // ---- transaction

  void setSavepoint(Connection c, String saveStmt) throws SQLException;

  /**
   * Works on savepoints of the same connection c that setSavepoint was called on, because a
   * savepoint belongs to one connection.
   */
  void rollbackToSavepoint(Connection c, String savePointStr) throws SQLException;

  void releaseSavepoint(Connection c, String savePointStr) throws SQLException;

  /** Returns the database's current time, or null when it cannot be asked. */
  Timestamp getCurrentDbTime(Connection cn);

  // ---- queries (ViewObjectImpl)

  boolean supportsRowNumQuery();

  /**
   * Returns SQL text built for the given row set; the caller runs it.
   */
  String getQueryHitCountSQL(RowSet rs);

  /** Returns what turns view criteria into WHERE clauses (ViewCriteriaManagerImpl). */
  ViewCriteriaAdapter getViewCriteriaAdapter();

  // ---- entities (EntityImpl, OrdDomainUtil)

  void doEntitySelect(EntityImpl entity, boolean lock);

  /** Runs the DML of an entity: operation 1 insert, 2 update, 3 delete. */
  void doEntityDML(EntityImpl entity, int operation, TransactionEvent e);

  void doRefreshSQL(EntityImpl entity, int operation, AttributeDefImpl[] attrsToRetrieve,
                    AttributeDefImpl[] keysToRetrieve);

  /**
   * Pairs with bindInsertStatement, which takes the same entity, attribute arrays and batchable
   * flag, so both must be called with matching arguments.
   */
  StringBuffer buildInsertStatement(EntityImpl entity, AttributeDefImpl[] attribs,
                                    AttributeDefImpl[] attrsToRetrieve,
                                    AttributeDefImpl[] keysToRetrieve, boolean batchable);

  /**
   * Pairs with bindUpdateStatement, so the arrays and flag passed here must match those passed
   * there.
   */
  StringBuffer buildUpdateStatement(EntityImpl entity, AttributeDefImpl[] attribs,
                                    AttributeDefImpl[] keysToRetrieve,
                                    AttributeDefImpl[] resultsToRetrieve, boolean batchable);

  StringBuffer buildDeleteStatement(EntityImpl entity);

  /**
   * outBindCols is the collections-library HashMap imported above, not java.util.HashMap.
   */
  int bindInsertStatement(EntityImpl entity, PreparedStatement ps, AttributeDefImpl[] dmlAttrs,
                          AttributeDefImpl[] resultsToRetrieve,
                          AttributeDefImpl[] returningKeyAttrs, HashMap outBindCols,
                          boolean batchable) throws SQLException;

  int bindUpdateStatement(EntityImpl entity, PreparedStatement ps, AttributeDefImpl[] dmlAttrs,
                          AttributeDefImpl[] resultsToRetrieve,
                          AttributeDefImpl[] returningKeyAttrs, HashMap outBindCols,
                          boolean batchable) throws SQLException;

  /**
   * Takes no attribute arrays, matching buildDeleteStatement, which takes only the entity.
   */
  int bindDeleteStatement(EntityImpl entity, PreparedStatement ps) throws SQLException;

  void buildSelectString(DBTransactionImpl dbTxn, StringBuffer selectStatement, String src,
                         String aliasName, AttributeDefImpl[] attrs, boolean newSelect,
                         int maxWhereClauses);

  /**
   * Appends to whereClause in place; bindWhereClause must then bind the same pk attributes from
   * the same rowData.
   */
  void buildWhereClause(EntityImpl entity, StringBuffer whereClause, AttributeDefImpl[] pk,
                        Object rowData);

  /**
   * Starts binding at pos, so a caller that already bound earlier parameters passes the next free
   * position.
   */
  int bindWhereClause(EntityImpl entity, PreparedStatement ps, AttributeDefImpl[] pk,
                      Object rowData, int pos) throws SQLException;

  boolean compareFetchedValue(EntityImpl entity, AttributeDefImpl attrDef, Object postedVal,
                              Object fetchedVal);

  Object generateRowID(EntityImpl eo);

  Object generatePKBasedRef(EntityImpl eo);

  Object[] generateRefAndOID(EntityImpl eo);

  // ---- values (AttributeDefImpl)

  boolean invalidDatumFactoryUsage(String className, int dbType, Class domainClass);

  Object doLoadFromResultSet(Object typeFactory, Object elemFactory, Class javaType,
                             byte attrLoad, ResultSet set, int pos, DBTransactionImpl txn);

  /**
   * Takes a Transaction instead of the DBTransactionImpl of doLoadFromResultSet, and reads its
   * value from a statement position instead of a result-set column.
   */
  Object doLoadFromStatement(Object typeFactory, Object elemFactory, Class resultClass,
                             PreparedStatement st, int pos, Transaction txn);
}
