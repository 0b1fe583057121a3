/*
 * Wraps a RowSet so a client can configure it locally and have those settings replayed on the row
 * set during a batched send cycle. When isClient() is true, setters record the value and raise a
 * change flag. Otherwise they also apply the value straight to the wrapped row set. doInit binds
 * the row set and replays the flags; doWork, doWorkPart2 and doFinish run the queries the flags
 * ask for and report results as numbered responses through the application module wrapper.
 * afterSend clears the one-shot flags, and mObjStat tracks the wrapper's status throughout. The
 * wrapper owns a list of iterator wrappers, forwards each phase to them, and routes range and
 * detail calls through the default one.
 */
package oracle.jbo.common.ws;

import com.sun.java.util.collections.HashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.DeleteEvent;
import oracle.jbo.InsertEvent;
import oracle.jbo.InvalidOperException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.NavigationEvent;
import oracle.jbo.NoDefException;
import oracle.jbo.NoObjException;
import oracle.jbo.RangeRefreshEvent;
import oracle.jbo.Row;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetListener;
import oracle.jbo.ScrollEvent;
import oracle.jbo.UpdateEvent;
import oracle.jbo.Variable;
import oracle.jbo.VariableManager;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.AccTravDef;
import oracle.jbo.common.AccTravDefImpl;
import oracle.jbo.common.AccTravInvoke;
import oracle.jbo.common.AccTravInvokeImpl;
import oracle.jbo.common.AccTravQualAllImpl;
import oracle.jbo.common.AccTravQualifier;
import oracle.jbo.common.DataCollector;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.SvcMsgResponseValues;
import oracle.jbo.server.ViewRowImpl;
import oracle.svcmsg.ResponseValues;
import oracle.xml.parser.v2.XSLStylesheet;

public class WSRowSetImpl extends WSRowSetIteratorBase implements RowSetListener, Serializable, WSRowSet
{
    /**
     * Underlying row set. It is transient, so after deserialization it stays null until doInit
     * sets it or getRowSetImpl looks it up by name.
     */
    private transient RowSet mRS;
    /**
     * True when this wrapper stands for the view object's own row set. In that case doInit casts
     * the view object itself instead of creating or finding a named row set, and getRowSet returns
     * the parent's row set.
     */
    private boolean mIsDefault;
    /**
     * Owning view object wrapper. It is transient and restored by resolveAfterLoad; markForError
     * sets it to null when the wrapper is dropped.
     */
    private transient WSViewObjectImpl mParent;
    /**
     * Client copy of the positional where-clause params. doInit replays it onto the row set when
     * the CHANGE_RS_WHERE_CLAUSE_PARAMS flag is raised, and getWhereClauseParams returns it.
     */
    private ArrayList mWhereClauseParams;

    /**
     * Mirrored row set settings. Each setter stores its value here and, on the client, raises the
     * matching CHANGE_RS flag so doInit can push the value to the row set.
     */
    private boolean mIsForwardOnly;
    private byte mAccessMode;
    private boolean mIsAssociationConsistent;
    /**
     * Pending query request flags. markForExecuteQuery only ever sets them true, and afterSend
     * clears the execute, reset-current and force flags after a send. afterSend leaves
     * mRefreshDataModel as it is.
     */
    private boolean mExecuteQuery;
    private boolean mExecuteQueryResetCurr;
    private boolean mExecuteQueryForce;
    private boolean mRefreshDataModel;
    private boolean mRequestEstimatedRowCount;

    private String[] mAttributeAccessorPath;
    /**
     * Accessor traversal definition. When it is non-null, processAccessorAttributes collects
     * accessor data rows along it after a data-model query.
     */
    private AccTravDef mAccTravDef;

    /**
     * Indexes into the inherited change-flag set. CHANGE_RS_END is the count reported by
     * getNumChangeFlags, so a new flag must take the next index and END must move up by one.
     */
    private static final int CHANGE_RS_WHERE_CLAUSE_PARAMS = 0;
    private static final int CHANGE_RS_IS_FORWARD_ONLY = 1;
    private static final int CHANGE_RS_ACCESS_MODE = 2;
    private static final int CHANGE_RS_IS_ASSOCIATION_CONSISTENT = 3;
    private static final int CHANGE_RS_END = 4;
    /**
     * True while this wrapper is registered as a listener on the row set. doInit sets it only when
     * detail row sets exist, and doFinish(true) uses it so the listener is removed only once.
     */
    private transient boolean mIsListening;
    /**
     * Detail row sets captured in doInit. A non-empty array means range events feed master rows to
     * the default iterator, and a non-final doFinish re-executes the matching detail wrappers.
     */
    private transient RowSet[] mDetailRowSets;

    /**
     * Set through setRangeSizeChanged. When true, the per-master detail refresh first checks
     * whether the row filter still matches before keeping the current row.
     */
    private boolean mIsRangeSizeChanged;
    /**
     * Lazily created default iterator wrapper, which is also held in mRowSetIterators. It is
     * transient, and doInit re-finds it in that list by isDefault().
     */
    private transient WSRowSetIteratorImpl mDefaultRSI;
    /**
     * All iterator wrappers for this row set, in creation order. Every lifecycle phase is
     * forwarded to each of them in that order.
     */
    private ArrayList mRowSetIterators;
    
    
    /**
     * Puts every field except mIsDefault and mAttributeAccessorPath into its starting state. The
     * constructor calls it right after super, so the lists exist before getDefaultRowSetIterator
     * adds to them.
     */
    private void initFields()
    {
        mRowSetIterators = new ArrayList(4);
        mWhereClauseParams = new ArrayList(4);
        mIsForwardOnly = false;
        mAccessMode = (byte)0;
        mIsAssociationConsistent = false;
        mExecuteQuery = false;
        mExecuteQueryResetCurr = false;
        mExecuteQueryForce = false;
        mRefreshDataModel = false;
        mRequestEstimatedRowCount = false;
        mAccTravDef = null;
        mIsRangeSizeChanged = false;
        mRS = null;
        mParent = null;
        mDefaultRSI = null;
        mIsListening = false;
        mDetailRowSets = null;
    }
    
    /**
     * Status starts at 0 for a new row set. Otherwise it is 3 on the client, which lets
     * getRowSetImpl look the row set up lazily, and 1 elsewhere. The default iterator is built at
     * the end, so range calls always have one.
     */
    WSRowSetImpl(String name, boolean isNew, boolean isDefault, WSViewObjectImpl parent)
    {
        super(name);
        initFields();
        mIsDefault = isDefault;
        mParent = parent; // must be set before Id assignment
        mId = mParent.registerObject(this);
        mObjStat = (isNew) ? 0
            : ((isClient()) ? 3 : 1);
        afterCreate();
        getDefaultRowSetIterator();
    }
    
    /**
     * Number of change flags this wrapper tracks, which is CHANGE_RS_END (4).
     */
    int getNumChangeFlags() 
    {
        return CHANGE_RS_END; 
    }
    
    public boolean isOnLine()
    {
        return mParent.isOnLine();
    }

    public WSObject getParent()
    {
        return mParent;
    }

    /**
     * Turns slash-separated accessor paths into one definition with one top-level qualifier per
     * path. For "a/b/c", a gets a qualify-all qualifier that becomes the path's entry; a's invoke
     * gets a child definition holding b's qualifier, and b's invoke gets one holding c's. A path
     * with no tokens adds nothing. A null or empty array, or one where every path yields nothing,
     * clears the definition.
     */
    public void setAccessorTraversalByNamePaths(String[] accPaths)
    {
        AccTravDef accTravDef = null;
        if (accPaths == null || accPaths.length == 0)
        {
            setAccessorTraversalDef(null);
            return;
        }
        ArrayList aQualList = new ArrayList(accPaths.length);
        for (int i= 0; i < accPaths.length; i++)
        {
            StringTokenizer st = new StringTokenizer(accPaths[i], "/");
            AccTravInvoke currInvoke = null;
            AccTravQualifier currQual = null;
            AccTravQualAllImpl newQualAll = null;
            while (st.hasMoreTokens())
            {
                // Keeps the previous segment's invoke so the new segment's qualifier can be hung
                // beneath it as a child definition.
                AccTravInvoke prevInvoke =  currInvoke;
                currInvoke = new AccTravInvokeImpl(st.nextToken());
                newQualAll = 
                    new AccTravQualAllImpl(new AccTravInvoke[]{currInvoke});
                if (prevInvoke != null)
                {
                    prevInvoke.setAccTravDef(
                        new AccTravDefImpl(null, 
                                new AccTravQualifier[]{newQualAll }));
                }
                // Only the first segment becomes the path's top-level qualifier; later segments
                // are reached through the chain of child definitions.
                if (currQual == null)
                {
                    currQual = newQualAll;
                }
            }
            if (currQual != null)
            {
                aQualList.add(currQual);
            }
        }
        if (aQualList != null && aQualList.size() > 0)
        {
            AccTravQualifier[] quals = new AccTravQualifier[aQualList.size()];
            aQualList.toArray(quals);
            accTravDef= new AccTravDefImpl(null, quals);                
            setAccessorTraversalDef(accTravDef);
        }
        else
        {
            setAccessorTraversalDef(null);
        }
    }

    public AccTravDef getAccessorTraversalDef()
    {
        return mAccTravDef;
    }
    
    /**
     * Besides storing the definition, marks the row set for a data-model query with no currency
     * reset and no force, so the new traversal is used on the next execution.
     */
    public void setAccessorTraversalDef(AccTravDef def)
    {
        mAccTravDef = def;
        refreshDataModel2(false, false);
    }

    public boolean hasAccessorTraversalDef()
    {
        return mAccTravDef != null; 
    }

    public RowSetIterator getRowSetIterator()
    {
        return getRowSetImpl();
    }
    
    /**
     * Returns the cached row set. On the client with status 3, it first looks the row set up by
     * name on the parent's view object. A hit sets status 4 and a miss sets 1, so the lookup runs
     * at most once per status-3 period. If the view object itself is null, the status stays 3.
     */
    RowSet getRowSetImpl()
    {
        if (mRS == null && mObjStat == 3
            && mParent != null && isClient())
        {
            ViewObject vo = mParent.getViewObjectImpl();
            if (vo != null)
            {
                mRS = vo.findRowSet(mName);
                if (mRS != null)
                {
                    mObjStat = 4;
                } 
                else
                {
                    mObjStat = 1;
                }
            }
        }
        return mRS;
    }

    /**
     * Besides caching the row set, re-registers the inherited listeners and registers the row set
     * against this wrapper with the application module wrapper. Registration is skipped for a null
     * row set.
     */
    void setRowSetImpl(RowSet rs)
    {
        mRS = rs;
        this.registerWSListeners();
        if (mRS != null)
        {
            ((WSApplicationModuleImpl)getApplicationModule()).
                registerImplToWSObject(mRS, this);
        }
    }

    public Object getImplObject()
    {
        return getRowSetImpl();
    }
    public void setImplObject(Object impl)
    {
        setRowSetImpl((RowSet)impl);
    }

    /**
     * Bit mask taken from the application module wrapper. The batch-mode methods below test single
     * bits of it before delegating to the row set.
     */
    int getBatchCommMode()
    {
        return ((WSApplicationModuleImpl)getApplicationModule()).
                getBatchCommMode();
    }

    /**
     * Unless the object is being re-created, sets status -1, which makes every lifecycle phase
     * return early. It then removes the wrapper from its parent and clears mParent, so later
     * parent calls cannot be made.
     */
    public void markForError(Exception e, boolean isRecreate)
    {
        if (!isRecreate)
        {
            mObjStat = -1;
            mParent.removeRowSet(this);
            mParent = null;
        }
    }

    boolean isDefault()
    {
        return mIsDefault;
    }
    
    /**
     * Ids come from the parent view object wrapper, so this wrapper and its iterators draw from
     * the parent's numbering.
     */
    int registerObject(Object obj)
    {
        return mParent.registerObject(obj);
    }     
    
    /**
     * Creates the default iterator wrapper on first use and adds it to mRowSetIterators, so it
     * takes part in every forwarded phase.
     */
    RowSetIterator getDefaultRowSetIterator()
    {
        if (mDefaultRSI == null)
        {
            mDefaultRSI = 
                new WSRowSetIteratorImpl(getName(), 
                    1, true, this);
            mRowSetIterators.add(mDefaultRSI);
            
        }
        return mDefaultRSI;
    }
    
    /**
     * Also drops the default reference when the removed iterator was the default, so the next
     * getDefaultRowSetIterator call builds a fresh one.
     */
    void removeRowSetIterator(RowSetIterator rsi)
    {
        if (mRowSetIterators.contains(rsi))
        {
            mRowSetIterators.remove(rsi);
        }
        if (mDefaultRSI == rsi)
        {
            mDefaultRSI = null;
        }
    }

    /**
     * getRowSetImpl runs first so a status-3 wrapper resolves its row set before status 3 or 4 is
     * folded to 1. Pending variable operations are then gathered, and each iterator adds its own
     * part to objList.
     */
    void beforeSend(List objList)
    {
        getRowSetImpl();
        if (mObjStat == 3 || mObjStat == 4) 
        {
            mObjStat = 1;
        }
        getVariableOpers();
        for(int i = 0; i < mRowSetIterators.size(); i++)
        {
            ((WSRowSetIteratorImpl)mRowSetIterators.get(i)).beforeSend(objList);
        }
    }
    
    /**
     * A closed wrapper (status 100) is removed from its parent and nothing else is reset. Any
     * other wrapper moves to status 5, and its one-shot request and change flags are cleared so
     * the next send carries only new changes.
     */
    void afterSend()
    {
        resetVariableOpers();
        if (mObjStat == 100)
        {
            mParent.removeRowSet(this);
            return;
        }
        mObjStat = 5;
        mExecuteQuery = false;
        mExecuteQueryResetCurr = false;
        mExecuteQueryForce = false;
        mRequestEstimatedRowCount = false;
        mAttributeAccessorPath = null;
        mIsRangeSizeChanged = false;
        clearChangeFlags();
        for(int i = 0; i < mRowSetIterators.size(); i++)
        {
            ((WSRowSetIteratorImpl)mRowSetIterators.get(i)).afterSend();
        }
    }
    
    /**
     * On the first activation (count 1), marks the row set for a query with data-model refresh.
     * The next doWork then executes it, and doWorkPart2Internal takes its master-row path.
     */
    void afterActivation(int count)
    {
        if (count == 1)
        {
            mRefreshDataModel = true;
            mExecuteQuery = true;
        }

        for(int i = 0; i < mRowSetIterators.size(); i++)
        {
            ((WSRowSetIteratorImpl)mRowSetIterators.get(i)).
                afterActivation(count);
        }
    }
    
    void setRangeSizeChanged(boolean newValue)
    {
        mIsRangeSizeChanged = newValue;
    }

    /**
     * Binds the wrapper to a row set and replays the recorded client changes. A default wrapper
     * uses the view object itself, status 0 creates a named row set, and any other status looks
     * one up by name, throwing NoObjException if none exists. A status-100 wrapper closes the
     * found row set and stops. Any exception goes to processWSException.
     */
    void doInit()
    {
        if (mObjStat == -1) return;
        try
        {
            ViewObject vo = mParent.getViewObjectImpl();
            RowSet rs;
            
            if (mIsDefault)
            {
                rs = (RowSet)vo;
            }
            else if (mObjStat == 0)
            {
                rs = vo.createRowSet(getName()); 
            }
            else
            {
                rs = vo.findRowSet(getName());
                if (rs == null)
                {
                     throw new NoObjException(112,
                                                    getName());
                }
                if (mObjStat == 100)
                {
                    rs.closeRowSet();
                    return;
                }
            }
            setRowSetImpl(rs);
            
            // When variable operations were applied, the marshaller reloads the where-clause
            // params from them before the positional params are replayed.
            if (applyVariableOpers())
            {
                ((WSRowSetMarshaller)rs).refreshWhereClauseParams();
            }
            
            if (getChangeFlag(CHANGE_RS_WHERE_CLAUSE_PARAMS))
            {
                // Clears first so no server param survives beyond the client list's length. For
                // example, server params [a,b,c] with client list [x] end as [x].
                rs.setWhereClauseParams(null);
                for (int i = 0; i < mWhereClauseParams.size(); i++)
                {
                    rs.setWhereClauseParam(i, mWhereClauseParams.get(i));    
                }
            }
            if (getChangeFlag(CHANGE_RS_IS_ASSOCIATION_CONSISTENT))
            {
                rs.setAssociationConsistent(mIsAssociationConsistent);
            }
            if (getChangeFlag(CHANGE_RS_IS_FORWARD_ONLY))
            {
                rs.setForwardOnly(mIsForwardOnly);
            }
            if (getChangeFlag(CHANGE_RS_ACCESS_MODE))
            {
                rs.setAccessMode(mAccessMode);
            }
            
            // The default iterator is re-found from the list because mDefaultRSI is transient.
            // Doing this before the iterators' doInit means getDefaultRowSetIterator returns the
            // existing wrapper instead of building a second one.
            for(int i = 0; i < mRowSetIterators.size(); i++)
            {
                WSRowSetIteratorImpl currRSI = 
                    ((WSRowSetIteratorImpl)mRowSetIterators.get(i));
                if (currRSI.isDefault())
                {
                    mDefaultRSI = currRSI;
                }
            }
            
            for(int i = 0; i < mRowSetIterators.size(); i++)
            {
                ((WSRowSetIteratorImpl)mRowSetIterators.get(i)).doInit();
            }
            
            // Listens only when the row set has details, since only then are the range events
            // turned into master rows for the default iterator.
            mDetailRowSets = rs.getDetailRowSets();
            if (mDetailRowSets != null && mDetailRowSets.length > 0)
            {
                rs.addListener(this);
                mIsListening = true;
            }            
            
        }
        catch (Exception e)
        {
            processWSException(e);
        }
    }

    /**
     * Applies only when this row set is not already marked for a data-model query but has master
     * iterators and captured details. If any detail wrapper is marked for a query with data-model
     * refresh, this row set is marked for a non-forced data-model refresh too. The mark may repeat
     * once per matching detail, and repeating it sets the same flags again.
     */
    void doInit2()
    {
        if (mObjStat == -1 || mObjStat == 100)
        {
            return;
        }
        if (!mExecuteQuery || !mRefreshDataModel)
        {
            RowSet rs = getRowSetImpl();
            RowSetIterator[] rsis = rs.getMasterRowSetIterators();
            if (rsis != null && rsis.length > 0)
            {
                if (mDetailRowSets != null && mDetailRowSets.length > 0)
                {
                    WSApplicationModuleImpl amWS = 
                        (WSApplicationModuleImpl)getApplicationModule();
                    for (int i = 0; i < mDetailRowSets.length; i++)
                    {
                        WSObject currWSOBJ = 
                            amWS.getWSObjectFromImpl(mDetailRowSets[i]);
                        if (currWSOBJ instanceof WSRowSet)
                        {
                            WSRowSet  wsrs = (WSRowSet)currWSOBJ;
                            if (wsrs.isExecuteQuery())
                            {
                                if (wsrs.isRefreshDataModel())
                                {
                                    refreshDataModel2(false, false);
                                }
                            }
                        }
                    }
                    return;
                }
            }
        }
        return;
    }

    /**
     * Adds a response with code 4199 whose only int value is the remote id of rs. doWork adds it
     * before a data-model query, and doFinish adds it before re-executing details.
     */
    void addDMMarker(WSApplicationModuleImpl amWS, RowSet rs)
    {
        int rowSetId = amWS.getRemoteObjectId(rs);
        ResponseValues response = 
            new SvcMsgResponseValues(4199, 
                amWS.getResponseName());
        response.setIntValues(new int[]{rowSetId});
        amWS.addResponse(response);
    }

    /**
     * Adds a response with code 4200 and no values, placed after each execution in doWork and
     * after each master-row combination in the detail loop.
     */
    private void addEndExecuteMarker()
    {
        WSApplicationModuleImpl am = 
            (WSApplicationModuleImpl)getApplicationModule();
        ResponseValues response = 
            new SvcMsgResponseValues(4200,
                    am.getResponseName());        
        am.addResponse(response);
    }
        
    /**
     * Runs the pending query, then answers an estimated-count request, then forwards the work
     * phase to each iterator. Failed (-1) and closed (100) wrappers are skipped.
     */
    void doWork()
    {
        if (mObjStat == -1 || mObjStat == 100)
        {
            return;
        }
        try
        {
            RowSet rs = getRowSetImpl();
            if (mExecuteQuery)
            {
                WSApplicationModuleImpl amWS = 
                    (WSApplicationModuleImpl)getApplicationModule();
                if (this.mRefreshDataModel)
                {
                    addDMMarker(amWS, rs);
                }
                RowSetIterator[] rsis = rs.getMasterRowSetIterators();
                // A forced query runs directly only for a row set without masters. A row set with
                // masters calls executeEmptyRowSet here, because its per-master-row queries run
                // later in doWorkPart2Internal.
                if (this.mExecuteQueryForce)
                {
                    if (rsis == null || rsis.length == 0)
                    {
                        rs.executeQuery();
                    }
                     else
                     {
                         ((WSRowSetMarshaller)rs).executeEmptyRowSet();
                     }
                }
                else
                {
                    // Without force, only a row set without masters is refreshed here; a row set
                    // with masters is refreshed against its master rows later.
                    if (rsis == null || rsis.length == 0)
                    {
                        ((WSRowSetMarshaller)rs).
                            refreshCollection(null, mExecuteQueryResetCurr, true);
                    }
                }
                
                addEndExecuteMarker();
            }
            if (mRequestEstimatedRowCount)
            {
                // The estimate goes back as response 4151, with the remote row set id as its int
                // value and the count as its long value.
                WSApplicationModuleImpl amWS = 
                    (WSApplicationModuleImpl)getApplicationModule();
                int rowSetId = amWS.getRemoteObjectId(rs);
                ResponseValues response = 
                   new SvcMsgResponseValues(4151, amWS.getResponseName());
                response.setIntValues(new int[]{rowSetId});
                response.setLongValues(new long[]{rs.getEstimatedRowCount()});
                amWS.addResponse(response);
            }
            for(int i = 0; i < mRowSetIterators.size(); i++)
            {
                ((WSRowSetIteratorImpl)mRowSetIterators.get(i)).doWork();
            }
        }
        catch (Exception e)
        {
            processWSException(e);
        }
    }
    
    
    /**
     * Second work phase for the iterators only. doWorkPart2Internal calls it last on both of its
     * branches.
     */
    void callRSIWorkPart2()
    {
        for(int i = 0; i < mRowSetIterators.size(); i++)
        {
            ((WSRowSetIteratorImpl)mRowSetIterators.get(i)).doWorkPart2();
        }        
    }
    
    /**
     * Skips failed and closed wrappers and routes any exception to processWSException, the same
     * way the other phases do.
     */
    void doWorkPart2()
    {
        if (mObjStat == -1 || mObjStat == 100)
        {
            return;
        }
        try
        {
            doWorkPart2Internal();
        }
        catch (Exception e)
        {
            processWSException(e);
        }
    }

    /**
     * Does extra work only for a query with data-model refresh. For a row set with master
     * iterators, it looks for the iterator wrapper holding cached master rows for each master. If
     * every master has rows, the detail is executed or refreshed once per combination of master
     * rows, bracketed by responses 4331 and 4332; otherwise it is refreshed without masters.
     * Accessor attributes and the iterators' second phase follow.
     */
    private void doWorkPart2Internal()
    {
        if (mExecuteQuery && mRefreshDataModel)
        {
            WSApplicationModuleImpl amWS = 
                (WSApplicationModuleImpl)getApplicationModule();
            RowSet rs = getRowSetImpl();
            RowSetIterator[] waitRowSetIterators = rs.getMasterRowSetIterators();
            if (waitRowSetIterators != null 
              && waitRowSetIterators.length > 0)
            {
                Object[] allwisDatas = new Object[waitRowSetIterators.length];
                ArrayList wisMasterRowsList = 
                    new ArrayList(waitRowSetIterators.length);
                //check if all marshalled RS objects are in pool.
                ArrayList allRowSetIterator = 
                    amWS.getAllRowSetIterators();
                boolean foundMaster = true;
                int []rowSizes = new int[waitRowSetIterators.length];
                int rsIndex = 0;
                int rsiIndex = 0;
                Row[] tempMasterRows = null;
                // rsiIndex is declared outside the inner loop so the check after it can tell a
                // break from a search that ran off the end, which means no wrapper holds this
                // master iterator.
                for (rsIndex = 0; rsIndex < waitRowSetIterators.length; 
                     rsIndex++)
                {
                    RowSetIterator currWIS = waitRowSetIterators[rsIndex];
                    for (rsiIndex = 0; rsiIndex < allRowSetIterator.size(); 
                     rsiIndex++)
                    {
                        WSRowSetIteratorImpl wisDatum = 
                            (WSRowSetIteratorImpl)allRowSetIterator.get(rsiIndex);
                        if (wisDatum.getRowSetIterator() == currWIS)
                        {
                            tempMasterRows = wisDatum.getDataModelMasterRows();
                            // A master wrapper with null or empty cached rows makes the per-row
                            // refresh impossible, so the search stops and the fallback refresh is
                            // used.
                            if (tempMasterRows != null 
                                && tempMasterRows.length > 0)
                            {
                                wisMasterRowsList.add(tempMasterRows);
                                rowSizes[rsIndex] = tempMasterRows.length;
                                break;
                            }
                            else
                            {
                                foundMaster = false;
                                break;
                            }
                        }
                    }
                    if ((!foundMaster) || (rsiIndex>=allRowSetIterator.size()))
                    {
                        foundMaster = false;
                        break;
                    }
                    // Runs only for masters that passed, so allwisDatas and wisMasterRowsList stay
                    // aligned with rsIndex.
                    allwisDatas[rsIndex] = amWS.marshal(currWIS);
                }
                if (foundMaster)
                {
                    
                    WSRowSetIteratorImpl rsi = (WSRowSetIteratorImpl)getDefaultRowSetIterator();
                    // Filter values the default iterator holds before any refresh. They are
                    // compared with each master-row combination when the range size changed.
                    Object[] bindValues = rsi.getRowFilterValues();

                    Row[] rows = new Row[rowSizes.length];
                    int[] rowIndices = new int[rowSizes.length];
                    // send data model marker
                    Row[] actualMasterRows = (Row[])wisMasterRowsList.get(0);
                    int rowSetId = amWS.getRemoteObjectId(rs);
                    // The refresh flag on the application module wrapper stays on for the whole
                    // loop. The finally block turns it off and always sends the closing 4332
                    // response, even if a query throws.
                    amWS.setDataModelRefresh(true);
                    ResponseValues response = 
                       new SvcMsgResponseValues(4331, 
                                                amWS.getResponseName());
                    response.setIntValues(new int[]{rowSetId});
                    response.setObjectValues(allwisDatas);
                    amWS.addResponse(response);
                    try
                    {
                        // iterate over every combination of master rows
                        for (int i = 0; i< actualMasterRows.length; i++)
                        {
                            // With rowSizes [2,3], the combinations sent are (0,0),(0,1),(0,2) for
                            // i=0 and (1,0),(1,1),(1,2) for i=1, giving six detail executions.
                            // With a single master, each master row gives exactly one.
                            rowIndices[0] = i;
                            for (int j = 1; j < rowIndices.length; j++)
                            {
                                rowIndices[j] = 0;
                            }
                            do 
                            {
                                for (int k = 0; k < rowIndices.length; k++)
                                {
                                    rows[k] = ((Row[])wisMasterRowsList.get(k))[rowIndices[k]];
                                }
                                // The handles of the chosen master rows, one per master, form the
                                // int values of response 4198. Each row must be a ViewRowImpl
                                // whose handle is an Integer, or the casts throw.
                                int[] handles = new int[rows.length];
                                for (int j = 0; j < handles.length; j++)
                                {
                                    handles[j] = 
                                        ((Integer)((ViewRowImpl)rows[j]).getHandle()).intValue();
                                }
                                response = 
                                    new SvcMsgResponseValues(4198, 
                                                             amWS.getResponseName());
                                response.setIntValues(handles);
                                amWS.addResponse(response);

                                Object[] result2silentDown = null;
                                // Forced: runs the detail query for these master rows. Otherwise
                                // the row set is refreshed, keeping currency unless a reset was
                                // requested. After a range-size change, a row-filter mismatch
                                // forces a reset; a match makes the iterator adopt the new filter
                                // values and resync.
                                if (mExecuteQueryForce)
                                {
                                    result2silentDown = 
                                        ((WSRowSetMarshaller)rs).executeDetailQuery(rows);
                                }
                                else 
                                {
                                    boolean resetCurr = mExecuteQueryResetCurr;
                                
                                    if (mIsRangeSizeChanged)
                                    {
                                       if (((WSRowSetMarshaller)rs).doesRowFilterMatch(rows, bindValues))
                                       {
                                           rsi.setRowFilterValues();
                                           rsi.syncIteratorState();
                                       }
                                       else
                                       {
                                           resetCurr = true;
                                       }
                                    }
                                   
                                    result2silentDown = 
                                        ((WSRowSetMarshaller)rs).refreshCollection(rows, resetCurr, true);
                                }
                                // The estimated count, or -1 when none was requested, and the
                                // detail result are set on the 4198 response built for this
                                // combination.
                                response.setLongValues(new long[]{(mRequestEstimatedRowCount)?
                                    ((WSRowSetMarshaller)rs).getDetailEstimatedRowCount(rows) : -1});
                                response.setObjectValues(result2silentDown);
                                addEndExecuteMarker();
                                // Advances the odometer from the last position. A position that
                                // reaches its size becomes -1 and carries left. Reaching position
                                // 0 ends the current first-master row, because the for loop owns
                                // position 0. For example, with sizes [2,3] at (0,2), index 1
                                // becomes 3, carries, cutoff reaches 0, and the loop breaks.
                                int cutoffIndex = rowSizes.length-1;
                                while (cutoffIndex > 0)
                                {
                                    rowIndices[cutoffIndex]++;
                                    if (rowIndices[cutoffIndex] == rowSizes[cutoffIndex])
                                    {
                                        rowIndices[cutoffIndex] = -1;
                                        cutoffIndex--;
                                    }
                                    else
                                    {
                                        break;
                                    }
                                }
                                if (cutoffIndex == 0)
                                {
                                    break;
                                }
                                else
                                {
                                    // Positions to the right of the one just advanced restart at
                                    // 0, replacing the -1 markers left by the carry.
                                    for (int k = cutoffIndex+1; k < rowIndices.length; k++)
                                    {
                                        rowIndices[k] = 0;
                                    }
                                }
                            }
                            while (true);
                       }
                    }
                    finally
                    {
                        response = 
                            new SvcMsgResponseValues(4332, 
                                                     amWS.getResponseName()); 
                        response.setIntValues(new int[]{rowSetId});
                        amWS.addResponse(response);
                        amWS.setDataModelRefresh(false);
                    }
                }
                else
                {
                    ((WSRowSetMarshaller)rs).refreshCollection(null, mExecuteQueryResetCurr, true);
                }
            }        
            // Accessor data is collected after the detail refresh and before the iterators' second
            // phase.
            processAccessorAttributes();
            callRSIWorkPart2();
        }
        else
        {
            callRSIWorkPart2();
        }
    }
    

    /**
     * Reads accessor names from a shared tokenizer. For each name that is an attribute of srcRS's
     * view object with kind 6, every row in range has its accessor row set marshalled into a
     * response and its range rows fetched, and the walk recurses into it. The recursion draws from
     * the same tokenizer, so later rows at this level see only the tokens left over.
     */
    static void addAttribute(WSApplicationModuleImpl amWS, RowSet srcRS,
                   StringTokenizer accessorTraversalList)
    {
        while (accessorTraversalList.hasMoreTokens())
        {
            String currAccName = accessorTraversalList.nextToken();
            AttributeDef ad = srcRS.getViewObject().findAttributeDef(currAccName);
            if (ad != null)
            {
                byte aKind = ad.getAttributeKind();
                if (aKind == 6
                    || aKind == 2)
                {
                    Row[] rows = srcRS.getAllRowsInRange();
                    for (int i= 0; i < rows.length; i++)
                    {
                        if (aKind == 6)
                        {
                            RowSet currRS = ((RowSet)rows[i].getAttribute(currAccName));
                            ResponseValues response = 
                              (ResponseValues)amWS.marshal(currRS);
                            amWS.addResponse(response);
                            currRS.getAllRowsInRange(); 
                            addAttribute(amWS, currRS, accessorTraversalList);
                        }
                    }
                }
            }
        }
    }

    /**
     * With a traversal definition, the default iterator adopts its filter values and resyncs. The
     * rows the row set's data collector gathers along the definition are then added as a single
     * response. A limit of Integer.MIN_VALUE is passed on as -1, and the refresh flag is on only
     * during collection and is turned off in finally.
     */
    void processAccessorAttributes()
    {
        if (hasAccessorTraversalDef())
        {
            WSApplicationModuleImpl amWS = 
                (WSApplicationModuleImpl)getApplicationModule();
            WSRowSetIteratorImpl rsi = (WSRowSetIteratorImpl)getDefaultRowSetIterator();
            try
            {
                amWS.setDataModelRefresh(true);
                rsi.setRowFilterValues();
                rsi.syncIteratorState();
                DataCollector dc = 
                    amWS.getObjectMarshaller().findOrCreateDataCollector(
                                    getRowSetImpl());
                int rowCountLimit = mAccTravDef.getAccTravLimit();
                if (rowCountLimit == Integer.MIN_VALUE)
                {
                    rowCountLimit = -1;   
                }
                amWS.addResponse((Serializable)dc.collectDataRows(
                    mAccTravDef, rowCountLimit, mExecuteQueryForce));
            }
            finally
            {
                amWS.setDataModelRefresh(false);
            }
        }
    }

    /**
     * Forwards finish to each iterator first. A final finish removes the listener added in doInit.
     * A non-final finish, when details exist and the default iterator has cached master rows,
     * sends one 4199 marker for this row set before the first detail wrapper. It then re-executes
     * each detail wrapper without reset or force and runs that wrapper's second work phase at
     * once.
     */
    void doFinish(boolean isFinal)
    {
        if (mObjStat == -1 || mObjStat == 100)
        {
            return;
        }
        try
        {
            for(int i = 0; i < mRowSetIterators.size(); i++)
            {
                ((WSRowSetIteratorImpl)mRowSetIterators.get(i)).doFinish(isFinal);
            }
            if (isFinal)
            {
                if (mIsListening)
                {
                    getRowSetImpl().removeListener(this);
                    mIsListening = false;
                }            
            }
            else
            {
                if (mDetailRowSets != null && mDetailRowSets.length > 0)
                {
                    WSRowSetIteratorImpl rsi = (WSRowSetIteratorImpl)getDefaultRowSetIterator();
                    Row[] newMasterRows = rsi.getCachedDataModelMasterRows();
                    if (newMasterRows != null)
                    {
                        boolean sentMarker = false;
                        for (int i = 0; i < mDetailRowSets.length; i++)
                        {
                            WSApplicationModuleImpl amWS = 
                                (WSApplicationModuleImpl)getApplicationModule();
                            WSObject currWSOBJ = 
                                amWS.getWSObjectFromImpl(mDetailRowSets[i]);
                            if (currWSOBJ instanceof WSRowSet)
                            {
                                if (!sentMarker)
                                {
                                    addDMMarker(amWS, getRowSetImpl());
                                    sentMarker = true;
                                }
                                WSRowSet wsrs = (WSRowSet)currWSOBJ;
                                wsrs.executeQuery2(false, false);
                                if (wsrs instanceof WSViewObjectImpl)
                                {
                                    ((WSViewObjectImpl)wsrs).doWorkPart2();
                                }
                                else if (wsrs instanceof WSRowSetImpl)
                                {
                                    ((WSRowSetImpl)wsrs).doWorkPart2();
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            processWSException(e);
        }
    }

    /**
     * Appends this row set's iterator wrappers to the caller's list and returns that same list, so
     * the call can be chained across several row sets.
     */
    ArrayList collectRowSetIterators(ArrayList rowSetIterators)
    {
        for(int i = 0; i < mRowSetIterators.size(); i++)
        {
            rowSetIterators.add((WSRowSetIteratorImpl)mRowSetIterators.get(i));
        }
        return rowSetIterators;
    }
    
    
    //Batch mode implementations.
    public boolean setMasterRowSetIterator(RowSetIterator mvDetRSI)
    {
        // Allowed only when a row set is bound and bit 0x40 of the batch mode is set; otherwise
        // invalidOperation is called and false is returned.
        if (mRS != null && ((getBatchCommMode() & 0x40) != 0))
            return mRS.setMasterRowSetIterator(mvDetRSI);
        else {invalidOperation("setMasterRowSetIterator"); return false;}
    }
    
    // local client API implementations
    public ViewObject getViewObject()
    {
        // Returns the parent wrapper, which is itself a ViewObject, rather than the bound view
        // object.
        return mParent;
    }
    
    /**
     * Copies the array into the client list, where null just clears it. With isClient() false the
     * params are applied at once; on the client only the flag is raised, so doInit replays them.
     */
    public void setWhereClauseParams(Object[] oldBindVar)
    {
        mWhereClauseParams.clear();
        if (oldBindVar != null)
        {
            for (int i = 0; i < oldBindVar.length; i++) 
            {
                mWhereClauseParams.add(oldBindVar[i]);
            }
        }
        if (!isClient())
        {
            getRowSetImpl().setWhereClauseParams(oldBindVar);
        }
        else
        {
            setChangeFlag(CHANGE_RS_WHERE_CLAUSE_PARAMS, true);
        }
    }
    /**
     * Grows the list to index+1 when needed. For example, with two params, index 4 makes the list
     * five long before slot 4 is set.
     */
    public void setWhereClauseParam(int index, Object value)
    {
        if (index >= mWhereClauseParams.size())
        {
            JboEnvUtil.setSizeInArrayList(mWhereClauseParams, index+1);
        }
        mWhereClauseParams.set(index, value);
        if (!isClient())
        {
            getRowSetImpl().setWhereClauseParam(index, value);
        }
        else
        {
            setChangeFlag(CHANGE_RS_WHERE_CLAUSE_PARAMS, true);
        }
    }

    /**
     * Defines or updates a where-kind variable in the parent's variable manager. The owner to
     * match is the parent wrapper while this row set is unbound, and the parent's bound object
     * otherwise. A variable with another owner is ignored and a new one is added; one of another
     * kind raises 25064; one with no kind is claimed as where. Every surviving variable gets the
     * extended data and default value.
     */
    public void defineNamedWhereClauseParam(String name, Object defaultValue, int[] extendedData)
    {
        VariableValueManager vvm = mParent.ensureVariableManager();            
        Variable var = vvm.lookupVariable(name);
        VariableManagerOwner varMgrOwner = 
            (getImplObject() == null) ? mParent :
               (VariableManagerOwner) mParent.getImplObject();
        if (var != null)
        {
            if (var.getVariableManager().getVarMgrOwner() != varMgrOwner)
                var = null;
            else
            {
                String kind = var.getVariableKind();
                if (kind != null && !kind.equals("where"))
                {
                    // The message bundle class is loaded once and cached in a static field for all
                    // later error reports.
                    Class bundleClass = csMessageBundleClass;
                    if (bundleClass == null)
                    {
                        bundleClass = loadClass(
                            "oracle.jbo.CSMessageBundle");
                        csMessageBundleClass = bundleClass;
                    }
                    throw new InvalidParamException(bundleClass, "25064", 
                                                    new Object[]{getName(), name, kind});
                }
                if (kind == null)
                    var.setVariableKind("where");
                var.setExtendedData(extendedData);
                var.setDefaultValue(defaultValue);
            }
        }
        if (var == null)
        {
            var = vvm.addVariable(name);
            var.setVariableKind("where");
            var.setExtendedData(extendedData);
            var.setDefaultValue(defaultValue);
        }
    }    
    
    /**
     * Removes only where-kind variables whose owner matches the one defineNamedWhereClauseParam
     * uses. No variable manager raises NoDefException, a different owner raises
     * InvalidOperException 25065, and another kind raises InvalidParamException 25064.
     */
    public void removeNamedWhereClauseParam(String name)
    {
        VariableValueManager vvm = mParent.getVariableManager();
        if (vvm == null)
        {
            throw new NoDefException(132, 
                                     name, getName());
        }
        Variable var = vvm.findVariable(name);
        VariableManager vm = var.getVariableManager();
        VariableManagerOwner varMgrOwner = vm.getVarMgrOwner();
        if (varMgrOwner != ((getImplObject() == null) ? mParent :
            (VariableManagerOwner) mParent.getImplObject()))
        {
            Class bundleClass = csMessageBundleClass;
            if (bundleClass == null)
            {
                bundleClass = loadClass(
                    "oracle.jbo.CSMessageBundle");
                csMessageBundleClass = bundleClass;
            }
            throw new InvalidOperException(bundleClass, 
                                           "25065", 
                                           new Object[]{name, mParent.getName(), varMgrOwner.getClass().getName()});
        }
        if (!"where".equals(var.getVariableKind()))
        {
            Class bundleClass = csMessageBundleClass;
            if (bundleClass == null)
            {
                bundleClass = loadClass(
                    "oracle.jbo.CSMessageBundle");
                csMessageBundleClass = bundleClass;
            }
            throw new InvalidParamException(bundleClass, "25064", 
                                            new Object[]{getName(), name, var.getVariableKind()});
        }
        vm.removeVariable(name);    
    }
    
    
    public Object getNamedWhereClauseParam(String name)
    {
        // Reads through this wrapper's own ensureVariableManager, not the parent's manager that
        // define uses. A variable that is not where-kind, including one with no kind, raises
        // 25064.
        VariableValueManager vvm = ensureVariableManager();            
        Variable var = vvm.findVariable(name);
        String varKind = var.getVariableKind();
        if (varKind ==null || !varKind.equals("where"))
        {
            Class bundleClass = csMessageBundleClass;
            if (bundleClass == null)
            {
                bundleClass = loadClass(
                    "oracle.jbo.CSMessageBundle");
                csMessageBundleClass = bundleClass;
            }
            throw new InvalidParamException(bundleClass, "25064", 
                                            new Object[]{getName(), name, varKind});
        }
        return vvm.getVariableValue(var);
    }
    
    public void setNamedWhereClauseParam(String name, Object value)
    {                            
        // Uses the same where-kind check as the getter before storing the value.
        VariableValueManager vvm = ensureVariableManager();            
        Variable var = vvm.findVariable(name);
        String varKind = var.getVariableKind();
        if (varKind ==null || !varKind.equals("where"))
        {
            Class bundleClass = csMessageBundleClass;
            if (bundleClass == null)
            {
                bundleClass = loadClass(
                    "oracle.jbo.CSMessageBundle");
                csMessageBundleClass = bundleClass;
            }
            throw new InvalidParamException(bundleClass, "25064", 
                                            new Object[]{getName(), name, varKind});
        }
        vvm.setVariableValue(var, value);
    }
    
    
    public void skipNamedWhereClauseParam(String name)
    {
    }
    
    /**
     * Returns a new array built from the client list, so changes to it do not reach the list.
     */
    public Object[] getWhereClauseParams()
    {
        return mWhereClauseParams.toArray();
    }
    
    /**
     * True while a query is pending for the next send, whether or not a data-model refresh is
     * requested.
     */
    boolean willRefresh()
    {
        return mExecuteQuery; 
    }

    boolean willRefreshDataModel()
    {
        return mExecuteQuery && this.mRefreshDataModel;
    }


    /**
     * A full re-query that both resets currency and forces execution.
     */
    public void executeQuery()
    {
        executeQuery2(true, true);
    }
        
    /**
     * Marks the request, then acts on it. With isClient() false it runs at once and clears the
     * execute flags. On the client it cascades the same call to every detail row set, reached
     * through each iterator, whose wrapper is a RowSet with data-model refresh set; the execution
     * itself waits for doWork.
     */
    public void executeQuery2(boolean resetCurr, boolean force)
    {
        markForExecuteQuery(resetCurr, force);
        WSApplicationModuleImpl amWS = 
            (WSApplicationModuleImpl)getApplicationModule();
        if (!isClient())
        {
            RowSet rs = getRowSetImpl();
            if (mExecuteQueryForce)
            {
                rs.executeQuery();
            } 
            else
            {
                ((WSRowSetMarshaller)rs).refreshCollection(null, mExecuteQueryResetCurr, true);
            }
            mExecuteQuery = false;
            mExecuteQueryResetCurr = false;
            mExecuteQueryForce = false;
        } 
        else
        {
            for (int i = 0; i < mRowSetIterators.size(); i++)
            {
                RowSetIterator rsi = ((WSRowSetIteratorImpl)mRowSetIterators.get(i)).getRowSetIterator();
                if (rsi != null)
                {
                    RowSet[] detailRowSets = rsi.getDetailRowSets();
                    if (detailRowSets != null)
                    {
                        for (int k = 0; k < detailRowSets.length; k++)
                        {
                            WSObject wsObjectFromImpl = 
                                amWS.getWSObjectFromImpl(detailRowSets[k]);
                            if (wsObjectFromImpl instanceof RowSet
                                && ((WSRowSet)wsObjectFromImpl).isRefreshDataModel())
                            {
                                ((WSRowSet)wsObjectFromImpl).
                                    executeQuery2(resetCurr, force);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Flags only accumulate. For example, executeQuery2(true,false) followed by (false,true)
     * leaves both reset and force on until afterSend. It also asks the application module wrapper
     * for a sync and makes sure the default iterator exists.
     */
    public void markForExecuteQuery(boolean resetCurr, boolean force)
    {
        WSApplicationModuleImpl amWS = 
            (WSApplicationModuleImpl)getApplicationModule();
        mExecuteQuery = true;
        amWS.setIsSyncNeeded(true);
        if (resetCurr)
        {
          mExecuteQueryResetCurr = true;
        }
        if (force)
        {
            mExecuteQueryForce = true;
        }
        getDefaultRowSetIterator();
    }

    public boolean cancelQuery()
    {
        return false;
    }

    public boolean isExecuteQuery()
    {
        return this.mExecuteQuery;
    }

    /**
     * To let client know whether executing the query will also refresh
     * client data model in the related view master model object(s).
     **/   
    public boolean isRefreshDataModel()
    {
        return this.mRefreshDataModel;
    }

    /**
     * To let client explicitly specify whether executing the query
     * also refreshes data model in the related (view link) view master model
     * object(s).
     **/
    public void refreshDataModel()
    {
        // The flag is set before executing so the execute path already sees it.
        this.mRefreshDataModel = true;
        executeQuery();
    }

    /**
     * To let client explicitly notify whether executing the query
     * also refreshes data model in the related (view link) view master model
     * object(s).
     */   
    public void refreshDataModel2(boolean resetCurr, boolean force)
    {
        this.mRefreshDataModel = true;
        executeQuery2(resetCurr, force);
    }

    /**
     * False while no row set is bound.
     */
    public boolean isExecuted()
    {
        if (mRS != null)
            return mRS.isExecuted();
        else
            return false;
    }

    /**
     * Always adds a new iterator wrapper, even if the name already exists; findRowSetIterator and
     * findOrCreateRowSetIterator reuse an existing one by name instead. The three pass 0, 1 and 2
     * respectively to the wrapper constructor.
     */
    public RowSetIterator createRowSetIterator(String name)
    {
        WSRowSetIteratorImpl newWSRSI = 
            new WSRowSetIteratorImpl(name, 0, false, this);
        mRowSetIterators.add(newWSRSI);
        return newWSRSI;
    }
    
    public RowSetIterator[] getRowSetIterators()
    {
        RowSetIterator[] results = new RowSetIterator[mRowSetIterators.size()];
        mRowSetIterators.toArray(results);
        return results;
    }
    
    public RowSetIterator findRowSetIterator(String name)
    {
        WSRowSetIteratorImpl newWSRSI = findWSRowSetIterator(name);
        if (newWSRSI == null)
        {
            newWSRSI = new WSRowSetIteratorImpl(name, 
                1, false, this);
            mRowSetIterators.add(newWSRSI);
        }
        return newWSRSI;
    }

    public RowSetIterator findOrCreateRowSetIterator(String name)
    {
        WSRowSetIteratorImpl newWSRSI = findWSRowSetIterator(name);
        if (newWSRSI == null)
        {
            newWSRSI = new WSRowSetIteratorImpl(name, 
                2, false, this);
            mRowSetIterators.add(newWSRSI);
        }
        return newWSRSI;
    }

    /**
     * Linear search by name in which a null name matches only an iterator whose name is null; the
     * first match wins.
     */
    public WSRowSetIteratorImpl findWSRowSetIterator(String name)
    {
        for(int i = 0; i < mRowSetIterators.size(); i++)
        {
            WSRowSetIteratorImpl currWSRSI = 
                ((WSRowSetIteratorImpl)mRowSetIterators.get(i));
            String currRSIName = currWSRSI.getName(); 
            if (name != null && name.equals(currRSIName)
                || (name == null && currRSIName == null))
            {
                return currWSRSI;
            }
        }
        return null;
    }
    
    //batch mode    
    public boolean removeMasterRowSetIterator(RowSetIterator mvDetRSI)
    {
        if (mRS != null && ((getBatchCommMode() & 0x40) != 0))
            return mRS.removeMasterRowSetIterator(mvDetRSI);
        else {invalidOperation("removeMasterRowSetIterator"); return false;}
    }
    
    /**
     * Reads from the bound row set. An unbound call invokes invalidOperation and returns null.
     */
    public RowSetIterator[] getMasterRowSetIterators()
    {
        if (mRS != null) 
            return mRS.getMasterRowSetIterators();
        else {invalidOperation("getMasterRowSetIterators"); return null;}
    }
    
    public ApplicationModule getApplicationModule()
    {
        return mParent.getApplicationModule();
    }
    
    /**
     * Only raises a flag. The count is fetched on the next doWork, or per master-row combination
     * in the detail loop, and sent back.
     */
    public void requestEstimatedRowCount()
    {
        mRequestEstimatedRowCount = true;
    }
    
    /**
     * Live count from the bound row set, or -1 after invalidOperation when unbound.
     */
    public long getEstimatedRowCount()
    {
        if (mRS != null) 
            return mRS.getEstimatedRowCount();
        else {invalidOperation("getEstimatedRowCount"); return -1;}
    }
    
    public boolean isForwardOnly()
    {
        return mIsForwardOnly;
    }

    /**
     * Store the value, then apply it or raise its flag, as setWhereClauseParams does; the two
     * setters after this one do the same.
     */
    public void setForwardOnly(boolean isForwardOnly)
    {
        mIsForwardOnly = isForwardOnly;
        if (!isClient())
        {
           getRowSetImpl().setForwardOnly(isForwardOnly);
        } 
        else
        {
            setChangeFlag(CHANGE_RS_IS_FORWARD_ONLY, true);
        }
    }

    public byte getAccessMode()
    {
        return mAccessMode;
    }
    
    public void setAccessMode(byte accessMode)
    {
        mAccessMode = accessMode;
        if (!isClient())
        {
           getRowSetImpl().setAccessMode(accessMode);
        } 
        else
        {
            setChangeFlag(CHANGE_RS_ACCESS_MODE, true);
        }
    }
    
    public void setAssociationConsistent(boolean val)
    {
        mIsAssociationConsistent = val;
        if (!isClient())
        {
           getRowSetImpl().setAssociationConsistent(val);
        } 
        else
        {
            setChangeFlag(CHANGE_RS_IS_ASSOCIATION_CONSISTENT, true);
        }
    }
    
    public boolean isAssociationConsistent()
    {
        return mIsAssociationConsistent;
    }
    
    /**
     * A row set that was never sent (status 0) is removed from its parent at once. Status 100 then
     * makes the phases skip it; doInit, if reached, closes the row set, and afterSend removes the
     * wrapper.
     */
    public void closeRowSet()
    {
        if (mObjStat == 0)
        {
            mParent.removeRowSet(this);
        }
        mObjStat = 100;
    }
    
    public boolean isFetchComplete()
    {
        return false;
    }
    
    public boolean isMaxFetchSizeExceeded()
    {
        return false;
    }
    
    //batch mode
    public Object getProperty(String key)
    {
        // Property reads need a bound row set and bit 4 of the batch mode.
        if (mRS != null && ((getBatchCommMode() & 4) != 0))
            return mRS.getProperty(key);
        else {invalidOperation("getProperty"); return null;}
    }

    //batch mode
    public Object refreshProperty(String key)
    {
        if (mRS != null && ((getBatchCommMode() & 4) != 0))
            return mRS.refreshProperty(key);
        else {invalidOperation("refreshProperty"); return null;}
    }
    
    //batch mode
    public Hashtable getProperties()
    {
        if (mRS != null && ((getBatchCommMode() & 4) != 0))
            return mRS.getProperties();
        else {invalidOperation("getProperties"); return null;}
    }
    
    //batch mode
    public org.w3c.dom.Node writeXML(int viewMode, long viewCriteriaMode)
    {
        return writeXML(viewMode, viewCriteriaMode, null);
    }
    
    public org.w3c.dom.Node writeXML(int viewMode, long viewCriteriaMode,
                                                    XSLStylesheet xslts)
    {    
        // XML export and import need a bound row set and bit 0x20 of the batch mode.
        if (mRS != null && ((getBatchCommMode() & 0x20) != 0))
            return mRS.writeXML(viewMode, viewCriteriaMode, xslts);
        else {invalidOperation("writeXML"); return null;}
    }
    
    //batch mode
    public void readXML(org.w3c.dom.Element elem, int flags)
   {
        readXML(elem, flags, null);
    }
    
    public void readXML(org.w3c.dom.Element elem, int flags,
                                             XSLStylesheet xslts)
    {
        if (mRS != null && ((getBatchCommMode() & 0x20) != 0))
            mRS.readXML(elem, flags, xslts);
        else invalidOperation("readXML");
    }

    public org.w3c.dom.Node writeXML(long viewCriteriaMode, HashMap refMap)
    {
        return writeXML(viewCriteriaMode, refMap, null);    
    }
    public org.w3c.dom.Node writeXML(long viewCriteriaMode, HashMap refMap,
                                                    XSLStylesheet xslts)
    {
        if (mRS != null && ((getBatchCommMode() & 0x20) != 0))
            return mRS.writeXML(viewCriteriaMode, refMap, xslts);
        else {invalidOperation("writeXML"); return null;}        
    }

    public RowSet getRowSet()
    {
        // A default row set answers with its parent's row set; otherwise this wrapper is the row
        // set.
        RowSet rs = this;
        if (this.mIsDefault)
        {
            rs = this.mParent.getRowSet();
        }
        return rs;
    }
    
    public RowSet[] getDetailRowSets()
    {
        // This and the range, validation and iteration-mode calls below go through the default
        // iterator wrapper, creating it if needed.
        return getDefaultRowSetIterator().getDetailRowSets();
    }
    
    public RowSet createDetailRowSet(String name, String detailViewLinkName)
    {
        return getDefaultRowSetIterator().createDetailRowSet(
            name, detailViewLinkName);
    }
    
    public void closeRowSetIterator()
    {
        //No op for RS, use closeRowSet instead for RowSets
    }

    public Object getSyncLock()
    {
        // Shares the parent's lock object, so the row set and its view object synchronize on the
        // same lock.
        return mParent.getSyncLock();
    }

    public int setRangeSize(int rangeSize)
    {
        return getDefaultRowSetIterator().setRangeSize(rangeSize);
    }
    
    public int getRangeSize()
    {
        return getDefaultRowSetIterator().getRangeSize();
    }
    
    public int getRangeStart()
    {
        return getDefaultRowSetIterator().getRangeStart();
    }

    public int setRangeStart(int newStart)
    {
        return getDefaultRowSetIterator().setRangeStart(newStart);
    }

    public int scrollRange(int offset)
    {
        return getDefaultRowSetIterator().scrollRange(offset);
    }

    public int scrollRangeTo(Row target, int offset)
    {
        return getDefaultRowSetIterator().scrollRangeTo(target, offset);
    }
   
    public void setRowValidation(boolean rowValidation)
    {
        getDefaultRowSetIterator().setRowValidation(rowValidation);    
    }
    
    public boolean isRowValidation()
    {
        return getDefaultRowSetIterator().isRowValidation();
    }
    
    public int getIterMode()
    {
        return getDefaultRowSetIterator().getIterMode();
    } 
    
    public void setIterMode(int iterMode)
    {
        getDefaultRowSetIterator().setIterMode(iterMode);        
    }

    /**
     * After deserialization, restores the transient parent link here and in each iterator wrapper.
     */
    void resolveAfterLoad(WSViewObjectImpl parent)
    {
        mParent = parent;
        for (int i= 0; i < mRowSetIterators.size(); i++)
        {
            WSRowSetIteratorImpl wsImpl = (WSRowSetIteratorImpl)mRowSetIterators.get(i);
            wsImpl.resolveAfterLoad(this);
        }
   }


    /**
     * Range refreshes and scrolls pass the rows in range to the default iterator as data-model
     * master rows, but only once doInit has captured details. Insert, delete, update and
     * navigation events are ignored.
     */
    public void rangeRefreshed(RangeRefreshEvent rre)
    {
        processDataModelMasterRows(rre.getAllRowsInRange());
   }
   public void rangeScrolled(ScrollEvent se)
   {
        processDataModelMasterRows(se.getAllRowsInRange());
   }

   public void rowInserted(InsertEvent ie)
   {
   }


   public void rowDeleted(DeleteEvent de)
   {
   }

   public void rowUpdated(UpdateEvent ue)
   {
   }

   public void navigated(NavigationEvent ne)
   {
   }

   void processDataModelMasterRows(Row[] rows)
   {
        if (mDetailRowSets != null)
        {
            RowSetIterator  rsi = getDefaultRowSetIterator();
            ((WSRowSetIteratorImpl)rsi).addDataModelMasterRows(rows);
        }        
   }
   
   
   /**
    * Message bundle class shared by all instances, filled the first time a where-param error is
    * raised.
    */
   private static Class csMessageBundleClass;
   /**
    * Loads a class by name and turns a missing class into NoClassDefFoundError, so callers need no
    * checked-exception handling.
    */
   static Class loadClass(String clsName)
   {
        try
        {
            return Class.forName(clsName);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
