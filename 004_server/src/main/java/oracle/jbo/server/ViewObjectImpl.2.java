package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DMLException;
import oracle.jbo.Row;
import oracle.jbo.RowComparator;
import oracle.jbo.RowMatch;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.SQLStmtException;
import oracle.jbo.SortCriteria;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.EventGroup;
import oracle.jbo.common.InstrumentedEvent;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;

/** This class builds and runs the SQL query of a view object and holds the
 *  settings that the developer can use to customize that query.
 *  @see    oracle.jbo.server.ViewObjectImpl#getDBTransaction
 *  @see    oracle.jbo.server.SQLBuilder
 *  @see    oracle.jbo.server.ViewDefImpl
 *  @see    oracle.jbo.server.ViewRowSetImpl
 *  @see    oracle.jbo.server.ViewRowSetIteratorImpl
 */
public class ViewObjectImpl extends ComponentObjectImpl implements  RowMatchBindValueSupplier, ViewCriteriaManager,
                                                                   ViewObjectDynAttr, WSRowSetIteratorMarshaller,
                                                                   WSRowSetMarshaller, TransactionPostListener,
                                                                   TransactionListener, EntityListener, ViewObject
{
  protected ViewDefImpl mViewDef;

  protected ArrayList mAssocRefs;

  protected String mOptimizerHint;

  protected String mAssocFromClause;

    // user defined query
    protected String mUserDefinedQuery;     // provided by developer

    protected String mOrderBy;

  private RowMatch mRowMatchFromViewCriteria;

  private int mFullSqlMode;

  private ViewLinkAccessorInfo mViewLinkAccessorInfo;

  private boolean mAllWhereFragments;

  private boolean mIsForScan;

  private RowComparator mRowComparator;

  protected void setRowMatchFromViewCriteria(RowMatch match)
  {
      mRowMatchFromViewCriteria = match;
  }
  /**
   * A row must pass both the row match and the view criteria row match. A null match is skipped,
   * so with neither set every row qualifies.
   */
  protected boolean rowQualifies(ViewRowImpl vr)
  {
    RowMatch rm = getRowMatch();
    if (rm != null)
    {
      if (!rm.rowQualifies(vr))
        return false;
    }
    rm = getRowMatchFromViewCriteria();
    if (rm != null)
    {
      return rm.rowQualifies(vr);
    }
    return true;
  }

  /**
   * Returns the order by clause set on this view object.
   */
  public String getOrderByClause()
  {
     return mOrderBy;
  }

  /**
   * Any Order By Columns/Functions/etc. that you would like to be appended to the order by clause of the select query.
   */
   public void addOrderByClause(String orderByClause)
   {
       // A null or blank clause is ignored. Otherwise it is appended to the current one, so
       // "ENAME" plus "SAL DESC" becomes "ENAME, SAL DESC".
       orderByClause = JboNameUtil.fastTrim(orderByClause);
       if (orderByClause == null || orderByClause.length() == 0)
           return;

       if (mOrderBy != null)
       {
           orderByClause = new StringBuffer(mOrderBy).append(", ").append(orderByClause).toString();
       }
       setOrderByClause(orderByClause);
   }

  /**
   * Set a simple order by clause if you wish to sort on simple attribute columns.
   * Otherwise, build your own and pass it to this method.
   */
  public void setOrderByClause(String orderByClause)
  {
     orderByClause = JboNameUtil.fastTrim(orderByClause);
     boolean hasOrderBy = mOrderBy != null && mOrderBy.length() != 0;
     // Null and blank are treated alike, and the query is marked changed only when the clause
     // really differs.
     boolean needsOrderby = orderByClause != null && orderByClause.length() != 0;

     // nothing to do when both the old and the new clause are empty:
     if (!hasOrderBy && !needsOrderby)
     {
           return;
     }
       // if zero length string, set to null:
       if (orderByClause != null && orderByClause.length() == 0)
       {
           orderByClause = null;
       }
       // otherwise, if it's really different:
       if (orderByClause == null || !orderByClause.equals(mOrderBy))
       {
           mOrderBy = orderByClause;
           // In mode 0, buildQuery returns the user defined query verbatim, so it is dropped here
           // or the new order by would never reach the SQL.
           if (mFullSqlMode == 0) {
               mUserDefinedQuery = null;
           }
           setQueryAsChanged(8);
    }
  }

  private String mSortBy;
  private SortCriteria[] mSortCriteria;

  /**
   * Returns the sort by clause used to define the SortCriteria[] for this view object.
   * @return the sort by clause used to define the SortCriteria[].
   */
  public String getSortBy()
  {
      return mSortBy;
  }

  /**
   * Sets the SortCriteria[] based on this sort by clause.
   * @param sortBy the sort clause to set up the sort criteria.
   */
  public void setSortBy(String sortBy)
  {
      sortBy = JboNameUtil.fastTrim(sortBy);
      boolean hasSortBy = mSortBy != null && mSortBy.length() != 0;
      boolean thisSortBy = sortBy != null && sortBy.length() != 0;

      // nothing to do when both the old and the new clause are empty:
      if (!hasSortBy && !thisSortBy)
      {
           return;
      }

      // if zero length string, set to null:
      if (sortBy != null && sortBy.length() == 0)
      {
          sortBy = null;
      }
      // otherwise, if it's really different:
      if (sortBy == null || !sortBy.equals(mSortBy))
      {
          mSortBy = sortBy;
          mSortCriteria = null;     // Will force processSortCriteria to reset sort criteria
          setQueryAsChanged(true);
      }
  }

  /**
   * Parses the sort by clause into sort criteria when they are not built yet,
   * and then clears the cached row comparator.
   */
  protected void processSortCriteria()
  {
          // Criteria are parsed only after setSortBy has cleared them. A parse that yields no
          // criteria is stored as null, so getSortCriteria returns null rather than an empty
          // array. The comparator is reset whenever no criteria were cached.
          if (mSortCriteria == null)
          {
              if (mSortBy != null && mSortBy.length() > 0)
              {
                  mSortCriteria = JboEnvUtil.parseSortBy(mSortBy);
                  if (mSortCriteria.length == 0)
                  {
                      mSortCriteria = null;
                  }
              }
              mRowComparator = null;
          }
  }

  /** Returns the ordered array of sort criterion if the sort by clause was set on the ViewObject
   * @return the array of sort criterion if the sort by clause is set; otherwise this returns null.
   * The properties of the SortCriteria indicate which of the View Attributes should be used for
   * sorting, along with the direction of sort.
   */
  public SortCriteria[] getSortCriteria()
  {
      return mSortCriteria;
  }

  /** Get the array of formal arguments for whole view object query (in addition to the where clause itself).
   * Note that this is a pass-through call to the default RowSet
   */
   public Object[] getWhereClauseParams()
   {
       return getDefaultRowSet().getWhereClauseParams();
   }

   public boolean isExecuted()
   {
       return getDefaultRowSet().isExecuted();
   }

  /** Set the list of arguments to be used when an associated WHERE clause is used in a view.
   * @see oracle.jbo.server.ViewObjectImpl#setWhereClauseParam
   * Note that this is a pass-through call to the default RowSet
   */
   public void setWhereClauseParams(Object[] args)
   {
       getDefaultRowSet().setWhereClauseParams(args);
   }

  /** Rebuild the where clause parameters.
    * Note that this is a pass-through call to the default RowSet
    */
   public void refreshWhereClauseParams()
   {
       getDefaultRowSet().refreshWhereClauseParams();
   }

   public void defineNamedWhereClauseParam(String argName, Object argValue, int[] argDirection)
   {
       getDefaultRowSet().defineNamedWhereClauseParam(argName, argValue, argDirection);
   }

  /** Removes a previously defined named bind variable.
   * Note that this is a pass-through call to the default RowSet
   */
   public void removeNamedWhereClauseParam(String name)
   {
       getDefaultRowSet().removeNamedWhereClauseParam(name);
   }

  /** Get a named Where Clause Parameter with the specified argument name.
   * Note that this is a pass-through call to the default RowSet
   */
   public Object getNamedWhereClauseParam(String name)
   {
       return getDefaultRowSet().getNamedWhereClauseParam(name);
   }

  /** Set a named Where Clause Parameter with the specified argument name.
   * Note that this is a pass-through call to the default RowSet
   */
   public void setNamedWhereClauseParam(String name, Object value)
   {
       getDefaultRowSet().setNamedWhereClauseParam(name, value);
   }

   public void skipNamedWhereClauseParam(String name)
   {
       getDefaultRowSet().skipNamedWhereClauseParam(name);
   }
  /** Specifies one of the values used to replace a bind variable place holder
   * that appears in a query where clause.
   * @param paramNumber - Number of the argument.
   * @param args - New value of the argument.
   *               Note that this is a pass-through call to the default RowSet
   */
  public void setWhereClauseParam(int paramNumber, Object args)
  {
      getDefaultRowSet().setWhereClauseParam(paramNumber, args);
  }

/**
 * Get the fully qualified AttributeDefImpl name
 */
String getFullAttributeDefImplName(int viewAttrIndex)
{
  return (getViewDef() == null ? null : getViewDef().getFullAttributeDefImplName(viewAttrIndex));
}

String getFullAttributeDefImplName(ViewAttributeDefImpl viewAttr)
{
  return (getViewDef() == null ? null : getViewDef().getFullAttributeDefImplName(viewAttr));
}


/** Returns the DBTransaction that this ViewObjectImpl is operating against.
 * @see oracle.jbo.server.DBTransactionImpl
 */
public DBTransaction getDBTransaction()
{
  return (getRootApplicationModule().getDBTransaction());
}

  DBTransactionImpl getDBTransactionImpl()
  {
      return getRootApplicationModule().getDBTransactionImpl();
  }

  SQLBuilder getSQLBuilder()
  {
      return getDBTransactionImpl().getSQLBuilder();
  }

/**  Get Full SQL mode.
 */
public int getFullSqlMode()
{
  return mFullSqlMode;
}

/**  Set Full SQL mode and mark the query as changed. In mode 1 a user defined
 *   query is used as a full SQL statement.
 * @param mode Full SQL mode: 0 or 1
 */
public void setFullSqlMode(int mode)
{
  mFullSqlMode = mode;
  setQueryAsChanged(true);
}

/**  Indicates whether full SQL query is being used.
 *   returns true if mUserDefinedQuery != null && mFullSqlMode == 1,
 *        otherwise whether the view definition uses full SQL
 * @see oracle.jbo.server.ViewObjectImpl#setFullSqlMode
 */
boolean isFullSql()
{
  // Mode 1 uses the user defined query as the full statement. Without it, the view definition
  // decides.
  return ( (mUserDefinedQuery != null && mFullSqlMode == 1) ||
           mViewDef.isFullSql() );
}

/**
 *   returns the user defined query in full SQL mode, or
 *           the query statement of the view definition
 */
StmtWithBindVars getQueryStmt(int dfltNoBindVars)
{
  if (mUserDefinedQuery != null && mFullSqlMode == 1)
    return new StmtWithBindVars(mUserDefinedQuery, dfltNoBindVars);
  else
    return mViewDef.getQueryStmt(dfltNoBindVars);
}

/**
 * Gets the user-defined query
 */
public String getUserDefinedQuery()
{
  if (mUserDefinedQuery != null)
    return mUserDefinedQuery;
  else
    return null;
}

  private boolean mNestedSelectForFullSql;
/** This method allows you to control whether or not a nested SELECT statement is
 * used when executing full SQL queries.
 */
public void setNestedSelectForFullSql(boolean nested)
{
  mNestedSelectForFullSql = nested;
}

  void processViewLinkAccessors()
  {
      ViewAttributeDefImpl viewAttr;
      ViewAttributeDefImpl[] viewAttrs = getViewAttributeDefImpls();
      for (int i = 0; i < viewAttrs.length; i++)
      {
          viewAttr = viewAttrs[i];
          byte kind = viewAttr.getAttributeKind();
          // view link accessor attribute kinds
          if (kind == 2 || kind == 6)
          {
              String retainedAccName = vlAccResultAttrName(viewAttr);
              ViewAttributeDefImpl retainedAccAttr = (ViewAttributeDefImpl)lookupAttributeDef(retainedAccName);
              // The retained result is kept in a dynamic, passivated transient attribute of type
              // RetainAccessorDomain, created only once per accessor.
              if (retainedAccAttr == null)
              {
                  retainedAccAttr = (ViewAttributeDefImpl)addDynamicAttribute(retainedAccName);
                  retainedAccAttr.mJavaType = RetainAccessorDomain.class;
                  setPassivatableTransientAttribute(retainedAccAttr, true);
              }
          }
      }
  }

  private int mViewLinkAccessorRetained;
  /**
   * Gets a value indicating whether view link accessors are retained.
   * Falls back to the view definition when no value has been set.
   */
  public boolean isViewLinkAccessorRetained()
  {
      // -1 defers to the view definition, 1 means retained, and any other value means not
      // retained. The setter only stores 1 or 0.
      return mViewLinkAccessorRetained == -1 ? getViewDef().isViewLinkAccessorRetained() : 
          mViewLinkAccessorRetained == 1;
  }
  
  /**
   * Sets a value indicating whether the view link accessors are retained.
   */
  public void setViewLinkAccessorRetained(boolean retained)
  {
      mViewLinkAccessorRetained = (retained ? 1 : 0 );
      // Turning retention on adds any missing retained-accessor attributes. Attributes that
      // already exist are left as they are, so repeated calls add nothing.
      if (retained)
          processViewLinkAccessors();
  }

/** Return the fully formed query being used.
 * @return String containing the fully formed query being used.
 */
public String getQuery()
{
  // The default row set's where clause parameter count is passed as the number of binds already in
  // use.
  return buildQuery(getDefaultRowSet().getWhereClauseParams().length, false);
}

private int mInitSQLStmtBufLen;

  /**
   * This is only an estimate of the SQL length; StringBuffer grows if it is too small. For
   * example, a 20 character select list and a 10 character FROM, with no hint, plus a 15 character
   * where clause give 40 + 30 + 25 = 95.
   */
  private int computeInitSQLStmtBufLen(int nbrWhereClauseParams, String selectClause, String from, StmtWithBindVars fullSqlStmt)
  {
	  ViewDefImpl sList = getViewDef();

	  // estimate the initial size of the query string buffer
	  int iInitSQLStmtBufLen = 40 +
			  (fullSqlStmt != null ? fullSqlStmt.mStmt.length() :   // need extra space for full sql stmt
					  selectClause.length() + from.length());
	  if (mOptimizerHint != null) {
		  iInitSQLStmtBufLen += mOptimizerHint.length();
	  }

	  // 10 for keywords and parentheses plus the length of the where clause
	  String sWhereClause = sList.getWhereClause(nbrWhereClauseParams).mStmt;
	  int iStrLen;
	  if (sWhereClause != null && (iStrLen = sWhereClause.length()) > 0)
		  iInitSQLStmtBufLen += (10 + iStrLen);

	  sWhereClause = getWhereClause();
	  if (sWhereClause != null && (iStrLen = sWhereClause.length()) > 0)
		  iInitSQLStmtBufLen += (10 + iStrLen);

	  // View criteria text is counted only when criteria names are applied. Each association adds
	  // a flat 60, as does each key attribute of a view link accessor.
	  String[] applyViewCriteriaNames = getApplyViewCriteriaNames();
	  	  if (applyViewCriteriaNames != null && applyViewCriteriaNames.length > 0)
		  {
        // 20 = 10 for words WHERE, AND, ORDERBY + 10 for possible parens, equals, and extra spaces
        String vcWhereClause = getViewCriteriaClause(true);
        if (vcWhereClause != null)
        {
          iInitSQLStmtBufLen += (20 + vcWhereClause.length());
        }
		  }
      
	  // reserve hard-coded 60 bytes per association -- just an estimate
	  if (mAssocRefs != null) {
		  iInitSQLStmtBufLen += (mAssocRefs.size() * 60);
	  }

		if (!AssociationDefImpl.isAssocWhereEarlySet() && (mViewLinkAccessorInfo != null) && !mIsForScan) {
			AssociationEnd assocAccessorEnd = (mViewLinkAccessorInfo.mViewLinkDef != null) ? mViewLinkAccessorInfo.mViewLinkDef
					.getDestinationEnd() : mViewLinkAccessorInfo.mAccessorDef.getOtherAssociationEnd();
			if (assocAccessorEnd != null) {
				AttributeDefImpl[] keyAttrs = assocAccessorEnd.getAttributeDefImpls();
				if(keyAttrs != null){
					iInitSQLStmtBufLen += keyAttrs.length * 60;
				}
			}
		}
	  // This object's order by is counted if set, otherwise the view definition's, which matches
	  // the choice made in buildQuery.
	  sWhereClause = getOrderByClause();
	  if (sWhereClause != null && (iStrLen = sWhereClause.length()) > 0)
		  iInitSQLStmtBufLen += (10 + iStrLen);
	  else if ((sWhereClause = sList.getOrderByClause())!= null  && (iStrLen = sWhereClause.length()) > 0)
		  iInitSQLStmtBufLen += (10 + iStrLen);

	  return iInitSQLStmtBufLen;
  }

  /**
   * Build the query of this view object.
   * @param nbrWhereClauseParams number of parameters already in use before the where clause.
   * @param forCountUse true if the query is built for counting rows, without order by clause
   *        and range paging.
   * @return String containing the fully formed query being used.
   */
  protected String buildQuery(int nbrWhereClauseParams, boolean forCountUse)
  {
      // In full SQL mode 0, a user defined query is returned exactly as given. No where clause,
      // order by or range paging is added, and the buffer length cache is left alone.
      if (mUserDefinedQuery != null && mFullSqlMode == 0)
      {
          if (Diagnostic.isOn())
              Diagnostic.println("ViewObject: " + mObjName + " UserDefined Query: " + mUserDefinedQuery);
          return mUserDefinedQuery;
      }
      // build the query to use
      ViewDefImpl sList = getViewDef();
      String selectClause = sList.getSelectClause();
      String from = buildFromClause();
      boolean useSelectFrom = true;
      StmtWithBindVars fullSqlStmt = null;
      // A full SQL statement is used when full SQL is on, or when the view definition lacks a
      // select list or a FROM clause. An empty statement makes buildQuery return null.
      if (isFullSql() ||
              (selectClause == null || selectClause.length() == 0 ||
                      from == null || from.length() == 0))
      {
          // includes mUserDefinedQuery in fullSql
          useSelectFrom = false;
          fullSqlStmt = getQueryStmt(nbrWhereClauseParams);
          String sql = fullSqlStmt.mStmt;
          if (sql == null || sql.length() == 0) {
              return null;
          }
      }
          // A stored length of 0 or less means no query has been built yet, so the size is
          // estimated. Later builds reuse the last actual length plus 30.
          int iInitSQLStmtBufLen = mInitSQLStmtBufLen;
          boolean isCompInitLen = false;
          if (iInitSQLStmtBufLen <= 0)
          {
              iInitSQLStmtBufLen = computeInitSQLStmtBufLen(nbrWhereClauseParams, selectClause, from, fullSqlStmt);
              isCompInitLen = true;
          }

          StringBuffer qry = new StringBuffer(iInitSQLStmtBufLen);
          boolean sqlModified = false;
          if (isFullSql())
          {
              // Nesting wraps the statement as the inline view QRSLT, so the where and order by
              // fragments apply to the outer select. The hint is only placed in that wrapper, and
              // never for a count query.
              if (mNestedSelectForFullSql)
              {
                  if (mOptimizerHint != null && !forCountUse)
                  {
                      sqlModified = true; // Add hint
                      qry.append("SELECT ").append("/*+ ").append(mOptimizerHint).append(" */ * FROM (");
                  }
                  else
                  {
                      qry.append("SELECT * FROM (");
                  }
              }
              qry.append(fullSqlStmt.mStmt);
              if (mNestedSelectForFullSql)
                  qry.append(") QRSLT ");
              // Later bind placeholders are numbered after the full statement's own bind
              // variables.
              nbrWhereClauseParams = fullSqlStmt.mNoBindVars;
          }
          else
          {
              if (!useSelectFrom)
              {
                  qry.append(fullSqlStmt.mStmt);
                  nbrWhereClauseParams = fullSqlStmt.mNoBindVars;
              }
              else
              {
                  qry.append("SELECT ");
                  if (mOptimizerHint != null)
                      qry.append("/*+ ").append(mOptimizerHint).append(" */ ");
                  qry.append(selectClause).append(" FROM ").append(from);
              }
          }
          sqlModified |= buildWhereClause(qry, nbrWhereClauseParams);
          if (!forCountUse)
          {
              String sortByClause = null;
              // The view definition's order by is used only when this object has none of its own.
              if (getOrderByClause() == null)
                  sortByClause = sList.getOrderByClause();
              sqlModified |= buildOrderByClause(qry, sortByClause);

              // Sort criteria are parsed here, after the order by, and only for non-count queries.
              processSortCriteria();
          }

          String sqlStmt;
          // When nothing was appended to a full SQL statement, the original text is used, even if
          // a nested SELECT wrapper was written to the buffer.
          if (!sqlModified && isFullSql())
          {
              sqlStmt = fullSqlStmt.mStmt;
          }
          else
          {
              sqlStmt = qry.toString();
          }

          // remember the buffer size for the next build of this query
          int bufLen = sqlStmt.length();
          mInitSQLStmtBufLen = (bufLen + 30);
          // A count query gets extra room in the cached length: the hint length, plus 30 more for
          // full SQL.
          if (forCountUse)
          {
              if (mOptimizerHint != null)
              {
                  mInitSQLStmtBufLen += mOptimizerHint.length();
              }
              if (isFullSql())
              {
                  mInitSQLStmtBufLen += 30;
              }
          }
          if (Diagnostic.isOn())
          {
              Diagnostic.println(getName() + ">#q " + (isCompInitLen ? "computed" : "old") +
                      " SQLStmtBufLen: " + iInitSQLStmtBufLen + ", actual=" + bufLen +
                      ", storing=" + mInitSQLStmtBufLen + (bufLen > iInitSQLStmtBufLen ? " ACT > COMP (QRY)!!!" : ""));
          }

          // Range paging is applied after the length is cached, so the cached length never
          // includes the paging wrapper. Its binds follow the query's own.
          if (!forCountUse)
          {
              if (getDefaultRowSet().isRangePaging())
              {
                  sqlStmt = buildRangePagingQuery(sqlStmt, nbrWhereClauseParams);
              }
          }
          if (Diagnostic.isOn()) {
              Diagnostic.println(sqlStmt);
          }
          return sqlStmt;
  }

    /**
     * Builds a ROWNUM-based range paging query if the database supports it. E.g., the following
     * query will be generated for a query SELECT * FROM V
     * 
     * SELECT * FROM (SELECT /*+ FIRST_ROWS *&#47; IQ.*, ROWNUM AS Z_R_N FROM (SELECT * FROM V) IQ  WHERE ROWNUM < :3) WHERE Z_R_N > :4
     * 
     * @param stmt the original query before applying to the ROWNUM-based paging
     * @param nextBindId the id of the first bind parameter used by the paging query
     * @return the ROWNUM-based range paging query if the database supports the feature, and the origin query
     *         if not.
     */
    protected String buildRangePagingQuery(String stmt, int nextBindId)
    {
        // When ROWNUM queries are not supported, the statement is returned unchanged, and
        // bindRangePagingParams binds nothing either.
        if (!getSQLBuilder().supportsRowNumQuery())
        {
            return stmt;
        }
        StringBuffer sbuff = new StringBuffer(100+stmt.length());
        sbuff.append("SELECT * FROM ");
        // The wrapper adds two bind placeholders, numbered nextBindId and nextBindId + 1.
        // bindRangePagingParams must be given the same nextBindId.
        sbuff.append("(SELECT /*+ FIRST_ROWS */ IQ.*, ROWNUM AS Z_R_N FROM (");  // this ZRN column used in the range paging 
        sbuff.append(stmt);
        sbuff.append(") IQ  WHERE ROWNUM < :");
        sbuff.append(Integer.toString(nextBindId++));
        sbuff.append(") WHERE Z_R_N > :");
        sbuff.append(Integer.toString(nextBindId));
        return sbuff.toString();
    }

    /**
     * Configure the specified prepared statement with the set of bind parameters required to support
     * the range paging queries.
     * 
     * @param stmt the prepared statement to be configured
     * @param nextBindId the id of the first bind parameter of the range paging query
     * @param startIndex the start index of the range to be paged
     * @param maxRows the max number of rows to fetch for each page
     */
    protected void bindRangePagingParams(PreparedStatement stmt, int nextBindId, int startIndex, int maxRows)
    {
        if (!getSQLBuilder().supportsRowNumQuery())
        {
            return;
        }
        if (Diagnostic.isOn())
        {
            Diagnostic.println("setting rownum query between (" + startIndex + ", " + (startIndex + maxRows + 3) + ")");
        }
        try
        {
            // The upper bound is startIndex + maxRows + 3 against "ROWNUM <", and the lower bound
            // is startIndex against "Z_R_N >". For example, startIndex 20 and maxRows 10 bind 33
            // and 20, which selects rows 21 to 32: two rows more than maxRows. The bind ids must
            // be the two that buildRangePagingQuery wrote, nextBindId and nextBindId + 1.
            stmt.setInt(nextBindId++, startIndex + maxRows + 3);
            stmt.setInt(nextBindId, startIndex);
        }
        catch (SQLException ex)
        {
            // On a bind failure the statement is closed here and any error from close is dropped,
            // so the caller must not reuse it. The exception that is thrown carries the query text
            // from getQuery(), which rebuilds the query.
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                    stmt = null;
                }
            }
            catch (SQLException ex2)
            {
            }

            if (Diagnostic.isOn())
            {
                Diagnostic.println("ViewUsageHelper.createViewAttributeDefImpls failed...");
                Diagnostic.printStackTrace(ex);
            }
            throw new SQLStmtException(CSMessageBundle.class, "27122",
                                       getQuery(), ex);
        }
    }


/**
 * Get estimated rows that will be fetched by the specified rowSet.
 * Note that this is the estimated number of rows that will be found and NOT the actual number of
 * rows that will be fetched at this time.
 */
public long getQueryHitCount(ViewRowSetImpl rs)
{
  return getQueryHitCount(rs, null);
}

public long getQueryHitCount(ViewRowSetImpl rs, Row[] masterRows)
{
  int e = 0;
  String query = getSQLBuilder().getQueryHitCountSQL(rs);
  // A null count SQL returns 0 without touching the database.
  if (query == null) {
    return 0;
  }
  if (InstrumentedEvent.isActive) {
    e = InstrumentedEvent.startEvent(EventGroup.JDBC_SELECT, "getQueryHitCount for " + rs.getName());
  }
  PreparedStatement stmt = null;
  long resultCount;
  try {
    if (Diagnostic.isOn()) {
      Diagnostic.println("ViewObject: " + mObjName + " Estimated Row Count Query Statement:");
      Diagnostic.println("\"" + query + "\"");
    }
    // The count is read as a BIGINT from column 1. A null masterRows comes from the one argument
    // overload.
    stmt = getDBTransaction().createPreparedStatement(query, 1);
    setBindingStyleForStmt(stmt);
    getSQLBuilder().doPreparedStatementDefineColumnType(stmt, 1, java.sql.Types.BIGINT);
    if (Diagnostic.isOn())
    {
        Diagnostic.println("Bind params for ViewObject.getQueryHitCount: " + this.getName());
    }
    bindParametersForCollection(null, rs.getParametersAsStorageTypes(masterRows), stmt);
    ResultSet rset = stmt.executeQuery();
    rset.next();
    resultCount = rset.getLong(1);
  } catch (SQLException rse) {
    if (Diagnostic.isOn()) {
      Diagnostic.println("ViewObjectImpl.getQueryHitCount failed...");
      Diagnostic.printStackTrace(rse);
    }
    throw new DMLException(CSMessageBundle.class, "26044", new Object[] {getName(), query}, rse);
  } finally {
    // The statement is closed on both success and failure, and an error from close is ignored.
    try {
      if (stmt != null) stmt.close();
    } catch (SQLException e2) {
    }
  }
  if (Diagnostic.isOn()) {
    Diagnostic.println("ViewObject: " + this.getName() + " Estimated Row Count: " + resultCount);
  }
  if (InstrumentedEvent.isActive) {
    InstrumentedEvent.endEvent(e, "ViewObject: " + this.getName() + " Estimated Row Count: " + resultCount);
  }
  return resultCount;
}

/**
 * Adds the source of an association to the association from clause.
 */
void buildFromClause(AssociationEnd source)
{
  // only when the association from clause has not been built yet
  if (mAssocFromClause == null) {
     // This call always leaves mAssocFromClause non-null, either "" or the built list, so the
     // buffer below starts from that value.
     String fromClause = buildFromClause();
     String from = source.getDBObjectName();
     String alias = source.getAliasName();
     // The alias test is a substring search of the whole FROM text, so an alias contained in any
     // other word there also counts as present.
     if (alias != null && fromClause.indexOf(alias) < 0) {
      StringBuffer assocFrom = new StringBuffer(mAssocFromClause);
      if (assocFrom.length() > 0) {
         assocFrom.append(", ");
      }
      assocFrom.append(from).append(" ").append(alias);
      mAssocFromClause = assocFrom.toString();
    }
  }
}

protected String buildFromClause()
{
    String fromClause = mViewDef.getFromClause();
    // With no association references the clause is fixed at "", so no extra tables are ever added.
    // A non-empty cached clause is reused as is, while an empty one is rebuilt on each call.
    if (mAssocRefs == null)
    {
        mAssocFromClause = "";
    }
    if (mAssocFromClause != null && mAssocFromClause.length() > 0)
    {
      return fromClause + ", " + mAssocFromClause;
    }

  StringBuffer assocFrom = new StringBuffer("");
  for (int i=0; mAssocRefs != null && i<mAssocRefs.size(); i++) {
    ViewLinkImpl link = (ViewLinkImpl) mAssocRefs.get(i);
    // Only links whose destination is this view object add their source table. An alias already in
    // the view definition's FROM, or already added, is skipped. For example, FROM "EMP e" with
    // source "DEPT d" gives "EMP e, DEPT d".
    if (link.getDestination() == this) {
      ViewLinkDefImpl vlDef = (ViewLinkDefImpl) link.getViewLinkDef();
      AssociationEnd source = vlDef.getSourceEnd();
      String from = source.getDBObjectName();
      String alias = source.getAliasName();
      if (alias != null && fromClause.indexOf(alias) < 0) {
        if (assocFrom.toString().indexOf(alias) < 0) {
          if (assocFrom.length() > 0) {
              assocFrom.append(", ");
          }
          assocFrom.append(from).append(" ").append(alias);
        }
      }
    }
  }
  mAssocFromClause = assocFrom.toString();
  if (mAssocFromClause.length() > 0) {
      fromClause += (", " + mAssocFromClause);
  }
  return fromClause;
}

/**
 * Fragments are appended in this order: view definition where clause, this object's where clause,
 * view criteria, association clause. The first one gets WHERE and the rest get AND. Returns true
 * only if anything was appended.
 */
protected boolean buildWhereClause(StringBuffer buffer, int nbrWhereClauseParams)
{
    boolean whereClauseFirst = true;
    StmtWithBindVars defaultWhereClause = null;

    if (mAllWhereFragments)
    {
        defaultWhereClause = mViewDef.getWhereClause(nbrWhereClauseParams);
        String vwhereFrag = defaultWhereClause.mStmt;
        // The count is moved past the view definition's bind variables so that the association
        // clause numbers its binds after them.
        nbrWhereClauseParams = defaultWhereClause.mNoBindVars;

        if (vwhereFrag != null && vwhereFrag.length() > 0)
        {
            buffer.append(whereClauseFirst ? " WHERE " : " AND ").append(vwhereFrag);
            whereClauseFirst = false;
        }
    }

    // Is there a where clause to add to this query?  If so, add it to the string buffer...
    String wc = getWhereClause();
    if (wc != null && wc.length() > 0)
    {
        buffer.append(whereClauseFirst ? " WHERE (" : " AND (").append(wc).append(")");
        whereClauseFirst = false;
    }

    if (mAllWhereFragments)
    {
        wc = getViewCriteriaClause(true);
        if (wc != null && wc.length() > 0)
        {
            buffer.append(whereClauseFirst ? " WHERE (" : " AND (").append(wc).append(")");
            whereClauseFirst = false;
        }

        // Row matching from view criteria is only refreshed when all where fragments are built.
        // recalcDefaultAssocConsistent runs in every case.
        processViewCriteriaForRowMatch();

        wc = getAssociationClause(nbrWhereClauseParams);
        if (wc != null && wc.length() > 0)
        {
            buffer.append(whereClauseFirst ? " WHERE " : " AND ").append(wc);
            whereClauseFirst = false;
        }
    }

    recalcDefaultAssocConsistent();

    return !whereClauseFirst;
}

}
