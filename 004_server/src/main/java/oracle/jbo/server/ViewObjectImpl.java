package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.InvalidObjAccessException;
import oracle.jbo.RowComparator;
import oracle.jbo.RowMatch;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.SortCriteria;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.WeakHashlist;
import oracle.jbo.common.WeakHashtable;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;

/**
 * Business Component View Object Implementation class.
 */
public class ViewObjectImpl extends ComponentObjectImpl
  implements RowMatchBindValueSupplier, ViewCriteriaManager, ViewObjectDynAttr,WSRowSetIteratorMarshaller,WSRowSetMarshaller , TransactionPostListener, TransactionListener, EntityListener, ViewObject
{

  public static final byte FETCH_AS_NEEDED = 0;
  public static final byte FETCH_ALL = 1;
  public static final byte FETCH_DEFAULT = 2;

  protected static final String QC_TAG = "QC"; //Node tag for QueryCollection
  protected static final String NEW_ROW_TRACKER = "NR"; // Node tag for new rows
  protected  static final String NEW_ROW_INDEX = "Idx"; // Node tag for new row indexes
  protected static final String TRANSIENT_DATA_ROWTAG = "Tr"; // node tag for transient data of a view row

  protected static final String DATA_ROWKEYTAG = "Ke"; // node tag for RowKey data within a view row
  protected static final String NEW_ROW_HANDLE = "Hdl"; // node tag for new row handles
  public static final String XML_ELEM_PASSIVATE_TRANSIENT = "PASSIVATE_TRANSIENT_VALUE";


  public static boolean mUsePersColl = true;
  public static int mDefaultMaxRowsPerNode = 70;
  public static int mDefaultMaxActiveNodes = 30;
  /**
   * Lower bounds for the per-node row count and active node count defaults above.
   */
  public static final int MIN_ROWS_PER_NODE = 5;
  public static final int MIN_ACTIVE_NODES = 2;

  public static final int FULLSQL_MODE_NO_AUGMENTATION = 0;
  public static final int FULLSQL_MODE_AUGMENTATION = 1;

  static final int ATTR_TAB_CREATE_THRESHOLD = 15;


  protected ViewDefImpl mViewDef;

  private boolean        mIsNameGenerated;
  private boolean        mIsInternal;
  protected ArrayList    mAssocRefs; // Associations
  protected String       mOptimizerHint;  // Optimization Hint.
  protected String       mAssocFromClause;
  protected String       mAssocClause;
  protected String       mUserDefinedQuery;
  protected String       mOrderBy;
  private String         mSortBy;
  private SortCriteria[] mSortCriteria;
  protected String       mWhere;    // holds the query's where clause
  private boolean        mNestedSelectForFullSql;
  private int mViewLinkAccessorRetained;

  /**
   * Structured predicate to restrict the result from this view
   */
  private RowMatch       mRowQualifier;
  private RowMatch       mRowMatchFromViewCriteria;
  protected ViewRowSetImpl  mViewRowSet;
  protected ViewAttributeDefImpl[]
                         mAttrDefs;  // Attribute Definitions.
  protected int          mChgAttrIndUseCount;
  protected int[]      mChangedAttrIndices;
  protected HashMap      mAttrDefsTab;  // Attribute Definitions Map.
  protected ViewAttributeDefImpl[]
                         mKeyAttrRefs;  // key attributes
  protected HashMap      mAttrDefsForExtendedVOs;  // Attribute Definitions for Extended VOs.
  protected boolean      mAutoPostChanges;

  boolean         mKeyModified;   //primary key is modified

  boolean bPassivate ; //Flag to indicate if data needs to be passivated
  private int mMaxFetchSize;   // max number of rows from db
  private int             mQueryMode;

  private ArrayList /*AttributeDefImpl*/    mSrcAttributes;
  private ArrayList /*ViewLinkImpl*/        mSrcViewLinks;
  private ArrayList /*AttributeDefImpl*/    mDstAttributes;

  private int             mDynAttrCount;
  private int             mDynAttrOffset;     // dynamic attr start position

  private WeakHashlist    mQCs;
  private ViewCriteriaManagerImpl
                          mCriteriaManager;

  private int            mQueryChanged;
  private WeakVector      mRowSets;
  private WeakHashtable   mRowSetMap;
  private ArrayList       mUserRowSets;
  private int             mRowSetId;
  private byte   mFetchMode = 0;
  short   mFetchSize = 1;
  private long            mSignature;
  private HashMap         mProxyClassNames;
  private HashMap         mRowProxyClassNames;

  private ArrayList       mFreedStmts;
  private boolean   mPrepareRollback;

  private boolean         mListenToEntityEvents;

  private int             mEventPropagation;
  private HashMap         mDirtyQCs;
  private int             mBindingStyle;
  private int             mFullSqlMode;
  private int             mInitSQLStmtBufLen;
  private ViewLinkAccessorInfo    mViewLinkAccessorInfo;
  private int[]         mFKeyMap;

  private ViewRowSetImpl  mByKeyFinderRS;
  private boolean         mManageRowsByKey;

  private boolean         mAllWhereFragments;
  private boolean     mDefaultAssocConsistent;

  /**
   * Count of all view links for this vo which are non equi-join
   */
  private int         mNonEquiJoinVLCount;

  private int[]                  mDiscrColLoadIndices;
  private boolean                mIsForScan;
  private AttributeDef[]         mScanRowFilterAttributeDefs;
  private HashMap                mSubclassDefs;
  boolean                        mCreatingEntities;
  private RowComparator          mRowComparator;
  private int mQueryTimeOut;
  ArrayList mTransActivatedNewRows ;

  private void initDefaults()
  {
    mIsNameGenerated   = false;
    mIsInternal        = false;
    mAssocRefs         = new ArrayList(4);
    mNestedSelectForFullSql = true;
    mViewLinkAccessorRetained = -1;
    mAttrDefs          = null;
    mChgAttrIndUseCount = 0;
    mChangedAttrIndices = null;
    mAttrDefsTab       = null;
    mKeyAttrRefs       = null;
    mAttrDefsForExtendedVOs = null;
    mAutoPostChanges   = false;
    mKeyModified = false;
    bPassivate = true ;
    mMaxFetchSize       = -1;
    mQueryMode          = 4;
    mSrcAttributes      = null;
    mSrcViewLinks       = null;
    mDstAttributes      = null;
    mDynAttrCount       = 0;
    mDynAttrOffset      = -1;
    mQCs                = new WeakHashlist(4);
    mCriteriaManager    = null;
    mQueryChanged       = 0;
    mRowSets            = new WeakVector(4);
    mRowSetMap          = new WeakHashtable(4);
    mUserRowSets        = new ArrayList(4);
    mRowSetId           = 0;
    mFetchMode          = FETCH_AS_NEEDED;
    mFetchSize          = 1;
    mSignature          = 0;
    mProxyClassNames    = new HashMap(3);
    mRowProxyClassNames = new HashMap(3);
    mFreedStmts         = new ArrayList();
    mPrepareRollback    = false;
    mListenToEntityEvents  = true;
    mEventPropagation   = 0;
    mDirtyQCs           = new HashMap(4);
    mBindingStyle       = -1;
    mFullSqlMode        = FULLSQL_MODE_NO_AUGMENTATION;
    mInitSQLStmtBufLen  = -1;
    mViewLinkAccessorInfo = null;
    mFKeyMap            = null;
    mByKeyFinderRS      = null;
    mManageRowsByKey    = false;
    mAllWhereFragments  = true;
    mDefaultAssocConsistent = true;
    mNonEquiJoinVLCount     = 0;
    mDiscrColLoadIndices    = null;
    mIsForScan              = false;
    mScanRowFilterAttributeDefs = null;
    mSubclassDefs               = null;
    mCreatingEntities           = false;
    mQueryTimeOut = -1;
    mTransActivatedNewRows = null;
  }

  /**
   * Public constructor
   */
  public ViewObjectImpl()
  {
    this(null, null);
  }

  /**
   * Public Constructor.
   */
  public ViewObjectImpl(String name, ViewDefImpl def)
  {
    initDefaults();
    // Stamps the instance with its creation time.
    mSignature = System.currentTimeMillis();
    // The no-argument constructor leaves the name unset.
    if (name != null)
      setName(name);
  }

  public final Object getSyncLock()
  {
    ApplicationModule am = getApplicationModule();
    if (am == null)
      throw new InvalidObjAccessException(111, getName());
    return am.getSyncLock();
  }

  /**
   * Determine whether the name was automatically assigned (by the framework)
   * rather than user-defined.
   */
  public final boolean isNameGenerated()
  {
    return mIsNameGenerated;
  }

  /**
   * Set this to true if the name is automatically assigned (by the framework).
   */
  final void setNameGenerated(boolean isGenerated)
  {
    mIsNameGenerated = isGenerated;
  }

  /**
   * Determine whether this view object is internal.
   */
  public final boolean isInternal()
  {
    return mIsInternal;
  }

  /**
   * Marks this view object as internal or not.
   */
  final void setInternal(boolean isInternal)
  {
    mIsInternal = isInternal;
  }

  /**
   * Get a property of this view object instance, with an internal fallback to the view defenition.  This means that any
   * property set on the view object instance will override a property with the same name found in the view definition.
   */
  public Object getProperty(String key)
  {
    Object ret = null;
    // An instance entry wins; an absent key or a null value falls back to the definition.
    if (mProperties != null) ret = mProperties.get(key);
    if (ret == null) ret = getViewDef().getProperty(key);
    return ret;
  }

  /**
   * Get this viewobject's properties as a HashMap, 
   * combining those local to this viewobject 
   * with those that are part of the viewobject's design-time definition.  Any local properties
   * overwrite those of the similarly name property from the define-time definition. The map returned is a copy: you may change it if you like.
   */
  public HashMap getPropertiesMap()
  {
    HashMap local = super.getPropertiesMap();
    HashMap design;
    HashMap ret;
    design = (HashMap)((oracle.jbo.common.NamedObjectImpl)getViewDef()).getPropertiesMap();
    // The definition's map is cloned before local entries are merged, so the definition's own map
    // is not modified.
    if (design != null) ret = (HashMap)design.clone();
    else ret = null;
    if (local == null) return ret;
    if (ret == null) return local;
    // Local entries overwrite design entries of the same key: design {a=1, b=2} and local {b=3}
    // give {a=1, b=3}.
    Iterator iter = local.keySet().iterator();
    while (iter.hasNext())
    {
      Object key = iter.next();
      ret.put(key,local.get(key));
    }
    return ret;
  }

  /**
   * Get the Root Application Module Impl.
   *
   */
  public final ApplicationModule getApplicationModule()
  {
    oracle.jbo.common.NamedObjectImpl parent = getParent();
    // Returns null when the parent is not an application module.
    if (parent instanceof ApplicationModuleImpl)
      return (ApplicationModuleImpl)parent;
    return null;
  }

  /**
   * Get the View Definition Name.
   *
   */
  public String getDefName()
  {
    String retval;
    ViewDefImpl def = (ViewDefImpl) getDef();
    // Without a definition the name falls back to one derived from the ViewDefImpl class name.
    if (def == null)
      retval = JboNameUtil.getLastPartOfName(ViewDefImpl.class.getName());
    else
      retval = def.getName();
    return retval;
  }

  /**
   * Get name of the View Object Definition.
   */
  public String getDefFullName()
  {
    String retval;
    ViewDefImpl def = (ViewDefImpl) getDef();
    if (def == null)
      retval = ViewDefImpl.class.getName();
    else
      retval = def.getFullName();
    return retval;
  }

  /**
   * Gets the (internal) View Definition object that this View Object instance is based on.
   */
  protected ViewDefImpl getViewDef()
  {
    return mViewDef;
  }

  /**
   * Get the View Definition that this View Object instance is based on.
   */
  DefObject getDef()
  {
    return ((DefObject)getViewDef());
  }

  /**
   * Set the View Definition that this View Object instance is based on.
   */
  void setDef(DefObject def)
  {
    // Passing the definition already in use is a no-op, so existing row sets, where clause and
    // view criteria survive.
    if (mViewDef == def)
      return;
    super.setDef(def);
    // mViewDef still holds the previous definition here, because it is only reassigned further
    // down, so resetState closes row sets and detaches listeners against the old definition.
    if (mViewDef != def)
      resetState();
    // A null definition leaves a definition-only instance: all cached attribute and link metadata
    // is dropped, and mQCs becomes null.
    if (def == null)
    {
      // Clear all cached metadata, creating a "Definition Only" View Object instance
      mAssocRefs.clear();
      mAttrDefs         = null;
      mChangedAttrIndices = null;
      mAttrDefsTab      = null;
      mSrcAttributes    = null;
      mSrcViewLinks     = null;
      mDstAttributes    = null;
      mQCs              = null;
      clearViewCriterias();
    }
    mViewDef = (ViewDefImpl)def;
    if (def != null)
    {
      initFromDef();
    }
    else
    {
      resetDefaultAssocConsistent();
    }
  }

  protected void initFromDef()
  {
    mFetchMode = mViewDef.getFetchMode();
    mFetchSize = mViewDef.getFetchSize();
    mMaxFetchSize = mViewDef.getMaxFetchSize();
    mOptimizerHint = mViewDef.getQueryHint();
    mManageRowsByKey = mViewDef.isManageRowsByKey();
    bPassivate = mViewDef.isPassivationEnabled();
    // Now determine if the query settings changed
    boolean queryChanged = false;
    if (mWhere != null) // reset the where clause; the query has changed
    {
      mWhere = null;
      queryChanged = true;
    }
    if (mOrderBy != null) // reset the order by clause; the query has changed
    {
      mOrderBy = null;
      queryChanged = true;
    }
    // The applied criteria names are read before clearViewCriterias below; reading them afterwards
    // would never flag the query as changed.
    String[] vcnames = getApplyViewCriteriaNames();
    if (vcnames != null && vcnames.length > 0)
    {
        queryChanged = true;
    }
    clearViewCriterias();
    // initDefaults starts mQueryMode at 4, but every definition load resets it to 0.
    setQueryMode(0);
    if (queryChanged)
      setQueryAsChanged(true);
    resetDefaultAssocConsistent();
  }

  void resetState()
  {
    // Close and forget all row sets and query collections when the def changes.
    if (mRowSets.size() > 0)
    {
      // Entries of the weak vector may already have been collected, hence the null check before
      // closing.
      for (int i = 0; i < mRowSets.size(); ++i)
      {
        ViewRowSetImpl qc = (ViewRowSetImpl)mRowSets.elementAt(i);
        if (qc != null)
          qc.close();
      }
      if (mViewRowSet != null)
      {
        // The default row set is told it is no longer the default before being forgotten, so
        // getDefaultRowSet builds a fresh one on next use.
        mViewRowSet.setDefaultRS(false);
        mViewRowSet = null;
      }
      mDirtyQCs.clear();
      mRowSets.removeAllElements();
      mRowSetMap.clear();
      mUserRowSets.clear();
      clearQueryCollectionCache();
      closeStatements();
    }
    // Listeners are removed only once no row sets remain, which always holds after the clearing
    // above, and never for a NullDBTransactionImpl.
    if (mViewDef != null && mRowSets.size() == 0)
    {
      DBTransaction dbTxn = (DBTransaction)getDBTransaction();
      if (dbTxn != null && !(dbTxn instanceof oracle.jbo.server.NullDBTransactionImpl))
      {
        dbTxn.removeTransactionListener(this);
        dbTxn.removeTransactionPostListener(this);
        removeEntityListeners();
      }
    }
  }

  /**
   * Get the Attribute Definitions for this View Object.
   */
  public ViewAttributeDefImpl[] getViewAttributeDefImpls()
  {
    // Attribute definitions are set up on demand before being returned.
    initViewAttributeDefImpls();
    return mAttrDefs;
  }

  /**
   * Get a list Associations for this View Object.
   */
  public ViewLink[] getViewLinks()
  {
    return (ViewLink[])mAssocRefs.toArray(new ViewLink[mAssocRefs.size()]);
  }

  /**
   * Get the names of the view links for this View Object.
   */
  public String[] getViewLinkNames()
  {
    ViewLink[] vlDefs = getViewLinks();
    // Yields an empty array when no view links are registered.
    String[] retval = new String[vlDefs.length];
    for(int i=0; i<vlDefs.length; i++)
      retval[i] = vlDefs[i].getName();
    return retval;
  }

  /**
   * Add reference to associations for entities used in this view object.
   */
  void addEntityAssocAttrs(AssociationDefImpl assoc, boolean isReversed)
  {
    ViewAttributeDefImpl[] attrImpls = getViewAttributeDefImpls();

    //add source attributes for this association
    AttributeDefImpl[] srcAttrImpls =
      (!isReversed? assoc.getAttributeDefImpls() :
                    assoc.getOtherAttributeDefImpls());

    if(srcAttrImpls != null)
    {
      for(int i=0; i < srcAttrImpls.length; i++)
      {
        //check if this attribute is present in this view's def

        for(int j=0; j < attrImpls.length; j++)
        {
          // Only association attributes that this view object actually maps, matched by identity,
          // are recorded.
          if(attrImpls[j].getAttributeDefImpl() == srcAttrImpls[i])
          {
            if(mSrcAttributes == null)
            {
              mSrcAttributes = new ArrayList(3);
              mSrcViewLinks  = new ArrayList(3);
            }
            // mSrcAttributes and mSrcViewLinks are parallel lists; entity associations add a null
            // link so indexes stay aligned with the view link entries.
            mSrcAttributes.add(attrImpls[j]);
            mSrcViewLinks.add(null);
          }
        }
      }
    }

    //add destination for this assoc
    AttributeDefImpl[] dstAttrImpls =
      (!isReversed? assoc.getOtherAttributeDefImpls() :
                    assoc.getAttributeDefImpls());
    if(dstAttrImpls != null)
    {
      //check if this attribute is present in this view's def
      for(int i=0; i < dstAttrImpls.length; i++)
      {
        for(int j=0; j < attrImpls.length; j++)
        {
          if(attrImpls[j].getAttributeDefImpl() == dstAttrImpls[i])
          {
            if(mDstAttributes == null)
            {
              mDstAttributes = new ArrayList(3);
            }
            mDstAttributes.add(attrImpls[j]);
          }
        }
      }
    }
  }

  /**
   * Add the source and destination attributes of a view link used in this view object.
   */
  void addViewLinkAttrs(ViewLinkImpl vlInstance, ViewLinkDefImpl vlDef, boolean isReversed)
  {
    // isReversed swaps which side of the link definition counts as source and destination.
    AttributeDefImpl[] srcAttrImpls =
      (!isReversed? vlDef.getAttributeDefImpls() :
                    vlDef.getOtherAttributeDefImpls());
    if(srcAttrImpls != null)
    {
      for(int i=0; i < srcAttrImpls.length; i++)
      {
        if(mSrcAttributes == null)
        {
          mSrcAttributes = new ArrayList(3);
          mSrcViewLinks  = new ArrayList(3);
        }
        // Unlike entity associations, the link definition's own attributes are added, paired with
        // the link instance.
        mSrcAttributes.add(srcAttrImpls[i]);
        mSrcViewLinks.add(vlInstance);
      }
    }
    AttributeDefImpl[] dstAttrImpls =
      (!isReversed? vlDef.getOtherAttributeDefImpls() :
                    vlDef.getAttributeDefImpls());
    if(dstAttrImpls != null)
    {
      for(int i=0; i < dstAttrImpls.length; i++)
      {
        if(mDstAttributes == null)
        {
          mDstAttributes = new ArrayList(3);
        }
        mDstAttributes.add(dstAttrImpls[i]);
      }
    }
  }

  /**
   * Add reference to a view link in this view object.
   */
  protected void addViewLink(ViewLinkImpl vlink, boolean isReversed)
  {
    // The contains check keeps a link from being registered twice, which would double its
    // attributes and the non-equi-join count.
    if(!mAssocRefs.contains(vlink))
    {
      mAssocRefs.add(vlink);
      // Attributes, master iterator and query invalidation are set up only when this view object
      // is the link's destination; as a source it just records the link.
      if(vlink.getDestination() == this)
      {
        ViewObjectImpl src = (ViewObjectImpl)vlink.getSource();

        //add source and destination attributes for this view link
        addViewLinkAttrs((ViewLinkImpl)vlink,
                         (ViewLinkDefImpl)vlink.getViewLinkDef(),
                         isReversed);
        setQueryChanged(true); // query should be rebuilt
        mAssocClause = null;
        if (src != null)
        {
          if (mViewRowSet != null)
            mViewRowSet.setMasterRSI(((ViewRowSetImpl)src.getDefaultRowSet()).getDefaultRowSetIterator(), false);
        }

        boolean isEquiJoin = vlink.getViewLinkDef().isEquiJoin();
        if (!isEquiJoin)
          ++mNonEquiJoinVLCount;
        // Once any non-equi-join link targets this view object, default association consistency
        // stays off until resetDefaultAssocConsistent recomputes it.
        setDefaultAssocConsistent(mDefaultAssocConsistent && isEquiJoin);
      }
    }
  }

  /**
   * Remove reference to a view link in this view object.
   */
  void removeViewLink(ViewLinkImpl vlink, boolean isReversed)
  {
    if(vlink.getDestination() == this && isReversed)
    {
      //remove source attributes for this view link
      AttributeDefImpl[] srcAttrImpls = vlink.getViewLinkDef().getAttributeDefImpls();

      if(srcAttrImpls != null)
      {
        for(int i=0; i < srcAttrImpls.length; i++)
        {
          if(mSrcAttributes != null && mSrcAttributes.contains(srcAttrImpls[i]))
          {
            // Removal is by index in both lists so the source attribute and its view link leave
            // together.
            int idx = mSrcAttributes.indexOf(srcAttrImpls[i]);
            if(idx >= 0)
            {
              mSrcAttributes.remove(idx);
              mSrcViewLinks.remove(idx);
            }
          }
        }
      }

      //remove destination for this view link
      AttributeDefImpl[] dstAttrImpls = vlink.getViewLinkDef().getOtherAttributeDefImpls();

      if(dstAttrImpls != null)
      {
        for(int i=0; i < dstAttrImpls.length; i++)
        {
          if (mDstAttributes != null && mDstAttributes.contains(dstAttrImpls[i]))
            mDstAttributes.remove(dstAttrImpls[i]);
        }
      }
      setQueryChanged(true); // query should be rebuilt

      mAssocClause = null;

      // remove the master rsi from all row sets
      for (int i = 0; i < mRowSets.size(); ++i)
      {
        ViewRowSetImpl qc = ((ViewRowSetImpl)mRowSets.elementAt(i));
        if(qc != null)
          qc.removeUnusedMasterRowSetIterators(vlink);
      }

    }

    if(isReversed)
    {
      // remove the accessor attribute if any
      ViewAttributeDefImpl vAttr = (ViewAttributeDefImpl) vlink.getSourceAccessor();
      // The accessor attribute is removed only if this view object owns it.
      if (vAttr != null && vAttr.getParent() == this)
        removeAttrDef(vAttr);
    }

    //now remove ViewLink
    if(mAssocRefs != null)
    {
      mAssocRefs.remove(vlink);
      // Kept in step with the increment in addViewLink, so the count reaches zero once all
      // non-equi-join links are gone.
      if (!vlink.getViewLinkDef().isEquiJoin())
        --mNonEquiJoinVLCount;
      resetDefaultAssocConsistent();
    }
  }

  /**
   * Checks if this view object is read-only.
   *
   * @return boolean, true if Read-only, false if not.
   */
  public boolean isReadOnly()
  {
    // Any dynamic attribute makes the view object updatable even when its definition is read-only.
    return mViewDef.isReadOnly() && getDynamicAttributeCount() == 0;
  }

  /**
   * Gets the instance of the QueryCollection of the default row set for this view object
   */
  public QueryCollection getQueryCollection()
  {
    return getDefaultRowSet().getQueryCollection();
  }

  public boolean hasDefaultRowSet()
  {
    return mViewRowSet != null;
  }

  /**
   * Gets the instance of the default row set for this view object
   */
  public ViewRowSetImpl getDefaultRowSet()
  {
    if(mViewRowSet == null)
    {
      // The second null check inside the lock stops two threads that both saw null from creating
      // two default row sets; getSyncLock throws if this view object has no application module
      // parent.
      synchronized (getSyncLock())
      {
        if(mViewRowSet == null)
        {
          mViewRowSet = createViewRowSet(getName(), true);
        }
      }
    }
    return mViewRowSet;
  }
  /**
   * Gets the query timeout for this view object.
   */
  public int getQueryTimeOut()
  {
    return mQueryTimeOut;
  }
  /**
   * Sets the query timeout for this view object.
   *
   *@param   timeout      query timeout.
   *
   */
  public void setQueryTimeOut(int timeout)
  {
    mQueryTimeOut = timeout;

  }
  /**
   * Stops a query for this view object that is currently being executed.
   *
   * @return true if the query was cancelled successfully.
   */
  public boolean cancelQuery()
  {
    return getDefaultRowSet().cancelQuery();
  }

  /**
   * Returns the where clause for this query.
   *
   * @return required where string.
   */
  public String getWhereClause()
  {
    return mWhere;
  }

  /**
   * Adds to the where clause for this query.
   *
   * @param where string holding the where clause to add.
   */
  public void addWhereClause(String where)
  {
    where = JboNameUtil.fastTrim(where);

    // A null or blank fragment after trimming leaves the clause unchanged.
    if((where == null) || (where.length() == 0))
      return;

    if((mWhere != null))
    {
      // The fragments are joined with a single space and no connector, so the caller supplies it:
      // "DEPTNO = 10" plus "AND SAL > 0" gives "DEPTNO = 10 AND SAL > 0".
      setWhereClause(mWhere + " " + where);
    }
    else
    {
      setWhereClause(where);
    }
  }

  /**
   * Sets the where clause for this query.
   *
   * @param where  where string.
   */
  public void setWhereClause(String where)
  {
    where = JboNameUtil.fastTrim(where);

    // Clearing an already empty clause does nothing, so the query is not marked changed.
    if(( (mWhere == null) || (mWhere.length() == 0) )
        && ( (where == null) || (where.length() == 0) ))
      return;

    // A null argument passes here whenever a clause exists, and clears it; identical text is
    // ignored.
    if((where == null) || !where.equals(mWhere))
    {
      mWhere = where;
      // Without augmentation the stored user query is dropped so the SQL is rebuilt from the
      // definition with the new where clause.
      if (mFullSqlMode == FULLSQL_MODE_NO_AUGMENTATION)
        mUserDefinedQuery = null; // will make the query get built off the VO def
      // The two flags combine to 2 | 4096 = 4098.
      setQueryAsChanged(ViewObjectImpl.QUERY_CHANGED_WHERE
        | ViewObjectImpl.QUERY_CHANGED_RECALC_DFLT_ASSOC_CONS);
    }
  }

  /**
   * Gets the RowQualifier for this View Object.
   *
   * @return RowQualifier packaging runtime row qualification information
   */
  public RowQualifier getRowQualifier()
  {
    return (RowQualifier)getRowMatch();
  }

  /**
   * Set the RowQualifier for this View Object.
   *
   * @param rowQualifier the new row qualifier
   */
  public void setRowQualifier(RowQualifier rowQualifier)
  {
  	setRowMatch(rowQualifier);
  }

  /**
   * Gets the RowMatch for this View Object.
   *
   * @return RowMatch packaging runtime row qualification information
   */
  public RowMatch getRowMatch()
  {
    return mRowQualifier;
  }

  /**
   * Set the RowMatch for this View Object.
   *
   * @param rowQualifier the new row match
   */
  public void setRowMatch(RowMatch rowQualifier)
  {
    if(rowQualifier == null)
    {
      // Setting null over null, or a match equal to the current one, returns early so the query is
      // not marked changed.
      if(mRowQualifier == null) return;
    }
    else if(rowQualifier.equals(mRowQualifier)) return;

    mRowQualifier = rowQualifier;
    setQueryAsChanged(true);
  }
/**
   * Get the structured predicate created from ViewCriteria currently applied
   * to the attributes of this View Object.
   *
   * @return Row match predicate Structured predicate to restrict the result from this view
   */
  public RowMatch getRowMatchFromViewCriteria()
  {
     return mRowMatchFromViewCriteria;
  }

  /**
   * Event propagation flags are separate bits so both can be set together.
   */
  static int EVENT_PROPAGATION_UPDATE = 0x01;
  static int EVENT_PROPAGATION_REMOVE = 0x02;

  /* Bits of the query-changed flag */
  static private final int QUERY_CHANGED = 1;
  static private final int QUERY_CHANGED_WHERE = 2;
  static private final int QUERY_CHANGED_VIEW_CRITERIA = 4;
  static private final int QUERY_CHANGED_ORDER_BY = 8;
  static private final int QUERY_CHANGED_RECALC_DFLT_ASSOC_CONS = 4096;

}
