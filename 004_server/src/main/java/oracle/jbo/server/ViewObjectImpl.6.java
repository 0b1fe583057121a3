package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.io.PrintWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Enumeration;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.InvalidObjNameException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.Key;
import oracle.jbo.NameClashException;
import oracle.jbo.Row;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.RowSet;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.EventGroup;
import oracle.jbo.common.InstrumentedEvent;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.WeakHashlist;
import oracle.jbo.common.WeakHashtable;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;

/**
**
** ViewObjectImpl is the implementation of the server side ViewObject
**
**
*/
public class ViewObjectImpl extends ComponentObjectImpl implements RowMatchBindValueSupplier, ViewCriteriaManager, ViewObjectDynAttr,
                                                            WSRowSetIteratorMarshaller, WSRowSetMarshaller, TransactionPostListener, TransactionListener,
                                                            EntityListener, ViewObject
{
  protected ViewDefImpl mViewDef;
  protected ArrayList mAssocRefs;
  protected String mWhere;
  protected ViewRowSetImpl mViewRowSet;
  protected ViewAttributeDefImpl[] mAttrDefs;
  protected int mChgAttrIndUseCount;

  protected int[] mChangedAttrIndices;

  private ArrayList mSrcAttributes;
  private ArrayList mSrcViewLinks;
  private ArrayList mDstAttributes;

  private WeakHashlist mQCs;
  private ViewCriteriaManagerImpl mCriteriaManager;

  private int mQueryChanged;
  private WeakVector mRowSets;
  private WeakHashtable mRowSetMap;
  private ArrayList mUserRowSets;

  private int mRowSetId;
  private long mSignature;
  private HashMap mProxyClassNames;
  private HashMap mRowProxyClassNames;

  // One elem class to hold the cache statements.
  class CacheStatement
  {
    PreparedStatement mStmt;
    boolean mNeedsDefines;
    CacheStatement(PreparedStatement stmt, boolean needsDefines)
    {
      mStmt = stmt ;
      mNeedsDefines = needsDefines;
    }
  }

  // list of freed prepared statements (for re-use) for this viewobject
  private ArrayList mFreedStmts;

  private boolean mPrepareRollback;
  private int mEventPropagation;

  private int[] mFKeyMap;
  private boolean mAllWhereFragments;
  private boolean mDefaultAssocConsistent;
  private int mNonEquiJoinVLCount;

  static int EVENT_PROPAGATION_UPDATE = 1;

  /**
   * Returns rowset with the passed in name.
   * @param rowSetName the RowSet name
   * @return the RowSet in the view object that has the rowSetName.
   */
  public RowSet findRowSet (String rowSetName)
  {
    // A null or empty name means the default row set. A name that fails validation throws, while a
    // valid but unknown name returns null.
    if (rowSetName == null || rowSetName.length() == 0)
      return getRowSet();

    if (!JboNameUtil.isNameValid(rowSetName))
    {
      throw new InvalidObjNameException(112, rowSetName);
    }

    ViewRowSetImpl viewRowSet = getRowSetImpl(rowSetName);
    if (viewRowSet == null)
      return null;

    return viewRowSet.getRowSet();
  }

  ViewRowSetImpl getRowSetImpl (String rowSetName)
  {
    return (ViewRowSetImpl)mRowSetMap.get(rowSetName);
  }

  /**
   * rowProxy is not used for the lookup. Lookup is by name only.
   */
  public ViewRowSetImpl getRowSetImpl (String rowSetName, Object rowProxy)
  {
    return getRowSetImpl(rowSetName);
  }

  //
  // Given a RowSet Name, generates a new name if the generate flag is set.
  //
  String getRowSetName(String rowSetName, boolean generate, boolean[] nameIsGenerated)
  {
    //
    // If a name is not specified, create one.  Otherwise, validate the specified name.
    //
    boolean needName = (rowSetName == null || rowSetName.equals(""));

    // The loop repeats until it finds a name not already in mRowSetMap. For example, with a view
    // object named "Emp" and mRowSetId at 3, the generated name is "Emp_3" and the counter moves
    // to 4. If "Emp_3" is taken, "Emp_4" is tried next.
    while (true)
    {
      if (needName)
      {
        String name = getName();
        StringBuffer buff = new StringBuffer(name.length() + 4).append(name).append('_').append(mRowSetId++);
        rowSetName = buff.toString();
      }
      else if (!MetaObjectManager.getSingleton().is323Compatible())
      {
        if (!JboNameUtil.isNameValid(rowSetName))
        {
          throw new InvalidObjNameException(112, rowSetName);
        }
      }

      ViewRowSetImpl old = getRowSetImpl(rowSetName);
      if (old == null)
      {
        // Output parameter: it reports whether the returned name was generated rather than
        // supplied by the caller.
        nameIsGenerated[0] = needName;
        return rowSetName;
      }
      else
      {
        // A clash on a caller-supplied name becomes a switch to generated names only when generate
        // is true. Otherwise it throws NameClashException.
        if (needName || generate)
        {
          if (generate)
            needName = true;
        }
        else
          throw new NameClashException(112, rowSetName);
      }
    }
  }

  ViewRowSetImpl createViewRowSet(String rowSetName, boolean generateName)
  {
    boolean[] nameIsGenerated = new boolean[1];
    rowSetName = getRowSetName(rowSetName, generateName, nameIsGenerated);
    ViewRowSetImpl viewRowSet = new ViewRowSetImpl(this, rowSetName, null, generateName);
    viewRowSet.setNameGenerated(nameIsGenerated[0]);
    return viewRowSet;
  }

  protected void addRowSet(ViewRowSetImpl viewRowSet)
  {
    // Transaction and entity listeners are registered when the first row set is added. Until then
    // this view object receives no entity events.
    if (mRowSets.size() == 0)
    {
      addTxnAndEntityListeners(getDBTransaction());
    }
    mRowSets.addElement(viewRowSet);
    mRowSetMap.put(viewRowSet.getName(), viewRowSet);

    refreshEventPropagation();
  }

  protected void removeRowSet(ViewRowSetImpl rowSet)
  {
    // Removing the default row set also clears mViewRowSet, so later calls do not reach a row set
    // no longer in mRowSets.
    if (rowSet == mViewRowSet)
    {
      rowSet.setDefaultRS(false);
      mViewRowSet = null;
    }

    mRowSets.removeElement(rowSet);
    mRowSetMap.remove(rowSet.getName());
    mUserRowSets.remove(rowSet);
  }

  /*-------------------------------------------------------------------
   *  getViewLinkSourceAttributes() -
   * returns the VO attributes, defined as view link source attributes
   *--------------------------------------------------------------------*/
  ArrayList getViewLinkSourceAttributes()
  {
    return mSrcAttributes;
  }

  /*-------------------------------------------------------------------
   *  getViewLinksForSourceAttributes() -
   * returns the view links that use the view link source attributes
   *--------------------------------------------------------------------*/
  ArrayList getViewLinksForSourceAttributes()
  {
    return mSrcViewLinks;
  }

  /*-------------------------------------------------------------------
   *  getViewLinkDestinationAttributes() -
   * returns the VO attributes, defined as view link destination attributes
   *--------------------------------------------------------------------*/
  protected ArrayList getViewLinkDestinationAttributes()
  {
    return mDstAttributes;
  }

  int[] getFKeyMap()
  {
    // The map is built once and cached. Entry i holds the view attribute index of the i-th
    // destination attribute. With no destination attributes it returns null, and nothing is
    // cached.
    if (mFKeyMap == null)
    {
      if (mDstAttributes == null || mDstAttributes.size() == 0)
        return null;

      int count = mDstAttributes.size();
      int[] fkeyMap = new int[count];
      for (int i = 0; i < count; i++)
        fkeyMap[i] = ((ViewAttributeDefImpl)mDstAttributes.get(i)).getIndex();

      mFKeyMap = fkeyMap;
    }

    return mFKeyMap;
  }

  protected boolean isForeignKey(ViewAttributeDefImpl attrDef)
  {
    return mDstAttributes == null ? false : mDstAttributes.contains(attrDef);
  }

  public long getSignature()
  {
    return mSignature;
  }

  /**
   *
   * @return The actual ClientProxy class name
   */
  public String getProxyClassName()
  {
    return getViewDef().getEffectiveClientProxyClassName();
  }

  /**
   *
   * @return The interface name the ClientProxy that implements
   */

  public String getProxyInterfaceName()
  {
    return getViewDef().getComponentInterfaceName();
  }

  protected void setProxyClassName(String key, String name)
  {
    mProxyClassNames.put(key, name);
  }

  public String getRowProxyClassName()
  {
    return getViewDef().getEffectiveRowClientProxyClassName();
  }

  String getRowProxyClassName(String key)
  {
    if (key != null)
      return (String)mRowProxyClassNames.get(key);

    return null;
  }

  void setRowProxyClassName(String key, String name)
  {
    mRowProxyClassNames.put(key, name);
  }


  public void remove()
  {
    // A view object not attached to an application module is removed without taking the sync lock.
    if (getApplicationModule() == null)
    {
      removeInternal();
    }
    else
    {
      synchronized(getSyncLock())
      {
        removeInternal();
      }
    }
  }

  private void removeInternal()
  {
    removeFinderRowSet();

    // Removal is refused while any view link still refers to this view object. The first link's
    // name is used in the error.
    if (mAssocRefs.size() != 0) // this view object is used by some association intances
    {
      String assocInsName = ((ViewLinkImpl)mAssocRefs.get(0)).getName();
      throw new InvalidOperException(CSMessageBundle.class, "25008", new Object[] { getName(), assocInsName });
    }

    closeRowSet();

    RowSet[] rowSets = getRowSets();
    for (int i = 0; i < rowSets.length; i++)
      rowSets[i].closeRowSet();

    // Statements are closed only when there is a parent and the root application module has a
    // transaction.
    if ((getParent() != null)  && getRootApplicationModule().hasTransaction())
      closeStatements();

    super.remove();
  }

  public void closeRowSet()
  {
    if (mViewRowSet != null)
      mViewRowSet.closeRowSet();
  }

  public void closeRowSetIterator()
  {
    if (mViewRowSet != null)
      mViewRowSet.closeRowSetIterator();
  }

  public byte getAccessMode()
  {
    return getDefaultRowSet().getAccessMode();
  }

  /**
   * Set the access mode to whatever indicated
   */
  public void setAccessMode(byte accessMode)
  {
    getDefaultRowSet().setAccessMode(accessMode);
  }

  /**
   * RowSet with ForwardOnly false/true will be scrollable/forwardOnly
   */
  public void setForwardOnly(boolean yes)
  {
    getDefaultRowSet().setForwardOnly(yes);
  }

  /**
   * Return got forwardOnly set to true or not
   */
  public boolean isForwardOnly()
  {
    return getDefaultRowSet().isForwardOnly();
  }

  /**
   * Set the AssociationConsistent for underlined RowSet false/true
   */
  public void setAssociationConsistent(boolean yes)
  {
    getDefaultRowSet().setAssociationConsistent(yes);
  }

  void recalcDefaultAssocConsistent()
  {
    int change = mQueryChanged;
    // Bit 0x1000 marks a pending recalculation. Without it the flag is left as is. Bit 2 checks
    // the where clause. Bit 4 checks the view-criteria clause, and only when mAllWhereFragments is
    // set. The pending bit is cleared at the end.
    if ((change & 0x1000) == 0)
    {
      return;
    }

    if ((change & 2) != 0)
    {
      String where = getWhereClause();
      if (where == null || where.length() == 0)
        resetDefaultAssocConsistent();
      else
        setDefaultAssocConsistent(false);
    }

    if (mAllWhereFragments && (change & 4) != 0)
    {
      String vcWhere = getViewCriteriaClause(true);
      if (vcWhere == null || vcWhere.length() == 0)
        resetDefaultAssocConsistent();
      else
        setDefaultAssocConsistent(false);
    }

    mQueryChanged &= ~0x1000;
  }

  private void resetDefaultAssocConsistent()
  {
    // Any non-equi-join link, where clause or view-criteria clause leaves the current flag
    // unchanged. Only a query free of all three is recomputed.
    if (mNonEquiJoinVLCount > 0)
      return;

    if (mWhere != null && mWhere.length() > 0)
      return;

    String lcWhere;
    if (mCriteriaManager != null && (lcWhere = mCriteriaManager.getViewCriteriaClause(true)) != null && lcWhere.length() > 0)
      return;

    // With no entity definitions, or a default view link mode other than 2, the flag is false.
    // Otherwise it follows hasSingleUpdateParticipant(). A null mViewDef leaves it unchanged.
    if (getEntityDefCount() == 0)
      mDefaultAssocConsistent = false;
    else if (ViewRowSetImpl.getDefaultViewLinkMode() != 2)
      mDefaultAssocConsistent = false;
    else if (mViewDef != null)
    {
      mDefaultAssocConsistent = hasSingleUpdateParticipant();
    }
  }

  void setDefaultAssocConsistent(boolean defaultAssocConsistent)
  {
    // A view object with no entity definitions can never be association consistent, whatever value
    // is passed in.
    mDefaultAssocConsistent = (getEntityDefCount() == 0 ? false : defaultAssocConsistent);
  }

  boolean isDefaultAssocConsistent()
  {
    return mDefaultAssocConsistent;
  }


  /**
   * Return true if the fetch is complete, specifically the oracle.jbo.RowSet.next()
   * have reach the end of result set and no more row can be fetched out of the
   * queried RowSet, false otherwise. note we need both isFetchCompelete()
   * and getRowCount() to know when the fetch is completed.
   */
  public boolean isFetchComplete()
  {
    return getDefaultRowSet().isFetchComplete();
  }


   public final boolean isMaxFetchSizeExceeded()
   {
     return getDefaultRowSet().isMaxFetchSizeExceeded();
   }


                /**
   * Return true if the row rowSet is consistent with (Source Entity) EntityChanges
   * initially set false, the rowSet will become true once the Entity is changed
   * (insert/delete/update)
   */
  public boolean isAssociationConsistent()
  {
    return getDefaultRowSet().isAssociationConsistent();
  }

  protected PreparedStatement getPreparedStatement(int statementKind, boolean[] needsDefines)
  {
    StringBuffer j3dString = null;
    int nEventId = 0 ;
    if(InstrumentedEvent.isActive)
    {
      j3dString = new StringBuffer(100);
      nEventId = InstrumentedEvent.startEvent(EventGroup.VIEWOBJECT_GETSTATEMENT,
                                "Viewobject: "+this.getName()+" getting prepared statement");
    }

    PreparedStatement stmt = null;
    boolean stmtNeedsDefines = true;
    // A changed query makes every cached statement stale, so all of them are closed and a new one
    // is built from buildQuery.
    if (isQueryChanged())
    {
      closeStatements();
    }
    else
    {
      // Check if any freed statement is present to be re-used.
      CacheStatement cStmt = (mFreedStmts.size()>0) ? (CacheStatement)mFreedStmts.get(0) : null;
      // The oldest freed statement is reused first. Its needsDefines flag carries over, so the
      // caller redefines columns only when needed.
      if ( cStmt != null )
      {
        // remove the freed statement from the list
        mFreedStmts.remove(0);

        stmt = cStmt.mStmt;
        // if stmt is cached, just re-use it
        if( cStmt.mNeedsDefines )
        {
          if( Diagnostic.isOn() )
            Diagnostic.println( "ViewObject: "+this.getName()+" Redefining and reusing prepared Statement" );
          if( InstrumentedEvent.isActive )
            j3dString.append("ViewObject: Re-defining and reusing prepared Statement");
        }
        else
        {
          stmtNeedsDefines = false;
          if( Diagnostic.isOn() )
            Diagnostic.println( "ViewObject: "+this.getName()+" Reusing defined prepared Statement" );
          if( InstrumentedEvent.isActive )
            j3dString.append("ViewObject: Reusing defined prepared Statement");
        }
      }
    }

    if (stmt == null)
    {
      if( Diagnostic.isOn() )
        Diagnostic.println( "ViewObject: "+this.getName()+" Created new QUERY statement" );
      if( InstrumentedEvent.isActive )
        j3dString.append("ViewObject: Creating new QUERY statement");
      DBTransactionImpl txn = getDBTransactionImpl();
      String queryStr = buildQuery(statementKind, false);

      // Always create a new prepared Statement if none is available for reuse
      stmt = txn.createReUsePreparedStatement(queryStr, getFetchSize());
      // Binding style is applied only to a newly created statement. Reused statements keep the
      // style they were given at creation.
      if (stmt != null)
        getSQLBuilder().doStatementSetBindingStyle(stmt, getBindingStyle());
      if( InstrumentedEvent.isActive )
        j3dString.append(queryStr);
    }
    // Find out if stmtNeedsDefines (false) or new stmt (true)
    needsDefines[0] = stmtNeedsDefines;

    if ( InstrumentedEvent.isActive )
      InstrumentedEvent.endEvent(nEventId,j3dString.toString());

    return stmt;
  }

  void setBindingStyleForStmt(Statement stmt)
  {
    // Set the binding environment accordingly
    getSQLBuilder().doStatementSetBindingStyle(stmt, getBindingStyle());
  }

  /*-------------------------------------------------------------------------
   * freeStatement() -Free the prepared statement.
   This method adds the freed statement to the list for reuse, or closes the
   statement if it is single-use or closing was requested.
  *--------------------------------------------------------------------------*/
  void freeStatement(PreparedStatement stmt, boolean needsDefines, boolean closeStmt)
  {
    synchronized(this.getSyncLock())
    {
      // Null returns without touching the collections or the freed list.
      if (stmt == null)
        return;

      DBTransactionImpl txn = getDBTransactionImpl();
      try
      {
        WeakVector vec = mQCs.getList();
        for (int i = 0; i < vec.size(); i++)
        {
          QueryCollection qc = (QueryCollection)vec.elementAt(i);
          // The statement is detached from its owning collection first, so closeStatements()
          // cannot close it again while it is in the freed list or already closed.
          if (qc != null && qc.mStatement == stmt)
          {
            qc.mStatement = null;
            break;
          }
        }
        //
        // If the statement is single-use, or we need to close the cursor,
        // hard close it! Otherwise, save it in the list of freed statements
        // for reuse.
        //
        if (closeStmt || txn.isSingleUseStatement(stmt))
        {
          if( Diagnostic.isOn() )
            Diagnostic.println( "ViewObject: "+this.getName()+" close single-use prepared statements" );
          try
          {
            txn.closeStatement(stmt, true);
          }
          catch (Exception throwaway){}
        }
        else
        {
          mFreedStmts.add(new CacheStatement(stmt, needsDefines));
        }
      }
      finally
      {
        mQCs.doneList();
      }
    }
  }

  /*-------------------------------------------------------------------------
   * This method is to close all cached prepared statements  for this view Object
   *--------------------------------------------------------------------------*/
  void closeStatements()
  {
    if( Diagnostic.isOn() )
        Diagnostic.println( "ViewObject: "+this.getName()+" close prepared statements..." );

    int i;
    DBTransactionImpl txn = getDBTransactionImpl();

    try
    {
      WeakVector vec = mQCs.getList();
      for (i = 0; i < vec.size(); i++)
      {
        // Each close is wrapped on its own, so one failure does not stop the rest from closing.
        try
        {
          QueryCollection qc = (QueryCollection)vec.elementAt(i);
          if (qc != null && qc.mStatement != null)
          {
            txn.closeStatement(qc.mStatement, true);
            qc.mStatement = null;
          }
        }
        catch (Exception ex) {} // may not get close here
      }
    }
    finally
    {
      mQCs.doneList();
    }

    // Freed statements are closed last, after every in-use one has been detached.
    closeFreedStatements();
  }

  /*-------------------------------------------------------------------------
  * closeFreedStatements() -
  * This method is to close all freed statements
  *--------------------------------------------------------------------------*/
  public void closeFreedStatements()
  {
    if (mFreedStmts.size() == 0)
      return;

    DBTransactionImpl txn = getDBTransactionImpl();
    while( mFreedStmts.size() > 0)
    {
      // Each entry is removed only after its statement is closed.
      txn.closeStatement( ((CacheStatement)mFreedStmts.get(0)).mStmt, true );
      mFreedStmts.remove(0);
    }
  }

  /*-------------------------------------------------------------------------
   * showCursorUsage() -
   * This method is to show cached prepared statements info for this view Object
   *--------------------------------------------------------------------------*/
  public void showCursorUsage(Writer logger)
  {
    PrintWriter out = new PrintWriter(logger, true);

    out.println("ViewObject " + getName() );

    Enumeration v = mQCs.elements();
    int count = 0;
    while (v.hasMoreElements() )
    {
      // Counts statements still attached to a collection, meaning in use, as opposed to those
      // waiting in mFreedStmts.
      QueryCollection qc = (QueryCollection)v.nextElement();
      if ( qc.mStatement != null)
        count++;
    }
    out.println("\tNumber of prepared statements in-use: " + count );
    out.println("\tNumber of prepared statements freed: " + mFreedStmts.size() );
  }

  protected void beforeEntityRemove(Entity row)
  {
  }

  protected void afterEntityRemove(Entity row)
  {
  }

  /**
   * Propagates an entity attribute change to the query collections of this
   * view object: cascades reference changes, moves rows where needed, notifies
   * row listeners and inserts new rows into association consistent collections.
   */
  void afterRowUpdate(EntityImpl row, int changed, int[] attrIndices, EntityEvent event, boolean joinKeyChanged, boolean markQCDirty)
  {
    // If no changed indexes, we're already done!
    if (changed == 0)
      return;

    // Each getList() is paired with doneList() in a finally block, so the list is released even
    // when a listener throws.
    try
    {
      WeakVector Qcs = mQCs.getList();

      byte postOp = row.getPostState();

      boolean refChangeProcessed = false;

      int changedTotal = changed;

      for (int i = 0; i < Qcs.size(); i++)
      {
        QueryCollection qc = (QueryCollection)Qcs.elementAt(i);
        if (qc != null)
        {
          // Should cascade changed refs first
          if (!refChangeProcessed && joinKeyChanged)
          {
            // get new rows, but keep old rows since ref may be replaced with another
            changedTotal = updateReferenceEntities(qc, row, changedTotal, attrIndices, null, qc.getRows(row), !refChangeProcessed);
            refChangeProcessed = true;
          }

          // If isMovedThisQC returns true, we're already done.
          boolean isMovedThisQC = false;

          // A collection is only asked to move the row when a foreign-key value changed. If the
          // row was moved, the update notification for that collection is skipped.
          if (markQCDirty)
          {
            isMovedThisQC = moveRows(qc, row, event);
          }

          if (!isMovedThisQC)
          {
            //
            // Notify interested users of row updates, if any.
            //
            if ((mEventPropagation&EVENT_PROPAGATION_UPDATE) != 0)
            {
              // Trim the index array to the changed size before notifying row listeners
              int[] notifyIndices = new int[changedTotal];
              System.arraycopy(attrIndices, 0, notifyIndices, 0, changedTotal);

              notifyRowUpdated(qc, row, notifyIndices, event.isMarkQCDirty());
            } // if change attr indices and interested user listeners
          }
        }
      } // for each qc

      // A row in post state 0 or -1 that is still in the entity row list may now match
      // association-consistent collections, so it is offered to each of them after all
      // notifications.
      if ((postOp == 0 || postOp == -1) && row.isInRowList())
      {
        //
        // Check to see if the row is supposed to be in the rowSet. If so insert it.
        //
        for (int i = 0; i < Qcs.size(); i++)
        {
          QueryCollection qc = (QueryCollection)Qcs.elementAt(i);
          if (qc != null && qc.isAssociationConsistent())
          {
            createNewRowInQC(qc, row, event);
          }
        }
      }
    } // try
    finally
    {
      mQCs.doneList();
    } // finally
  }


  public void sourceChanged(EntityEvent event)
  {
    int changedAttrIndUseCount;

    //
    // Ignore events if rollback is being performed.
    //
    if (mPrepareRollback)
      return;

    // All query-collection work for one entity event runs under the shared sync lock. The use
    // count is read first so the finally block can restore it whatever path the switch takes.
    synchronized(getSyncLock())
    {
      changedAttrIndUseCount = mChgAttrIndUseCount;
      try
      {
        EntityImpl entity = event.getEntity();
        int typ = event.getEventType();
        byte postOp = entity.getPostState();

        switch (typ)
        {
        case 3: // primary key changed
          {
            try
            {
              WeakVector Qcs = mQCs.getList();
              Key newKey = event.getNewKey();

              for (int i = 0; i < Qcs.size(); i++)
              {
                QueryCollection qc = (QueryCollection)Qcs.elementAt(i);
                if (qc != null)
                {
                  // Every row built on this entity in every collection gets the new key, so later
                  // lookups by key still find it.
                  Row[] rows = qc.getRows(entity);
                  if (rows != null)
                  {
                    for (int j = 0; j < rows.length; j++)
                      ((ViewRowImpl)rows[j]).getRowStorage().setChangedPK(entity, newKey);
                  }
                }
              }
            }
            finally
            {
              mQCs.doneList();
            } // finally
          }
          break;

        case 0: // attribute changes
          // Attribute changes are handled only for post states 2, 1, 0 and -1. Any other state
          // ignores the event.
          if (postOp != 2 && postOp != 1 && postOp != 0 && postOp != -1)
            break;

          //
          // This is the primary active mode of events
          //
          int attrIndCount;
          int[] changedAttrs = event.getChangedColumns();
          int[] changedViewAttrs = null;
          AttributeDefImpl entAttrDef;
          boolean markQCDirty = false;

          getAttributeCount();
          int[] viewAttrIndices;
          Object[] oldAttrValues = null;

          //
          // check for foreign keys and RI/join keys
          //
          attrIndCount = 0;

          oldAttrValues = event.getOldValues();

          boolean multipleReferences = mViewDef.getEntityDefCount()>1;

          boolean joinKeyChanged = false;

          for (int i=0; i< changedAttrs.length; i++)
          {
            entAttrDef = entity.mEbi.getAttributeDefImpl(changedAttrs[i]);
            viewAttrIndices = mViewDef.viewAttrsForEntityAttr(entAttrDef);
            if (viewAttrIndices != null)
            {
              for (int viewAttrIndex = 0; viewAttrIndex < viewAttrIndices.length; viewAttrIndex++)
              {
                int viewDefIndex = viewAttrIndices[viewAttrIndex];
                // Source Version
                ViewAttributeDefImpl viewAttr = mAttrDefs[viewDefIndex];
                if (mDstAttributes != null && isForeignKey(viewAttr))
                {
                  boolean valueChanged = false;

                  // Compare the old and new values of the foreign key attribute.
                  {
                    // oldAttrValues is indexed in step with changedAttrs. Both nulls count as
                    // unchanged, and one null counts as changed. Otherwise equals() decides.
                    Object oldAttrValue = oldAttrValues[i];
                    Object newAttrValue = entity.getAttribute (entAttrDef.mIndex);
                    if (oldAttrValue != null && newAttrValue != null)
                    {
                      if (!newAttrValue.equals(oldAttrValue))
                        valueChanged = true;
                    }
                    else if ((oldAttrValue != null) || (newAttrValue != null))
                    {
                      valueChanged = true;
                    }
                  }

                  // An unchanged foreign key is not recorded as a changed attribute.
                  if (!valueChanged)
                    continue;

                  markQCDirty = true;
                }

                //
                // For join keys with multiple entities involved, track whether
                // the join key value changed.
                //
                if (multipleReferences)
                {
                  joinKeyChanged = viewAttr.isJoinFK();
                  if (Diagnostic.isOn() && joinKeyChanged)
                    Diagnostic.println("VO: " + getName() + "Join key '" + viewAttr.mName + "' value changed");
                }

                if (changedViewAttrs == null)
                {
                  // The shared buffer is claimed only when no other caller holds it (count 0). A
                  // nested event raised while it is in use gets its own array, so it cannot
                  // overwrite indices the outer event has not yet delivered.
                  if (mChgAttrIndUseCount == 0)
                  {
                    mChgAttrIndUseCount++;
                    changedViewAttrs = mChangedAttrIndices;
                  }
                  else
                  {
                    changedViewAttrs = new int[getAttributeCount()];
                  }
                }
                // One entity attribute can map to several view attributes, and each one takes a
                // slot. The buffer is sized to getAttributeCount(), so attrIndCount is the number
                // of valid entries, not the array length.
                changedViewAttrs[attrIndCount++] = viewDefIndex;
              } // for each viewAttr associated with the entity attr
            }
          } // for each entity attr on this event

          // Propagate the change if update events are propagated, a join or
          // foreign key changed, or the entity is in post state 0 or -1.
          boolean needChange = ((mEventPropagation&EVENT_PROPAGATION_UPDATE) != 0 || joinKeyChanged || markQCDirty || postOp == 0 || postOp == -1);

          if (needChange)
            afterRowUpdate(entity, attrIndCount, changedViewAttrs, event, joinKeyChanged, markQCDirty);
        break;

        case 2: // before remove
          //
          // Notify interested view link accessors if
          // at CachedRef Master view object level
          //
          beforeEntityRemove(entity);
          break;

        case 1: // after remove
          //
          // Remove any rows that had this entity as a key since the row
          // no longer has an affect on anything...
          //
          if (postOp == 3 || postOp == 4)
          {
            try
            {
              WeakVector vec = mQCs.getList();
              for (int i = 0; i < vec.size(); i++)
              {
                QueryCollection qc = (QueryCollection)vec.elementAt(i);
                if (qc != null)
                  qc.afterRemove(entity);
              }

              afterEntityRemove(entity);
            }
            finally
            {
              mQCs.doneList();
            }
          }
          break;

        default:
          break;
        } // switch
      } // try
      finally
      {
        // This restores the count taken on entry, which frees the shared mChangedAttrIndices
        // buffer claimed during this event, even if an exception escaped. Without it, later events
        // would always allocate a new array.
        mChgAttrIndUseCount = changedAttrIndUseCount;
      }
    } // sync
  }
}
