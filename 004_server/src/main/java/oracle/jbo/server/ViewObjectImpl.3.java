package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Comparator;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.InvalidDefNameException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.NoDefException;
import oracle.jbo.Row;
import oracle.jbo.RowComparator;
import oracle.jbo.RowMatch;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.EventGroup;
import oracle.jbo.common.InstrumentedEvent;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;

/**
 * View object that owns the runtime attribute definitions, builds the association and ORDER BY
 * fragments of its query, and picks a discriminator-specific view def when creating rows. Changes
 * to mAttrDefs and mAttrDefsTab made here happen under getSyncLock().
 */
public class ViewObjectImpl extends ComponentObjectImpl implements RowMatchBindValueSupplier,
        ViewCriteriaManager, ViewObjectDynAttr, WSRowSetIteratorMarshaller, WSRowSetMarshaller, TransactionPostListener,
        TransactionListener, EntityListener, ViewObject {

    protected ViewDefImpl mViewDef;
    protected ArrayList mAssocRefs;
    protected String mAssocClause;
    protected String mUserDefinedQuery;
    protected ViewAttributeDefImpl[] mAttrDefs;
    protected int[] mChangedAttrIndices;
    /**
     * Name-to-definition map. In this class it is built only by addAttrDef, once the array grows
     * past 15 entries. While it is null, lookups scan mAttrDefs instead.
     */
    protected HashMap mAttrDefsTab;
    protected ViewAttributeDefImpl[] mKeyAttrRefs;
    private int mDynAttrCount;
    private int mDynAttrOffset;
    private ViewLinkAccessorInfo mViewLinkAccessorInfo;
    /**
     * Cached JDBC positions for the discriminator columns, built on first use. An entry of -1
     * means that column is not among the selected attributes.
     */
    private int[] mDiscrColLoadIndices;
    private boolean mIsForScan;
    private RowComparator mRowComparator;

    void processViewCriteriaForRowMatch() {
        String vcClause = getViewCriteriaClause(false);
        // Convert VC to a whereClause based RowMatch
        if (vcClause != null && vcClause.length() > 0) {
            if (Diagnostic.isOn()) {
                Diagnostic.println("VCs converted to RowMatch: " + vcClause);
            }
            setRowMatchFromViewCriteria(new RowMatch(vcClause));
        } else {
            setRowMatchFromViewCriteria(null);
        }
    }

    // Applies the view criteria as a RowMatch and the sort criteria for cache filtering.
    void processCacheFilters() {
        processViewCriteriaForRowMatch();
        processSortCriteria();
    }

    /**
     * Puts the extra clause first and the view's own ORDER BY after it. For example, extra "A" and
     * own "B" give " ORDER BY A, B", and only "B" gives " ORDER BY B". Returns true when anything
     * was appended.
     */
    protected boolean buildOrderByClause(StringBuffer theBuffer, String extraOrderByClause) {
        boolean first = true;
        if ((extraOrderByClause != null) && (extraOrderByClause.length() > 0)) {
            theBuffer.append(" ORDER BY ").append(extraOrderByClause);
            first = false;
        }
        String ob = getOrderByClause();
        if (ob != null && ob.length() > 0) {
            theBuffer.append(first ? " ORDER BY " : ", ").append(ob);
            first = false;
        }
        return !first;
    }

    /**
     * Throws 26016 if this view object is the destination of any linked view link. mAssocRefs must
     * be non-null when this is called.
     */
    public void setQuery(String theQuery) {
        for (int i = 0; i < mAssocRefs.size(); i++) {
            ViewLinkImpl link = (ViewLinkImpl) mAssocRefs.get(i);
            if (link.getDestination() == this)
                throw new InvalidOperException(
                        CSMessageBundle.class, "26016", new Object[] { getName() });
        }
        if (theQuery != null && theQuery.length() == 0)
            theQuery = null;
        mUserDefinedQuery = theQuery;
        // An empty query is treated as no user-defined query.
        setQueryAsChanged(true);
    }

    public Object[] getParametersAsStorageTypes() {
        return getDefaultRowSet().getParametersAsStorageTypes();
    }

    // Falls back to ViewRowImpl when no view definition is set.
    public Class getRowClass() {
        if (getViewDef() == null) {
            return ViewRowImpl.class;
        } else {
            return getViewDef().getRowClass();
        }
    }

    //
    // If the view object is a discriminator view object, this method finds
    // and returns the Def object representing the discriminator value set.
    // If a matching def is not found it may return null.
    //
    // Either resultSet or attrList may be null depending on the context of
    // the method.
    //
    private ViewDefImpl findViewDefFromDiscrVals(ResultSet resultSet, AttributeList attrList) {

        ViewDefImpl viewDef = (ViewDefImpl) getViewDef();

        AttributeDefImpl[] discrCols = viewDef.getDiscrColumns();
        //
        // Return the 'main' view def object if one of the following is true:
        // - discriminator columns are not defined for this view def
        // - neither a result set nor an attribute list is given
        // - extended def objects for this view def do not exist
        //
        if (discrCols == null || (resultSet == null && attrList == null) || !viewDef.hasExtendedDefObjects()) {
            return (ViewDefImpl) viewDef;
        }

        // Stays true only if no discriminator value was found. This decides below whether a failed
        // match yields null or the main def.
        boolean bAllNulls = true;
        Object[] discrVals = new Object[discrCols.length];

        DBTransactionImpl txn = null;
        int colIndex = 0;
        int[] colIndices = null;
        ViewAttributeDefImpl discrCol = null;

        //
        // Get the attribute values of the discriminator columns
        //
        txn = getDBTransactionImpl();
        colIndices = getDiscrColLoadIndices();
        for (int i = 0; i < discrCols.length; i++) {
            discrCol = (ViewAttributeDefImpl) discrCols[i];

            // If a result set is given, get the value from it
            if (resultSet != null) {
                // Reading from a result set needs a column for every discriminator. A -1 index
                // leaves that value null.
                colIndex = colIndices[i];
                if (colIndex >= 0) {
                    // The cached index is 0-based among the selected attributes, and JDBC columns
                    // are 1-based, hence the + 1.
                    discrVals[i] = discrCol.loadFromResultSet(resultSet, colIndex + 1, txn);
                }
            } else {
                // Otherwise fall back to the attribute list value
                Object objAttrVal;
                if ((objAttrVal = attrList.getAttribute(discrCol.getName())) != null) {
                    discrVals[i] = objAttrVal;
                }
            }

            if (discrVals[i] != null) {
                bAllNulls = false;
            }
        }

        // Now find the def object representing this discriminator value set
        ViewDefImpl discrDef = (ViewDefImpl) viewDef.findDefForDiscrValues(discrVals, true);

        //
        // If no exact match is found, return null when reading from a result set
        // or when at least one discriminator value is set; otherwise (attribute
        // list with only null values) return the main view def object.
        //
        if (discrDef == null) {
            // Null is returned when reading from a result set, or when at least one attribute-list
            // value was non-null. An attribute list with only nulls gets the main def. The callers
            // shown here replace null with the main def anyway.
            if (resultSet != null || !bAllNulls) {
                if (Diagnostic.isOn()) {
                    StringBuffer s = new StringBuffer("Discr values: ");
                    for (int i = 0; i < discrVals.length; i++) {
                        if (i > 0)
                            s.append(",");
                        s.append(discrVals[i]);
                    }
                    Diagnostic.println("ViewObjectImpl.findViewDefFromDiscrVals: returning null, no matching discrVals for "
                            + getName());
                    Diagnostic.println("  " + s);
                }
                discrDef = null;
            } else {
                discrDef = (ViewDefImpl) viewDef;
            }
        }

        return (ViewDefImpl) discrDef;
    }

    public ViewRowImpl createInstance(ViewRowSetImpl theNewRowSet, AttributeList theList) {
        //
        // If this is a discriminator view object, gets the corresponding
        // view def object for this row change...
        //
        ViewDefImpl thisDef = findViewDefFromDiscrVals(null, theList);
        // 
        // If no matching def object is found for the discriminator value,
        // fall back to the main view def object.
        //
        if (thisDef == null) {
            thisDef = (ViewDefImpl) getViewDef();
        }

        // Create the new row instance 	 
        ViewRowImpl p = (ViewRowImpl) thisDef.newInstance(null, null, this, theNewRowSet, theList);
        // Post the foreign keys into rowset
        if (!thisDef.isFinderView())
            theNewRowSet.initForeignKeyValues(p);
        p.callCreate(theList);
        return p;
    }

    ViewRowImpl createInstanceWithEntities(int[] eids, EntityImpl[] entities, ViewRowSetImpl rowSet, AttributeList theList) {
        // If this is a discriminator view object, gets the corresponding
        // view def object for this row change...
        ViewDefImpl thisDef = findViewDefFromDiscrVals(null, theList);

        // If the def object is null, we cannot identify the matching def object for the discriminator value...
        if (thisDef == null) {
            thisDef = (ViewDefImpl) getViewDef();
        }

        // Create new row.
        ViewRowImpl p = (ViewRowImpl) thisDef.newInstance(eids, entities, this, rowSet, theList);

        p.callCreate(theList);
        return p;
    }

    public ViewRowImpl createInstanceFromResultSet(QueryCollection theQueryCollection, ResultSet theNewData) {
        return createRowFromResultSet(theQueryCollection, theNewData);
    }
    
    public ViewRowImpl createInstanceFromResultSet(QueryCollection theQueryCollection, ResultSet theNewData, boolean theRefreshRow) {
        return createRowFromResultSet(theQueryCollection, theNewData, theRefreshRow);
    }

    protected ViewRowImpl createNewRowForCollection(Object queryCollection) {

        ViewDefImpl thisDef = getViewDef();

        ViewRowImpl newInstance =  (ViewRowImpl) thisDef.createBlankInstance(null, null, this, (QueryCollection) queryCollection, null, null, false);
        
        return newInstance;
    }

    protected void populateAttributeForRow(ViewRowImpl row, int index, Object value) {

        row.populateAttribute(index, value);
    }

    /**
     * Computed on the first call and reused after that. Returns null when the view def has no
     * discriminator columns.
     */
    protected int[] getDiscrColLoadIndices() {
        AttributeDefImpl[] discrColDefs = getViewDef().getDiscrColumns();
        if (discrColDefs != null && mDiscrColLoadIndices == null) {
            mDiscrColLoadIndices = calcDiscrColLoadIndices(discrColDefs, getAttributeDefs());
        }

        return mDiscrColLoadIndices;
    }

    /**
     * Maps each discriminator attribute to its 0-based position among the attributes of kind 0 or
     * 1 that are selected. These are the ones loaded from the result set. Example: attrs A
     * (selected), B (not selected), C (selected, discriminator) give C the index 1, and it is read
     * from JDBC column 2. A discriminator of another kind, or one that is not selected, keeps -1.
     * One that is missing from attrs trips the assertion.
     */
    static int[] calcDiscrColLoadIndices(AttributeDefImpl[] discrColDefs, AttributeDef[] attrs) {
        int[] colIndices = new int[discrColDefs.length];
        for (int i = 0; i < discrColDefs.length; i++) {
            int selectedAttrIndex = 0;
            int j;
            boolean found = false;
            // Initially suppose that the discr col is not selected
            colIndices[i] = -1;
            for (j = 0; j < attrs.length; j++) {
                AttributeDef ad = attrs[j];
                byte kind = ad.getAttributeKind();
                // Looking at the list of selected attributes
                if ((kind == 0 || kind == 1) &&
                    ad.isSelected()) {
                    if (ad == discrColDefs[i]) {
                        found = true;
                        // Found this discr in the selected set, so set the 
                        // correct col index
                        colIndices[i] = selectedAttrIndex;
                        break;
                    }
                    selectedAttrIndex++;
                } else {
                    if (ad == discrColDefs[i]) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                Diagnostic.ASSERT(false, "Discr attr " + discrColDefs[i].getName() + " not found in the attr list");
            }
        }

        return colIndices;
    }

    protected ViewRowImpl createRowFromResultSet(Object theQueryCollection, ResultSet theNewData) {
        if (theNewData == null)
            return null;
        //
        // If this is a discriminator view object, gets the corresponding
        // view def object for this row change...
        //
        ViewDefImpl thisDef = findViewDefFromDiscrVals(theNewData, null);

        // If the def object is null, we cannot identify the matching def object for the discriminator value...
        if (thisDef == null) {
            thisDef = (ViewDefImpl) getViewDef();
        }

        return thisDef.createInstanceFromResultSet(this, (QueryCollection) theQueryCollection, theNewData);
    }
    
    protected ViewRowImpl createRowFromResultSet(Object theQueryCollection, ResultSet theNewData, boolean theRefreshRow) {
        if(theNewData == null) return null;

        ViewDefImpl thisDef = findViewDefFromDiscrVals(theNewData, null);

        // If the def object is null, we cannot identify the matching def object for the discriminator value...
        if (thisDef == null) {
            thisDef = (ViewDefImpl) getViewDef();
        }

        // Always passes true for the refresh argument to the view def.
        return thisDef.createInstanceFromResultSet(this, (QueryCollection) theQueryCollection, theNewData, true);

    }

    // returns the number of entityDefs participating in this view.
    protected int getEntityDefCount() {
        return getViewDef() == null ? 0 : getViewDef().getEntityDefCount();
    }

    // returns the entityDef associated with the key entityID
    protected EntityDefImpl getEntityDef(int key) {
        return getViewDef() == null ? null : getViewDef().getEntityDef(key);
    }

    /*
     * returns the EDs participating in this VO
     */
    protected EntityDefImpl[] getEntityDefs() {
        return getViewDef() == null ? null : getViewDef().getEntityDefs();
    }

    // returns the indices of the entity references that take part in locking
    protected int[] getLockParticipants() {
        int idx = 0;
        int[] retval = null;
        EntityReference[] ers = getViewDef().getEntityReferences();
        if (ers != null)
            for (int i = 0; i < ers.length; i++) {
                if (ers[i].isLockParticipant())
                    ++idx;
            }
        // Indices are stored from the end, so the result is in descending order. For example,
        // participants at 0, 2 and 3 give [3, 2, 0]. When ers is null, idx stays 0 and the loop
        // below never reads ers.
        retval = new int[idx];
        for (int i = 0; idx > 0 && i < ers.length; i++) {
            if (ers[i].isLockParticipant()) {
                --idx;
                retval[idx] = i;
            }
        }
        return retval;
    }

    protected int[] getDeleteParticipants() {
        int idx = 0;
        int[] retval = null;
        EntityReference[] ers = getViewDef().getEntityReferences();
        if (ers != null)
            for (int i = 0; i < ers.length; i++) {
                if (ers[i].isDeleteParticipant())
                    ++idx;
            }
        // Same layout as getLockParticipants: descending entity-reference indices, and an empty
        // array when there are none.
        retval = new int[idx];
        for (int i = 0; idx > 0 && i < ers.length; i++) {
            if (ers[i].isDeleteParticipant()) {
                --idx;
                retval[idx] = i;
            }
        }
        return retval;
    }

    protected int[] getInsertParticipants() {
        int idx = 0;
        int[] retval = null;
        EntityReference[] ers = getViewDef().getEntityReferences();
        if (ers != null)
            for (int i = 0; i < ers.length; i++) {
                if (ers[i].isInsertParticipant())
                    ++idx;
            }
        // Same layout as getLockParticipants: descending entity-reference indices, and an empty
        // array when there are none.
        retval = new int[idx];
        for (int i = 0; idx > 0 && i < ers.length; i++) {
            if (ers[i].isInsertParticipant()) {
                --idx;
                retval[idx] = i;
            }
        }
        return retval;
    }

    /*
     * Dynamically adds an attribute Def to this View.
     */
    private void addAttrDef(ViewAttributeDefImpl def) {
        synchronized (getSyncLock()) {
            // Grows the array by exactly one slot on every add, copying the existing definitions.
            int len = mAttrDefs.length;
            ViewAttributeDefImpl newDefs[] = new ViewAttributeDefImpl[len + 1];
            System.arraycopy(mAttrDefs, 0, newDefs, 0, len);
            mAttrDefs = newDefs;
            mAttrDefs[len++] = def;
            if (mAttrDefsTab != null)
                mAttrDefsTab.put(def.getName(), def);
            else if (len > 15) {
                // after the table gets sizeable, build it
                mAttrDefsTab = new HashMap(len * 2);
                for (int i = 0; i < len; i++)
                    mAttrDefsTab.put(mAttrDefs[i].getName(), mAttrDefs[i]);
            }
            // resized to the new number of attributes
            mChangedAttrIndices = new int[len];
        }
    }

    // dynamically removes an attrDef
    private void removeAttrDef(AttributeDef def) {
        synchronized (getSyncLock()) {
            for (int i = 0; i < mAttrDefs.length; i++) {
                if (def == mAttrDefs[i]) {
                    ViewAttributeDefImpl newDefs[] = new ViewAttributeDefImpl[mAttrDefs.length - 1];
                    int index = 0;
                    for (int j = 0; j < mAttrDefs.length; j++) {
                        if (j != i) {
                            // Definitions after the removed one move down one slot, so their
                            // mIndex is lowered to keep matching their array position. The removed
                            // definition's own index is left unchanged and is read below.
                            if (j > i)
                                mAttrDefs[j].mIndex--;
                            newDefs[index++] = mAttrDefs[j];
                        }
                    }
                    mAttrDefs = newDefs;
                    // Removing a definition before the dynamic block, or when the offset is
                    // negative, shifts the block left by one if the offset is positive. Removing
                    // one inside the block reduces the dynamic count.
                    if (mDynAttrOffset < 0 || def.getIndex() < mDynAttrOffset) {
                        if (mDynAttrOffset > 0)
                            mDynAttrOffset--;
                    } else
                        mDynAttrCount--;
                    break;
                }
            }
            // The map removal runs even if def was not found in the array.
            if (mAttrDefsTab != null)
                mAttrDefsTab.remove(def.getName());
        }
    }

    public AttributeDef[] getAttributeDefs() {
        initViewAttributeDefImpls();
        return mAttrDefs;
    }

    public AttributeDef[] getKeyAttributeDefs() {
        initViewAttributeDefImpls();
        return mKeyAttrRefs;
    }

    //
    // Method to return all attributeDefs which hook on to the specified entityAttr
    //
    public AttributeDef[] getAttrDefsForEntityAttr(String entityName, String attrName) {
        int[] intAttrs = getAttrIndicesForEntityAttr(entityName, attrName);
        AttributeDef[] list = new AttributeDef[intAttrs.length];
        for (int i = 0; i < intAttrs.length; i++)
            list[i] = getAttributeDef(intAttrs[i]);
        return list;
    }

    /**
     * Returns the view attribute indices mapped to attrName of every entity def in this view that
     * entityName's def is a base def for. The result is empty, never null, when nothing matches.
     */
    public int[] getAttrIndicesForEntityAttr(String entityName, String attrName) {
        //
        // Find the base entity def...
        //
        EntityDefImpl baseEntDef = (EntityDefImpl) EntityDefImpl.findDefObject(entityName);

        AttributeDefImpl baseAttrDef;
        EntityDefImpl[] entDefs = getEntityDefs();
        if (entDefs == null || entDefs.length == 0)
            return new int[0];

        HashMap map = null;
        //
        // Check each of the  entity def's to see if it matches the entity
        // we are looking for
        //
        for (int i = 0; i < entDefs.length; i++) {
            //
            // If the base def attribute is found in this..
            //
            if (baseEntDef.isBaseDefFor(entDefs[i])) {
                //
                // Decide on the attribute we are going to lookup
                //
                baseAttrDef = entDefs[i].getAttributeDefImpl(attrName);
                //
                // List all the view attribute indices for the found entity attr
                //
                int[] viewAttrs = ((ViewDefImpl) getViewDef()).viewAttrsForEntityAttr(baseAttrDef);

                // With a single entity def, its indices are returned as-is, in whatever order
                // viewAttrsForEntityAttr gives them.
                if (entDefs.length == 1) {
                    if (viewAttrs == null)
                        viewAttrs = new int[0];
                    return viewAttrs;
                } else {
                    if (viewAttrs != null) {
                        if (map == null)
                            map = new HashMap(4);
                        for (int j = 0; j < viewAttrs.length; j++) {
                            // Keyed by index, so an index reached through several entity defs is
                            // counted once.
                            map.put(new Integer(viewAttrs[j]), baseAttrDef);
                        }
                    }
                }
            }
        }
        if (map != null) {
            int[] result = new int[map.size()];
            int attrCount = getAttributeCount();
            // Scanning 0 to attrCount-1 returns the collected indices in ascending order.
            for (int k = 0, m = 0; k < attrCount; k++) {
                if (map.get(new Integer(k)) != null)
                    result[m++] = k;
            }
            return result;
        } // if (map != null)
        return new int[0];
    }

    public int getCalculatedAttributeCount() {
        return getViewDef().getCalculatedAttributeCount();
    }

    // Returns the key attributes of this view object, or the view definition's
    // primary keys if no key attributes are set.
    public AttributeDefImpl[] getPrimaryKeys() {
        // Null when there is no view def. Otherwise this view object's own key attributes, or the
        // view def's primary keys when none are set.
        return getViewDef() == null ? null : mKeyAttrRefs == null ? mViewDef.getPrimaryKeys() : mKeyAttrRefs;
    }

    private final MapInfo[] getMapInfo() {
        return getViewDef() == null ? null : mViewDef.getMapInfo();
    }

    protected String getAssociationClause(int noBindVarInAccumulatedWhereClause) {
        // With no view links there is no cached link clause. The clause is rebuilt on every call,
        // so only the accessor clause below can contribute.
        if (mAssocRefs == null) {
            mAssocClause = "";
        }

        // A non-empty clause is cached and returned as-is, whatever bind-variable count is passed
        // in.
        if (mAssocClause != null && mAssocClause.length() > 0)
            return mAssocClause;

        // if this view object is a finder view, then nothing.
        if (mAssocRefs != null && mAssocRefs.size() > 0 && !getViewDef().isFinderView()) {
            StringBuffer assocClause = new StringBuffer();
            for (int i = 0; i < mAssocRefs.size(); i++) {
                ViewLinkImpl assoc = (ViewLinkImpl) mAssocRefs.get(i);
                if (assoc.getDestination() == this) {
                    StmtWithBindVars stmt =
                        assoc.getViewLinkDef().getAssociationClause(this, noBindVarInAccumulatedWhereClause,
                                                                    assoc.mReversedUsage);
                    String clause = stmt.mStmt;
                    // Carries the running bind-variable count forward so that each following link
                    // clause numbers its variables after the earlier ones.
                    noBindVarInAccumulatedWhereClause = stmt.mNoBindVars;
                    if (clause != null) {
                        if (assocClause.length() > 0)
                            assocClause.append(" AND ");
                        assocClause.append(clause);
                    }
                }
            }
            mAssocClause = assocClause.toString();
        }
        // Append the view link accessor's association clause
        if (!AssociationDefImpl.isAssocWhereEarlySet() && mViewLinkAccessorInfo != null && !mIsForScan) {
            String accClause =
                mViewLinkAccessorInfo.mAccessorDef.getAssociationClause(mViewLinkAccessorInfo.mViewLinkDef,
                                                                        mViewLinkAccessorInfo.mIsReverseAccessor,
                                                                        noBindVarInAccumulatedWhereClause);
            if (mAssocClause != null && mAssocClause.length() > 0)
                mAssocClause = new StringBuffer(mAssocClause).append(" AND ").append(accClause).toString();
            else
                mAssocClause = accClause;
        }
        return mAssocClause;
    }

    public void executeQuery() {
        getDefaultRowSet().executeQuery();
    }

    public void executeEmptyRowSet() {
        getDefaultRowSet().executeEmptyRowSet();
    }


    public Object[] executeDetailQuery(Row[] masterRows) {

        int evt = 0;
        if (InstrumentedEvent.isActive)
            evt = InstrumentedEvent.startEvent(EventGroup.EXECUTE_QUERY, "ViewObject executeQuery " + getName());

        ViewRowSetImpl rowSet = getDefaultRowSet();
        Object[] retVals = rowSet.executeDetailQuery(masterRows);

        if (InstrumentedEvent.isActive)
            InstrumentedEvent.endEvent(evt);

        return retVals;
    }

    /**
     * Created from the sort criteria on the first call and reused afterwards.
     */
    public Comparator getRowComparator() {
        if (mRowComparator == null) {
            mRowComparator = new RowComparator(getSortCriteria());
        }
        return mRowComparator;
    }

    public void sortRows(Row[] masterRows) {
        if (masterRows == null)
            return;
        // Sorts the caller's array in place. Arrays.sort on objects is stable, so rows that
        // compare equal keep their relative order.
        Arrays.sort(masterRows, getRowComparator());
    }

    protected void executeQueryForCollection(Object queryCollection, Object[] params, int boundWhereClauseCount) {
        synchronized (getSyncLock()) {
            int evt = 0;
            if (InstrumentedEvent.isActive)
                evt =
                    InstrumentedEvent.startEvent(EventGroup.EXECUTE_QUERY, "ViewObject executeQueryForCollection " +
                                                                           getName());

            // The finally block ends the instrumentation event even when the query throws, so
            // events stay paired.
            try {
                ((QueryCollection) queryCollection).executeQuery(params, boundWhereClauseCount);
            } finally {
                if (InstrumentedEvent.isActive)
                    InstrumentedEvent.endEvent(evt);
            }
        }
    }

    protected void setResultSetForCollection(Object queryCollection, ResultSet rs) {
        ((QueryCollection) queryCollection).setResultSet(rs);
    }

    protected boolean hasNextForCollection(Object queryCollection) {
        return ((QueryCollection) queryCollection).hasNextInResultSet();
    }

    protected void setFetchCompleteForCollection(Object queryCollection, boolean complete) {
        ((QueryCollection) queryCollection).setFetchComplete(complete);
    }

    protected Object getUserDataForCollection(Object queryCollection) {
        return ((QueryCollection) queryCollection).getUserData();
    }

    protected void setUserDataForCollection(Object queryCollection, Object userData) {
        ((QueryCollection) queryCollection).setUserData(userData);
    }

    protected void releaseUserDataForCollection(Object queryCollection, Object userData) {
        // nothing to release by default
    }

    public int getAttributeCount() {
        initViewAttributeDefImpls();
        if (mAttrDefs == null)
            return 0;
        else
            return mAttrDefs.length;
    }

    public AttributeDef findAttributeDef(String attrName) {
        AttributeDef def = lookupAttributeDef(attrName);
        if (def != null) {
            return def;
        } else {
            // Unlike lookupAttributeDef, an unknown name throws here instead of returning null.
            throw new NoDefException(131, attrName, getName());
        }
    }

    public AttributeDef lookupAttributeDef(String attrName) {
        // A null name throws, and does not return null.
        if (attrName == null)
            throw new InvalidDefNameException(131, attrName);
        initViewAttributeDefImpls();
        if (mAttrDefsTab != null) {
            // A miss in the map returns null without falling back to scanning the array.
            AttributeDef ret = (AttributeDef) mAttrDefsTab.get(attrName);
            if (ret != null)
                return ret;
        } else {
            // names are interned, so compare by identity
            attrName = attrName.intern();
            if (mAttrDefs != null) {
                for (int i = 0; i < mAttrDefs.length; i++) {
                    if (mAttrDefs[i].getName() == attrName)
                        return mAttrDefs[i];
                }
                return null;
            }
        }
        return null;
    }

    public AttributeDef getAttributeDef(int theIndex) {
        initViewAttributeDefImpls();
        // An out-of-range index returns null and does not throw.
        return (theIndex >= 0 && mAttrDefs != null && theIndex < mAttrDefs.length) ? mAttrDefs[theIndex] : null;
    }

    public int getDynamicAttributeCount() {
        return mDynAttrCount;
    }

    public int getDynamicAttributeOffset() {
        return mDynAttrOffset;
    }
}
