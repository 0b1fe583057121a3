package oracle.jbo.client.remote;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.util.Enumeration;
import java.util.Hashtable;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeList;
import oracle.jbo.DeleteEvent;
import oracle.jbo.InsertEvent;
import oracle.jbo.InvalidObjAccessException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.Key;
import oracle.jbo.NavigationEvent;
import oracle.jbo.RangeRefreshEvent;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetListener;
import oracle.jbo.RowSetManagementListener;
import oracle.jbo.ScrollEvent;
import oracle.jbo.UpdateEvent;
import oracle.jbo.Variable;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.RowSetHelper;
import oracle.jbo.common.SvcMsgIteratorState;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSVariableValueManagerMarshaller;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Besides being a RowSet, the class is a RowSetListener so that master iterators can register it
 * as an internal listener. Of the listener callbacks, only rangeRefreshed and navigated do any
 * work.
 */
class RowSetImpl extends RowSetHelper implements WSVariableValueManagerMarshaller, WSRowSetIteratorMarshaller, InternalListenerManager, RowSetListener, RowSet, ClientComponentObject {
    public final static byte VIEWLINK_MODE_UNINITIALIZED = -1; // no view link mode set yet
    /**
     * setAssociationConsistent treats only CONSISTENT and INCONSISTENT as explicit modes.
     * UNINITIALIZED and DEFAULT always let the next call reach the server.
     */
    public final static byte VIEWLINK_MODE_INCONSISTENT  = 0;
    public final static byte VIEWLINK_MODE_CONSISTENT     = 1;
    public final static byte VIEWLINK_MODE_DEFAULT        = 2;

    /**
     * Every server call goes through this module, keyed by mId. clearClientSide sets it to null,
     * and finalize uses that null to tell whether the remote object was already removed.
     */
    ApplicationModuleImpl am;
    ViewUsageImpl mVO;
    /**
     * Remote id of this row set: the key under which `am` registers it and the first argument of
     * each server call.
     */
    private int mId;
    /**
     * Holds the Updated (if dirty) version of the underlying viewobject AccessMode
     */
    byte mAccessMode;
    /**
     * set this to true when the Rowset has been executed
     */
    boolean mExecuted;
    /**
     * means that the MaxFetchSize worth of rows have been fetched already
     */
    boolean mMaxFetchSizeExceeded;
    /**
     * When true, createRowSetIterator refuses a second iterator, and setForwardOnly forces the
     * range size to 1.
     */
    private boolean mIsForwardOnly; //hint about iterators

    // List<RowSetIterator>
    private ArrayList mRowSetIterators;
    /**
     * Default RowSetIterator. Iterator operations on this RowSet are delegated
     * to it. null if no such iterator exists.
     */
    private RowSetIteratorImpl defaultIter;
    /**
     * true if this Row Set is the Default Row Set on the ViewObject
     */
    private boolean mIsDefaultRS;
    /**
     * set to true if Application Expert has NOT set a name for this RowSet
     */
    private boolean mIsNameGenerated;
    private boolean mIsAssociationConsistent; //hint about iterators
    /**
     * One of the VIEWLINK_MODE_ values. It starts from the constructor argument and is overwritten
     * by every setAssociationConsistent call.
     */
    private int mViewLinkMode;
    /**
     * Response-entries id of `am` at the time the estimated count was last fetched.
     * adjustEstimatedRowCount skips adjusting while `am` still reports this id, so a freshly
     * fetched count is not shifted again.
     */
    private int mERCResponseId;
    /**
     * -1 means unknown; getEstimatedRowCount fetches from the server only for that value.
     */
    private long mEstimatedRowCount = -1;
    private RowSetIterator[] mMasterRowSetIterators; /* masters of this row set when it is a detail */
    /**
     * Created lazily by ensureVariableManager; null means this row set has no variables of its
     * own.
     */
    private ClientVariableValueManager mVariableManager;

    /**
     * Shared by all instances and filled lazily before the first InvalidOperException is thrown,
     * so the bundle class is loaded at most once per class loader in the common case.
     */
    private static Class csMessageBundleClass;

    /**
     * Puts every field at its starting value. The constructor runs this before init, so init only
     * overrides what is passed in, and the iterator list exists before the object is registered
     * anywhere.
     */
    private void initDefaults() {
        mAccessMode = 0;
        mExecuted = false;
        mMaxFetchSizeExceeded = false;
        mIsForwardOnly = false;
        mRowSetIterators = new ArrayList(4);
        mIsDefaultRS = false;
        mIsNameGenerated = false;
        mIsAssociationConsistent = false;
        mViewLinkMode = VIEWLINK_MODE_UNINITIALIZED;
        mERCResponseId = -1;
        mEstimatedRowCount = -1;
        mMasterRowSetIterators = null;
        mVariableManager = null;
    }

    /**
     * The application module of the view usage supplies the default row set; the cast assumes that
     * object is a RowSetImpl.
     */
    static RowSetImpl createDefaultRowSet(ViewUsageImpl voImpl) {
        return (RowSetImpl) voImpl.mAM.getDefaultRowSet(voImpl);
    }

    /**
     * `am` and `mVO` must be assigned before init, because init calls both of them to register
     * this row set.
     */
    RowSetImpl(ApplicationModuleImpl am, ViewUsageImpl vo, int id, String name, boolean isDefaultRS, boolean executed, boolean isNameGenerated, boolean isForwardOnly, boolean isAssociationConsistent, int viewLinkMode) {
        initDefaults();
        this.am = am;
        mVO = vo;
        init(id, name, isDefaultRS, executed, isNameGenerated, isForwardOnly, isAssociationConsistent, viewLinkMode);
    }

    /**
     * Comes from the view usage, so all row sets of one view usage serialize on the same lock.
     */
    public final Object getSyncLock() {
        return this.mVO.getSyncLock();
    }

    /**
     * Return true if we are in batch mode.
     */
    boolean isBatchMode() {
        // A sync mode of 2 or 5000 counts as batch mode. In batch mode, findRowSetIterator,
        // getMasterRowSetIterators and getEstimatedRowCount answer from client state without
        // asking the server.
        int mode = getViewObjectImpl().getSyncMode();
        return (mode == 2 || mode == 5000);
    }

    /**
     * Copies the flags, then registers this object under `id` with `am`, adds it to the view
     * usage's row sets, and for a default row set makes it the view usage's default. The name is
     * set first, so it is already in place once the object is reachable through those registries.
     */
    void init(int id, String name, boolean isDefaultRS, boolean executed, boolean isNameGenerated, boolean isForwardOnly, boolean isAssociationConsistent, int viewLinkMode) {
        this.mId = id;
        this.mIsDefaultRS = isDefaultRS;
        this.mExecuted = executed;
        this.mIsNameGenerated = isNameGenerated;
        this.mIsForwardOnly = isForwardOnly;
        this.mIsAssociationConsistent = isAssociationConsistent;
        this.mViewLinkMode = viewLinkMode;
        setName(name);
        // add it to local registeries
        am.registerObject(mId, this);
        mVO.addRowSet(this);
        if (mIsDefaultRS) {
            mVO.setDefaultRowSetImpl(this);
        }
    }

    public final boolean isNameGenerated() {
        return this.mIsNameGenerated;
    }

    /**
     * Close Row Set
     */
    @Override
    public void closeRowSet() {
        clearClientSide(true);
    }

    /**
     * Under the shared lock, closes every iterator, then the default one, then detaches from the
     * view usage and the module. The loop runs over an array copy, so changes to the list during
     * the calls do not disturb the loop.
     */
    void clearClientSide(boolean clearRemote) {
        synchronized (getSyncLock()) {
            RowSetIteratorImpl[] rowSetIters = new RowSetIteratorImpl[mRowSetIterators.size()];
            rowSetIters =
                    (RowSetIteratorImpl[]) mRowSetIterators.toArray(rowSetIters);
            for (int i = 0; i < rowSetIters.length; i++) {
                rowSetIters[i].clearClientSide(clearRemote);
            }
            mRowSetIterators.clear();
            //close remote defaultIter if any
            if (defaultIter != null) {
                defaultIter.clearClientSide(clearRemote);
            }
            mVO.removeRowSet(this);
            //we want to notify the server when closing ourselves
            if (clearRemote) {
                am.removeAndUnregisterObject(mId);
            } else {
                am.unregisterObject(mId, this);
            }
            am = null;
            mMaxFetchSizeExceeded = false;
        }
    }

    /**
     * Closes the RowSetIterator
     */
    @Override
    public void closeRowSetIterator() {
        // Closes only an existing default iterator; it never creates one.
        if (defaultIter != null) {
            defaultIter.closeRowSetIterator();
        }
    }

    public final boolean isMaxFetchSizeExceeded() {
        return this.mMaxFetchSizeExceeded;
    }

    /**
     * Return true if the Query is complete.
     */
    @Override
    public boolean isFetchComplete() {
        // Asked of the server on each call, by mId.
        return am.isFetchComplete(mId);
    }

    /**
     * Resets each iterator under the lock. executeQuery calls this before running the query, so
     * iterators do not keep ranges from the previous execution.
     */
    void resetRowSet() {
        synchronized (getSyncLock()) {
            for (int i = 0; i < mRowSetIterators.size(); i++) {
                ((RowSetIteratorImpl) mRowSetIterators.get(i)).resetIterator();
            }
        }
    }

    public int getRemoteId() {
        return mId;
    }

    public byte getROTEntryType() {
        return 1;
    }

    /**
     * getDefaultRowSetIteratorImpl depends on iterator creation calling this setter.
     */
    void setDefaultRowSetIteratorImpl(RowSetIteratorImpl iter) {
        defaultIter = iter;
    }

    /*
     * Returns the default RowSetIterator of this RowSet, creating it on
     * first use. It is used to track state.
     */
    public RowSetIteratorImpl getDefaultRowSetIteratorImpl() {
        // createDefaultRowSetIterator returns nothing; it is expected to install the iterator
        // through setDefaultRowSetIteratorImpl, which the assertion checks right after.
        if (defaultIter == null) {
            synchronized (getSyncLock()) {
                RowSetIteratorImpl.createDefaultRowSetIterator(this);
                Diagnostic.ASSERT(defaultIter != null, "Default Row Set Iterator is null");
            }
        }
        return defaultIter;
    }

    boolean isDefaultRS() {
        return this.mIsDefaultRS;
    }

    @Override
    public RowSet getRowSet() {
        // A default row set answers with the view object's RowSet, so callers see the view object
        // rather than this internal object; other row sets return themselves.
        return (isDefaultRS()) ? mVO.getRowSet() : this;
    }

    @Override
    public RowSetIterator getRowSetIterator() {
        // Same choice as getRowSet: the view object's iterator for the default row set, this
        // object otherwise.
        return (isDefaultRS()) ? mVO.getRowSetIterator() : this;
    }

    @Override
    public void addListener(Object listener) {
        // Adding a listener creates the default iterator if needed. The matching remove methods
        // check defaultIter first, so removing never creates one.
        getDefaultRowSetIteratorImpl().addListener(listener);
    }

    @Override
    public void addInternalListener(Object listener) {
        getDefaultRowSetIteratorImpl().addInternalListener(listener);
    }

    @Override
    public void removeInternalListener(Object listener) {
        getDefaultRowSetIteratorImpl().removeInternalListener(listener);
    }

    @Override
    public void removeListener(Object listener) {
        if (defaultIter != null) {
            getDefaultRowSetIteratorImpl().removeListener(listener);
        }
    }

    @Override
    public void addManagementListener(RowSetManagementListener listener) {
        getDefaultRowSetIteratorImpl().addManagementListener(listener);
    }

    @Override
    public void removeManagementListener(RowSetManagementListener listener) {
        if (defaultIter != null) {
            getDefaultRowSetIteratorImpl().removeManagementListener(listener);
        }
    }

    @Override
    public Hashtable getProperties() {
        return mVO.getProperties();
    }

    /**
     * Unregisters from each recorded master but keeps the array. The cast assumes every master
     * implements InternalListenerManager.
     */
    void removeInternalListeners() {
        // deregister us from the events of our current master iterators, if any
        if (mMasterRowSetIterators != null) {
            for (int i = 0; i < mMasterRowSetIterators.length; i++) {
                ((InternalListenerManager) mMasterRowSetIterators[i]).removeInternalListener(this);
            }
        }
    }

    void clearDetailSets() {
        if (this.mRowSetIterators != null) {
            for (int i = 0; i < mRowSetIterators.size(); i++) {
                ((RowSetIteratorImpl) mRowSetIterators.get(i)).clearDetailSets();
            }
        }
    }

    /**
     * Sets the master iterators of this detail row set.
     */
    void setMasterRowSetIterators(RowSetIterator[] masterRowSetIters) {
        this.mMasterRowSetIterators = masterRowSetIters;
    }

    /**
     * For null, listening to all masters stops. Otherwise a master whose view object matches an
     * existing entry replaces it, and the old one loses this listener; with no match, the array
     * grows by one. Example: masters [A on voX]; setting B on voY gives [A, B], then setting C on
     * voX gives [C, B]. Only a row set that already has a master array is tracked locally.
     */
    @Override
    public boolean setMasterRowSetIterator(RowSetIterator masterRSI) {
        //if we receive null for masterRSI we stop listening to our masters
        if (masterRSI == null) {
            removeInternalListeners();
        }
        //if new master-detail relationship, track it in master row set iterator collection
        else {
            if (mMasterRowSetIterators != null) {
                boolean foundMaster = false;
                int index = 0;
                RowSetIterator rsi = null;
                for (index = 0; index < mMasterRowSetIterators.length; index++) {
                    rsi = mMasterRowSetIterators[index];
                    if (rsi.getRowSet().getViewObject() == masterRSI.getRowSet().getViewObject()) {
                        foundMaster = true;
                        break;
                    }
                }
                //found VO.RSI in the list
                if (foundMaster && rsi != null) {
                    ((InternalListenerManager) rsi).removeInternalListener(this);
                    // Replacing, not appending, keeps at most one entry per master view object.
                    mMasterRowSetIterators[index] = masterRSI;
                } else {
                    // Grows the array by one and copies the old entries, so earlier masters keep
                    // their positions.
                    RowSetIterator[] newMasterRowSetIterators =
                        new RowSetIterator[mMasterRowSetIterators.length + 1];
                    System.arraycopy(mMasterRowSetIterators, 0, newMasterRowSetIterators, 0,
                                     mMasterRowSetIterators.length);
                    newMasterRowSetIterators[mMasterRowSetIterators.length] = masterRSI;
                    mMasterRowSetIterators = newMasterRowSetIterators;
                }
            }
        }
        // The server is always told, using the remote id of the master's implementation object,
        // and the method always reports true.
        am.setMasterRowSetIterator(mId, ViewUsageImpl.getImplObject(masterRSI).getRemoteId());
        return true;
    }

    @Override
    public boolean removeMasterRowSetIterator(RowSetIterator selRSI) {
        // Only the server is told; the local master array is left unchanged.
        am.removeMasterRowSetIterator(mId,
                                      ViewUsageImpl.getImplObject(selRSI).getRemoteId());

        return true;
    }

    /**
     * Internal version of getMasterRowSetIterators()
     */
    RowSetIterator[] getMasterRSIsInternal() {
        return mMasterRowSetIterators;
    }

    /**
     * Returns the master RowSetIterators for this rowSet. (in the case a Detail
     * service)
     */
    @Override
    public RowSetIterator[] getMasterRowSetIterators() {
        // In batch mode the local master array, possibly null, is returned as is.
        if (isBatchMode()) 
            return getMasterRSIsInternal();
        
            
        // Otherwise the server's list is mapped through each impl's getRowSetIterator; a null
        // answer from the server gives null.
        RowSetIterator[] masterRSIs = am.getMasterRowSetIterators(mId);
        RowSetIterator[] masterRSs = null;
        if (masterRSIs != null) {
            masterRSs = new RowSetIterator[masterRSIs.length];
            for (int i = 0; i < masterRSIs.length; i++) {
                masterRSs[i] = ((RowSetIteratorImpl) masterRSIs[i]).getRowSetIterator();
            }
        }
        return masterRSs;
    }

    /**
     * Returns true if we have master RowSetIterator(s)
     */
    boolean isDetailRowSet() {
        // A detail row set is one with at least one recorded master.
        return (mMasterRowSetIterators != null &&
                mMasterRowSetIterators.length > 0);
    }

    @Override
    public ApplicationModule getApplicationModule() {
        return am;
    }

    @Override
    public Object[] getRowFilterValues() {
        // Read-only accessors like this one avoid creating a default iterator and return a fixed
        // value when none exists: null here, -1 for range start, 1 for range size.
        if (defaultIter == null) {
            return null;
        }
        return getDefaultRowSetIteratorImpl().getRowFilterValues();
    }

    @Override
    public void setRowFilterValues(Object[] values) {
        if (defaultIter != null) {
            getDefaultRowSetIteratorImpl().setRowFilterValues(values);
        }
    }

    @Override
    public SvcMsgIteratorState getCliIteratorState() {
        if (defaultIter == null) {
            return null;
        }
        return getDefaultRowSetIteratorImpl().getCliIteratorState();
    }

    @Override
    public void prepareForBatchMode(SvcMsgIteratorState msg, boolean setAccessors) {
        /* nothing to prepare on the row set itself */
    }
    
    // Interface methods in RowSetIterator delegated over the Default RS Iterator

    @Override
    public int setRangeStart(int start) {
        // From here down to createRow, each RowSetIterator method forwards to the default
        // iterator, creating it on the first call.
        return getDefaultRowSetIteratorImpl().setRangeStart(start);
    }

    @Override
    public int getRangeStart() {
        if (defaultIter == null) {
            return -1;
        }
        return getDefaultRowSetIteratorImpl().getRangeStart();
    }

    @Override
    public int setRangeSize(int viewSize) {
        return getDefaultRowSetIteratorImpl().setRangeSize(viewSize);
    }

    @Override
    public int getRangeSize() {
        if (defaultIter == null) {
            return 1;
        }
        return getDefaultRowSetIteratorImpl().getRangeSize();
    }

    @Override
    public int getRangeIndexOf(Row r) {
        return getDefaultRowSetIteratorImpl().getRangeIndexOf(r);
    }

    @Override
    public int scrollRange(int rows) {
        return getDefaultRowSetIteratorImpl().scrollRange(rows);
    }

    @Override
    public int getEstimatedRangePageCount() {
        return getDefaultRowSetIteratorImpl().getEstimatedRangePageCount();
    }

    @Override
    public int scrollToRangePage(int pgidx) {
        return getDefaultRowSetIteratorImpl().scrollToRangePage(pgidx);
    }

    @Override
    public int scrollRangeTo(Row row, int rng) {
        return getDefaultRowSetIteratorImpl().scrollRangeTo(row, rng);
    }

    @Override
    public Row[] getFilteredRows(String attr, Object value) {
        return getDefaultRowSetIteratorImpl().getFilteredRows(attr, value);
    }

    @Override
    public Row[] getFilteredRowsInRange(String attr, Object value) {
        return getDefaultRowSetIteratorImpl().getFilteredRowsInRange(attr, value);
    }

    @Override
    public Row[] getAllRowsInRange() {
        return getDefaultRowSetIteratorImpl().getAllRowsInRange();
    }

    @Override
    public Row[] getNextRangeSet() {
        return getDefaultRowSetIteratorImpl().getNextRangeSet();
    }

    @Override
    public Row[] getPreviousRangeSet() {
        return getDefaultRowSetIteratorImpl().getPreviousRangeSet();
    }

    @Override
    public Enumeration enumerateRowsInRange() {
        return getDefaultRowSetIteratorImpl().enumerateRowsInRange();
    }

    @Override
    public Row next() {
        return getDefaultRowSetIteratorImpl().next();
    }

    @Override
    public Row previous() {
        return getDefaultRowSetIteratorImpl().previous();
    }

    @Override
    public boolean hasNext() {
        return getDefaultRowSetIteratorImpl().hasNext();
    }

    @Override
    public boolean hasPrevious() {
        return getDefaultRowSetIteratorImpl().hasPrevious();
    }

    @Override
    public int getRowCount() {
        synchronized (getSyncLock()) {
            // The row count comes from the server by mId under the shared lock, not from an
            // iterator.
            return am.getRowCount(mId);
        }
    }

    @Override
    public int getFetchedRowCount() {
        return getDefaultRowSetIteratorImpl().getFetchedRowCount();
    }

    @Override
    public boolean isRangeAtBottom() {
        return getDefaultRowSetIteratorImpl().isRangeAtBottom();
    }

    @Override
    public boolean isRangeAtTop() {
        return getDefaultRowSetIteratorImpl().isRangeAtTop();
    }

    @Override
    public void insertRow(Row row) {
        getDefaultRowSetIteratorImpl().insertRow(row);
    }

    @Override
    public void insertRowAtRangeIndex(int i, Row row) {
        getDefaultRowSetIteratorImpl().insertRowAtRangeIndex(i, row);
    }

    @Override
    public void removeCurrentRow() {
        getDefaultRowSetIteratorImpl().removeCurrentRow();
    }

    @Override
    public void removeCurrentRowFromCollection() {
        getDefaultRowSetIteratorImpl().removeCurrentRowFromCollection();
    }

    @Override
    public Row removeCurrentRowAndRetain() {
        return getDefaultRowSetIteratorImpl().removeCurrentRowAndRetain();
    }

    @Override
    public Row first() {
        return getDefaultRowSetIteratorImpl().first();
    }

    @Override
    public Row last() {
        return getDefaultRowSetIteratorImpl().last();
    }

    @Override
    public Row getCurrentRow() {
        return getDefaultRowSetIteratorImpl().getCurrentRow();
    }

    @Override
    public int getCurrentRowIndex() {
        return getDefaultRowSetIteratorImpl().getCurrentRowIndex();
    }

    @Override
    public int getCurrentRowSlot() {
        return getDefaultRowSetIteratorImpl().getCurrentRowSlot();
    }

    @Override
    public Row getRow(Key rowKey) {
        return getDefaultRowSetIteratorImpl().getRow(rowKey);
    }

    @Override
    public Row getRowAtRangeIndex(int i) {
        return getDefaultRowSetIteratorImpl().getRowAtRangeIndex(i);
    }

    @Override
    public int getIterMode() {
        return getDefaultRowSetIteratorImpl().getIterMode();
    }

    @Override
    public void setIterMode(int mode) {
        getDefaultRowSetIteratorImpl().setIterMode(mode);
    }

    @Override
    public boolean isRowValidation() {
        return getDefaultRowSetIteratorImpl().isRowValidation();
    }

    @Override
    public void setRowValidation(boolean value) {
        getDefaultRowSetIteratorImpl().setRowValidation(value);
    }

    @Override
    public boolean setCurrentRow(Row curRow) {
        return getDefaultRowSetIteratorImpl().setCurrentRow(curRow);
    }

    @Override
    public boolean setCurrentRowAtRangeIndex(int rangeIndex) {
        return getDefaultRowSetIteratorImpl().setCurrentRowAtRangeIndex(rangeIndex);
    }

    @Override
    public Row createAndInitRow(AttributeList initVals) {
        return getDefaultRowSetIteratorImpl().createAndInitRow(initVals);
    }

    @Override
    public Row createRow() {
        return getDefaultRowSetIteratorImpl().createRow();
    }

    // RowSet methods that must be delegated to the VO object
    public Object getParent() {
        return mVO;
    }

    @Override
    public ViewObject getViewObject() {
        return mVO;
    }

    ViewUsageImpl getViewObjectImpl() {
        return mVO;
    }

    @Override
    public RowSetIterator createRowSetIterator(String iterName) {
        // A forward-only row set may have only one iterator. A second create throws
        // InvalidOperException with message 25011 and the row set name.
        if (mIsForwardOnly && mRowSetIterators.size() > 0) {
            Class clazz = csMessageBundleClass;

            if (clazz == null) {
                clazz = loadClass("oracle.jbo.CSMessageBundle");
                csMessageBundleClass = clazz;
            }

            throw new InvalidOperException(clazz,
                                           "25011",
                                           new Object[] { getName() });
        }
        /*
        * the application module creates the iterator for this row set
        */
        RowSetIterator rowSetIterImpl = am.createRowSetIterator(this, iterName);
        return rowSetIterImpl;
    }

    @Override
    public RowSetIterator[] getRowSetIterators() {
        // After clearClientSide `am` is null, and this call fails with InvalidObjAccessException
        // instead of a NullPointerException.
        if (am == null) {
            throw new InvalidObjAccessException(112, getName());
        }
        RowSetIterator[] rowSetIterImpls = am.getRowSetIterators(mId);
        RowSetIterator[] rowSetIters = null;
        if (rowSetIterImpls != null) {
            rowSetIters = new RowSetIterator[rowSetIterImpls.length];
            for (int i = 0; i < rowSetIterImpls.length; i++) {
                // A default iterator is reported as its row set, so callers see the row set in
                // place of its internal iterator.
                if (((RowSetIteratorImpl) rowSetIterImpls[i]).isDefaultRSI()) {
                    rowSetIters[i] = rowSetIterImpls[i].getRowSet();
                } else {
                    rowSetIters[i] = rowSetIterImpls[i];
                }
            }
        }
        return rowSetIters;
    }

    @Override
    public RowSetIterator findRowSetIterator(String iterName) {
        // In batch mode this is a linear search of the local list by name, and the first match
        // wins. A null iterName matches nothing, since it is compared with equals.
        if (isBatchMode()) {
            for (int i = 0; i < mRowSetIterators.size(); i++) {
                RowSetIteratorImpl iter =
                (RowSetIteratorImpl) mRowSetIterators.get(i);
                if (iter.getName().equals(iterName)) {
                    return iter.getRowSetIterator();
                }
            }
            return null;
        }
        RowSetIterator rowsetIter = null;
        rowsetIter = am.findRowSetIterator(this, iterName);
        if (rowsetIter == null) {
            return null;
        }
        // Maps a default iterator to its row set, the same way getRowSetIterators does.
        return ((RowSetIteratorImpl) rowsetIter).isDefaultRSI() ? rowsetIter.getRowSet() :
               rowsetIter;

    }

    void addRowSetIterator(RowSetIterator rsi) {
        mRowSetIterators.add(rsi);
    }

    /**
     * Removing the default iterator also clears defaultIter, so the next delegated call builds a
     * new one. An iterator not in the list is ignored, even when it is defaultIter.
     */
    void removeRowSetIterator(RowSetIterator rsi) {
        if (mRowSetIterators.contains(rsi)) {
            if (rsi == defaultIter) {
                defaultIter = null;
            }
            mRowSetIterators.remove(rsi);
        }
    }

    @Override
    public int getRowCountInRange() {
        return getDefaultRowSetIteratorImpl().getRowCountInRange();
    }

    @Override
    public void reset() {
        getDefaultRowSetIteratorImpl().reset();
    }

    void resetEstimatedRowCount() {
        this.mEstimatedRowCount = -1;
    }

    /**
     * The default iterator gets the first chance; if it reports true, the local count is not
     * touched. Otherwise only a known count (>= 0) is adjusted, and only when `am`'s response id
     * differs from the one recorded at the fetch. Example: count 10, amt -12 gives -2, which is
     * clamped to 0; a count of -1 stays -1.
     */
    void adjustEstimatedRowCount(int amt) {
        // the default RSI may handle the adjustment itself
        if (defaultIter != null && defaultIter.adjustEstimatedRowCount(amt)) 
          return;
        if (mEstimatedRowCount >= 0 && mERCResponseId != am.getResponseEntriesId()) {
            mEstimatedRowCount += amt;
            // the count never goes below zero
            if (mEstimatedRowCount < 0) {
                mEstimatedRowCount = 0;
            }
        }
    }

    @Override
    public long getEstimatedRowCount() {
        // the count may already be known on the default RSI
        if (defaultIter != null) {
            long estcnt = defaultIter.getEstimatedRowCount();
            if (estcnt >= 0) return estcnt;
        }
        // not set yet: ask the server unless in batch mode
        if ((mEstimatedRowCount == -1) && !isBatchMode()) {
            mERCResponseId = am.getResponseEntriesId();
            mEstimatedRowCount = am.getEstimatedRowCount(mId);
        }
        return mEstimatedRowCount;
    }

    void setEstimatedRowCount(long ct) {
        // first set the value on default RSI
        if (defaultIter != null) {
            defaultIter.setEstimatedRowCount(ct);
        }
        // always set on client RS as well
        mEstimatedRowCount = ct;

    }

    @Override
    public RowSet[] getDetailRowSets() {
        return getDefaultRowSetIteratorImpl().getDetailRowSets();
    }

    @Override
    public RowSet createDetailRowSet(String detailRsName, String obAttr) {
        return getDefaultRowSetIteratorImpl().createDetailRowSet(detailRsName, obAttr);
    }

    @Override
    public void setWhereClauseParams(Object[] whereParams) {
        // The parameter methods below pass straight to the server by mId and keep no local copy.
        am.setWhereClauseParams(mId, whereParams);
    }

    @Override
    public void setWhereClauseParam(int paramNum, Object whereParams) {
        am.setWhereClauseParam(mId, paramNum, whereParams);
    }

    @Override
    public void defineNamedWhereClauseParam(String name, Object param, int[] mode) {
        am.defineNamedWhereClauseParam(mId, name, param, mode);
    }

    @Override
    public void removeNamedWhereClauseParam(String name) {
        am.removeNamedWhereClauseParam(mId, name);
    }

    @Override
    public Object getNamedWhereClauseParam(String paramName) {
        return am.getNamedWhereClauseParam(mId, paramName);
    }

    @Override
    public void setNamedWhereClauseParam(String paramName, Object value) {
        am.setNamedWhereClauseParam(mId, paramName, value);
    }

    @Override
    public void skipNamedWhereClauseParam(String paramName) {
        am.skipNamedWhereClauseParam(mId, paramName);
    }

    @Override
    public Object[] getWhereClauseParams() {
        return am.getWhereClauseParams(mId);
    }

    @Override
    public boolean isExecuted() {
        return mExecuted;
    }

    @Override
    public void executeQuery() {
        // Order matters: iterators are reset, the view usage pushes its criteria, the server runs
        // the query, and only then is the row set marked executed. If the server call throws,
        // mExecuted keeps its old value.
        synchronized (getSyncLock()) {
            resetRowSet();
            mVO.syncCriteria();
            am.executeQuery(mId);
            mExecuted = true;
        }
    }

    @Override
    public boolean cancelQuery() {
        return am.cancelQuery(mId);
    }

    @Override
    public Row[] findByKey(Key keyVals, int maxrows) {
        return getDefaultRowSetIteratorImpl().findByKey(keyVals, maxrows);
    }

    @Override
    public Key createKey(AttributeList attrList) {
        return mVO.createKey(attrList);
    }

    @Override
    public RowIterator findByViewCriteria(ViewCriteria crit, int maxrows, int findFlags) {
        return getDefaultRowSetIteratorImpl().findByViewCriteria(crit, maxrows, findFlags);
    }

    @Override
    public Row[] findByEntity(int entityNum, int maxrows) {
        return getDefaultRowSetIteratorImpl().findByEntity(entityNum, maxrows);
    }

    @Override
    public boolean isForwardOnly() {
        return mIsForwardOnly;
    }

    @Override
    public byte getAccessMode() {
        return mAccessMode;
    }

    /**
     * Set the access mode for this row-set. The local iterator cache is marked
     * out of sync and the new mode is passed on to the server.
     *
     * @param accessMode the new access mode
     */
    public final void setAccessMode(byte accessMode) {
        // Setting the current mode again is a no-op with no server call. A change is refused when
        // more than one iterator exists.
        if (mAccessMode != accessMode) {
            if (mRowSetIterators.size() > 1) {
                Class clazz = csMessageBundleClass;

                if (clazz == null) {
                    clazz = loadClass("oracle.jbo.CSMessageBundle");
                    csMessageBundleClass = clazz;
                }

                throw new InvalidOperException(clazz,
                                               "25011",
                                               new Object[] { getName() });
            }
            mAccessMode = accessMode;
            // Marks the default iterator's cache out of sync, creating the iterator if needed,
            // before the server is told.
            getDefaultRowSetIteratorImpl().setCacheInSync(false);
            am.setAccessMode(mId, accessMode);
        }
    }

    /**
     * Set forward only mode.
     *
     * @param isForwardOnly
     */
    @Override
    public void setForwardOnly(boolean isForwardOnly) {
        // Set the mode accordingly on client and server objects
        if (mIsForwardOnly != isForwardOnly) {
            // Same guard as setAccessMode: the flag cannot change while more than one iterator
            // exists.
            if (mRowSetIterators.size() > 1) {
                Class clazz = csMessageBundleClass;

                if (clazz == null) {
                    clazz = loadClass("oracle.jbo.CSMessageBundle");
                    csMessageBundleClass = clazz;
                }

                throw new InvalidOperException(clazz,
                                               "25011",
                                               new Object[] { getName() });
            }
            mIsForwardOnly = isForwardOnly;
            // Forward-only forces a range size of 1. Example: range size 10, setForwardOnly(true)
            // sets it to 1 and marks the cache out of sync. With no default iterator, getRangeSize
            // reports 1, so none is created here.
            if (mIsForwardOnly && getRangeSize() != 1) {
                getDefaultRowSetIteratorImpl().setRangeSizeInternal(1);
                getDefaultRowSetIteratorImpl().setCacheInSync(false);
            }
            am.setForwardOnly(mId, mIsForwardOnly);
        }
    }

    /**
     * Query the current Viewlink consistent mode known on the client side
     *
     * @return
     */
    @Override
    public boolean isAssociationConsistent() {
        return this.mIsAssociationConsistent;
    }

    /**
     * Set the remote Viewlink consistency mode.
     *
     * @param isAssociationConsistent
     */
    @Override
    public void setAssociationConsistent(boolean isAssociationConsistent) {
        // The server is told unless the same explicit mode was already set
        int mode = (isAssociationConsistent) ? VIEWLINK_MODE_CONSISTENT : VIEWLINK_MODE_INCONSISTENT;
        // Example: from UNINITIALIZED, true reaches the server and the mode becomes CONSISTENT. A
        // second true is skipped; a later false reaches the server again. From DEFAULT, any value
        // reaches the server.
        if ((this.mViewLinkMode != VIEWLINK_MODE_CONSISTENT &&
             this.mViewLinkMode != VIEWLINK_MODE_INCONSISTENT) ||
            mode != this.mViewLinkMode) {
            this.mIsAssociationConsistent = isAssociationConsistent;
            am.setAssociationConsistent(mId, this.mIsAssociationConsistent);
        }
        this.mViewLinkMode = mode;
    }

    /**
     * Clears the client cache of each listed iterator; the server is not involved.
     */
    void clearClientCache() {
        for (int i = 0; i < this.mRowSetIterators.size(); i++) {
            ((RowSetIteratorImpl) this.mRowSetIterators.get(i)).clearClientCache();
        }
    }


    /**
     * A non-null `am` means clearClientSide never ran, so the server is told that this client
     * object is being finalized.
     */
    @Override
    protected void finalize()  {
        // Tell server that you are about to disappear
        Diagnostic.println("--## finlCLI RowSetImpl id=" + mId +
                           ", name=" + getName() + ", obj=" + this);
        if (am != null)  /* remote component has not been removed */
        {
            am.objectFinalized(mId);
        }
    }

     @Override
    public Node writeXML(long options, HashMap extraAttrsMap) {
         // Both plain writeXML forms are produced on the server from the row set with this id.
         return am.writeRowSetXMLWithMap(mId, options, extraAttrsMap);
     }
    
    @Override
    public Node writeXML(int detailLevel, long options) {
        return am.writeRowSetXML(mId, detailLevel, options);
    }

    @Override
    public void readXML(Element elem, int detailLevel) {
        am.readRowSetXML(mId, elem, detailLevel);
    }

    @Override
    public Node writeXML(long options, HashMap extraAttrsMap,
                         XSLStylesheet stylesheet) {
        // The stylesheet variants go through JboXMLUtil with this row set as the source.
        return JboXMLUtil.writeAndProcessXML(this, options, extraAttrsMap,  stylesheet);
    }

    @Override
    public Node writeXML(int detailLevel, long options,
                         XSLStylesheet stylesheet) {
        return JboXMLUtil.writeAndProcessXML(this, detailLevel, options, stylesheet);
    }

    @Override
    public void readXML(Element elem, int detailLevel, XSLStylesheet stylesheet) {
        JboXMLUtil.processAndReadXML(this, elem, detailLevel, stylesheet);
    }

    @Override
    public void rangeRefreshed(RangeRefreshEvent rme) {
        // Only a range reset matters. It is handled as a navigation of the source master to its
        // current row, with propagate false, unlike navigated. The other events from masters are
        // ignored.
        if (rme.isReset()) {
            // on a range reset, treat it as a navigation of the master
            // to its current row
            RowSetIterator rsi = (RowSetIterator) rme.getSource();
            masterNavigated(new NavigationEvent(rsi, rsi.getCurrentRow(), null),
                            false);
        }
    }

    @Override
    public void rangeScrolled(ScrollEvent se) {
    }

    @Override
    public void rowInserted(InsertEvent ie) {
    }

    @Override
    public void rowDeleted(DeleteEvent ie) {
    }

    @Override
    public void rowUpdated(UpdateEvent ie) {
    }

    void masterRowHandleChanged(RowSetIterator masterIter, Object oldRowHandle,
                                Object newRowHandle) {
        // Master row-handle changes are passed to each iterator, but only when masters are
        // recorded; a row set without masters ignores them.
        if (mMasterRowSetIterators == null || mRowSetIterators == null) {
            return;
        }        
        for (int i = 0; i < mRowSetIterators.size(); i++) {
            ((RowSetIteratorImpl) mRowSetIterators.get(i)).masterRowHandleChanged(masterIter, oldRowHandle, newRowHandle);
        }
    }

    void masterRowHandlesChanged(RowSetIterator masterIter, Object[] oldHandles, Object[] newHandles, int count) {
        if (mMasterRowSetIterators == null || mRowSetIterators == null) {
            return;
        }        
        for (int i = 0; i < mRowSetIterators.size(); i++) {
            ((RowSetIteratorImpl) mRowSetIterators.get(i)).masterRowHandlesChanged(masterIter, oldHandles, newHandles, count);
        }
    }

    /**
     * Common path for master navigation. It returns early for a row set with no recorded masters;
     * otherwise each iterator decides how to follow the master.
     */
    void masterNavigated(NavigationEvent masterEvent, boolean propagate) {
        if (mMasterRowSetIterators == null || mRowSetIterators == null) {
            return;
        }
        for (int i = 0; i < mRowSetIterators.size(); i++) {
            ((RowSetIteratorImpl) mRowSetIterators.get(i)).masterNavigated(masterEvent, propagate);
        }
    }

    /**
     * The master RS has navigated, we must adjust the view link
     * consistent detail RSIs
     */
    @Override
    public void navigated(NavigationEvent masterEvent) {
        // Navigation events from a master are passed on with propagate true.
        masterNavigated(masterEvent, true);
    }

    public String getFullName() {
        // Example: a view object named "Mod.EmpView" and a row set named "rs1" give
        // "Mod.EmpView.rs1".
        return new StringBuffer(getViewObject().getFullName()).append('.').append(getName()).toString();
    }

    @Override
    public void findAndSetCurrentRowByKey(Key key, int findFlags) {
        // Does nothing when no default iterator exists; it never creates one.
        if (defaultIter != null) {
            getDefaultRowSetIteratorImpl().findAndSetCurrentRowByKey (key, findFlags);
        }
    }

    @Override
    public VariableValueManager getVariableManager() {
        return this.mVariableManager;
    }

    @Override
    public boolean hasVariables() {
        return (this.mVariableManager != null) ? true : false;
    }
    
    @Override
    public VariableValueManager ensureVariableManager() {
        // Created on first need with the view object's manager as its parent, ensuring that one
        // exists too, so row set variables chain to the view object's variables.
        if (this.mVariableManager == null) {
            // get client variable manager from view object
            ViewUsageImpl vo = (ViewUsageImpl)getViewObject();
            ClientVariableValueManager cvmfor = (ClientVariableValueManager)vo.ensureVariableManager();
            this.mVariableManager = new ClientVariableValueManager(this.am, this, new ClientVariableValueManager[] {cvmfor});
        }
        return this.mVariableManager;
    }

    @Override
    public java.util.ArrayList getVariableOpers() {
        // null when no manager exists yet; this call does not create one.
        return (this.mVariableManager != null) ? this.mVariableManager.getBatchOpers() : null;
    }

    @Override
    public void resetVariableOpers() {
        if (this.mVariableManager != null) {
            this.mVariableManager.resetBatchOpers();
        }
    }

    /**
     * Merges variable values received from the server.
     *
     * @param list contains variable values returned from Server
     */
    @Override
    public void mergeVariableValues(Variable[] list, Object[] results) {
        mergeVariableValues(list, results, true);
    }

    void mergeVariableValues(Variable[] list, Object[] variableValues,
                             boolean fireRefreshRowForDefaultValue) {
        // A null or empty list returns without creating a manager. Otherwise the manager is
        // ensured before merging. The public overload always passes true for the refresh flag.
        if (list == null || list.length <= 0) {
            return;
        }
        ensureVariableManager();
        mVariableManager.mergeVariableValues(list,  variableValues, fireRefreshRowForDefaultValue);
    }

    @Override
    public Class getMessageBundleClass() {
        return getViewObjectImpl().getMessageBundleClass();
    }

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError with the same message. Because
     * that is an Error, callers need no catch.
     */
    static Class loadClass(String clName) {
        Class clazz;

        try {
            clazz = Class.forName(clName);
        } catch (ClassNotFoundException ce) {
            NoClassDefFoundError me =
                new NoClassDefFoundError(ce.getMessage());
            throw me;
        }
        return clazz;
    }

}
