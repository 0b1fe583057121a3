package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.sql.DataSource;

import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeLoadException;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DMLException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.LocaleContext;
import oracle.jbo.RowAlreadyDeletedException;
import oracle.jbo.RowInconsistentException;
import oracle.jbo.RowNotFoundException;
import oracle.jbo.RowSet;
import oracle.jbo.SQLStmtException;
import oracle.jbo.TooManyObjectsException;
import oracle.jbo.Transaction;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewObject;
import oracle.jbo.common.CommonCriteriaAdapter;
import oracle.jbo.common.CommonMessageBundle;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboTypeMap;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.domain.BlobDomainInterface;
import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.NullValue;
import oracle.jbo.domain.TypeFactory;
import oracle.jbo.format.Formatter;
import oracle.jbo.mom.LongRunningStatementHandle;

/**
 * This class implements the most basic functionality 
 * to allow JBO to interface with ANY database.
 * See oracle.jbo.server.SQL92SQLBuilderImpl for an implementation
 * of the SQLBuilder interface with real functionality.
 */
public abstract class BaseSQLBuilderImpl extends CommonCriteriaAdapter implements ViewCriteriaAdapter, SQLBuilder {
  static final String ORACLE_ROWID_COLUMN = "ROWID";
  static final char QOT = '\'';
  static final String QOTSTR = "'";
  static final String LIKE_QOT = "LIKE '";
  static final String LIKE = "LIKE";
  static final String IS = "IS";
  static final String IN = "IN";
  static final String NOT = "NOT";
  static final String NULL = "NULL";
  static final String BETWEEN = "BETWEEN";

  /**
   * Returns the SQLBuilder version in dotted format
   */
  public abstract String getVersion();

  /** Return the database identifer mnemonic */
  public abstract String getDbType();

  /** Get the list of persistent nested tables
   * @param cn The Jdbc connect.
   * @exception java.sql.SQLException
   */
  public ArrayList getNestedTables(Connection cn) throws SQLException {
    // Callers must handle null; the base builder reports no nested tables.
    return null;
  }

  /** Return the JBO type map resource name for this database */
  public abstract String getTypeMapName();

  /** Return the PersistManager implementation class name for this database */
  public abstract String getPersistManagerClassName();

  /** Return SQL function call to retrieve the current DB datetime 
   * <p>Retrurns null if such a query is not available/supported by the database. 
   */
  public abstract String getDbTimeQuery();

  /** Generate the command to drop the table */
  public abstract String getDropTableSQL(String tableName); 

  /** Generate SQL to create a trigger that sets an insert column the next sequence number.
   *  @param triggerName the name of the trigger to create
   *  @param tableName the name of the table for the trigger to apply to
   *  @param columnName the name of the table column to update
   *  @param sequenceName the name of the sequence to use as a value
   */
  public abstract String getCreateSequenceInsertTriggerSQL(String triggerName, String tableName, String columnName, String sequenceName);

  /** Generate SQL for creating a database sequence.
   * @param sequenceName the name of the database sequence to create
   * @param startWith the initial number with which to start the sequence 
   */
  public abstract String getCreateSequenceSQL(String sequenceName, int startWith);

  /** Generate SQL for dropping a database sequence.
   * @param sequenceName the name of the database sequence to drop
   */
  public abstract String getDropSequenceSQL(String sequenceName);

  public abstract boolean isDisplayBindValueUI();

  public BaseSQLBuilderImpl() {
    // This runs inside the base constructor, so a subclass's getTypeMapName() is called before
    // that subclass's own fields are initialised; its result must not depend on instance fields.
    populateJboTypeMapEntries();
  }

  // Default SQLBuilder returns the positional binding style
  public int getDefaultBindingStyle() {
    // 0 is the positional style; doStatementSetBindingStyleDefault passes it on.
    return 0;
  }
  
  /**
   * Register the JDBC driver class.
   * @param url The JDBC connect URL.
   * @exception java.sql.SQLException
   */
  public void doRegisterDefaultDriver(String url) throws SQLException {
    try {
      // A missing driver class is not an error here; it is only logged, and the trace header is
      // written either way.
      JBOClass.forName(getJDBCDriverClassName(url));
      if (Diagnostic.isOn())
        Diagnostic.println(getDbType() + " SQLBuilder: Registered driver: " + getJDBCDriverClassName(url));
    } catch (ClassNotFoundException nfe) {
      if (Diagnostic.isOn())
        Diagnostic.println(getDbType() + " SQLBuilder: Failed to load driver: " + getJDBCDriverClassName(url));
    }
    if (JDBCInteract.mDoTrace)
      JDBCInteract.header();
  }

  /** Sends a JDBC2 batch.
   */
  public void executeBatch(PreparedStatement st) throws SQLException {
    // Batches are not supported by the base builder; every call throws.
    throw new JboException("SendBatch Not Implemented");
  }

  /**
   * Should we skip this entity operations dml
   */
  protected boolean shouldSkipDML(EntityImpl entity,int operations,TransactionEvent e) {
    // An entity already posted in this transaction is skipped, so each entity posts at most once
    // until the flag is cleared.
    return entity.isPostedToDB();
  }

  /*
  |||  Create a Long running statement handle, monitor the handle with the 
  |||  statement monitoring thread, add handle to transaction.
  */
  protected LongRunningStatementHandle createHandleForCancellableStatements(DBTransactionImpl trans, 
                                                                            Statement stmt) {
    LongRunningStatementHandle slownessInfoObj = null;
    // Timeout values above 0 set a deadline of now plus timeout; for example, 5000 at time T gives
    // T+5000. Only such handles are given to the statement monitor. Handles with any other value
    // get -1 and are not monitored.
    int timeout = trans.getDMLOperationTimeOut();
    if (timeout > 0) {
      //  add the handle to the monitor list so other thread can monitor this one
      slownessInfoObj = new LongRunningStatementHandle(System.currentTimeMillis() + (long) timeout, 
                                                                                      stmt);
      MetaObjectManager.getSingleton().getStatementMonitor().monitor(slownessInfoObj);
    }
    else
     slownessInfoObj = new LongRunningStatementHandle(-1,   //  timeout
                                                      stmt); //  ref to statement
    //  register the handle with the transaction
    trans.addLongRunningDMLOperationHandle(slownessInfoObj);
    return slownessInfoObj;    
  }

  /**
   * Performs a DML statement on the passed entity object.
   * @param entity the entity to make the DML for
   * @param operation the DML operation (1 = INSERT, 2 = UPDATE, 3 = DELETE)
   * @param e the transaction (post) event that triggered this operation
   */
  public void doEntityDML(EntityImpl entity, int operation, TransactionEvent e) {
    if (shouldSkipDML(entity, operation, e)) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("Skip posting ... (" + DMLException.getOperationString(operation) + ")");
      }
    }
    else {
      if (Diagnostic.isOn()) {
        Diagnostic.println("BaseSQLBuilder Executing DML ... (" + DMLException.getOperationString(operation) + ")");
      }

      PreparedStatement preparedStatement = null;
      EntityDefImpl entityDef = entity.getEntityDef();
      StringBuffer insertStatement = null;
      HashMap outBindCols = new HashMap(10);
      AttributeDefImpl[] attrsToRetrieve = null;
      AttributeDefImpl[] keysToRetrieve = null;
      LongRunningStatementHandle slownessInfoObj = null;
      DBTransactionImpl trans = entity.getDBTransactionImpl();
      // Reset before the statement is built, so a flag left over from an earlier statement on this
      // transaction cannot cause this one to be wrapped; only calls made after this line decide
      // its value.
      trans.mUseCallableStmt = false; 
      
      if (Diagnostic.isOn()) {
        Diagnostic.println("Executing DML...");
      }
      boolean batchable = entity.getEntityCache().isBatchable(operation);

      try {
        switch (operation) {
        case 1: // insert
          attrsToRetrieve = entityDef.getRetrievedOnInsertAttributes();
          keysToRetrieve  = entityDef.getRetrievedOnInsertPrimaryKeys();
          break;
        case 2: // update
          attrsToRetrieve = entityDef.getRetrievedOnUpdateAttributes();
          keysToRetrieve  = entityDef.getRetrievedOnUpdatePrimaryKeys();
          break;
        case 3: // delete
          break;
        default: 
          // Only operations 1 (insert), 2 (update) and 3 (delete) are accepted; a delete retrieves
          // nothing, so both retrieve arrays stay null.
          throw new IllegalArgumentException("");
        }
        insertStatement = entity.buildDMLStatement(operation,
                                                   entityDef.getAttributeDefImpls(),
                                                   attrsToRetrieve,
                                                   keysToRetrieve,
                                                   batchable);

        // A null or empty statement means there is nothing to post, for example an update with no
        // changed columns. The method returns before anything is prepared, and the entity is not
        // marked as posted.
        if ((null == insertStatement) || (insertStatement.length() == 0)) {
          return;
        }

        if (Diagnostic.isOn()) {
          Diagnostic.println(insertStatement.toString());
        }

        // Locking mode 3 is treated as optimistic locking here and in buildUpdateStatement and
        // bindDeleteStatement.
        boolean doOptimLocking = (trans.getLockingMode() == 3);

        if( trans.mUseCallableStmt )
        { 
          // When a callable statement is wanted, the DML is wrapped as "BEGIN <dml> END;" so it
          // runs as a block; out-bind values are then read back through the callable statement.
          insertStatement.insert( 0,  "BEGIN " );
          insertStatement.append( " END;" );
          preparedStatement =
           trans.createCallableStatement(insertStatement.toString(), 1);
        }
        else
        {   
          preparedStatement =
            trans.createPreparedStatement(insertStatement.toString(), 1);
        }
        
        entity.bindDMLStatement(operation,
                                preparedStatement,
                                entityDef.getAttributeDefImpls(),
                                attrsToRetrieve,
                                keysToRetrieve,
                                outBindCols,
                                batchable);


        //  Create the long running statement handle (slow / cancellable statements)
        slownessInfoObj = createHandleForCancellableStatements(trans, preparedStatement);
              
        // Under optimistic locking a non-batched statement that touches 0 rows raises
        // RowNotFoundException, because the row was deleted or its compared columns changed.
        // Batched statements skip this check here, since their counts only come back when the
        // batch is flushed.
        int rowCount = preparedStatement.executeUpdate();
        /*
         |  check optim locking
         |  if statement is batching, then put off optim locking check.
         |  type  batchable,  check doOptimLocking
         |   I        x            F
         |   I        x            T          true 
         |   I        F            x          false
         |   U        x            F 
         |   U        x            T          true 
         |   U        F            x          false 
        */
        if (!batchable &&   // if its batchable op then skip the check, check when flush your entitycache
            doOptimLocking &&            //  if we are using optimistic locking
            (rowCount == 0))       //  && the udpate/insert/delete affected no rows
        {
          //  then row must have been deleted OR altered, generate exception
          throw new RowNotFoundException(CSMessageBundle.class,
                                         "25057",
                                         new Object[]{entityDef.getName(), entity.getPrimaryKey()});
        }
        // Set only after the row-count check passes. shouldSkipDML returns this flag, so a later
        // call for the same entity is skipped, while a failed post leaves the flag unset and can
        // be retried.
        entity.setPostedToDB(true);

        if (JDBCInteract.mDoTrace) {
          JDBCInteract.execute(preparedStatement);
        }

        //
        //  grab them values passed back from the DB.
        //
        int i = 0;
        // Sized for every out-bind column; entries are kept only for attributes that end up
        // populated, and i counts them.
        int iSize = outBindCols.size();
        int outBindIdx[] = new int[iSize];
        Object outBindOldAttrs [] = new Object[iSize];
        Key oldPK = null;
        // Key attributes retrieved from the database imply attribute retrieval as well, so
        // haveAttrs is forced true and the old key is kept to detect a key change.
        boolean havePkAttrs = (null != keysToRetrieve) && (keysToRetrieve.length > 0);
        boolean haveAttrs;

        if (havePkAttrs) {
          oldPK = entity.getPrimaryKey();
          haveAttrs = true;
        }
        else
          haveAttrs = ((attrsToRetrieve != null) && (attrsToRetrieve.length > 0));

        // set those bean variables to the new values returned
        if (outBindCols.size() > 0) {
          Iterator outBindColIter = outBindCols.keySet().iterator();
          while (outBindColIter.hasNext()) {
            Integer paramNum = (Integer) outBindColIter.next();
            AttributeDefImpl ad = (AttributeDefImpl) outBindCols.get(paramNum);
            int attrIndex = ad.getIndex();
            // The current value is captured before the returned value overwrites it, so it can be
            // both the saved original and the "old" value reported to listeners.
            Object oldAttr = entity.mData.get(attrIndex);
            // The current value becomes the original only if no original exists yet and the
            // attribute is not one retrieved for this operation; for retrieved attributes the
            // database value is not treated as a user change.
            if ((!entity.mOrigData.isPopulated(attrIndex)) && 
                !((operation == 1) &&
                  ad.isRetrievedOnInsert()) 
                &&
                !((operation == 2) &&
                  ad.isRetrievedOnUpdate())
                )
              entity.mOrigData.set(attrIndex, oldAttr);
            // The JDBC parameter number from outBindCols is used as the read position, so
            // bindDMLStatement must register each out-bind under the parameter index it bound.
            Object newAttrValue = ad.loadFromStatement(preparedStatement,
                                                       paramNum.intValue(),
                                                       entity.getDBTransaction());
            entity.populateAttribute(attrIndex, newAttrValue);
            // Only attributes that are populated after loading are reported to listeners.
            if (entity.isAttributePopulated(attrIndex)) {
              outBindIdx[i] = attrIndex;
              outBindOldAttrs[i++] = oldAttr;
            }
          } //  while (outBindColIter.hasNext())
          
             //  if we have pk attrs
          if (havePkAttrs && 
              //  and no pk or diff pk, update row cache with new pk 
              ((null == oldPK) ||
               !oldPK.equals(entity.getPrimaryKey())))                          
          {
               // Runs after every out-bind has been loaded, so getPrimaryKey() already reflects
               // database-generated key values; the cache entry is moved from the old key to the
               // new one.
               entity.getEntityCache().replace(entity, oldPK);
               // On insert, child rows created before the key was known are given the new key
               // value.
               if( operation == 1 )
               {
                 entity.refreshFKInNewContainees();
               }
          }

          // Trims the arrays to the i entries actually collected. Example: 3 out-binds where 1
          // stays unpopulated gives 2-element arrays.
          if (i != iSize) {
            int[] trimmedIdx = new int[i];
            Object[] trimmedOldAttrs = new Object[i];
            System.arraycopy(outBindIdx,  0, trimmedIdx,  0, i);
            System.arraycopy(outBindOldAttrs, 0, trimmedOldAttrs, 0, i);
            outBindIdx = trimmedIdx;
            outBindOldAttrs = trimmedOldAttrs;
          }

          // Reached only when values came back as out-binds; with no out-binds but attributes to
          // retrieve, the values are fetched with a separate refresh query instead.
          entity.notifyAttributesChanged(outBindIdx, outBindOldAttrs, false);
        }
        else if (haveAttrs) {
          // refresh attr
          entity.internalRefreshSQL(operation,
                                    oldPK,
                                    keysToRetrieve,
                                    attrsToRetrieve);
        }

      }
      catch (SQLException sqe) {
        throwIgnoreSQLException:
        {
          if (Diagnostic.isOn()) {
            Diagnostic.println("SQL92SQLBuilderImpl.doEntityDML failed...");
            Diagnostic.println("X/Open SQL State is: " + sqe.getSQLState());
            Diagnostic.printStackTrace(sqe);
          }

          {   // Check for more SQL exceptions on the stack:
            SQLException nextException = sqe.getNextException();
            if (nextException != null) {
              if (Diagnostic.isOn()) {
                Diagnostic.println("more sqlerrors on stack");
              }
            }
          } // end

          // Every SQL failure is rethrown as DMLException carrying the operation, the entity and
          // the statement text.
          throw new DMLException(operation,
                                 entity,
                                 entity.getTransPostHandle(),
                                 insertStatement.toString(),
                                 sqe);
        }

      } finally {
        // The handle is always removed from the transaction, even on failure. Its state is set to
        // 0 unless it is already 2.
        if( slownessInfoObj != null ){
          if (slownessInfoObj.getState() != 2)
            slownessInfoObj.setState(0);
          trans.removeLongRunningDMLOperationHandle(slownessInfoObj);
        }
        if (preparedStatement != null) {
          try {
            // Close errors are swallowed so they cannot mask the exception already in flight.
            preparedStatement.close();
            if (JDBCInteract.mDoTrace) {
              JDBCInteract.closeStmt(preparedStatement);
            }
          } catch (SQLException sqle3) {
          }
        }
      }
    }
  }

  /**
   * Perform a SELECT statement (to lock the row or to retrieve data)
   *
   * @param lock if true, the row is locked
   */
  public void doEntitySelect(EntityImpl entity, boolean lock) {
    if (Diagnostic.isOn()) {
      Diagnostic.println("BaseSQLBuilderImpl Executing doSelect ... (" + lock + ")");
    }

    PreparedStatement preparedStatement = null;

    EntityDefImpl entityDef = entity.getEntityDef();
    String srcTableName = entityDef.getSource();
    AttributeDefImpl[] allSrcAttrs = entityDef.getAttributeDefImpls();
    AttributeDefImpl[] pkAttrs = entityDef.getPrimaryKeys();
    EntityCache cache = entity.getEntityCache();
    DBTransactionImpl trans = entity.getDBTransactionImpl();
    LongRunningStatementHandle slownessInfoObj = null;

    // The reused statement comes from the entity cache, keyed by the lock flag, so LOCK and
    // FAULT-IN statements are cached separately.
    if (capabilityCanReuseLockStatements()) {
      // Find if a prepared SELECT statement exists for reuse
      preparedStatement = cache.getPreparedSelectStatement(lock);
    }
    else {
      if (Diagnostic.isOn()) {
        Diagnostic.println("Skipping attempt to reuse LOCK or FAULT-IN statement");
      }
    }

    if (preparedStatement == null) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("Generating new " + (lock ? "LOCK" : "FAULT-IN") + " statement");
      }

      StringBuffer selectStatement = new StringBuffer(100);
      buildSelectString(selectStatement, srcTableName, allSrcAttrs, false);

      String trailerSql = getSqlVariantLockTrailer();
      boolean lockTrailerIsAtEnd = getLockTrailerIsAtEnd();

      // Where the lock trailer goes depends on getLockTrailerIsAtEnd(): false puts it before the
      // WHERE clause, true (the base default) after it. A null trailer adds nothing, so a lock in
      // this class is a plain SELECT.
      if (lock && !lockTrailerIsAtEnd) {
        if (trailerSql != null) {
          selectStatement.append(" " + trailerSql);
        }
      }
      // No ROWID is passed, so the WHERE clause holds key columns only; line 495 binds them
      // likewise with null row data, starting at position 1.
      entity.buildWhereClause(selectStatement, pkAttrs, null);

      if (lock && lockTrailerIsAtEnd) {
        if (trailerSql != null) {
          selectStatement.append(" " + trailerSql);
        }
      }

      String selectStatementStr = selectStatement.toString();

      if (Diagnostic.isOn()) {
        Diagnostic.println("Executing " + (lock ? "LOCK" : "FAULT-IN") + " \"" +
                           selectStatementStr + "\"");
      }

      preparedStatement = cache.createPreparedStatement(selectStatementStr, lock, 1);
    }
    else {
      if (Diagnostic.isOn()) {
        Diagnostic.println("Reusing prepared " + (lock ? "LOCK" : "FAULT-IN") +
                           " statement");
      }
    }

    ResultSet results = null;

    try {

      // Needed because the statement may be a reused one still holding the previous entity's
      // binds.
      preparedStatement.clearParameters();
      bindWhereClause(entity, preparedStatement, null, 1);
      if (lock) {
        // Only locking selects get a cancellable handle; fault-in selects are never monitored.
        slownessInfoObj = createHandleForCancellableStatements(trans, preparedStatement);
      }
      results = preparedStatement.executeQuery();
      if (JDBCInteract.mDoTrace)
        JDBCInteract.executeQuery(preparedStatement);
      // No row means another session deleted it. A second row at line 531 means the key is not
      // unique. Both end the read with an exception.
      if (!results.next()) {
        throw new RowAlreadyDeletedException(true,
                                             entityDef.getName(),
                                             entity.getPrimaryKey());
      }

      if (lock)
        entity.setLocked(true);

      AttributeDefImpl[] attrDefs = entityDef.getAttributeDefImpls();
      int numAttr = entity.getAttributeCount();

      SparseArray fetchedVals = new SparseArray(numAttr);

      // JDBC columns are read in order starting at 1, advancing only for kind 0 or 1 attributes
      // that are selected; this order must match the select list built by buildSelectList.
      int jdbcPos = 1;
      for (int idx = 0; idx < numAttr; idx++) {
        // only persistent (kind 0) and kind 1 attributes are in the select list
        if ((attrDefs[idx].getAttributeKind() == 0) ||
            (attrDefs[idx].getAttributeKind() == 1)) {
          // select only those marked as selected
          if (attrDefs[idx].isSelected()) {
            fetchedVals.set(idx, 
                            attrDefs[idx].loadFromResultSet( results, 
                            jdbcPos++, // Start by reading column 1
                            trans));
          }
        }
      }

      if (results.next())
        throw new TooManyObjectsException(entityDef.getFullName(),
                                          entity.getPrimaryKey());

      // The statement is returned to the cache as soon as the rows are read; the result set is
      // closed in finally.
      cache.freeStatement(preparedStatement);

      // this is the new DB array of values at point of fetch.
      boolean fFloatingInconsistency = true; // return up to change listeners
      {
        // check if any hard inconsistency with txn
        if (lock || entity.getPostState() != 1)
          fFloatingInconsistency = entity.checkConsistency(fetchedVals, lock);
      }

      // notify listeners and return all vals
      int outidx[] = null;
      // fFloatingInconsistency stays true (consistent) unless checkConsistency runs and reports
      // otherwise. That check runs only when locking, or when the post state is not 1.
      Object outvals[] = null;
      int idx;
      int pos = 0;
      outidx = new int[numAttr];
      outvals = new Object[numAttr];
      // Unchanged attributes take the fetched value, and their prior populated value is kept for
      // notification. Changed attributes keep the user's value, and the fetched value becomes
      // their original, so later optimistic comparisons use the newer database state.
      for (idx = 0; idx < numAttr; idx++) {
        if (attrDefs[idx].mKind == 0 ||
            attrDefs[idx].mKind == 1) {
          // the check for changed because I want to compare with new version
          if (!entity.isAttributeChanged(idx)) {
            if (entity.isAttributePopulated(idx)) {
              outidx[pos] = idx;
              outvals[pos++] = entity.mData.get(idx);
            }
            // Populated after the old value was captured at line 559; swapping these lines would
            // report the new value as the old one.
            entity.populateAttribute(idx, fetchedVals.get(idx));
          }
          else
          {
            // changed attributes keep their value; only the original value is updated
            entity.mOrigData.set(idx, fetchedVals.get(idx));
          }
        }
      }
      // Listeners are told of refreshed values only when an inconsistency was found, just before
      // RowInconsistentException is thrown; a consistent read sends no notification.
      if (!fFloatingInconsistency) {
        // set cached values from this select, notify clients of change, and throw exception
        if (pos == numAttr) {
          // When every attribute was collected the arrays are passed as is; otherwise they are cut
          // to pos entries.
          entity.notifyAttributesChanged(outidx, outvals,  false);
        }
        else {
          int outidx2[] = new int[pos];
          Object outvals2[] = new Object[pos];
          System.arraycopy(outidx, 0, outidx2, 0, pos);
          System.arraycopy(outvals, 0, outvals2, 0, pos);
          // outvals is old vals @ entity
          entity.notifyAttributesChanged(outidx2, outvals2, false);
        }
        if (Diagnostic.isOn()) {
          Diagnostic.println("ERROR: RowInconsistency detected - throwing...");
        }
        throw new RowInconsistentException(entity.getPrimaryKey());
      }
    }
    catch (SQLException sqle) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("SQL failure in doSelect for " + (lock ?
                                                             "LOCK" :
                                                             "FAULT-IN") + "'" + sqle.getMessage() +
                           "'");
        Diagnostic.println("SQLcode=" + sqle.getErrorCode());
      }

      // The cached statement is freed on every failure path as well as on success.
      cache.freeStatement(preparedStatement);

      throw new DMLException(CSMessageBundle.class,
                             entity,
                             entity.getTransPostHandle(),
                             "26080",
                             new Object[] { entityDef.getName() },
                             sqle);
    }
    catch (Exception e) {
      if (Diagnostic.isOn()) {
      }
      cache.freeStatement(preparedStatement);
      // Framework exceptions raised above, such as RowAlreadyDeletedException,
      // TooManyObjectsException and RowInconsistentException, are rethrown unchanged; anything
      // else is wrapped in DMLException.
      if (e instanceof JboException) {
        throw (JboException) e;
      }
      else {
        if (Diagnostic.isOn()) {
          Diagnostic.println("SQL92SQLBuilderImpl.doEntitySelect failed...");
          Diagnostic.printStackTrace(e);
        }
        throw new DMLException(CSMessageBundle.class,
                               entity,
                               entity.getTransPostHandle(),
                               "26080",
                               new Object[] { entityDef.getName() },
                               e);
      }
    }

    finally {

      if( slownessInfoObj != null ) {
        if (slownessInfoObj.getState() != 2)
          slownessInfoObj.setState(0);
        trans.removeLongRunningDMLOperationHandle(slownessInfoObj);
      }
      // Only the result set is closed here; the statement itself belongs to the entity cache.
      if (results != null) {
        try {
          results.close();
        } catch (SQLException sqle2) {
        }
      }
    }
  }

  /**
   * Savepoints are not supported; the call is ignored.
   * @param c The Jdbc connect.
   * @param saveStmt The savepoint statement.
   * @exception java.sql.SQLException
   */
  public void setSavepoint(Connection c, String saveStmt) throws SQLException {
    if (Diagnostic.isOn())
      Diagnostic.println("BaseSQLBuilder: setSavepoint '" + saveStmt + "' ignored");
  }

  /**
   * Savepoints are not supported; the call is ignored.
   * @param c The Jdbc connect.
   * @param savePointStr The savepoint statement.
   * @exception java.sql.SQLException
   */
  public void rollbackToSavepoint(Connection c, String savePointStr) throws SQLException {
    if (Diagnostic.isOn())
      Diagnostic.println("BaseSQLBuilder: rollbackToSavepoint '" + savePointStr + "' ignored");
  }

  /**
   * Savepoints are not supported; the call is ignored.
   * @param c The Jdbc connect.
   * @param savePointStr The savepoint statement.
   * @exception java.sql.SQLException
   */
  public void releaseSavepoint(Connection c, String savePointStr) throws SQLException {
    if (Diagnostic.isOn())
      Diagnostic.println("BaseSQLBuilder: releaseSavepoint '" + savePointStr + "' ignored");
  }

  /*
   * Don't do anything on this.
   * @param st The Jdbc statement object.
   * @param cnt Size of respository for fetch.
   * @exception java.sql.SQLException
   */
  public void doStatementSetRowPrefetch(Statement st, int cnt) throws SQLException {
    if (Diagnostic.isOn()) {
    }
  }

  /*
   * Don't do anything on this.
   * <p> Not all dbs support this option, it basically allows
   * the statement to get bind parameter values either positionally (as an array of values)
   * or by name (as a map of names and values).
   * @param st The Jdbc statement object to set the style of
   * @param bindStyle bind style
   */
  public void doStatementSetBindingStyle(Statement st, int bindStyle) {
    if ((bindStyle != 0) &&
        Diagnostic.isOn()) {
    }
  }

  /*
   * Sets the default binding style on the statement.
   * @param st The Jdbc statement object.
   */
  public void doStatementSetBindingStyleDefault(Statement st) {
    doStatementSetBindingStyle(st, getDefaultBindingStyle());
  }

  /*
   * Don't do anything on this.
   * @param st The Jdbc prepared statement object.
   * @param position column position.
   * @param sqlType column type
   * @exception java.sql.SQLException
   */
  public void doPreparedStatementDefineColumnType(PreparedStatement st,
                                                  int position,
                                                  int sqlType) throws SQLException {
    if (Diagnostic.isOn()) {
    }
  }

  /**
   * Don't do anything on this.
   */
  public void doPreparedStatementDefines(PreparedStatement st, AttributeDefImpl[] persistantAttrs) {
    if (Diagnostic.isOn()) {
    }
  }

  /**
   * If the JBO.SQLTYPEMAP is set then use that value (as a resource name).
   * Otherwise call getTypeMapName() to load the JBO type map resource name
   * for this implementation.
   */
  public void populateJboTypeMapEntries() {
    String sqlTypeMapName = PropertyMetadata.PN_SQLTYPEMAP.getProperty();
    if (sqlTypeMapName != null && sqlTypeMapName.length()>0)
      JboTypeMap.populateEntries(sqlTypeMapName);
    else
      JboTypeMap.populateEntries(getTypeMapName());
  }

  /*
   * Convert a retrieved value back to the likely corresponding JBO datum.
   */
  public Object doLoadFromResultSet(Object typeFactory,
                                    Object elemFactory,
                                    Class javaType,
                                    byte attrLoad,
                                    ResultSet set,
                                    int pos,
                                    DBTransactionImpl txn) {

    Object resultobj = null;

    try {
      // A SQL NULL is passed to TypeFactory as null, whatever getObject returned.
      resultobj = set.getObject(pos);
      if (set.wasNull())
        resultobj = null;
      resultobj = TypeFactory.getInstance(javaType, resultobj);
      if (resultobj instanceof BlobDomainInterface) {
      }
      return resultobj;
    } catch (JboException sqle) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("LoadFromResultSet failed (" + pos + ")");
      }
      throw sqle;
    } catch (Exception e) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("LoadFromResultSet failed (" + pos + ")");
      }
      throw new AttributeLoadException(pos,
                                       javaType,
                                       (typeFactory != null),
                                       e);
    }
  }

  /**
   * Load all bulk datums starting at a specific index.
   * @param attrDefs Attributes
   * @param startIndex Start index
   * @param rs The result set
   * @param startPos first result set column to read
   * @return Objects from result set
   */
  public Object[] doLoadBulkFromResultSet(AttributeDefImpl[] attrDefs,
                                          int startIndex,
                                          ResultSet rs,
                                          int startPos,
                                          DBTransactionImpl txn) {
    int pos = startPos;
    AttributeDefImpl attrDef = null;
    Class cls = null;
    Object typeFac = null;
    Object resultObj = null;
    try {
      // One result per definition from startIndex onward, read from consecutive columns starting
      // at startPos; example: 5 definitions with startIndex 2 read 3 columns. startIndex must not
      // exceed attrDefs.length.
      Object[] resultArr = new Object[attrDefs.length - startIndex];
      for (int i = 0, j = startIndex; j < attrDefs.length; j++, i++) {
        attrDef = attrDefs[j];
        cls = attrDef.getJavaType();
        typeFac = attrDef.getTypeFactory();

        resultObj = doLoadFromResultSet(attrDef.getTypeFactory(),
                                        attrDef.getElemFactory(),
                                        cls,
                                        (attrDef.getAttrLoad()),
                                        rs,
                                        pos++,
                                        txn);
        resultArr[i] = resultObj;
      }
      return resultArr;
    } catch (JboException sqle) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("LoadBulkFromResultSet failed (" + pos + ")");
      }
      throw sqle;
    } catch (Exception e) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("LoadBulkFromResultSet failed (" + pos + ")");
      }
      throw new AttributeLoadException(pos,
                                       cls,
                                       (typeFac != null),
                                       e);
    }
  }

  /*
   * Convert a value retrieved from a callable statement back to the JBO datum.
   */
  public Object doLoadFromStatement(Object typeFactory,
                                    Object elemFactory,
                                    Class resultClass,
                                    PreparedStatement st,
                                    int pos,
                                    Transaction txn) {
    Object resultobj = null;
    // st must be a CallableStatement; any other statement fails the cast and is reported as
    // AttributeLoadException.
    CallableStatement cs = (CallableStatement)st;
    try {
      resultobj = TypeFactory.getInstance(resultClass, cs.getObject(pos));
      if (resultobj instanceof BlobDomainInterface) {}
      return resultobj;
    } catch (JboException sqle) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("LoadFromStatement failed (" + pos + ")");
      }
      throw sqle;
    } catch (Exception e) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("LoadFromStatement failed (" + pos + ")");
      }
      throw new AttributeLoadException(pos,
                                       resultClass,
                                       (typeFactory != null),
                                       e);
    }
  }

  /*
   *  PK based refs are not supported by this builder; always throws.
   */
  public Object generatePKBasedRef(EntityImpl eo) {
    throw new DMLException(CSMessageBundle.class,
                           eo,
                           eo.getTransPostHandle(),
                           "26046",
                           new Object[] { eo.getEntityDef().getName() },
                           null);
  }

  /*
   *  REF and OID generation is not supported by this builder; always throws.
   */
  public Object[] generateRefAndOID(EntityImpl eo) {
    throw new DMLException(CSMessageBundle.class,
                           eo,
                           eo.getTransPostHandle(),
                           "26043",
                           new Object[] { eo.getEntityDef().getName() },
                           null);
  }

  /**
   * Returns true if this JDBC sql type can be a stream or not
   * @param type the sql type
   */
  public boolean isStreamType(int type) {
    return false;
  }

  /**
   * Return a RowID candidate to represent this entity
   */

  public Object generateRowID(EntityImpl eo) {
    // A random whole number from 0 to 1000000 inclusive.
    return new Long(Math.round(Math.random() * 1000000));
  }


  //  *****      SQLBuilder  getTableList    ********
  public Vector getTableList(Connection connection,
                             String defaultSchema,
                             String catalog,
                             boolean fGetTables,
                             boolean fGetSynonyms,
                             boolean fGetViews,
                             boolean fGetSnapshots) throws Exception {
    Vector tableList = new Vector();
    tableList =
        JboEnvUtil.convertArrayListToVector(getTables(connection, defaultSchema, catalog, fGetTables, fGetSynonyms,
                                                      fGetViews, fGetSnapshots));


    return tableList;
  }

  public Vector getTableList(Connection connection,
                             String defaultSchema,
                             String catalog,
                             boolean fGetTables,
                             boolean fGetSynonyms,
                             boolean fGetViews,
                             boolean fGetSnapshots,
                             boolean fGetDynamicViews) throws Exception {
    // fGetDynamicViews is ignored.
    return getTableList(connection, defaultSchema, catalog, fGetTables, fGetSynonyms, fGetViews,
                        fGetSnapshots);
  }
  //  *****      SQLBuilder  getTables      ********
  public ArrayList getTables(Connection connection,
                             String defaultSchema,
                             String catalog,
                             boolean fGetTables,
                             boolean fGetSynonyms,
                             boolean fGetViews,
                             boolean fGetSnapshots) throws Exception {
    ArrayList tableList = new ArrayList();
    try {
      DatabaseMetaData dma = connection.getMetaData();
      // no catalog restriction
      String catalogPattern = null;
      // the schema to list the tables of
      String schemaPattern = catalog; 
      String tableNamePattern = "%";
      String types[] = convertFlags(fGetTables, fGetSynonyms, fGetViews, fGetSnapshots);
      //
      if (!(dma.supportsSchemasInTableDefinitions()) || ((null == catalog) || (catalog.length() == 0))) {
        if (Diagnostic.isOn())
          Diagnostic.println("Ignoring database schema for this query");
        schemaPattern = null;
      }
      // An empty or missing catalog separator falls back to ".".
      String catalogSeparator = dma.getCatalogSeparator();
      if ((null == catalogSeparator) || (catalogSeparator.length() == 0))
        catalogSeparator = ".";

      if (Diagnostic.isOn()) {
        Diagnostic.println("JDBC getTables('" + catalogPattern + "','" + schemaPattern + "','" +
                           tableNamePattern + "','" +
                           ((fGetTables) ? "TABLE " : " ") +
                           ((fGetSynonyms) ? "ALIAS " : " ") +
                           ((fGetViews) ? "VIEW " : " ") +
                           ((fGetSnapshots) ? "SNAP " : " ") + "')");
      }

      ResultSet rs = null;
      rs = dma.getTables(catalogPattern,
                         schemaPattern,
                         tableNamePattern,
                         types);
      String tableName = null;
      String schemaName = null;
      while (rs.next()) {
        try {
          schemaName = rs.getString("TABLE_SCHEM");
        }
        catch (SQLException sqe) {
          schemaName = null;
        }
        tableName = rs.getString("TABLE_NAME");
        // tables of other schemas are qualified with their schema name
        boolean isAnotherUser =
          (dma.supportsSchemasInTableDefinitions()) && (schemaName != null) && (!defaultSchema.equals(schemaName));
        if (isAnotherUser)
          tableList.add((schemaName + catalogSeparator + tableName));
        else
          tableList.add(tableName);
      }
    } catch (Exception e) {
      // Any exception ends the scan quietly and returns the names gathered so far.
      if (Diagnostic.isOn())
        Diagnostic.printStackTrace(e);
    }
    return tableList;
  }

  public ArrayList getTables(Connection connection,
                             String defaultSchema,
                             String catalog,
                             boolean fGetTables,
                             boolean fGetSynonyms,
                             boolean fGetViews,
                             boolean fGetSnapshots,
                             boolean fGetDynamicViews) throws Exception {
    return getTables(connection, defaultSchema, catalog, fGetTables, fGetSynonyms, fGetViews,
                     fGetSnapshots); // fGetDynamicViews is ignored
  }

  /**
   * Allow the specified table name to check for quotation marks.
   * Included in the returned string if they are required for the
   * database.
   * @param aTableName  String name of the table.
   * @return the final table name to be used
   */
  public String checkTableNameForQuotes(String aTableName) {
    // The base builder never quotes, because needsQuotedTableName always returns false.
    return (needsQuotedTableName(aTableName) ?
            getQuotationMarkLeft() + aTableName + getQuotationMarkRight() :
            aTableName);
  }

  //  Currently always returns false
  protected boolean needsQuotedTableName(String tableName) {
    return false;
  }
  protected String getQuotationMarkLeft() {
    return "\"";
  }
  protected String getQuotationMarkRight() {
    return "\"";
  }

  protected boolean getLockTrailerIsAtEnd() {
    // true places the lock trailer after the WHERE clause.
    return true;
  }

  protected String[] convertFlags(boolean fGetTables, boolean fGetSynonyms,
                                  boolean fGetViews, boolean fGetSnapshots) {
    // The array holds exactly the requested types in a fixed order; example: tables and views give
    // {"TABLE","VIEW"}; no flags give an empty array.
    int typeCount = 0;
    if (fGetTables) typeCount++;
    if (fGetSynonyms) typeCount++;
    if (fGetViews) typeCount++;
    if (fGetSnapshots) typeCount++;
    String[] types = new String[typeCount];
    int i = 0;
    if (fGetTables) types[i++] = "TABLE";
    if (fGetSynonyms) types[i++] = "ALIAS";
    if (fGetViews) types[i++] = "VIEW";
    if (fGetSnapshots) types[i++] = "SNAPSHOT";
    return types;
  }

  //  *****      SQLBuilder  getSchemaList    ********
  public Vector getSchemaList(Connection connection) throws Exception {
    Vector schemaList = new Vector();
    schemaList = JboEnvUtil.convertArrayListToVector(getSchemas(connection));
    return schemaList;
  }

  public ArrayList getSchemas(Connection cn) throws Exception {
    ArrayList schemaList = new ArrayList();
    // A null connection, or a database without schemas in table definitions, gives an empty list.
    if (cn != null) {
      DatabaseMetaData dma = cn.getMetaData();
      if (!(dma.supportsSchemasInTableDefinitions())) {
        if (Diagnostic.isOn())
            Diagnostic.println("WARNING: database doesn't use schemas");
      }
      else {
        ResultSet rs = dma.getSchemas();
        while (rs.next()) {
          schemaList.add(rs.getString(1));
        }
        // The schema result set is closed only on normal completion.
        rs.close();
      }
    }
    return schemaList;
  }

  protected String getWarningText(String msg) {
    return "WARNING: SQLBuilder '" + getDbType() + "' " + msg;
  }

  /**
   * Internal method which may be implemented by child classes to generate
   * the classname of the DB JDBC driver.
   */
  protected abstract String getJDBCDriverClassName(String url);


  /**
   * The text posted for an attribute in an INSERT or UPDATE: the SQL text of a SQL value
   * (SQLValueImpl), "?" for any other value, which is bound.
   */
  private static String getDMLParam(EntityImpl entity, AttributeDefImpl ad) {
    Object val = entity.getAttributeInternal(ad.getIndex());
    if (val != null)
      val = ad.convertToStorage(val, entity.getDBTransactionImpl());
    return (val instanceof SQLValueImpl) ? val.toString() : "?";
  }

  /**
   * Generate the INSERT statement.
   * Child classes desiring custom INSERT statements should redefine this method
   *
   * @param attribs     must be in the order they appear in the Entity def
   */
  public StringBuffer buildInsertStatement(EntityImpl entity,
                                           AttributeDefImpl[] attribs,
                                           AttributeDefImpl[] attrsToRetrieve,
                                           AttributeDefImpl[] keysToRetrieve,
                                           boolean batchable) {
    EntityDefImpl entityDef = entity.getEntityDef();
    boolean valsPopulated;
    String dbTableName = entityDef.mSource;
    boolean bDoUpdateChangedOnly = (entityDef.isUpdateChangedColumns());

    // A null return makes doEntityDML do nothing. That happens with no attributes or no source
    // table.
    if (attribs.length == 0)
      return null;

    if (dbTableName == null)
      return null;

    int numAttrs = attribs.length;

    valsPopulated = false;
    StringBuffer insertStatement = new StringBuffer(100);
    StringBuffer valuesClause = new StringBuffer(100);
    // Column names and "?" placeholders (or a SQL value's text) are added in the same loop, so
    // their count and order always match. bindInsertStatement must apply the same skip rules (kind
    // other than 0, ROWID column, changed versus populated, SQL values) to bind the same columns in
    // the same order.
    insertStatement.append("INSERT INTO ").append(dbTableName).append("(");

    for (int i = 0; i < numAttrs; i++) {
      AttributeDefImpl ad = attribs[i];

      // only persistent attributes are inserted
      if (ad.getAttributeKind() != 0)
        continue;

      // The ROWID pseudo-column is never written.
      if (ad.getColumnName().equals(ORACLE_ROWID_COLUMN))
        continue; // cannot insert ROWID value


      boolean isChanged; 
      // When isUpdateChangedColumns() is set, only changed attributes are inserted; otherwise
      // every populated one is. Example: A and C populated, B not, gives "INSERT INTO T(A,C)
      // VALUES (?,?)".
      if(bDoUpdateChangedOnly)
        isChanged = entity.isAttributeChanged(ad.getIndex());
      else
        isChanged =  entity.isAttributePopulated(ad.getIndex()) ;

      if (isChanged) {
        if (valsPopulated)
          {
            insertStatement.append(",");
            valuesClause.append(",");
          }
        valuesClause.append(getDMLParam(entity, ad));

        // append the source attr to the insert statement
        insertStatement.append(ad.getColumnName());
        valsPopulated = true;
      }
    }

    // At least one column is required, so a row with nothing to insert raises InvalidOperException
    // instead of producing empty column lists.
    if (!valsPopulated) {
      throw new InvalidOperException(CSMessageBundle.class,
                                     "26018",
                                     new Object[]{entityDef.getName()});
    }

    insertStatement.append(") VALUES (");
    insertStatement.append(valuesClause);
    insertStatement.append(")");
    // Retrieve arrays are accepted but no RETURNING clause is generated; values to retrieve must
    // come from a refresh query.
    if (keysToRetrieve != null && keysToRetrieve.length > 0)
      if (Diagnostic.isOn())
        Diagnostic.println("Warning: BaseSQLBuilder does not support RETURNING (key-cols) clause....");
    if (attrsToRetrieve != null && attrsToRetrieve.length != 0)
      if (Diagnostic.isOn())
        Diagnostic.println("Warning: BaseSQLBuilder does not support RETURNING (cols) clause....");
    return insertStatement;
  }

  /**
   * Bind the insert statement.
   *  @param dmlAttrs     must be in the order they appear in the Entity Def
   *  @param resultsToRetrieve is ignored by the base implementation
   *  @return         the next bind position
   */
  public int bindInsertStatement(EntityImpl entity,
                                 PreparedStatement ps,
                                 AttributeDefImpl[] dmlAttrs,
                                 AttributeDefImpl[] resultsToRetrieve,
                                 AttributeDefImpl[] returningKeyAttrs,
                                 HashMap outBindCols,
                                 boolean batchable) throws SQLException {
    // JDBC parameters are 1-based; the returned value is the next free position, for example 3
    // after two binds.
    int pos = 1;
    Object attrObj = null;
    EntityDefImpl entityDef = entity.getEntityDef();
    //  get parent entity's txn  
    DBTransactionImpl trans = entity.getDBTransactionImpl();
    boolean bDoUpdateChangedOnly = entityDef.isUpdateChangedColumns();

    for (int i = 0; i < dmlAttrs.length; i++) {
      AttributeDefImpl ad = dmlAttrs[i];
      if (ad.getAttributeKind() != 0){
        continue;
      }

      if (ad.getColumnName().equals(ORACLE_ROWID_COLUMN))
        continue; // cannot insert ROWID value

      boolean isChanged; 
      if( bDoUpdateChangedOnly )
        isChanged =   entity.isAttributeChanged(ad.getIndex());
      else
        isChanged = entity.isAttributePopulated(ad.getIndex());

      if (isChanged) {
        
        attrObj = entity.getAttributeInternal(ad.getIndex());

        if (Diagnostic.isOn()) {
        }

        // A value that is null, or that converts to null, is bound with setNull using the
        // attribute's SQL type, so the placeholder count stays the same.
        if (attrObj != null) {
          attrObj = ad.convertToStorage(attrObj, trans);
        }
        if (attrObj instanceof SQLValueImpl)
          continue;

        if (attrObj != null) {
          if (Diagnostic.isOn()) {
            Diagnostic.println("Insert binding param " + pos + ": " + attrObj);
          }
          // Tracing records the bind before it is applied.
          if( JDBCInteract.mDoTrace )
            JDBCInteract.setObject( ps,  pos,  attrObj, ad );
          ps.setObject(pos++, attrObj);
        } else {
          int attrsqltype = ad.getSQLType();
          if (Diagnostic.isOn()) {
            Diagnostic.println("Insert binding null of type " +
                               attrsqltype + " for " + pos);
          }
          if( JDBCInteract.mDoTrace )
            JDBCInteract.setNull( ps,  pos,  attrsqltype, ad );
          ps.setNull(pos++, attrsqltype);
        }

      }

    }
    return pos;
  }

  /**
    * Generate the UPDATE statement.
    * Child classes desiring custom update statements should redefine this method
    * @param attribs     attribute definitions
    * @return the statement, or null if there is nothing to update
   */
  public StringBuffer buildUpdateStatement(EntityImpl entity,
                                           AttributeDefImpl[] attribs,
                                           AttributeDefImpl[] keysToRetrieve,
                                           AttributeDefImpl[] resultsToRetrieve,
                                           boolean batchable) {

    EntityDefImpl entityDef = entity.getEntityDef();
    String dbTableName = entityDef.mSource;

    if (attribs.length == 0)
      return null;

    if (dbTableName == null)
      return null;

    String aliasName = entityDef.getAliasName();
    AttributeDefImpl pk[] = entityDef.mPrimaryKeys;
    boolean doOptimLocking =
      (entity.getDBTransactionImpl().getLockingMode() == 3);
    StringBuffer updateClause = new StringBuffer(100);
    boolean valsPopulated = false;
    // Under optimistic locking the SET list holds only changed columns, even when
    // isUpdateChangedColumns() is off.
    boolean bDoUpdateChangedOnly = (doOptimLocking || entityDef.isUpdateChangedColumns());

    updateClause.append("UPDATE ").append(dbTableName);
    // The table alias is added only when the builder reports alias support.
    if (getSupportsAliasInUpdateStatements()) {
      updateClause.append(' ').append(aliasName);
    }
    updateClause.append(" SET ");

    for (int i = 0; i < attribs.length; i++) {
      AttributeDefImpl ad = attribs[i];
      if (ad.getAttributeKind() != 0)
        continue;

      if (ad.getColumnName().equals(ORACLE_ROWID_COLUMN))
        continue; // never update ROWID column

      boolean isChanged; 
      if( bDoUpdateChangedOnly )
        isChanged = entity.isAttributeChanged(ad.getIndex());
      else
        isChanged = entity.isAttributePopulated(ad.getIndex());

      if (isChanged) {
        if (valsPopulated)
          updateClause.append(",");
        else
          valsPopulated = true;

        // Example: changed SAL and COMM give "UPDATE EMP E SET SAL=?,COMM=?" before the WHERE
        // clause.
        updateClause.append(ad.getColumnName()).append("=").append(getDMLParam(entity, ad));
      }
    }

    // With nothing to set, null is returned and doEntityDML skips the statement.
    if (!valsPopulated)
      return null;

    entity.buildWhereClause(updateClause,
                            pk,
                            getROWID(entity));

    // The optimistic terms are appended after the key WHERE clause, since each term starts with "
    // AND ".
    if (doOptimLocking)
      buildOptUpdateWhereClause(entity, updateClause, attribs);

    return updateClause;
  }


  /**
   * Bind the update statement.
   * @param dmlAttrs    attribute definitions
   * @return            the next bind position
   */
  public int bindUpdateStatement(EntityImpl entity,
                                 PreparedStatement ps,
                                 AttributeDefImpl[] dmlAttrs,
                                 AttributeDefImpl[] resultsToRetrieve,
                                 AttributeDefImpl[] returningKeyAttrs,
                                 HashMap outBindCols,
                                 boolean batchable) throws SQLException {
    int pos = 1;

    EntityDefImpl entityDef = entity.getEntityDef();
    //  get parent entity's txn  
    DBTransactionImpl trans = entity.getDBTransactionImpl();
    
    // The bound columns must be the same, in the same order, as the SET list of
    // buildUpdateStatement, and the WHERE binds must follow them.
    boolean bDoUpdateChangedOnly = (trans.getLockingMode() == 3 || entityDef.isUpdateChangedColumns());
    for (int i = 0; i < dmlAttrs.length; i++) {
      AttributeDefImpl ad = dmlAttrs[i];
      if (ad.getAttributeKind() != 0)
        continue;

      if (ad.getColumnName().equals(ORACLE_ROWID_COLUMN))
        continue;

      boolean isChanged; 
      if( bDoUpdateChangedOnly )
        isChanged = entity.isAttributeChanged(ad.getIndex());
      else
        isChanged = entity.isAttributePopulated(ad.getIndex());
      if (isChanged) {
        Object attrData = entity.getAttributeInternal(ad.getIndex());
        if(attrData != null) attrData = ad.convertToStorage(attrData, trans);
        if (attrData instanceof SQLValueImpl)
          continue;

        if (attrData != null) {
          if (Diagnostic.isOn())
            Diagnostic.println("Update binding param " + pos + ": " + attrData);
          if( JDBCInteract.mDoTrace )
            JDBCInteract.setObject(ps,pos,attrData, ad );
          ps.setObject(pos++, attrData);
        } else {
          int attrsqltype = ad.getSQLType();
          if (Diagnostic.isOn())
            Diagnostic.println("Update binding null of type " + attrsqltype + " for " + pos);
          if( JDBCInteract.mDoTrace )
            JDBCInteract.setNull(ps, pos,  attrsqltype, ad );
          ps.setNull(pos++, attrsqltype);
        }
      }



    }


    // Key values are bound after all SET values because the WHERE clause follows the SET list in
    // the text.
    pos = bindWhereClause(entity, ps, getROWID(entity), pos);
    if (trans.getLockingMode() == 3)
      pos = bindOptUpdateWhereClause(entity, ps, pos);


    return pos;
  }

  /**
   * Bind the delete statement.  Only the bind variables which were
   * part of the generated DELETE string (e.g. primary keys).
   *
   * @return the next bind position
   */
  public int bindDeleteStatement(EntityImpl entity,
                                 PreparedStatement ps) throws SQLException {
    int offset = 1;

    //  get parent entity's txn  
    DBTransactionImpl trans = entity.getDBTransactionImpl();
    boolean doOptimLocking = trans.getLockingMode() == 3;

    // Keys are bound first, then the optimistic-lock values, matching the order in which the WHERE
    // text is built.
    offset = bindWhereClause(entity, ps, null, offset);

    if (doOptimLocking)
      offset = bindOptUpdateWhereClause(entity, ps, offset);
    return offset;
  }

  /**
   * bind a param 
   * takes the value of the param and a few other setup things
   * @param jdbcType       JDBC Type of the column this data is going on
   * @param data           Data to bind
   * @param trans          DBTransaction implementation object
   * @param ps             prepared statement to bind to
   * @param ad             attribute def for metadata
   * @param pos            where we are in the world
   * @param doStatus       if true, null values are not bound
   * @returns              newpos
   */
  protected int bindParamValue(int jdbcType,
                               Object data,
                               DBTransactionImpl trans,
                               PreparedStatement ps,
                               AttributeDefImpl ad,
                               int pos,
                               boolean doStatus) throws SQLException {
    // NullValue counts as null. A value that converts to null also ends up on the null path below.
    if (data != null && !(data instanceof NullValue)) {
      if (ad != null)
        data = ad.convertToStorage(data, trans);

      if (data != null) {
        if (Diagnostic.isOn())
          Diagnostic.println("Binding param " + pos + ": " + data);
        if( JDBCInteract.mDoTrace )
        {
          JDBCInteract.setObject(ps,pos,data, ad );
        }
        ps.setObject(pos++, data);
        return pos;
      }

    }

    // With doStatus true a null is not bound and the position does not advance, for WHERE text
    // that uses "IS NULL" with no placeholder.
    if (!doStatus) {
      int attrsqltype = 0;

      if (ad != null)
        attrsqltype = ad.getSQLType();

      // The SQL type for a null comes from the attribute first, then from the NullValue, and
      // finally falls back to VARCHAR.
      if (attrsqltype == 0)
        if (data instanceof NullValue)
          attrsqltype = ((NullValue) data).getSQLTypeId();
        else
          // unknown type: bind as a string
          attrsqltype = java.sql.Types.VARCHAR;

      if (Diagnostic.isOn())
        Diagnostic.println("Binding null of type " + attrsqltype + " for " + pos);
      if( JDBCInteract.mDoTrace )
      {
        JDBCInteract.setNull( ps, pos,  attrsqltype, ad );
      }
      ps.setNull(pos++, attrsqltype);
    }
    return pos;
  }

  /*
   * Bind a where clause attribute, using its original value if there is one.
   */
  protected int bindWhereAttrValue(EntityImpl entity,
                                   DBTransactionImpl trans,
                                   PreparedStatement ps,
                                   AttributeDefImpl ad,
                                   int pos,
                                   boolean doStatus) throws SQLException {
    int ndx = ad.getIndex();
    // The original value is used when one exists, so the WHERE clause matches the row as it was
    // read rather than pending changes.
    Object data = entity.mOrigData.isPopulated(ndx) ?
                  entity.mOrigData.get(ndx) :
                  entity.mData.get(ndx);

    int attrsqltype = ad.getSQLType();
    // When doStatus is true, null values are skipped without a placeholder. This pairs with the "
    // IS NULL" text that buildOptUpdateWhereClause emits for nulls.
    if (data != null && !(data instanceof NullValue)) {
      Object outData = data;

      outData = ad.convertToStorage(outData, trans);

      if (outData != null) {
        if( JDBCInteract.mDoTrace )
        {
          JDBCInteract.setObject(ps,pos,outData,ad);
        }
        ps.setObject(pos++, outData);
      } else if (!doStatus)
        ps.setNull(pos++, attrsqltype);
    } else if (!doStatus) {
      if( JDBCInteract.mDoTrace )
      {
        JDBCInteract.setNull(ps,pos,attrsqltype,ad);
      }
      ps.setNull(pos++, attrsqltype);
    }
    return pos;
  }

  /**
   * Bind the primary key values of the WHERE clause.
   */
  public int bindWhereClause(EntityImpl entity,
                             PreparedStatement ps,
                             Object rowData,
                             int pos) throws SQLException {
    // Binds the entity definition's primary keys in their definition order, the same order
    // buildWhereClause writes them.
    return entity.bindWhereClause(ps, entity.getEntityDef().getPrimaryKeys(), rowData, pos);
  }

  /**
   * Bind the given key attribute values of the WHERE clause.
   */
  public int bindWhereClause(EntityImpl entity,
                             PreparedStatement ps,
                             AttributeDefImpl[] pk,
                             Object rowData,
                             int pos) throws SQLException {
    DBTransactionImpl trans = entity.getDBTransactionImpl();

    // One value per key, in array order; each call returns the next position.
    for (int i = 0; i < pk.length; i++) {
      pos = bindWhereAttrValue(entity, trans, ps, pk[i], pos, false);
    } // for each primary key
    return pos;
  }

  /**
   * Bind the optimistic locking part of the where clause
   * @param pos          Where bind things into the statement
   * @return   The bind col index
   */
  public int bindOptUpdateWhereClause(EntityImpl entity,
                                      PreparedStatement ps,
                                      int pos) throws SQLException {
    EntityDefImpl entityDef = entity.getEntityDef();
    AttributeDefImpl[] primaryKeys = entityDef.getPrimaryKeys();
    DBTransactionImpl trans = entity.getDBTransactionImpl();
    // check if this class specifies an existing column for optim locking:
    AttributeDefImpl optimLockAttrDef = entityDef.getChangeIndicatorColumn();
    // Without a change-indicator column, the original values of all populated non-key attributes
    // are compared. They are visited in definition order, so buildOptUpdateWhereClause must be
    // given the attributes in that same order.
    if (optimLockAttrDef == null) {
      // bind former values for all the populated non-key attributes:
      AttributeDefImpl[] atts = entityDef.getAttributeDefImpls();
      int attrsLen = atts.length;
      for (int attrsIt = 0; attrsIt < attrsLen; attrsIt++) {
        AttributeDefImpl ad = atts[attrsIt];
        if (ad.isPrimaryKey())
          continue;
        if (!entity.isAttributePopulated(ad.getIndex()))
          continue;

         // doStatus is true, so null originals are not bound, matching their " IS NULL" text.
         pos = bindWhereAttrValue(entity, trans, ps, ad, pos, true);
      }
    }
    else {
      // The change-indicator attribute must be populated; otherwise InvalidOperException is
      // raised. It is bound even when null because its text is always "=?".
      if (!entity.isAttributePopulated(optimLockAttrDef.getIndex()))
        throw new InvalidOperException(CSMessageBundle.class,
                                       "26047",
                                       new Object[]{entityDef.getName(),
                                       entity.getPrimaryKey()});

      pos = bindWhereAttrValue(entity, trans, ps, optimLockAttrDef, pos, false);
    }
    return pos;
  }

  // Get the vendor-specific ROWID expression (used in statement-building)
  protected Object getROWID(EntityImpl entity) {
    // The base builder has no ROWID, so WHERE clauses are built from keys only.
    return null;
  }

  /**
   * Builds the WHERE clause for statement
   */

  public void buildWhereClause(EntityImpl entity,
                               StringBuffer whereClause,
                               AttributeDefImpl[] pk,
                               Object rowData) {
    boolean populated = false;
    whereClause.append(" WHERE ");
    // You can choose to bind the RowID as part of your where clause
    if (rowData != null) {
      whereClause.append(ORACLE_ROWID_COLUMN).append("=?");
      populated = true;
    }
    for (int i = 0; i < pk.length; i++) {
      if (populated)
        whereClause.append(" AND ");
      {
        // Every key attribute must be populated; otherwise JboException is raised before any SQL
        // is run.
        if (!entity.isAttributePopulated(pk[i].getIndex())) {
          throw new JboException("Key attribute \"" + entity.getEntityDef().getName() + "." +
                                 pk[i].getName() + "\" not populated");
        }
        whereClause.append(pk[i].getColumnName());
        // Example: keys DEPTNO, EMPNO give " WHERE DEPTNO=? AND EMPNO=?".
        whereClause.append("=?");
      }
      populated = true;
    } // for each primary key
  }

  /**
   * append the part of the optim locking where clause indicating
   * that the user hasn't changed any persistent attribute
   * @param aWhereClause  StringBuffer to compose parts of WHERE clause
   * @param pk       attributeDefs to check
   */

  public void buildOptUpdateWhereClause(EntityImpl entity,
                                        StringBuffer aWhereClause,
                                        AttributeDefImpl[] pk) {


    EntityDefImpl entityDef = entity.getEntityDef();

    // check if this class specifies an existing column for optim locking:
    AttributeDefImpl optimLockAttrDef = entityDef.getChangeIndicatorColumn();

    // Every term begins with " AND ", so this must follow a WHERE clause that already has a
    // condition.
    if (optimLockAttrDef == null) {
      // compare former values for all the populated non-key attributes:
      for (int attrsIt = 0; attrsIt < pk.length; attrsIt++) {
        AttributeDefImpl ad = pk[attrsIt];

        if (ad.isPrimaryKey())
          continue;
        if (!entity.isAttributePopulated(ad.getIndex()))
          continue;

        int ndx = ad.getIndex();
        // The same original-or-current choice as bindWhereAttrValue, so the text and the binds
        // agree on which values are null.
        Object data = entity.mOrigData.isPopulated(ndx) ?
                      entity.mOrigData.get(ndx) :
                      entity.mData.get(ndx);

        aWhereClause.append(" AND ").append(ad.getColumnName());

        // Null originals become " IS NULL" with no placeholder; example: SAL=100 and COMM null
        // give " AND SAL=? AND COMM IS NULL".
        if ((data != null) && !(data instanceof NullValue))
          aWhereClause.append("=?");
        else
          aWhereClause.append(" IS NULL");
      }
    }
    else {
      if (!entity.isAttributePopulated(optimLockAttrDef.getIndex()))
        throw new InvalidOperException(CSMessageBundle.class,
                                       "26047",
                                       new Object[]{entityDef.getName(),
                                       entity.getPrimaryKey()});

      aWhereClause.append(" AND ").append(optimLockAttrDef.getColumnName()).append("=?");
    }


  }

  /**
   * Generate the DELETE statement.
   * Child classes desiring custom DELETE statements should redefine this method
   * @param entity The entity to delete
   */
  public StringBuffer buildDeleteStatement(EntityImpl entity){
    EntityDefImpl entityDef = entity.getEntityDef();
    String dbTableName = entityDef.mSource;

    if (dbTableName == null)
      return null;

    AttributeDefImpl pk[] = entityDef.mPrimaryKeys;
    StringBuffer deleteStatement = new StringBuffer(100);
    deleteStatement.append("DELETE FROM ").append(dbTableName);
    // Delete uses only the key (and ROWID, if any) in its WHERE clause.
    entity.buildWhereClause(deleteStatement,
                            pk,
                            getROWID(entity)
    );
    return deleteStatement;
  }

  /**
   * Append the column list of the given attributes to the statement
   *
   * @param selectStatement buffer the column list is appended to
   * @param attrs   attribute definitions
   * @param src table name
   */
  public static void baseBuildSelectList(StringBuffer selectStatement,
                                         AttributeDef[] attrs,
                                         String src) {

    boolean listed = false;
    for (int i = 0; i < attrs.length; i++)
    {
      // Only kind 0 and 1 attributes are listed, in attribute order; that order fixes the JDBC
      // column positions used when reading results.
      if ((attrs[i].getAttributeKind() != 0) &&
          (attrs[i].getAttributeKind() != 1))
        continue; // select only what we need!!
      if (listed)
        selectStatement.append(", ");
      selectStatement.append(attrs[i].getColumnName());
      listed = true;
    }
  }

  public void buildSelectList(StringBuffer selectStatement,
                              AttributeDef[] attrs,
                              String src) {
    baseBuildSelectList(selectStatement, attrs, src);
  }

  /** Build the select string
   *  @param src table name
   *  @param attrs Attribute definitions
   *  @param newSelect if true, an INTO clause with binds is added
   */
  public void buildSelectString(DBTransactionImpl dbTxn,
                                StringBuffer selectStatement,
                                String src,
                                String aliasName,
                                AttributeDefImpl[] attrs,
                                boolean newSelect,
                                int maxWhereClauses){
    // The transaction, alias and where-clause count are not used by this base version.
    buildSelectString(selectStatement, src, attrs, newSelect);
  }

  protected void buildSelectString(StringBuffer selectStatement,
                                   String src,
                                   AttributeDefImpl[] attrs,
                                   boolean newSelect) {

    selectStatement.append("SELECT ");
    buildSelectList(selectStatement, attrs, src);

    // With newSelect, one "?" per listed column is added as an INTO target, counted with the same
    // kind rule as the select list.
    if (newSelect) {
      selectStatement.append(" INTO ");

      for (int i = 0; i < attrs.length; i++) {
        if ((attrs[i].getAttributeKind() != 0) &&
            (attrs[i].getAttributeKind() != 1))
          continue; // select only what we need!!
        if (i > 0)
          selectStatement.append(", ");
        selectStatement.append("?");
      }
    }

    selectStatement.append(" FROM ").append(src);

    if (Diagnostic.isOn())
      Diagnostic.println("Built select: '" + selectStatement.toString() + "'");
  }

  /**
   * @param aTableName "Raw" name (not NLS mapped)
   */
  public Vector getConstraints(Connection cn,
                               String schemaOwner,
                               String catalogPattern,
                               String aTableName) throws SQLException {
    return JboEnvUtil.convertArrayListToVector(getConstraintsList(cn, schemaOwner, catalogPattern,
                                                               aTableName));
  }

  public ArrayList getConstraintsList(Connection cn,
                                      String schemaOwner,
                                      String catalogPattern,
                                      String tableName) throws SQLException {
    // tableName may be qualified as schema.table
    String schemaName = null;
    String aTableName = null;
    int i = 0;
    // The name is split at the first '.'; example: "HR.EMP" gives schema HR and table EMP. An
    // unqualified name uses schemaOwner.
    if ((i = tableName.indexOf(".")) == -1) {
      schemaName = schemaOwner;
      aTableName = tableName;
    } else {
      schemaName = tableName.substring(0, i);
      aTableName = tableName.substring(i + 1);
    }

    DatabaseMetaData dma = cn.getMetaData();
    ResultSet pkrs = null;
    ArrayList constraints = new ArrayList();
    try {
      // PK
      pkrs = dma.getPrimaryKeys(
                                catalogPattern,
                                schemaName,
                                aTableName);
      while (pkrs.next()) {
        Object[] consRow = new Object[14];
        // JDBC getPrimaryKeys columns: 2 TABLE_SCHEM, 3 TABLE_NAME, 4 COLUMN_NAME, 5 KEY_SEQ, 6
        // PK_NAME. Slot 2 marks the row as "P".
        consRow[0] = (pkrs.getString(2) != null ? pkrs.getString(2).trim() : "");
        consRow[3] = (pkrs.getString(3).trim());
        consRow[10] = pkrs.getString(4).trim();
        consRow[11] = new Integer(pkrs.getInt(5));
        consRow[1] = (pkrs.getString(6) != null ? pkrs.getString(6).trim() : "");
        consRow[2] = ("P");
        consRow[4] = ("");
        consRow[5] = new Integer(0);
        consRow[6] = new Integer(1);
        consRow[7] = new Integer(2);
        consRow[8] = new Integer(0);
        consRow[9] = new Integer(1);
        consRow[12] = "";
        consRow[13] = "";
        constraints.add(consRow);
        dumpConstraint(consRow);
        if (Diagnostic.isOn()) {
        }
      }
      pkrs.close();

      // FK
      pkrs = dma.getImportedKeys(catalogPattern,
                                 schemaName, aTableName);
      while (pkrs.next()) {
        Object[] consRow = new Object[14];

        // JDBC getImportedKeys columns: 2 PKTABLE_SCHEM, 6 FKTABLE_SCHEM, 7 FKTABLE_NAME, 8
        // FKCOLUMN_NAME, 9 KEY_SEQ, 11 DELETE_RULE, 12 FK_NAME, 13 PK_NAME, 14 DEFERRABILITY.
        consRow[0] = (pkrs.getString(2) != null ? pkrs.getString(2) : "");
        consRow[13] = (pkrs.getString(6) != null ? pkrs.getString(6) : "");
        consRow[3] = pkrs.getString(7);
        consRow[10] = pkrs.getString(8);
        consRow[11] = new Integer(pkrs.getInt(9));

        // delete rule
        i = pkrs.getInt(11);
        int rule = 0;
        // DELETE_RULE 0 is JDBC importedKeyCascade; only a cascade rule sets slot 5 to 1.
        if (i == 0) {
          rule = 1;
        }
        consRow[5] = new Integer(rule);
        consRow[1] = (pkrs.getString(12));
        consRow[12] = (pkrs.getString(13));

        // deferrability
        int deferrability = pkrs.getInt(14);
        int rule3 = 0;
        int rule2 = 2;
        // Deferrability 7 is importedKeyNotDeferrable and 5 is importedKeyInitiallyDeferred. Slot
        // 7 is 2 only when not deferrable, and slot 8 is 1 only when initially deferred.
        if (deferrability != 7) {
          rule2 = 0;
        }
        if (deferrability == 5) {
          rule3 = 1;
        }

        consRow[2] = ("R");
        consRow[4] = null;
        consRow[6] = new Integer(1);
        consRow[7] = new Integer(rule2);
        consRow[8] = new Integer(rule3);
        consRow[9] = new Integer(1);

        constraints.add(consRow);
        dumpConstraint(consRow);

        if (Diagnostic.isOn()) {
        }
      }
      pkrs.close();
    } catch (SQLException sqe) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("SQL-92 Metadata query failed: trying getBestRowIdentifier ...");
        Diagnostic.println(sqe.getMessage());
      }
      try {
        // If the standard metadata queries throw, best-row-identifier columns are used as
        // primary-key rows instead, with no catalog or schema filter and nullable columns
        // excluded.
        pkrs = dma.getBestRowIdentifier((String) null,
                                        (String) null,
                                        aTableName,
                                        DatabaseMetaData.bestRowTemporary,
                                        false); //false == nullable

        while (pkrs.next()) {
          Object[] consRow = new Object[14];

          consRow[11] = new Integer(pkrs.getInt(1));
          consRow[10] = pkrs.getString(2);
          consRow[0] = schemaName;
          consRow[3] = aTableName;
          // The constraint name is built from the table name and the value read into slot 11; for
          // example, table EMP and value 1 give "EMPpk1".
          consRow[1] = aTableName + "pk" + consRow[11];
          consRow[2] = "P";
          consRow[4] = ("");
          consRow[5] = new Integer(0);
          consRow[6] = new Integer(1);
          consRow[7] = new Integer(2);
          consRow[8] = new Integer(0);
          consRow[9] = new Integer(1);
          consRow[12] = "";
          consRow[13] = "";
          constraints.add(consRow);
          dumpConstraint(consRow);
          if (Diagnostic.isOn()) {
          }
        }
        pkrs.close();
      } catch (SQLException sqe2) {
        // If the fallback also fails, the constraints collected so far are returned without an
        // exception.
        try {
          if (pkrs != null) {
            pkrs.close();
          }
        } catch (SQLException ignore) {
        }
      }
    }
    if (Diagnostic.isOn()) {
      Diagnostic.println("SQL-92: found " + constraints.size() + " constraints for table: '" + aTableName +
                         "'");
    }
    return constraints;
  }


  /**
   * returns base table that the viewName has for catalog.
   * <p>This implementation returns the view name itself.
   */
  public String getBaseTable(Connection cn, String catalog,
                             String viewName) throws SQLException {
    // The base builder treats every view as its own base table.
    return viewName;
  }

  /** Data sources are not supported by this builder; always throws. */
  public DataSource lookupDataSource(String dataSourceLocation,
                                     String dataSourceUserName,
                                     String dataSourcePassword,
                                     String propsString) throws JboException {
    // Data-source lookup always throws, with the properties string as the message argument.
    throw new JboException(CommonMessageBundle.class,
                           "33006",
                           new Object[]{propsString});
  }

  /** Return true if this java.sql.DataSource uses the JTA technology */
  public boolean isDataSourceJTABased(javax.sql.DataSource ds) {
    return false;
  }

  public boolean supportsReturningClause() {
    return false;
  }
  public  boolean supportsRowNumQuery() {
    return false;
  }

  protected boolean capabilityCanReuseLockStatements() {
    return true;
  }

  protected String getSqlVariantLockTrailer() {
    // null means no lock trailer is added.
    return null;
  }

  protected boolean getSupportsAliasInUpdateStatements() {
    return true;
  }

  protected static void dumpConstraint(Object[] consrow) {
    if (true)
      return;
    {

      int i = 0;
      StringBuffer sb = new StringBuffer(100);
      for (i = 0; i < 5; i++) {
        String rowval = "X";
        if (consrow[i] != null) {
          rowval = consrow[i].toString();
        }
        sb.append(i + "-" + rowval + " ");
      }
      sb.setLength(0);
      for (i = 5; i < consrow.length; i++) {
        String rowval = "X";
        if (consrow[i] != null) {
          rowval = consrow[i].toString();
        }
        sb.append(i + "-" + rowval + " ");
      }
    }
  }

  // ************ The ViewCriteria support! ****************

  public ViewCriteriaAdapter getViewCriteriaAdapter() {
    return this;
  }

  protected Object convertValueToWhereFragment(AttributeDef ad,
                                               String value) {
    return convertValueToWhereFragment(null, ad, value);
  }

  protected Object convertValueToWhereFragment(ViewObject vo,
                                               ViewCriteria vc,
                                               AttributeDef ad,
                                               String value) {
    // The view object and criteria are not passed on.
    return convertValueToWhereFragment(null, ad, value);
  }

  public String getViewCriteriaClause(ViewObject vo,
                                      ViewCriteria vc) {
    return super.getCriteriaClause(vo.getAttributeDefs(), vc);
  }

  protected String getFormattedRHSCompareFragment(AttributeDef ad,
                                                  int varType,
                                                  String compareFrag) {
    return getFormattedRHSCompareFragment(null, null, ad, varType, compareFrag);
  }

  protected String getFormattedRHSCompareFragment(ViewCriteria vc,
                                                  AttributeDef ad,
                                                  int varType,
                                                  String compareFrag) {
    return getFormattedRHSCompareFragment(vc.getViewObject(), vc, ad, varType,
                                          compareFrag);
  }

  protected Object formatAttributeValue(ViewCriteria vc,
                                        AttributeDef ad,
                                        String compareFrag) {
    Object retval = compareFrag;
    // convert framework format to db format
    try {
      // Any failure here, including a missing view object, session or format, returns the input
      // text unchanged.
      AttributeDefImpl adi = (AttributeDefImpl) ad;
      LocaleContext ctx =
          vc.getViewObject().getApplicationModule().getSession().getLocaleContext();

      retval = adi.parseFormattedAttribute(compareFrag, ctx);
      // Only character columns with format information are re-formatted with the default format
      // string; others keep the parsed value.
      if (adi.hasFormatInformation(ctx) && JboTypeMap.isCharType(adi.getSQLType())) {
        Formatter formatter = adi.getFormatter(ctx);
        retval = formatter.format(formatter.getDefaultFormatString(), retval);
      }

    } catch (Exception ignore) {
    }
    return retval;
  }

  // numeric values are used as is, others are quoted
  protected String getFormattedRHSCompareFragment(ViewObject vo,
                                                  ViewCriteria vc,
                                                  AttributeDef ad,
                                                  int varType,
                                                  String compareFrag) {

    // Numeric values are used as is; anything else becomes a quoted literal; example: O'Brien
    // becomes 'O''Brien'.
    if (isNumericType(varType))
      return compareFrag;
    else
      return new StringBuffer(QOTSTR).append(quoteLiteralChars(compareFrag)).append(QOT).toString();
  }

  // doubles embedded quote characters so the value stays a single SQL literal
  private static String quoteLiteralChars(String value) {
    // A string with no quote character is returned unchanged without copying.
    if (value == null || value.indexOf(QOT) < 0)
      return value;
    StringBuffer sb = new StringBuffer(value.length() + 8);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == QOT)
        sb.append(QOT);
      sb.append(c);
    }
    return sb.toString();
  }

  protected String getFormattedLHSCompareFragment(AttributeDef ad,
                                                  int varType,
                                                  String colName,
                                                  Object valToPass) {
    return colName;
  }

  protected final String getFormattedLHSCompareFragment(ViewCriteria vc,
                                                        AttributeDef ad,
                                                        int varType,
                                                        String colName,
                                                        Object valToPass) {
    // Subclasses change the left-hand side by overriding the six-argument form; this overload is
    // final and always delegates to it.
    return getFormattedLHSCompareFragment(vc.getViewObject(), vc, ad, varType, colName,
                                          valToPass);
  }

  protected String getFormattedLHSCompareFragment(ViewObject vo,
                                                  ViewCriteria vc,
                                                  AttributeDef ad,
                                                  int varType,
                                                  String colName,
                                                  Object valToPass) {
    return colName;
  }

  protected String getColumnNameWithFormatForQuery(String columnName, AttributeDef ad, int varType) {
    return getFormattedLHSCompareFragment(ad, varType, columnName, null);
  }

  /**
   * Returns current database time.
   *
   */
  public Timestamp getCurrentDbTime( Connection cn)
  {
     Statement s = null;
     ResultSet rs = null;
     Timestamp timestamp = null;  //  returned timestamp
     String dbTimeQuery = getDbTimeQuery();
     // A missing or empty time query returns null without touching the connection.
     if( dbTimeQuery == null || dbTimeQuery.length() == 0)
        return null;        
     if (Diagnostic.isOn()) {
     }
     try 
     {
        s = cn.createStatement();
        rs = s.executeQuery(dbTimeQuery); 
        if( rs.next() )
           timestamp = rs.getTimestamp(1);
        else
        {
             // An empty result is reported as SQLStmtException. Because that is not a
             // SQLException, the catch below does not wrap it again; the finally block still
             // closes everything.
             throw new SQLStmtException( CommonMessageBundle.class,
                                  "33020",
                                  dbTimeQuery, null );
        }
     }
     catch( SQLException sqe )
     {
       if (Diagnostic.isOn()) {
         Diagnostic.println("**getCurrentDbTime** failed, sqlStmt="+dbTimeQuery);
         Diagnostic.printStackTrace(sqe);
       }
       SQLStmtException jboExep = new SQLStmtException( CommonMessageBundle.class,
                                       "33020",
                                       dbTimeQuery, sqe );
       jboExep.addToDetails( sqe );
       throw jboExep;
     }
     finally 
     {
         if( rs != null )
         {
             try             
             {
                 rs.close();
             }
             catch( SQLException sqe2 )
             {
             }
             rs = null;
         }
         if( s != null )
         {
             try             
             {
                 s.close();
                 if (JDBCInteract.mDoTrace) {
                   JDBCInteract.closeStmt( s );
                 }
             }
             catch( SQLException sqe2 )
             {
             }
             s = null;
         }
     }
     return timestamp;
  }   //  getCurrentDbTime()
  

  /**
   * Re-selects the refresh-on-insert or refresh-on-update attributes.
   * @param attrsToRetrieve attrs to retrieve
   * @param keysToRetrieve key attrs to retrieve
   */
  public void doRefreshSQL(EntityImpl entity,
                           int operation,
                           AttributeDefImpl[] attrsToRetrieve,
                           AttributeDefImpl[] keysToRetrieve) {
    if (Diagnostic.isOn())
      Diagnostic.println("BaseSQLBuilder.doRefreshSQL, Executing Select for Refresh-on-insert or update attributes");
    PreparedStatement selectPS = null;
    EntityDefImpl entityDef = entity.getEntityDef();
    EntityCache cache = entity.getEntityCache();
    //  get parent entity's txn  
    DBTransactionImpl trans = entity.getDBTransactionImpl();
    // attrsToRetrieve must be non-null; its order fixes both the column positions read below and
    // the order of the refresh select list.
    int numAttrs = attrsToRetrieve.length;
    StringBuffer selectStatement = new StringBuffer(200);

    AttributeDefImpl[] whereDefs = entity.buildRefreshSQL(selectStatement,
                                                          operation,
                                                          attrsToRetrieve,
                                                          keysToRetrieve,
                                                          false);

    if (Diagnostic.isOn())
      Diagnostic.println("Executing Refresh SQL..." + selectStatement);
    // Create and prepare the select query
    selectPS = cache.createRefreshPreparedStatement(selectStatement.toString());
    ResultSet results = null;
    try {
      // The WHERE binds follow the attributes returned by buildRefreshSQL, not the primary keys,
      // starting at position 1.
      bindWhereClause(entity, selectPS, whereDefs, null, 1);
      if (Diagnostic.isOn()) {
      }

      results = selectPS.executeQuery();
      if (JDBCInteract.mDoTrace)
        JDBCInteract.executeQuery(selectPS);
      // Exactly one row is required: none raises RowNotFoundException, more than one raises
      // TooManyObjectsException.
      if (!results.next())
        throw new RowNotFoundException(CSMessageBundle.class,
                                       "28203",
                                       new Object[]{entityDef.getName(), entity.getPrimaryKey()
            });

      SparseArray fetchedVals = new SparseArray(numAttrs);

      int jdbcPos = 1; // JDBC column position for results:
      for (int idx = 0; idx < numAttrs; idx++) {
        fetchedVals.set(idx, attrsToRetrieve[idx].loadFromResultSet(results,
                                                                    jdbcPos++, // Increment to read next field
                                                                    trans));

      }

      if (results.next())
        throw new TooManyObjectsException(entityDef.getFullName(),
                                          entity.getPrimaryKey());
      // Values are applied only after the single-row check, so a failed refresh leaves the entity
      // untouched.
      for (int idx = 0; idx < numAttrs; idx++) {
        entity.populateAttribute(attrsToRetrieve[idx].getIndex(),fetchedVals.get(idx));
      }
      // notify change listeners of the refreshed attributes
      int pos = 0;
      int []outidx = new int[numAttrs];
      Object []outvals = new Object[numAttrs];
      for (int idx = 0; idx < numAttrs; idx++){
        int ndx = attrsToRetrieve[idx].getIndex();
        outidx[pos] = ndx;
        // The old values reported to listeners are taken from mOrigData.
        outvals[pos++] = entity.mOrigData.get(ndx);
      }
      entity.notifyAttributesChanged(outidx, outvals, false);
    } catch (SQLException sqle) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("SQL failure in doRefreshSQL - '" + sqle.getMessage() + "'");
        Diagnostic.println("SQLcode=" + sqle.getErrorCode());
      }
      throw new DMLException(CSMessageBundle.class,
                             entity,
                             entity.getTransPostHandle(),
                             "26080",
                             new Object[] {entityDef.getName()},
                             sqle);
    } catch (Exception e) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("General failure in select : " + e.getMessage());
      }
      if (e instanceof JboException) {
        throw (JboException) e;
      }

      if (Diagnostic.isOn()) {
        Diagnostic.println("EntityImpl.doRefreshSQL failed...");
        Diagnostic.printStackTrace(e);
      }
      throw new DMLException(CSMessageBundle.class,
                             entity,
                             entity.getTransPostHandle(),
                             "26080",
                             new Object[] {entityDef.getName()},
                             e);
    } finally {

      if (results != null) {
        try {
          results.close();
        } catch (SQLException sqle2) {
        }
      }

      if (selectPS != null) {
        try {
          if (Diagnostic.isOn())
            Diagnostic.println("Close prepared statement for refresh SQL");
          // The refresh statement is closed through the transaction rather than returned to the
          // entity cache.
          trans.closeStatement(selectPS,
                               true);
        } catch (Exception ignore) {
        }
      }
    }
  } // end of doRefreshSQL(EntityImpl, int, AttributeDefImpl[], AttributeDefImpl[])

  /**
   *  convert a collection query to a query count.
   *
   * @param rs row set whose view object query is counted
   * @return the count query, or null if no query could be built
   */
  public String getQueryHitCountSQL(RowSet rs) {
    ViewObject vo = rs.getViewObject();
    int nWhereClausesMax = rs.getWhereClauseParams().length;

    String select = ((ViewObjectImpl)vo).buildQuery(nWhereClausesMax, true);

    if (select == null)
      return null;

    StringBuffer selectclause = new StringBuffer(100);
    // The view query is wrapped as a derived table; example: "SELECT count(1) FROM (SELECT ... )
    // ". rs's view object must be a ViewObjectImpl.
    selectclause.append("SELECT count(1) FROM (");
    selectclause.append(select);
    selectclause.append(") ");
    return selectclause.toString();
  } // getQueryHitCountSQL


  /**
   * check for valid connection
   * returns true if connection is alive and well, false otherwise
   * @param cn the connection we're checking out.
   */
  public boolean isConnectionAlive(Connection cn) {
    Statement st = null;
    boolean connectionIsAlive = true;
    try {
      // Liveness is judged only by whether a statement can be created; no query is run.
      st = cn.createStatement();
    } catch (SQLException sqle) {
      connectionIsAlive = false;
    } finally {
      if (st != null) {
        try {
          st.close();
        } catch (SQLException sqle) {
        }
      }
    }
    return connectionIsAlive;
  }  // isConnectionAlive

  public Object convertValueToStorageType(Object val) {
    // Domain values are unwrapped to their data; NullValue and non-domain values are returned
    // unchanged.
    return (
            !(val instanceof NullValue) &&
            val instanceof DomainInterface) ?
           ((DomainInterface) val).getData() :
           val ;
  }

  /*
  |||  Establish JDBC Client Side Security Context; nothing to do here.
  */
  public void jdbcClientSideSecurity(Properties sps,
                                     Hashtable transContext) {
    return;
  }

  //  METHOD  compareFetchedValue
  /*
  |||  Lets the builder decide its own logic for comparing a posted and a fetched value.
  */
  public boolean compareFetchedValue(EntityImpl entity,
                                     AttributeDefImpl attrDef,
                                     Object postedVal,
                                     Object fetchedVal) {
    return EntityImpl.compareAttrVals(postedVal, fetchedVal);
  }


  public void bindParametersForStmt(int paramType,
                                    Object[] params,
                                    PreparedStatement ps) throws SQLException {

    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        // Positions are 1-based. No attribute or transaction is given, so values are bound without
        // conversion, and a null is bound as VARCHAR unless it is a NullValue with its own type.
        bindParamValue(paramType,
                       params[i],
                       (DBTransactionImpl) null,
                       ps,
                       (AttributeDefImpl) null,
                       i + 1,
                       false);
      } // for each param
    }

    return;
  } // bindParametersForStmt()

  public void processException( String userMessageID, Exception originalException,
                                Object[] exceptionParams ) {
    // Always throws; only message "27122" becomes SQLStmtException, with exceptionParams[0] as the
    // statement text. userMessageID must be non-null.
    if( userMessageID.equals( "27122") )
      throw new SQLStmtException( CSMessageBundle.class, "27122",
                                  (String)exceptionParams[0],
                                  originalException);
    else
    {
      throw new JboException( originalException );
    }


  } // processException()
  
  public boolean invalidDatumFactoryUsage( String className, 
                                            int dbType,
                                            Class domainClass)
  {
    // The base builder reports every datum-factory use as invalid.
    return true;  
  }

    /**
     * Returns max table name length supported by database
     * @param cn The JDBC connection
     */
    public int getMaxTableNameLength(Connection cn)
    {
      int maxLength = 0;
      if( cn == null )
        return maxLength;
      try
      {
        DatabaseMetaData dma = cn.getMetaData();
        // JDBC returns 0 when there is no limit or it is unknown. This method also returns 0 for a
        // null connection or a metadata failure.
        maxLength = dma.getMaxTableNameLength();
      }
      catch( SQLException sqe )
      {
      }
      return( maxLength );
    }

    /**
     * Returns true if the Sql Generated for the given connection can have
     * new line characters.
     * @param cn The JDBC connection
     */
    public boolean isNewLineAllowedInSQL( Connection cn )
    {
       return true;
    }

}
