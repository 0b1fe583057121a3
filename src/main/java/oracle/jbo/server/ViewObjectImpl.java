package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.CriteriaClauses;
import oracle.jbo.DMLException;
import oracle.jbo.DeadEntityAccessException;
import oracle.jbo.InvalidDefNameException;
import oracle.jbo.InvalidObjAccessException;
import oracle.jbo.InvalidObjNameException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.NameClashException;
import oracle.jbo.NoDefException;
import oracle.jbo.ReadXMLException;
import oracle.jbo.Row;
import oracle.jbo.RowComparator;
import oracle.jbo.RowIterator;
import oracle.jbo.RowMatch;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.RowReadXMLException;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetManagementListener;
import oracle.jbo.SQLStmtException;
import oracle.jbo.SortCriteria;
import oracle.jbo.StructureDef;
import oracle.jbo.TooManyObjectsException;
import oracle.jbo.ValidationException;
import oracle.jbo.Variable;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewCriteriaRow;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.EventGroup;
import oracle.jbo.common.InstrumentedEvent;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.RowSetIteratorHelper;
import oracle.jbo.common.SvcMsgIteratorState;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.ViewObjectSubclassDef;
import oracle.jbo.common.WeakHashlist;
import oracle.jbo.common.WeakHashtable;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;
import oracle.jbo.domain.DomainAttributeDef;
import oracle.jbo.domain.NullValue;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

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


  // we keep a reference to ViewDef for convenience
  protected ViewDefImpl mViewDef;

  private boolean        mIsNameGenerated;
  private boolean        mIsInternal;
  protected ArrayList    mAssocRefs; // Associations
  protected String       mOptimizerHint;  // Optimization Hint.
  protected String       mAssocFromClause;
  protected String       mAssocClause;
  // user defined query
  // provided by developer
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

  /**
   * When set, passivation writes the key attribute positions.
   */
  boolean         mKeyModified;   //primary key is modified

  boolean bPassivate ; //Flag to indicate if data needs to be passivated
  private int mMaxFetchSize;   // max number of rows from db
  private int             mQueryMode;

  // attributes that affect changes on other attributes within an entity-object
  private ArrayList /*AttributeDefImpl*/    mSrcAttributes;
  private ArrayList /*ViewLinkImpl*/        mSrcViewLinks;
  private ArrayList /*AttributeDefImpl*/    mDstAttributes;

  private int             mDynAttrCount;
  private int             mDynAttrOffset;     // dynamic attr start position

  // every queryCollection associated with this view.
  private WeakHashlist    mQCs;
  private ViewCriteriaManagerImpl
                          mCriteriaManager;

  // to keep track if query changed
  private int            mQueryChanged;
  // RowSets of this View
  private WeakVector      mRowSets;
  private WeakHashtable   mRowSetMap;
  private ArrayList       mUserRowSets;
  private int             mRowSetId;
  private byte   mFetchMode = 0;
  short   mFetchSize = 1;
  private long            mSignature;
  private HashMap         mProxyClassNames;
  private HashMap         mRowProxyClassNames;

  // list of freed prepared statements (for re-use) for this viewobject
  private ArrayList       mFreedStmts;
  // Flag is set to true when a tx is about to be rolled back
  private boolean   mPrepareRollback;

  // determines whether a view object currently listens for entity events
  private boolean         mListenToEntityEvents;

  private int             mEventPropagation;
  // store dirty QCs - no insert, delete operation should take place in any of those QCs.
  private HashMap         mDirtyQCs;
  private int             mBindingStyle;
  private int             mFullSqlMode;
  private int             mInitSQLStmtBufLen;
  // Assoc accessor info
  private ViewLinkAccessorInfo    mViewLinkAccessorInfo;
  private int[]         mFKeyMap;

  //transient used for findByKey operation on VOs
  //All findByKey operations are performed against this rowset,
  //and associated view object
  private ViewRowSetImpl  mByKeyFinderRS;
  private boolean         mManageRowsByKey;

  private boolean         mAllWhereFragments;
  private boolean     mDefaultAssocConsistent;

  /**
   * Count of all view links for this vo which are non equi-join
   */
  private int         mNonEquiJoinVLCount;

  /**
   * Cached JDBC positions for the discriminator columns, built on first use. An entry of -1
   * means that column is not among the selected attributes.
   */
  private int[]                  mDiscrColLoadIndices;
  private boolean                mIsForScan;
  private AttributeDef[]         mScanRowFilterAttributeDefs;
  private HashMap                mSubclassDefs;
  // true while entities are being created for a new row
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
    design = ((oracle.jbo.common.NamedObjectImpl)getViewDef()).getPropertiesMap();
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
    // The by-key finder view object is built on the same def: it is removed with the row sets.
    removeFinderRowSet();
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
      // As in removeInternal: once the root module has closed its transaction, its statements are
      // closed with it.
      if ((getParent() != null) && getRootApplicationModule().hasTransaction())
        closeStatements();
    }
    // Listeners are removed only once no row sets remain, which always holds after the clearing
    // above, and never for a NullDBTransactionImpl.
    if (mViewDef != null && mRowSets.size() == 0)
    {
      DBTransaction dbTxn = getDBTransaction();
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
        addViewLinkAttrs(vlink,
                         vlink.getViewLinkDef(),
                         isReversed);
        setQueryChanged(true); // query should be rebuilt
        mAssocClause = null;
        if (src != null)
        {
          if (mViewRowSet != null)
            mViewRowSet.setMasterRSI(src.getDefaultRowSet().getDefaultRowSetIterator(), false);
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
      ViewLinkDefImpl vlDef = link.getViewLinkDef();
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

        ViewDefImpl viewDef = getViewDef();

        AttributeDefImpl[] discrCols = viewDef.getDiscrColumns();
        //
        // Return the 'main' view def object if one of the following is true:
        // - discriminator columns are not defined for this view def
        // - neither a result set nor an attribute list is given
        // - extended def objects for this view def do not exist
        //
        if (discrCols == null || (resultSet == null && attrList == null) || !viewDef.hasExtendedDefObjects()) {
            return viewDef;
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
                discrDef = viewDef;
            }
        }

        return discrDef;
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
            thisDef = getViewDef();
        }

        // Create the new row instance 	 
        ViewRowImpl p = thisDef.newInstance(null, null, this, theNewRowSet, theList);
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
            thisDef = getViewDef();
        }

        // Create new row.
        ViewRowImpl p = thisDef.newInstance(eids, entities, this, rowSet, theList);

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

        ViewRowImpl newInstance =  thisDef.createBlankInstance(null, null, this, (QueryCollection) queryCollection, null, null, false);
        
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
            thisDef = getViewDef();
        }

        return thisDef.createInstanceFromResultSet(this, (QueryCollection) theQueryCollection, theNewData);
    }
    
    protected ViewRowImpl createRowFromResultSet(Object theQueryCollection, ResultSet theNewData, boolean theRefreshRow) {
        if(theNewData == null) return null;

        ViewDefImpl thisDef = findViewDefFromDiscrVals(theNewData, null);

        // If the def object is null, we cannot identify the matching def object for the discriminator value...
        if (thisDef == null) {
            thisDef = getViewDef();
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
        EntityDefImpl baseEntDef = EntityDefImpl.findDefObject(entityName);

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
                int[] viewAttrs = getViewDef().viewAttrsForEntityAttr(baseAttrDef);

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
  
  private static Class   csMessageBundleClass = null;
  
  /**
   *  Add an attribute to this ViewObject.
   *  @param attributeName is the name of the attribute to add (e.g. "Salary")
   */
  public AttributeDef addDynamicAttribute(String attributeName) {
    // An empty name is treated the same as null.
    if (attributeName != null && attributeName.length()==0)
        attributeName = null;    

    initViewAttributeDefImpls();
    // Without attribute definitions no dynamic attribute can be added, and null is returned.
    if (mAttrDefs == null)
     return null;
    
    if (lookupAttributeDef(attributeName) != null) {
      throw new NameClashException(131, attributeName);
    }
    if (!JboNameUtil.isNameValid(attributeName)) {
      throw new InvalidDefNameException(131, attributeName);
    }
    
    ViewAttributeDefImpl attrDef = 
      new ViewAttributeDefImpl(attributeName, 
                               null, 
                               null,
                               mAttrDefs.length,
                               (byte) 4, 
                               false, null, null, 
                               null, null,
                               this);
    attrDef.mUpdateable = 2;
    this.addAttrDef(attrDef);
    // Only the first dynamic attribute sets the offset. In the example above the offset stays 5
    // for all later dynamic attributes.
    if (mDynAttrOffset == -1) {
      mDynAttrOffset = mAttrDefs.length-1;
    }    
    mDynAttrCount++;
    return attrDef;
  }
  

  public int getAttributeIndexOf(String attributeName) {
    if (mAttrDefs == null) 
      initViewAttributeDefImpls();
    
    if (mAttrDefsTab != null) {
      AttributeDef attr = (AttributeDef)mAttrDefsTab.get(attributeName);
      //check if the attribute is there
      if (attr != null)
        return attr.getIndex();      
      else {
        return -1;
      }
    }
    else {      
      // The fallback compares references, so it only matches when the stored names are interned
      // strings.
      String internedName = attributeName.intern();
      if (mAttrDefs != null) {
        for (int i = 0; i < mAttrDefs.length; i++) {
          if (mAttrDefs[i].mName == internedName) {
            return i;
          }  
        }
      }
      else
        return -1;
    }
    return -1;
  }

  /**
   * Check if at least one of the attributes belongs to the list 
   * of the source attributes.
   * 
   */
  
  boolean isSourceAttribute(int[] attributeIndices) {
    if (attributeIndices == null || attributeIndices.length == 0)
      return false;
    if (mSrcAttributes != null) {
      for (int i = 0; i < attributeIndices.length; i++)
        for (int j = 0; j < mSrcAttributes.size(); j++) {
          // True as soon as any given index matches any source attribute. Null or empty input
          // gives false.
          if (((ViewAttributeDefImpl)mSrcAttributes.get(j)).getIndex() == attributeIndices[i]) {
            return true;
          }
        }
      return false;
    }
    else
      return false;
  }

  ViewLinkImpl  findViewLink(EntityReference er, EntityAssociation ea) {
    for (int i = 0; i < mAssocRefs.size(); i++) {
      ViewLinkDefImpl vlDef = ((ViewLinkImpl)mAssocRefs.get(i)).getViewLinkDef();
        // The link matches when its association is ea and er is either end of the association
        // reference.
        if ((vlDef.getEntityAssociation() == ea) && 
          (((vlDef.getEntityAssociationReference().getEntityReference() == er) || 
            (vlDef.getEntityAssociationReference().getOtherEntityReference() == er)))) {
          return ((ViewLinkImpl)mAssocRefs.get(i));
        }       
    }
    return null;
  }

  /**
   * Finds the view link whose definition is the association behind the
   * given accessor attribute, or null if there is none.
   */  
  ViewLinkImpl findViewLink(ViewAttributeDefImpl accessorAttr) {
    
    if (accessorAttr.getAttributeDefImpl() == null)
      return null;
    // The accessor's attribute definition must be an AssociationDefImpl, or the cast throws.
    Association ass = ((AssociationDefImpl)accessorAttr.getAttributeDefImpl()).getAssociation();
    ViewLinkDefImpl vlDef = null;
    if (ass instanceof ViewLinkDefImpl)
      vlDef = (ViewLinkDefImpl)ass;
    if (vlDef == null)
      return null;
    return findViewLink(vlDef);
  }

  ViewLinkImpl findViewLink(ViewLinkDefImpl vl) {
    for (int i = 0; i < mAssocRefs.size(); i++) {
      if (((ViewLinkImpl)mAssocRefs.get(i)).getViewLinkDef() == vl) {
        return ((ViewLinkImpl)mAssocRefs.get(i));
      }
    }    
    return null;
  }

  public boolean isDynamicAttribute(int attrIdx) {
    initViewAttributeDefImpls();
    // The index must be in range for the attribute array. Kind 4 marks an attribute added through
    // addDynamicAttribute.
    if ((mAttrDefs != null) && (mAttrDefs[attrIdx].getAttributeKind() == 4))
      return true;
    else
      return false;
  }

  public boolean isDynamicAttribute(String attrName) {
    int attrIdx = getAttributeIndexOf(attrName);
    // An unknown name throws here, whereas getAttributeIndexOf returns -1.
    if (attrIdx < 0)
      throw new NoDefException(131, attrName, getName());
    else {
      return isDynamicAttribute(attrIdx);
    }
  }

  /**
   * Validates the rows of the default row set, collecting the failures
   * into one validation exception.
   */
  public void validate() {
    if (!hasDefaultRowSet()) {
      return;
    }
    activateIteratorState(null, true);

    QueryCollection qc = getQueryCollection();

    ArrayList exceptions = new ArrayList(5);

    if (qc == null) 
      return;

    // validate all rows
    int rc = qc.size();
    // The loop runs from the last row down, so removing row i does not shift the indices still to
    // be visited.
    for (int i = rc - 1; i >= 0; i--) {
      try {
        // fetch every record to assure all rows are validated.
        ViewRowImpl vr = (ViewRowImpl)qc.get(i);
        int psVal = vr.getPostState();
        switch (psVal) {
          // Rows in post state 3 are removed instead of validated. States 0 and 2 are validated,
          // and any other state is skipped.
          case 3:
            mViewRowSet.removeRowAt(i);
            break;
          case 0:
          case 2:
            vr.validate();
            break;
        }
        
      } catch (JboException jbex) {
        // Failures are collected rather than thrown, so every row gets validated and all errors
        // are raised together.
        exceptions.add(jbex);
      }
    }
    if (exceptions.size() > 0) {
      // The message bundle class is resolved once and cached in the static field.
      Class  s = csMessageBundleClass; if(s==null) s=loadClass("oracle.jbo.CSMessageBundle");csMessageBundleClass=s;
      ValidationException.raise(s, "27003", 
                    new Object[] {getName()},exceptions,
                    getDBTransactionImpl().isBundledExceptionMode(),
                    false);          
    }
  }

  void saveBuffer() {
     return;
  }
  
  public boolean isAutoPostChanges() {
    return this.mAutoPostChanges;
  }

  /**
   * Sets whether or not changes to this entity object are
   * automatically posted to the database.  Only used by entity-based view
   * objects.
   */
  public void setAutoPostChanges(boolean flag) {
      this.mAutoPostChanges  = flag;
  }
  
  void updateQueryCollectionCache(QueryCollection  qc, RowFilter rf, boolean notifyRowSet) {
    
      RowFilter key = (rf == null) ? (RowFilter) new RowFilterKey(this) : rf;
      // Forward-only collections never replace or close a cached entry. They are stored under
      // their own filter, or under the default key when they have none.
      if (qc.isForwardOnly()) {
        RowFilter qcFilter = qc.getRowFilter();
        if (qcFilter == null)
          qcFilter = key;
        mQCs.put(qcFilter, qc);
        return;
      }
      else {
        QueryCollection cqc = getCachedQueryCollection(key);
        // The cached collection's user parameter count is read before it can be closed or
        // re-keyed, and is handed to the new collection's filter below.
        int nUP = (cqc != null) ?cqc.getNumUserParams() : -1;  //cachedQC's userparam count
        
        int checkAllParams=1;  
        
        if (cqc  != null && cqc != qc) {
          if (!cqc.isPinned() && !cqc.isDirty())
            cqc.closeCollection();
          else {
            // need to change the key to the cached qc
            removeQueryCollectionFromCache(cqc, key);
            
            Object[] keyTags = null;        
            String cqcLabel = "qc";
            //  preserve the binding style/bindValue-list
            if (getBindingStyle() != 2)
              keyTags = new Object[] {cqc};
            else
              keyTags = new Object[] {new Object[] {cqcLabel, cqc}};
            RowFilter newKey = new RowFilterKey(this, keyTags);
            checkAllParams=0;
            
           
            cqc.setRowFilter(newKey, 0);
          }
        }
      
        mQCs.put(key, qc);
        
        //Now update the ones who are listening for a change
        qc.setRowFilter(rf, nUP);
        // Row sets that were reading the replaced collection are switched to the new one only when
        // the caller asks for it. buildNewCollection passes false.
        if (cqc  != null && cqc != qc && notifyRowSet) {
          for (int i=0; i < mRowSets.size(); i++) {
            ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(i);
            if (vrs != null && vrs.getQueryCollection() == cqc) {
              vrs.notifyQueryCollectionChanged(qc);
            }
          }  
        }
      }
    }
    
    
   ViewRowSetImpl findRowSetForQueryCollection(QueryCollection qc, boolean skipEntRS) {
      for (int i=0; i < mRowSets.size(); i++) {
        ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(i);
        if (vrs != null && vrs.getQueryCollection() == qc) {
          if (skipEntRS) {
            if (!(vrs instanceof EntityRowSetImpl))
              return vrs;
          }
          else
            return vrs;
        }
      }  
      return null;
    } 
   
   protected QueryCollection getCachedQueryCollection(RowFilter filter) {
      QueryCollection qc = null;
      if (filter == null)
        filter = new RowFilterKey(this);
       // A null filter means the default key. A key missing from the main cache is looked up among
       // the pinned (dirty) collections.
       qc = (QueryCollection)mQCs.get(filter);
       if (qc == null)
         qc = (QueryCollection)mDirtyQCs.get(filter);
       else if (qc.isPinnedTemporarily()) {
         // Special case handling of qc that was created via buildQualifyingRowFilters method or buildNewCollection method
         // and now it is being accessed by the client thorough the subsequent findRowFilters. Clear the pinnedTemporarily
         // state by removing it from the dirtyQcs cache and setting the state to false.
          unpinQC(qc);
          qc.setPinnedTemporarily(false);   
       }
        return qc;
       
    }
    
    protected java.util.Enumeration getAllCachedQueryCollections() {
      return mQCs !=null ? mQCs.elements() : null;
    }
    
   void removeQueryCollectionFromCache(QueryCollection qc, RowFilter filter) {
      if (filter == null)
        filter = new RowFilterKey(this);
      if (mQCs != null) 
        mQCs.remove(filter);
      if (mDirtyQCs != null)
        mDirtyQCs.remove(filter);
    }
   
   protected RowFilter buildRowFilter(Object[] bindNameValuePairs) {
        RowFilterKey key = new RowFilterKey(this, bindNameValuePairs, getBindingStyle());
        return key;
    }
    
   protected Enumeration getRowFilters() {
      // Keys present in both the main and the pinned cache appear only once.
      Hashtable filters = new Hashtable(4);
      Enumeration v1 = mQCs.keys();
      // collect the keys of both caches into one table
      while (v1.hasMoreElements()) {
        Object key = v1.nextElement();
        filters.put(key, key);
      }
      
      Iterator it= mDirtyQCs.keySet().iterator();
      while(it.hasNext()) {
        Object key = it.next();
        filters.put(key, key);
      }
      
      Enumeration e = filters.keys();
      return e;
    }
    
   protected boolean isCollectionPresent(RowFilter rf) {
      QueryCollection qc = getCachedQueryCollection(rf);
      return (qc != null);
    }
   
   
   
    protected RowFilter[] getQualifyingRowFilters(Object[] bindnameValuePairs) {
      RowFilter filter = buildRowFilter(bindnameValuePairs);
      // Only an exact match on the built key counts. No match gives null, not an empty array.
      if (isCollectionPresent(filter))
        return new RowFilter[]{filter};
      else
        return null;
    }
   
  
     protected RowFilter buildNewCollection(Object[] bindnameValuePairs) {
        QueryCollection qc = new QueryCollection(this);
        qc.createColumnList();
        RowFilter filter = buildRowFilter(bindnameValuePairs);
        
        updateQueryCollectionCache(qc, filter, false);
       
        // lets pin the QC temporarily
        pinQC(qc);
        qc.setPinnedTemporarily(true);
       
        return filter;
    }
    
    protected RowFilter[] buildQualifyingRowFilters(Object[] bindnameValuePairs) {
        RowFilter key = buildNewCollection(bindnameValuePairs);
        if (key == null)
          return null;
        return new RowFilter[]{key};
        
      }

  void clearQueryCollectionCache() {
    
       if (Diagnostic.isOn())
         Diagnostic.println("Clear QueryCollection in cache for VO "+getName());
     // Every cached collection is closed, pinned or dirty ones included. The pinned table is not
     // cleared here.
     Enumeration e = mQCs.elements();
     while(e.hasMoreElements()) {
       QueryCollection qc = (QueryCollection)e.nextElement();
       
       qc.closeCollection();
     }
     mQCs.clear();
   }
    
   RowFilter getQCRowFilter(QueryCollection qc) {
     RowFilter rf = qc.getRowFilter();
     if (rf == null)
       rf = new RowFilterKey(this);
     return rf;
   }
   
    void pinQC(QueryCollection qc) {
      mDirtyQCs.put(getQCRowFilter(qc), qc);
    }
  
    void unpinQC(QueryCollection qc) {
      mDirtyQCs.remove(getQCRowFilter(qc));
    }
   
  /**  Since dirty qcs need to pinned, GC 
   *  cannot remove these QC's. We need to let go of these dirty QCs and let
   *  the GC reclaim memory. 
   * 
   */  
  protected void markQueryCollectionDirty(QueryCollection qc, boolean  dirty) {
    if (qc == null || qc.isForwardOnly())
      return;
    qc.setDirty(dirty);
    // A dirty collection gets a lasting pin. Clearing the temporary flag first keeps a later
    // lookup from unpinning it.
    if (dirty) {
      qc.setPinnedTemporarily(false);
      pinQC(qc);
    }
    else {
    // no longer dirty: release the pin unless the max fetch size is 0
      if (getMaxFetchSize() != 0)
        unpinQC(qc);
    }
  }
  
   boolean clearQueryCollectionCache(QueryCollection qc, boolean force) {
      // A QueryCollection can be removed from the QC cache and closed
      // only if it is not shared with any other RowSet.
      boolean churn = (findRowSetForQueryCollection(qc, false) != null);
      boolean removed = false;
      if (! churn) {
        // Force overrides only the dirty check. A pinned collection is never closed here.
        if (force || !qc.isDirty()) {
          if(!qc.isPinned()) {
            RowFilter filter = getQCRowFilter(qc);
            qc.closeCollection();
            mQCs.remove(filter);
            mDirtyQCs.remove(filter);
            removed = true;
          }
        }
      }
    
       return removed;
   }
   
   void  clearQueryCollectionCache(ViewRowSetImpl vrs) {
      // A QueryCollection can be removed from the QC cache and closed
      // only if it is not shared with any other RowSet.
      
      // Find all the dependent QCs that are still being used by a RowSet
      ArrayList avoidThese = new ArrayList(5);
      for(int i=0; i < mRowSets.size(); i++) {
        ViewRowSetImpl eachrs = (ViewRowSetImpl)mRowSets.elementAt(i);
        if (eachrs != vrs) {
          QueryCollection qc1 = eachrs.getQueryCollection();
          avoidThese.add(qc1);
        }
      }
      Enumeration e = mQCs.elements();  
      if (Diagnostic.isOn())
         Diagnostic.println("Clear QueryCollection in cache for RowSet "+vrs.getName());
      while (e.hasMoreElements()) {
        QueryCollection qc = (QueryCollection)e.nextElement();
        if (!avoidThese.contains(qc)) { // this QC is not used by any other RowSet
          boolean dirty = qc.isDirty();
          // Only clean, unpinned collections are closed. Entries in the pinned table are left in
          // place.
          if (!dirty) {
            if(!qc.isPinned()) {
              RowFilter filter = getQCRowFilter(qc);
              qc.closeCollection();
              mQCs.remove(filter);
            }
          }
        }
      }
      
    }
  
  /**
   * Gets the behavior for how this view object connects to the database.
   */
  public byte getFetchMode() {
    return mFetchMode;
  }

  
  protected void setFetchMode(byte mode) {
    switch(mode) {
     // Mode 2 is stored as 0. Only 0, 1 and 2 are accepted.
     case 2: mode = 0; break;
     case 0:
     case 1:
       break;
     default:
       throw new IllegalArgumentException();
     }
   mFetchMode =  mode;
  }
  
  /**
   *  Returns how parameters should be bound to a prepared statement;
   *  -1 defers to the view definition.
   */
  public int getBindingStyle() {
      return (mBindingStyle == -1)?getViewDef().getBindingStyle():mBindingStyle;
  }

  /**
   *  Sets the parameter binding style.
   */
  public void setBindingStyle(int style) {
    mBindingStyle = style;
  }

  
  AssociationDefImpl getAssocAccessorDef() {
    return (mViewLinkAccessorInfo == null) ? null:mViewLinkAccessorInfo.mAccessorDef;
  }

  ViewLinkAccessorInfo getViewLinkAccessorInfo() {
    return mViewLinkAccessorInfo;
  }

  void setViewLinkAccessorInfo(ViewLinkAccessorInfo vlAccInfo) {
    mViewLinkAccessorInfo = vlAccInfo;
  }
    
  public short getFetchSize() {
    return mFetchSize;
  }
  
  public int getMaxFetchSize() {
     return mMaxFetchSize;
  }
  
  public void setFetchSize(short rows) {
    // The fetch size must be at least 1.
    if (rows < 1) throw new IllegalArgumentException();
   this.mFetchSize = rows;
  }
  
  
  public void setMaxFetchSize(int rows) {
    // -1 is the smallest accepted max fetch size.
    if (rows < -1) throw new IllegalArgumentException();
   this.mMaxFetchSize = rows; 
  }
  
  public int getQueryMode() {
    return mQueryMode;
  }

  public void setQueryMode(int mode) { 
    // If the VO is query thru Entity, then mode bit 4 cannot be set.
    boolean qte = getViewDef().isQueryThruEntity();
    // Bit 4 is rejected for views that query through entities.
    if(qte && (mode & 4) != 0) {
      Class s = csMessageBundleClass; if(s==null) s=loadClass("oracle.jbo.CSMessageBundle");csMessageBundleClass=s;
        throw new InvalidParamException(s, "25066", 
          new Object[] {getName()});
    }
    // Mode 0 picks a default: 4 for views that do not query through entities, otherwise 2.
    if (mode == 0) 
        mode = !qte ? 4 : 2;
    
    // The query is marked changed only when the mode actually differs.
    if (mQueryMode != mode) {
      mQueryMode = mode;
      
      setQueryAsChanged(true);
    }
  }

  public void addQueryMode(int mode) {
      // Bits are OR-ed in without the entity check applied in setQueryMode.
      mQueryMode |= mode;
  }

  public ViewCriteria createViewCriteria() {
    return new ViewCriteria(this);
  }

  /**
   * Returns whether the applied view criteria is meant for the query;
   * true when no view criteria is applied.
   */
  protected boolean addViewCriteriaToWhereClause() {
      ViewCriteria vc  =  getViewCriteria();   
      return (vc == null ? true:vc.isCriteriaForQuery());
  }

  ViewCriteriaManagerImpl getViewCriteriaManager() {
    // The manager is created on first use. Read-only accessors below return null or empty arrays
    // instead of creating it.
    if (mCriteriaManager == null) {
      mCriteriaManager = new ViewCriteriaManagerImpl(this); 
    }
    return mCriteriaManager;
  }

  /**
   *  Applies a ViewCriteria to this ViewObject
   *  before any execution of a query.  It may filter the ViewObject's
   *  result set to a subset of the defined ViewRows.
   */
  public void applyViewCriteria(ViewCriteria vc) {
   // nothing to do when no criteria is applied and none is given
   if (getViewCriteria()== null && vc == null)
     return;
   getViewCriteriaManager().applyViewCriteria(vc);
   criteriaChanged(null);
  }

  /**
   * Disables the use of all the applied ViewCriteria for this ViewObject
   * before any execution of a query.
   */
  public void clearViewCriterias() {
    if (mCriteriaManager != null) {
        mCriteriaManager.clearViewCriterias();
        criteriaChanged(null);
     }  
    
  }

  public ViewCriteria getViewCriteria() {
   return (mCriteriaManager != null) ? mCriteriaManager.getViewCriteria():null;
  }

  public ViewCriteria getViewCriteria(String name) {
    return (mCriteriaManager != null) ? mCriteriaManager.getViewCriteria(name): null;
  }

  public void putViewCriteria(String name, ViewCriteria ccrit) {
    getViewCriteriaManager().putViewCriteria(name, ccrit);
  }

  public ViewCriteria removeViewCriteria(String name) {
    // Dropping the name from the applied list first also fires criteriaChanged.
    removeApplyViewCriteriaName(name);
    return getViewCriteriaManager().removeViewCriteria(name);
  }

  public String[] getApplyViewCriteriaNames() {
    return (mCriteriaManager != null) ? mCriteriaManager.getApplyViewCriteriaNames():new String[0];
  }
  
  public void setApplyViewCriteriaNames(String[] names) {
    getViewCriteriaManager().setApplyViewCriteriaNames(names);
    criteriaChanged(null);
  }

  public void setApplyViewCriteriaName(String name) {
    setApplyViewCriteriaNames(new String[]{name});
  }

  public boolean removeApplyViewCriteriaName(String name) {
    boolean ret= getViewCriteriaManager().removeApplyViewCriteriaName(name);
    criteriaChanged(null);
    return ret;
  }

  public ViewCriteria[] getApplyViewCriterias(int criteriaMode) {
    return (mCriteriaManager != null) ? mCriteriaManager.getApplyViewCriterias(criteriaMode):new ViewCriteria[0];
  }
     
  public java.lang.String[] getAllViewCriteriaNames() {
    return (mCriteriaManager != null) ? mCriteriaManager.getAllViewCriteriaNames():new String[0];
  }

  public ViewCriteria[] getAllViewCriterias() {
    return (mCriteriaManager != null) ? mCriteriaManager.getAllViewCriterias():new ViewCriteria[0];
  }

  public void setViewCriteriaAdapter(ViewCriteriaAdapter adapter) {
    getViewCriteriaManager().setCriteriaAdapter(adapter);
  }

  /**
   *  @return a CriteriaClauses parse of a ViewCriteria.
   */
  public CriteriaClauses buildViewCriteriaClauses(ViewCriteria searchDesc) {
    return (mCriteriaManager != null) ? mCriteriaManager.buildViewCriteriaClauses(searchDesc):null;
  }

  /**
   *  @return the WHERE clause with bind parameters (if any) in place.
   */
  public String getViewCriteriaClause() {
    ViewCriteria vc =  getViewCriteria();
    if (vc != null)
      return getViewCriteriaManager().getViewCriteriaClause(vc.isCriteriaForQuery());
    else
      return null;
  }

  /*
   * @param forQuery determines whether the criteria item in this criteria will
   *  be used for the query or for the UI-hint .
   * @return      the WHERE fragment for the view-criteria.
   *
   */
  public String getViewCriteriaClause(boolean forQuery) {
    if (mAttrDefs == null) 
      initViewAttributeDefImpls();
    if (mAttrDefs != null)
       return getViewCriteriaManager().getViewCriteriaClause(forQuery);
    else
      return null;
  }
  
  /**
   * A View-Criteria is changed: drops the user query when the full SQL mode
   * is 0 and marks the query as changed.
   * @param searchDesc
   */
  public void criteriaChanged(ViewCriteria searchDesc) {
    if (mFullSqlMode == 0)
      mUserDefinedQuery = null;
   setQueryAsChanged(4100);
  }
  
  
 
 
  static String  vlAccResultAttrName(AttributeDef accAttr) {
    // An accessor named "Emps" gives "Emps__viewlink_result__".
    return accAttr.getName()+"__viewlink_result__";
  }

  /**
   * This pairs a newly inserted row with its insert index. Integer.MIN_VALUE as the index marks an
   * entry that addNewRowTracker re-places when the row is inserted again.
   * Pairs a new row with its position in a query collection; passivation writes the position as
   * the "Idx" attribute, and activation reads it back to put the row in the same place.
   */
  class NewRowTracker {
    int mIndex;
    ViewRowImpl mRow;

    NewRowTracker(int index, ViewRowImpl row) {
      mIndex = index;
      mRow = row;
    }
  }

  private void initViewAttributeDefImpls() {
    // The test is repeated inside the lock because another thread may finish the build between the
    // unlocked check and the lock.
    if (mViewDef != null && mAttrDefs == null) {
      synchronized (getSyncLock()) {
        if (mViewDef != null && mAttrDefs == null) {
          // While building, mAttrDefs is non-null, so a nested call through getDefaultRowSet finds
          // the outer check false and returns at once.
          mAttrDefs = new ViewAttributeDefImpl[0]; // guard against recursion
          if (!mViewDef.isDefResolved()) {
            ViewUsageHelper.createViewAttributeDefImpls(getDefaultRowSet());
          }
          AttributeDefImpl[] ads = mViewDef.getAttributeDefImpls();
          // temporary key refs
          ArrayList krefs = new ArrayList(4);
          mAttrDefs = new ViewAttributeDefImpl[ads.length];
          // With 15 or fewer attributes mAttrDefsTab stays null, so any code reading it must
          // handle null. With more, the capacity is twice the count, e.g. 20 attributes give 40.
          if (ads.length > 15) {
            mAttrDefsTab = new HashMap(2 * ads.length);
          }
          for (int i = 0; i < ads.length; i++) {
            ViewAttributeDefImpl vadi = (ViewAttributeDefImpl)ads[i];
            mAttrDefs[i] = vadi;
            if (mAttrDefsTab != null) {
              mAttrDefsTab.put(mAttrDefs[i].getName(), mAttrDefs[i]);
            }
            if (vadi.isPrimaryKey()) {
              krefs.add(vadi);
            }
          }
          // initialized changed attributes tracker
          mChangedAttrIndices = new int[mAttrDefs.length];
          // This holds the primary-key attributes in attribute order, and it replaces whatever key
          // set was there before.
          mKeyAttrRefs = (ViewAttributeDefImpl[])krefs.toArray(new ViewAttributeDefImpl[krefs.size()]);
          if (isViewLinkAccessorRetained()) {
            processViewLinkAccessors();
          }
        }
      }
    }
  }

  public boolean isForScan() { return mIsForScan; }
  void setForScan(boolean forScan) { mIsForScan = forScan; }
  public AttributeDef[] getScanRowFilterAttributeDefs() { return mScanRowFilterAttributeDefs; }
  void setScanRowFilterAttributeDefs(AttributeDef[] defs) { mScanRowFilterAttributeDefs = defs; }
  //== BEGIN ATTR DEF/VALUE METHOD IMPLEMENTATIONS ==

  /**
   * Change the set of key attributes for this row.  The attrIndexes specify
   * indices into the list of attributes in this objects attrDef[].
   *
   * @param attrIndexes the set of attribute indices to designate as key
   *        attributes (when null, identifies no key attributes).
   * @exception JboException when a required primary key attribute of a
   *            delete participant is left out of the new key
   */
  public void setKeyAttributeDefs(int[] attrIndexes) {
    // A null argument means no key attributes. It is then checked like any other reduced key, so
    // it can still throw.
    if (attrIndexes == null) {
      attrIndexes = new int[0];
    }
    // validate that the set of attributes is allowible:
    int lenNewKey = attrIndexes.length;
    int lenOldKey = getKeyAttributeDefs().length;
    // The walk assumes the new indices keep the old key attributes in their old relative order. It
    // advances j only on a match, so any mismatch counts as dropping mKeyAttrRefs[i]. Example: old
    // key indices {0,2} and new {0,1,2}: 0 matches, then 2 is compared with 1, so attribute 2 is
    // checked as if it were removed.
    for (int i = 0, j = 0; i < lenOldKey; i++) {
      if (j >= lenNewKey || mKeyAttrRefs[i].getIndex() != attrIndexes[j]) {
        EntityReference er = mKeyAttrRefs[i].getEntityReference();
        if (er != null &&
            er.isDeleteParticipant() &&
            mKeyAttrRefs[i].mAttrDesc.mPrimaryKey ) {
          /* there is some required attribute which is not part of the set
           * of designated key attributes
           */
          throw new JboException("Required attribute '"+mKeyAttrRefs[i].getName()+"' as a key constituent");
        }
      } else {
        ++j;
      }
    }
    // The new key is installed first and resetState runs after it, so the reset sees the new key
    // attributes.
    innerSetKeyAttributeDefs(attrIndexes);
    resetState();
  }

  void innerSetKeyAttributeDefs(int[] attrIndexes) {
    int len = attrIndexes.length;
    ViewAttributeDefImpl[] krefs = new ViewAttributeDefImpl[len];
    // initViewAttributeDefImpls also resets mKeyAttrRefs to the primary keys, so it must run
    // before the assignment below and not after it. An index outside mAttrDefs throws
    // ArrayIndexOutOfBoundsException before any state changes.
    if (mAttrDefs == null) {
      initViewAttributeDefImpls();
    }
    for (int i = 0; i < len; i++) {
      krefs[i] = mAttrDefs[attrIndexes[i]];
    }
    // finalize key references:
    mKeyAttrRefs = krefs;
    mKeyModified = true;
    // This keeps the by-key finder's view object on the same key array, so both see the same key
    // attributes.
    if (mByKeyFinderRS != null) {
      ((ViewObjectImpl)mByKeyFinderRS.getViewObject()).mKeyAttrRefs = mKeyAttrRefs;
    }
  }

  public boolean isManageRowsByKey() {
    return mManageRowsByKey;
  }

  public void setManageRowsByKey(boolean manageRowsByKey) {
    mManageRowsByKey = manageRowsByKey;
  }

  // ================= Begin RowSet Method Implementations ====================
  public RowSet getRowSet() { return this; }

  public RowSetIterator getRowSetIterator() {
    return this;
  }

  public Row next() {
    return getDefaultRowSet().next();
  }

  public Row previous() {
    return getDefaultRowSet().previous();
  }

  public Row first() {
    return getDefaultRowSet().first();
  }

  public Row last() {
    return getDefaultRowSet().last();
  }

  public boolean doesRowFilterMatch(Row[] rows, Object[] rowFilterValues) {
    return getDefaultRowSet().doesRowFilterMatch(rows, rowFilterValues);
  }

  public Object[] refreshCollection(Row[] rows, boolean refreshRs, boolean refreshRows) {
    return getDefaultRowSet().refreshCollection(rows, refreshRs, refreshRows);
  }

  public void reset() {
    getDefaultRowSet().reset();
  }

  public boolean hasNext() {
    return getDefaultRowSet().hasNext();
  }

  public boolean hasPrevious() {
    return getDefaultRowSet().hasPrevious();
  }

  public boolean isRangeAtBottom() {
    return getDefaultRowSet().isRangeAtBottom();
  }

  public boolean isRangeAtTop() {
    return getDefaultRowSet().isRangeAtTop();
  }

  public int getFetchedRowCount() {
    return getDefaultRowSet().getFetchedRowCount();
  }

  public int getRowCount() {
    return getDefaultRowSet().getRowCount();
  }

  public long getEstimatedRowCount() {
    return getDefaultRowSet().getEstimatedRowCount();
  }

  public long getDetailEstimatedRowCount(Row[] masterRows) {
    return getDefaultRowSet().getDetailEstimatedRowCount(masterRows);
  }

  public Object[] getRowFilterValues() {
    // When no default row set exists yet, these accessors return fixed defaults rather than going
    // through getDefaultRowSet: null, no action, a range size of 1 and a range start of -1.
    if (mViewRowSet == null) return null;
    return getDefaultRowSet().getRowFilterValues();
  }

  public void setRowFilterValues(Object[] filterValues) {
    if (mViewRowSet == null) return;
    getDefaultRowSet().setRowFilterValues(filterValues);
  }

  public SvcMsgIteratorState getCliIteratorState() {
    return null;
  }

  public void prepareForBatchMode(SvcMsgIteratorState flags, boolean isFwdNavigationRelevant) {
    if (mViewRowSet == null) return;
    getDefaultRowSet().prepareForBatchMode(flags, isFwdNavigationRelevant);
  }

  public int setRangeSize(int rangeSize) {
    return getDefaultRowSet().setRangeSize(rangeSize);
  }

  public int getRangeSize() {
    if (mViewRowSet == null) return 1;
    return getDefaultRowSet().getRangeSize();
  }

  public int getRangeStart() {
    if (mViewRowSet == null) return -1;
    return getDefaultRowSet().getRangeStart();
  }

  public int setRangeStart(int newStart) {
    return getDefaultRowSet().setRangeStart(newStart);
  }

  public int scrollRange(int rowOffset) {
    return getDefaultRowSet().scrollRange(rowOffset);
  }

  public int scrollToRangePage(int newPageIndex) {
    return getDefaultRowSet().scrollToRangePage(newPageIndex);
  }

  public int getEstimatedRangePageCount() {
    return getDefaultRowSet().getEstimatedRangePageCount();
  }

  public int scrollRangeTo(Row targetRow, int maxScrollIters) {
    return getDefaultRowSet().scrollRangeTo(targetRow, maxScrollIters);
  }

  public Row getRow(Key key) {
    return getDefaultRowSet().getRow(key);
  }

  public Row getRowAtRangeIndex(int index) {
    return getDefaultRowSet().getRowAtRangeIndex(index);
  }

  public Row getRowFromHandle(Object handle) {
    return getDefaultRowSet().getRowFromHandle(handle);
  }

  public void removeRowHandle(Object handle) {
    getDefaultRowSet().removeRowHandle(handle);
  }

  public Row getCurrentRow() {
    return getDefaultRowSet().getCurrentRow();
  }

  public int getCurrentRowIndex() {
    return getDefaultRowSet().getCurrentRowIndex();
  }

  public int getCurrentRowSlot() {
    return getDefaultRowSet().getCurrentRowSlot();
  }

  public int getIterMode() {
    return getDefaultRowSet().getIterMode();
  }

  public void setIterMode(int iterMode) {
    getDefaultRowSet().setIterMode(iterMode);
  }

  public boolean isRowValidation() {
    return getDefaultRowSet().isRowValidation();
  }

  public void setRowValidation(boolean rowValidation) {
    getDefaultRowSet().setRowValidation(rowValidation);
  }

  public boolean setCurrentRow(Row row) {
    return getDefaultRowSet().setCurrentRow(row);
  }

  public boolean setCurrentRowAtRangeIndex(int index) {
    return getDefaultRowSet().setCurrentRowAtRangeIndex(index);
  }

  public Row createAndInitRow(AttributeList defaultNames) {
    return getDefaultRowSet().createAndInitRow(defaultNames);
  }

  public Row createRow() {
    return getDefaultRowSet().createRow();
  }

  public void insertRow(Row row) {
    getDefaultRowSet().insertRow(row);
  }

  public void insertRowAtRangeIndex(int index, Row row) {
    getDefaultRowSet().insertRowAtRangeIndex(index, row);
  }

  public void removeCurrentRow() {
    getDefaultRowSet().removeCurrentRow();
  }

  public void removeCurrentRowFromCollection() {
    getDefaultRowSet().removeCurrentRowFromCollection();
  }

  public Row removeCurrentRowAndRetain() {
    return getDefaultRowSet().removeCurrentRowAndRetain();
  }

  public int getRangeIndexOf(Row row) {
    return getDefaultRowSet().getRangeIndexOf(row);
  }

  public Enumeration enumerateRowsInRange() {
    return getDefaultRowSet().enumerateRowsInRange();
  }

  public Row[] getAllRowsInRange() {
    return getDefaultRowSet().getAllRowsInRange();
  }

  public Row[] getNextRangeSet() {
    return getDefaultRowSet().getNextRangeSet();
  }

  public Row[] getPreviousRangeSet() {
    return getDefaultRowSet().getPreviousRangeSet();
  }

  public ViewObject getViewObject() {
    return this;
  }

  public boolean setMasterRowSetIterator(RowSetIterator masterRowSetIterator) {
    return getDefaultRowSet().setMasterRowSetIterator(masterRowSetIterator);
  }

  public boolean removeMasterRowSetIterator(RowSetIterator masterRowSetIterator) {
    return getDefaultRowSet().removeMasterRowSetIterator(masterRowSetIterator);
  }

  public RowSetIterator[] getMasterRowSetIterators() {
    return getDefaultRowSet().getMasterRowSetIterators();
  }

  public RowSet[] getDetailRowSets() {
    if (getDef() == null) {
      throw new InvalidObjAccessException(111,
                                          getName());
    }
    // This returns an empty array, never null, when there is no default row set yet.
    return (mViewRowSet != null) ? getDefaultRowSet().getDetailRowSets() : new RowSet[0];
  }

  public RowSet createDetailRowSet(String masterAttrName, String ordAttrNameStr) {
    return getDefaultRowSet().createDetailRowSet(masterAttrName, ordAttrNameStr);
  }

  /**
   * Listeners are added on the default iterator, but removal goes to the row set and is skipped
   * when none exists.
   */
  public void addListener(Object listener) {
    getDefaultRowSet().getDefaultRowSetIterator().addListener(listener);
  }

  public void removeListener(Object listener) {
    if(mViewRowSet != null) {
      getDefaultRowSet().removeListener(listener);
    }
  }

  public void addManagementListener(RowSetManagementListener listener) {
    getDefaultRowSet().getDefaultRowSetIterator().addManagementListener(listener);
  }

  public void removeManagementListener(RowSetManagementListener listener) {

    if(mViewRowSet != null) {
      getDefaultRowSet().removeManagementListener(listener);
    }
  }

  public RowSet createRowSet(String rowSetName) {
    ViewRowSetImpl vrs = createViewRowSet(rowSetName, false);
    // Row sets created here stay referenced in mUserRowSets, unlike the weakly held entries of
    // mRowSets.
    mUserRowSets.add(vrs);
    return vrs;
  }

  public RowSetIterator createRowSetIterator(String rowSetIteratorName) {
    return getDefaultRowSet().createRowSetIterator(rowSetIteratorName);
  }

  public RowSetIterator[] getRowSetIterators() {
    return getDefaultRowSet().getRowSetIterators();
  }

  public RowSetIterator findRowSetIterator(String rowSetIteratorName) {
    return getDefaultRowSet().findRowSetIterator(rowSetIteratorName);
  }

  public int getRowCountInRange() {
    return getDefaultRowSet().getRowCountInRange();
  }

  /**
   * Each value is matched by position to a key attribute, so more values than key attributes
   * throws ArrayIndexOutOfBoundsException. A null array gives a null key. Null and NullValue
   * entries pass through unconverted, and values that are already of the attribute's Java type are
   * not converted.
   */
  public Key buildKey(Object[] values) {
    if (values == null) return null;
    Object[] transValues = new Object[values.length];
    AttributeDef[] atts = getKeyAttributeDefs();
    for (int i=0; i<values.length; i++) {
      Object value = values[i];
      // Pre-transform value into it's Java value
      if (value != null &&
          !(value instanceof NullValue) &&
          !atts[i].getJavaType().isInstance(value)) {
        transValues[i] = ((AttributeDefImpl)atts[i]).convertToJava(value);
      } else {
        transValues[i] = value;
      }
    }
    return new Key(transValues);
  }

  public Row[] findInCacheByKey(Key keyVal, int rangeHint) {
    return getDefaultRowSet().findInCacheByKey(keyVal,rangeHint);
  }

  public Row[] findByKey(Key keyVal, int maxRows) {
    return getDefaultRowSet().findByKey(keyVal,maxRows);
  }

  public void findAndSetCurrentRowByKey(Key keyVal, int maxRows) {
    getDefaultRowSet().findAndSetCurrentRowByKey(keyVal,maxRows);
  }

  public Row[] findByKey(Key keyVal, int maxRows, boolean compareInMemory) {
    return getDefaultRowSet().findByKey(keyVal, maxRows, compareInMemory);
  }

  public Key createKey(AttributeList primaryKeyValues) {
    return RowSetIteratorHelper.createKey(primaryKeyValues,
                                          getKeyAttributeDefs());
  }

  public Row[] findByEntity(int entityIndex, int maxRows) {
    return getDefaultRowSet().findByEntity(entityIndex,maxRows);
  }

  public RowIterator findByViewCriteria(ViewCriteria viewCriteria, int maxRows, int findFlags) {
    return getDefaultRowSet().findByViewCriteria(viewCriteria, maxRows, findFlags);
  }

  protected void setQueryChanged(boolean isChanged) {
    // When mMaxFetchSize is 0 and isChanged is false, the flags are left untouched rather than
    // cleared.
    if (mMaxFetchSize !=0 || isChanged) {
      if (isChanged) {
        mQueryChanged |= 1;
      } else {
        mQueryChanged = 0;
      }
    }
    if (isChanged) {
      // mRowSets is a WeakVector and its slots can be null, so every loop over it checks for null.
      for (int i = 0; i < mRowSets.size(); i++) {
        ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
        if (rs != null ) {
          rs.resetExecuted();
          rs.refresh(true,false);
        }
      } 
      // -1 marks the cached statement buffer length as stale after a query change.
      mInitSQLStmtBufLen = -1;
    }
  }

  /**
   * The caller's flag bits are ORed in, and setQueryAsChanged below adds bit 1. Example: field 4
   * leaves mQueryChanged holding 5. A field of 0 clears every bit when mMaxFetchSize is non-zero,
   * and otherwise leaves the bits as they are.
   */
  void setQueryAsChanged(int field) {
    boolean isChanged = field != 0;
    if ( isChanged ) {
      mQueryChanged |= field;
    }

    setQueryAsChanged(isChanged);
  }
  /**
   * Unlike setQueryChanged, this only records the change. It does not reset or refresh any row
   * set.
   */
  protected void setQueryAsChanged(boolean isChanged) {
    if (mMaxFetchSize !=0 || isChanged) {
      if (isChanged) {
        mQueryChanged |= 1;
      } else {
        mQueryChanged = 0;
      }
    }
    if (isChanged) {
      mInitSQLStmtBufLen = -1;
    }
  }

  protected boolean isQueryChanged() {
    return mQueryChanged!=0;
  }

  boolean isRowSetDirty() {
    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
      if (rs != null ) {
        if (rs.isDirty()) {
          return true;
        }
      }
    }
    return false;
  }

  protected void notifyRowInserted(ViewRowSetImpl rs, Row row, int atIndex) {
    rs.notifyRowInserted(row,atIndex,false, true);
  }

  // track the new row in a list.
  // if this row is inserted twice, then remove it and re-adjust the index
  // of the prev row with Integer.MIN_VALUE as index
  void addNewRowTracker(QueryCollection coll,
                                         ViewRowImpl row,
                                         int index,
                                         boolean inRange) {
    ArrayList rowList = coll.mNewRowTracker;
    if (inRange && rowList != null && rowList.size() != 0) {
      int rowsNum = rowList.size();
      // The list is scanned from the end. A row already tracked with a real index is not added
      // again. A row tracked with Integer.MIN_VALUE is removed and tracked again at its new index.
      for (int i = rowsNum - 1; i >= 0; i--) {
        NewRowTracker prevRow = (NewRowTracker)rowList.get(i);
        if (prevRow.mRow == row || prevRow.mRow.getHandle().equals(row.getHandle())) {
          if (prevRow.mIndex != Integer.MIN_VALUE) {
            return;
          } else {
            //re-adjust the index
            NewRowTracker_removeAndAdjust(coll, row, Integer.MIN_VALUE);
            // The list is re-read from coll because the remove-and-adjust step may change
            // coll.mNewRowTracker.
            rowList = coll.mNewRowTracker;
          }
        }
      }
    }
    //no prev, then add the new row.
    if (rowList == null) {
      int rangeSize = getRangeSize();
      // The initial capacity is at least 4. getRangeSize returns 1 when no default row set exists
      // yet, so that case also gives 4.
      if ( rangeSize < 4 ) rangeSize = 4;
      coll.mNewRowTracker = rowList = new ArrayList(rangeSize);
    }
    rowList.add(new NewRowTracker(index, row));
  }

  void notifyRowInserted(QueryCollection coll,
                                          Row row,
                                          int index) {
    markQueryCollectionDirty(coll, true);
    // only do it when the new row is not in private query coll.
    if (!isInternal()) {
      addNewRowTracker(coll, ((ViewRowImpl)row), index, true);
    }

    //note that we have to do the all RowSetIterators first
    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
      if (rs != null  && (rs.isReceiveAllInsertEvents() || rs.getQueryCollection() == coll)) {
        // if current rs has the same qc, add the row to rs
        rs.notifyRowInserted(row, index, true, rs.getQueryCollection() == coll);
      }
    }
    //then ViewRowSets
    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
      boolean isSameColl = (rs != null &&  rs.getQueryCollection() == coll);
      if (rs !=null && (rs.isReceiveAllInsertEvents() || isSameColl))
      {
        // Only the row sets sharing coll go through the overridable notifyRowInserted hook. The
        // others are told directly, with the same-collection flag false.
        if (isSameColl)
          notifyRowInserted(rs, row, index);
        else
          rs.notifyRowInserted(row, index, false, isSameColl);
      }
    }
  }

  protected void notifyRowDeleted(ViewRowSetImpl rs, Row row, int atIndex) {
    rs.notifyRowDeleted(row,atIndex,false, true);
  }
  void notifyRowDeleted(QueryCollection coll, Row row, int atIndex, boolean inRange) {
    markQueryCollectionDirty(coll, true);
      // The tracker is adjusted before row sets are told of the delete, so row-set listeners see
      // indices that already account for it.
      if (coll.mNewRowTracker != null) {
        NewRowTracker_removeAndAdjust(coll, (ViewRowImpl)row, atIndex);
      }

    //note that we have to do the RowSetIterators first
    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
      if (rs != null && (rs.getQueryCollection() == coll))
        rs.notifyRowDeleted(row,atIndex,true, inRange);
    }

    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
      if (rs != null && (rs.getQueryCollection() == coll))
        notifyRowDeleted(rs, row, atIndex);
    }
  }

  void notifyRowUpdated(QueryCollection coll, Row row, EntityImpl e, boolean primaryKeyChanged) {
    if (primaryKeyChanged) {
      markQueryCollectionDirty(coll, true);
    }
    int[] viewAttrIndecies = mViewDef.viewAttrsForEntityDef(e.mEbi);
    // When the entity maps to no attribute of this view, no row set is notified, although a
    // primary-key change still marks the collection dirty.
    if (viewAttrIndecies != null && viewAttrIndecies.length > 0) {
      notifyRowUpdated(coll,row,viewAttrIndecies, primaryKeyChanged);
    }
  }

  void notifyRowUpdated(QueryCollection coll, Row row, int[] viewAttrIndecies, boolean primaryKeyChanged) {
    if (primaryKeyChanged) {
      markQueryCollectionDirty(coll, true);
    }
    Row[] rows = null;
    boolean isEntity = row instanceof EntityImpl;
    if (!isEntity) {
      rows = new Row[1];
      rows[0] = row;
    }

    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
      if (rs != null && (rs.isReceiveAllInsertEvents() || rs.getQueryCollection() == coll)) {
        // For an entity, the view rows are looked up again for each row set. Row sets whose lookup
        // finds no rows are skipped.
        if (isEntity) {
          rows = coll.getRows((EntityImpl)row);
          if (rows == null || rows.length == 0) {
            continue;
          }
        }
        notifyRowUpdated(rs,rows,viewAttrIndecies);
      }
    }
  }

  protected void notifyRowUpdated(ViewRowSetImpl rs, Row[] rows, int[] viewAttrIndecies) {
    rs.notifyRowUpdated(rows, viewAttrIndecies);
  }


  public RowSet[] getRowSets() {
    ArrayList rss = new ArrayList();
    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl)mRowSets.elementAt(i);
      if (rs != null) {
        rss.add(rs.getRowSet()); // to get the holder 
      }
    }
    return (RowSet[])rss.toArray(new RowSet[rss.size()]);
  }

  /**
   * Returns the number of rowsets in use by this VO.
   */
  int getNumRowSets() {
    // This counts every slot of mRowSets, null ones included, while getRowSets skips the nulls.
    return mRowSets.size();
  }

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
    StringBuffer comment = null;
    int nEventId = 0 ;
    if(InstrumentedEvent.isActive)
    {
      comment = new StringBuffer(100);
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
            comment.append("ViewObject: Re-defining and reusing prepared Statement");
        }
        else
        {
          stmtNeedsDefines = false;
          if( Diagnostic.isOn() )
            Diagnostic.println( "ViewObject: "+this.getName()+" Reusing defined prepared Statement" );
          if( InstrumentedEvent.isActive )
            comment.append("ViewObject: Reusing defined prepared Statement");
        }
      }
    }

    if (stmt == null)
    {
      if( Diagnostic.isOn() )
        Diagnostic.println( "ViewObject: "+this.getName()+" Created new QUERY statement" );
      if( InstrumentedEvent.isActive )
        comment.append("ViewObject: Creating new QUERY statement");
      DBTransactionImpl txn = getDBTransactionImpl();
      String queryStr = buildQuery(statementKind, false);

      // Always create a new prepared Statement if none is available for reuse
      stmt = txn.createReUsePreparedStatement(queryStr, getFetchSize());
      // Binding style is applied only to a newly created statement. Reused statements keep the
      // style they were given at creation.
      if (stmt != null)
        getSQLBuilder().doStatementSetBindingStyle(stmt, getBindingStyle());
      if( InstrumentedEvent.isActive )
        comment.append(queryStr);
    }
    // Find out if stmtNeedsDefines (false) or new stmt (true)
    needsDefines[0] = stmtNeedsDefines;

    if ( InstrumentedEvent.isActive )
      InstrumentedEvent.endEvent(nEventId,comment.toString());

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
      // association-consistent collections, so it is offered to each executed one after all
      // notifications; a collection not executed yet takes it from the entity cache when its
      // query runs (QueryCollection.findUnpostedRows).
      if ((postOp == 0 || postOp == -1) && row.isInRowList())
      {
        //
        // Check to see if the row is supposed to be in the rowSet. If so insert it.
        //
        for (int i = 0; i < Qcs.size(); i++)
        {
          QueryCollection qc = (QueryCollection)Qcs.elementAt(i);
          if (qc != null && qc.isAssociationConsistent() && qc.isExecuted())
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


  ////////////////////////////////////////////////////////////////////
  // TransactionListener
  /**
   * After commit, requery the rowsets if the application module asks for it.
   */
  public void afterCommit(TransactionEvent e)
  {
    ApplicationModuleImpl am = (ApplicationModuleImpl) getParent();
    if (Diagnostic.isOn()) Diagnostic.println(mObjName+" notify COMMIT ... ");

    // Rowsets are refreshed after commit only when the application module definition asks for
    // requery on commit.
    if (((ApplicationModuleDefImpl) am.getDef()).isRequeryOnCommit()) {
      notifyRefresh();
    }
  }

  /**
   * Clear the query collection cache of this view and notify the listeners.
   */
  public void clearCache()
  {
    // Clearing and the clear-cache event run under the same lock, so no other access sees a
    // cleared cache before listeners are told.
    synchronized (getSyncLock()) {
      doClearCache();
      notifyViewClearCache();
    }
  }

  void doClearCache()
  {
    if (Diagnostic.isOn()) Diagnostic.println("Clearing VO cache for "+mObjName);
    clearQueryCollectionCache();
    mDirtyQCs.clear();
    notifyRefresh();
  }

  public void afterRollback(TransactionEvent e)
  {
    if (Diagnostic.isOn()) Diagnostic.println(mObjName+" notify ROLLBACK ... ");
    // The rollback flag is cleared before the cache is cleared and rowsets are refreshed.
    mPrepareRollback = false;
    doClearCache();
  }

  public void afterRemove(TransactionEvent e) {}

  public void beforeCommit(TransactionEvent e) {}

  public void beforeRollback(TransactionEvent e)
  {
    mPrepareRollback = true;
  }

  public boolean isTransientTransactionListener()
  {
    return false;
  }

  public void postChanges(TransactionEvent e) {}

  /**
   * Apply the changes to the query collections.
   * In the mean time, intention
   * of post is also notified to EOs.
   */

  void afterPost(TransactionEvent e)
  {
    QueryCollection qc;

    // Every QC is marked for reset and dropped from the cache after a post, so the next access
    // builds fresh collections.
    for (Enumeration en = mQCs.elements(); en.hasMoreElements();) {
      qc = (QueryCollection) en.nextElement();
      qc.markForReset();

      // Remove this QC from QCCache, so it will get cleaned up.
      clearQueryCollectionCache(qc, false);
    }

    // With a non-zero maximum fetch size, all dirty QC records are dropped after posting.
    if (mMaxFetchSize != 0) {
      // No QC allows insert, delete, update operation
      mDirtyQCs.clear();
    }
  }

  /**
   * Reset all iterators
   */
  void resetIterators(QueryCollection qc) {
     ViewRowSetImpl rs;
     for (int i = 0; i < mRowSets.size(); i++) {
        rs = (ViewRowSetImpl) mRowSets.elementAt(i);
        // Identity comparison: only rowsets that hold exactly this QC are reset.
        if (rs != null && qc == rs.getQueryCollection()) {
          rs.resetIterators();
        }
    }
  }

  ////////////////////////////////////////////////////////////////////
  // TransactionPostListener
  /**
   * <p>Indicates whether the view has been posted to the database or not.</p>
   *
   * <p><strong>Access</strong>: extension</p>
   */
  public boolean isPostedToDB() { return false; }

  /**
   * <p>Set the postedToDB flag</p>
   *
   * <p><strong>Access</strong>: extension</p>
   */
  public void setPostedToDB(boolean flag) {}

  /**
   * <p>Get the transaction post handle from the TransactionPostListener parent.</p>
   *
   * <p><strong>Access</strong>: extension</p>
   */
  public int getTransPostHandle() { return -1; }

  /**
   * <p>Set the transaction post handle from the TransactionPostListener parent.</p>
   *
   * <p><strong>Access</strong>: extension</p>
   */
  public void setTransPostHandle(int tph) {}

  void beforePost(TransactionEvent e){}

  /**
   * <p>Indicates whether the view is a transient transaction post listener or not.</p>
   *
   * <p><strong>Access</strong>: extension</p>
   */
  public boolean isTransientTransactionPostListener()
  {
    return false;
  }

  private void notifyViewClearCache()
  {
    getDBTransactionImpl().fireViewClearCacheEvent(new ViewObject[]{this});
  }


  // notify all rowsets of this view to refresh
  private void notifyRefresh()
  {
    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl) mRowSets.elementAt(i);
      if (rs != null) rs.resetQC();  // clear the rs qc first so the refresh below sees fresh collections
    }

    // A second pass is needed so that every rowset's QC is cleared before any rowset refreshes;
    // refreshing in the first loop could reach a rowset whose QC is still stale.
    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl) mRowSets.elementAt(i);
      if (rs != null) rs.notifyRefresh(true,false,false, false, null);
    }
  }

  //====================   Entity Event related  ===========================//
  public void setListenToEntityEvents(boolean listen) {
    // Setting the same value again is a no-op, so listeners are never registered twice.
    if (mListenToEntityEvents == listen)   return;
    mListenToEntityEvents = listen;

    if (listen) {   // We now add a listener to whole entity cache rather than listening to each RS
      // If no rowset yet, we'll do it once we add a RS.
      if (mRowSets.size() == 0) addEntityListeners();
    }
    else {
      removeEntityListeners();
    }
  }

  void addEntityListeners() {
    // Listeners are added only while listening is enabled.
    if (!mListenToEntityEvents) return;
    DBTransaction txn = getDBTransaction();
    // A missing transaction or a NullDBTransactionImpl has no entity caches to listen to.
    if (txn == null || txn instanceof NullDBTransactionImpl) {
          return;
      }

      EntityDefImpl[] entityDefs = getEntityDefs();
      if (entityDefs == null) return;
    for( int i=0; i<entityDefs.length; i++) {
        ((DBTransactionImpl)txn).findEntityCache(entityDefs[i]).addEntityListener(this);
      }
  }

  void removeEntityListeners() {
    DBTransaction txn = getDBTransaction();
    if (txn == null || txn instanceof NullDBTransactionImpl) {
      return;
    }

    EntityDefImpl[] entityDefs = getEntityDefs();
    if (entityDefs == null) return;
    for (int i = 0; i < entityDefs.length; i++) {
      // Removal uses getEntityCache and skips entity definitions that have no cache.
      EntityCache entityCache = ((DBTransactionImpl)txn).getEntityCache(entityDefs[i]);

      if (entityCache != null) {
        entityCache.removeEntityListener(this);
      }
    }
  }

  void addTxnAndEntityListeners(DBTransaction txn) {
    // A null transaction fails with an exception before any listener is registered.
    if (txn == null) throw new InvalidObjAccessException(111, getName());
    txn.addTransactionListener(this);
    txn.addTransactionPostListener(this);

    addEntityListeners();
  }

  void propagateEvent(int mask) {
    // Masks accumulate by bitwise OR; nothing here clears a bit once set.
    mEventPropagation |= mask;
  }

  // check whether any rowset of this view still propagates events
  boolean refreshEventPropagation() {
    // Stops at the first rowset that still propagates events; null slots of the weak vector are
    // skipped.
    for (int i = 0; i < mRowSets.size(); i++) {
      ViewRowSetImpl rs = (ViewRowSetImpl) mRowSets.elementAt(i);
      if (rs != null) {
        if (rs.refreshEventPropagation()) return true;
      }
    }
    return false;
  }




  /**
   * Update referenced entities in a given row.
   * @param addChanged If true, add changed attributes in referenced EOs to an index array
   */

  int updateReferenceEntities(QueryCollection qc, EntityImpl e, int oldcount, int[] oldMod, ViewAttributeDefImpl[] oldModifyAttrDefs, Row[] rows, boolean addChanged) {
      ViewAttributeDefImpl ad;
      int count = oldcount;

      if (rows == null) return count;

      // Only the first row is type-checked; all rows are assumed to be view rows, and the
      // references are read from that first row.
      if (rows[0] instanceof ViewRowImpl) { // it should be all the same anyway
          ArrayList eds;
          ViewRowImpl r = (ViewRowImpl) rows[0];  // VO-EO collaborated references are maintained by VO and rows individually

          for (int i = 0; i < count; i++) {
              if (oldModifyAttrDefs != null) ad = oldModifyAttrDefs[i];
              else {
                  int index = oldMod[i];      // Index will be -1 in a failed VO validation
                  // A negative index marks an attribute that failed view validation; it is skipped
                  // instead of indexing mAttrDefs with it.
                  if (index < 0) continue;
                  ad = mAttrDefs[index];
              }
              // 0. Early exit.
              // If attr definition isn't a FK, just skip
              if (!ad.isJoinFK()) continue;

              eds = ad.getEntityAssociationReferences();

              for (int j = 0; (eds != null && j < eds.size()); j++) {
                  EntityImpl ref = null;
                  EntityAssociationReference ear = (EntityAssociationReference) eds.get(j);

                  if (!ear.getOtherEntityReference().isReference()) continue;
                  // 1.1 Get foreign key from caller EO
                  Key fk = getForeignKeys(r.getEntity(ear.getEntityReference()), ear);

                  if (fk == null) continue;

                  // 1.2 retrieve the referenced entity reference in the view definition
                  EntityReference er = ear.getOtherEntityReference();
                  int erIndex = mViewDef.getEntityIndex(er);
                  EntityImpl callee = r.getEntity(erIndex);

                  // 2.1 Check whether the referenced side of the association holds the primary keys
                  if (ear.getEntityAssociation().findEndByName(ear.getOtherEndName()).isPrimaryKeys()) {
                      // 2.2 If PK on the referenced side, check entity cache on base
                      if (!fk.isNull()) ref = er.getEntityDef().findByPKExtended(getDBTransactionImpl(), fk, true);
                  }
                  else {  // get associated EO
                      Row delegatedRow = r.getEntity(ear.getEntityReference());
                      Object o = ear.getAccessor().get(delegatedRow);
                      if (o instanceof EntityImpl) {
                          ref = (EntityImpl) o;
                      }
                      else if (o instanceof RowIterator) {
                          ref = (EntityImpl) ((RowIterator) o).first();
                      }
                  }
                  // scenario: Dept (deptId, departs<->Employees.deptId) -> Employee(employeeId, deptId). Failed to get Dept, but it may be created in cache
                  if (ref == null) {
                      // post state 0 is new, -1 is initialized
                      if (e != null && (e.getPostState() == 0 || e.getPostState() == -1) && (er.isInsertParticipant() && !fk.isNull())) {
                          ref = r.getEntity(er);
                          initReferenceEntity(ref, fk, ear);
                          ref.getEntityCache().add(ref);
                          // collect the attributes already changed in the new referenced entity
                          ViewAttributeDefImpl[] vadef = er.getViewAttributeDefImpls();
                          // Appending at count needs spare room in oldMod or oldModifyAttrDefs
                          // beyond oldcount; otherwise an ArrayIndexOutOfBoundsException is
                          // thrown. The returned count includes these entries.
                          if (addChanged) for (int k = 0; k < vadef.length; k++) {
                              if (ref.isAttributeChanged(vadef[k].getAttributeDefImpl().getIndex())) {
                                  if (oldModifyAttrDefs != null) oldModifyAttrDefs[count++] = vadef[k];
                                  else oldMod[count++] = vadef[k].getIndex();
                              }
                          }
                      }
                      else {
                          if (Diagnostic.isOn()) Diagnostic.println("Referenced row not found in VO: "+getName()+", EO base: "+er.getName()+", key: "+fk);
                      }
                  }
                  else if (ref.getPostState() == 3) {   // deleted
                      throw new DeadEntityAccessException(ref.getEntityDef().getName(), ref.getPrimaryKey());
                  }
                  else if (ref.getPostState() == 4) {   // dead
                      throw new DeadEntityAccessException(ref.getEntityDef().getName(), ref.getPrimaryKey());
                  }
                  // 2.3.Update joined row

                  if (qc != null) { // Update either the whole QC or the current row
                      // With a QC, every given row gets the new reference; without one, only the
                      // first row is updated.
                      for (int k = 0; k < rows.length; k++) {
                          qc.updateReference((ViewRowImpl) rows[k], ref, erIndex);
                      }
                  }
                  else r.updateReference(erIndex, ref);

                  // The reference changed (also when it was just created in cache): collect the attributes whose values differ
                  if (ref != callee) {
                      ViewAttributeDefImpl[] vadef = er.getViewAttributeDefImpls();
                      for (int k = 0; k < vadef.length; k++) {
                          ViewAttributeDefImpl vad = vadef[k];
                          AttributeDefImpl ad1 = vad.getAttributeDefImpl();
                          // If either the old or the new referenced entity is null, every
                          // attribute of the reference counts as changed.
                          if (callee != null && ref != null) {  // EO oldVal == newVal, no need changing
                              int index = ad1.mIndex;
                              Object oldV = callee.getAttribute(index);
                              Object newV = ref.getAttribute(index);

                              // Null-safe equality: two nulls are equal, and a single null differs
                              // from any value.
                              if (oldV != null && newV != null ? newV.equals(oldV) : (oldV == null && newV == null)) continue;
                          }
                          if (addChanged) {
                              if (oldModifyAttrDefs != null) oldModifyAttrDefs[count++] = vad;
                              else oldMod[count++] = vad.mIndex;
                          }
                      }
                  }
              }
          }
      }
      return count;
  }


  Key getForeignKeys(EntityImpl e, EntityAssociationReference ear) {
      AttributeDefImpl[] ads;

      // With no entity on that end, there is no key to look up.
      if (e == null) return null;
      ads = ear.getEntityAssociation().getAttributeDefImplsByEndName(ear.getEndName());
      if (ads != null) {
          Object[] vals = new Object[ads.length];

          for (int k = 0; k < ads.length; k++) {  // either cached vals are nulls or keys are not set
              vals[k] = e.getAttribute(ads[k].getIndex());
              // A null value that was never set yields no key, while a null that was explicitly
              // changed becomes part of the key.
              if (vals[k] == null && !e.isAttributeChanged(ads[k].getIndex())) return null;
          }
          return new Key(vals);
      }
      return null;
  }

    // Create a row in the QC for a newly added entity, unless rows are being created
    // by this view itself or the QC already holds a row for the entity.
    private boolean createRowWithEntity(int index, EntityImpl newEO, QueryCollection qc) {
        // No row is created while this view is itself creating entities, or for an entity that is
        // not in the row list; otherwise the QC would get a second row for the same entity.
        if (newEO.isInRowList() && !mCreatingEntities) {
            Row oldRows[];
            if (index >= 0) {
                oldRows = qc.getRows(newEO);
                // if the filter is based on the base EO, filter qualification will already
                // take care of ensuring that duplicates won't get created.  If it's
                // based on any sub-EO, though, then we need to make sure that we
                // don't create new rows in any QC as long as it has an existing
                // row for the newEO.
                if (oldRows == null || oldRows.length == 0) {
                    // The new row is built around the entity at the given view entity index only,
                    // with the QC's row initial values; it is added only if it qualifies.
                    ViewRowImpl vr = (ViewRowImpl) qc.getRowSetImpl().createRowWithEntities(new int[] {index}, new EntityImpl[] {newEO}, qc.getRowInitValues());
                    if (rowQualifies(vr)) {
                        // An index of -1 appends the row to the QC.
                        qc.add(-1, vr);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Helper method used during moving rows.
     * In a parameterized row filter, this method modified the values of the
     * source parameters based on the information contained by the EntityEvent.
     *
     * A source parameter refers to the parameter found in the view def row (or unique key)
     * that maps to a given attribute value in the entity.  A "new" source parameter
     * is the parameter whose value is based on the new attribute value from the
     * entity.  An "old" source parameter is the parameter whose value is based on
     * the value of the attribute prior to the posting of the event.  A parameter becomes
     * "old" if its attribute value is changed in the same post operation that also
     * might trigger notification.  By default, all "old" parameters have the same
     * value as their "new counterparts".  Following are examples.
     *
     * <ol>
     * <li>If no attribute value that affects a parameter is changed,
     *     the "old" and "new" parameters are 1-1 and the same as each other.</li>
     * <li>If one or more attributes that affects a parameter is changed,
     *     the "old" and "new" parameters are 1-1 but the "old" parameter
     *     has the pre-post value while the "new" parameter has the post value.</li>
     * <li>If a parameter's associated attribute is changed and that parameter
     *     is part of a multi-column object (such as a foreign key or a unique key),
     *     then the "old" parameters actually refer to the entire key as it was before
     *     while the "new" parameters refer only to the newly updated sections.</li>
     * </ol>
     *
     * Normally, for examples 1 and 2, newParams and oldParams will have the same
     * values.  If an oldParams pointer is passed in, that array will be modified
     * in order to contain the old parameter values.  This array will always be
     * used in a row filter lookup in order to determine where rows that might need
     * to move from are.  The newParams array is always populated.
     *
     * In example 3, the "old" values are needed when moving rows so that they
     * can find any corresponding rows in the view that might need to move.
     * The new counterparts are the values the QC will use on subsequent requeries.
     *
     * In general the "old" values are really only important in a nested row
     * filter situation.  In general, nested row filters should only be used
     * on simple attributes (no multi-column objects involved) so that the
     * above issue doesn't arise.
     *
     */
    private int bldKeysForMovingRows(QueryCollection qc, EntityImpl entity, EntityEvent evt, Object[] newParams, Object[] oldParams)
    {
        int i, c;
        RowFilter rf;
        int bindStyle;

        // This method modifies the newParams/oldParams arrays directly:
        // 1) set newParams/oldParams with current where clause params
        // 2) replace any value that changed during this post, using the
        //    new value in newParams and the old value in oldParams
        // 3) skip any param that does not have a source index
        // Note that this means that in many cases oldParams will not really be
        // correct -- it is only correct for those params that actually require
        // old values.

        int[] map = getFKeyMap();
        if (map == null) return -1;
        rf = qc.getRowFilter();
        int affectedEntityIndex = -1;

        Object[] currParams = rf.getWhereClauseParams();
        bindStyle = getBindingStyle();
        if (currParams == null) return -1;

        // binding style 2 keeps each param as a {name, value} pair
        if (bindStyle == 2)
        {
            for (i = 0; i < currParams.length; i++) {
                // Each {name, value} pair is copied into a new array because the value slot is
                // overwritten below; writing into the shared pairs would change the row filter's
                // own parameters.
                newParams[i] = new Object[] {((Object[]) currParams[i])[0], ((Object[]) currParams[i])[1] };
            }
        }
        else System.arraycopy(currParams, 0, newParams, 0, currParams.length);

        ViewDefImpl vo = getViewDef();

        if (oldParams != null)
        {
            if (bindStyle == 2) {
                for (i = 0; i < currParams.length; i++) {
                    oldParams[i] = new Object[] {((Object[]) currParams[i])[0], ((Object[]) currParams[i])[1] };
                }
            }
            else System.arraycopy(currParams, 0, oldParams, 0, currParams.length);
        }

        Object[] oldvals = evt.getOldValues(); // Not all are changed
        int[] changed = evt.getChangedColumns();
        // modify new and old param values wherever attributes affect those params
        qc.getNumUserParams();
        MapInfo[] mapinfo = getMapInfo();
        int maplen = map.length;
        // The mapped parameters are the trailing entries of the where clause parameters, so the
        // scan starts at the first of them; with 5 parameters and a map of length 2, pos starts at
        // 3 and fills positions 3 and 4.
        int pos = (currParams.length - maplen);

        for (int k = 0; k < maplen; k++) {
            int sourceOffset = map[k];
            // A negative map entry has no source attribute, but pos still advances so later
            // entries stay aligned with their parameter slots.
            if (sourceOffset < 0) {
                pos++;
                continue;
            }

            int viewidx = mapinfo[sourceOffset].getSourceIndex();
            // this could be a reference from the parent to the child, in which case
            // we need to leave map values alone.  We know this is the case if entity
            // def of the source entity does NOT match the entity def of the entity
            // being changed as part of the event.
            if (viewidx < 0 || vo.getEntityReference(viewidx).getEntityDef() != entity.getEntityDef()) {
                // One parameter that is not sourced from this entity's definition aborts the whole
                // build with -1, so callers neither move nor create rows; parameters already
                // written stay in the arrays.
                return -1;
            }
            int baseIdx = mapinfo[sourceOffset].getIndex();
            // If the map is longer than the parameter list, the leading map entries have no slot
            // and only count toward pos.
            if (pos >= 0) {
                // fill in new params first, then put in old vals in separate array
                if (bindStyle == 2) ((Object[]) newParams[pos])[1] = entity.getAttribute(baseIdx);
                else newParams[pos] = entity.getAttribute(baseIdx);

                if (oldParams != null) {
                    // The old value starts equal to the new one and is replaced only when this
                    // event changed that exact attribute, so unchanged parameters are identical in
                    // both arrays.
                    if (bindStyle == 2) ((Object[]) oldParams[pos])[1] = ((Object[]) newParams[pos])[1];
                    else oldParams[pos] = newParams[pos];

                    for (c = 0; c < changed.length; c++) {
                        if (changed[c] == baseIdx) { // Replace with the old value of the changed column
                            if (bindStyle == 2) ((Object[]) oldParams[pos])[1] = oldvals[c];
                            else oldParams[pos] = oldvals[c];
                            break;
                        }
                    }
                }
            }
    // affectedEntityIndex tracks the index into the view def of the EO we're getting the key for.

    if (affectedEntityIndex < 0 && viewidx >= 0 && getEntityDef(viewidx).isBaseDefFor(entity.getEntityDef())) {
      affectedEntityIndex = viewidx;
    }
    pos++;
  }
  return affectedEntityIndex;
    }


    /**
     * Create a new row in a QC when a new entity object has been created.
     */
    private void createNewRowInQC(QueryCollection qc, EntityImpl newEO, EntityEvent evt)
    {
        RowFilter rf = qc.getRowFilter();
        ViewDefImpl view = getViewDef();

        // Without a row filter or key map, only the first entity reference is considered, and only
        // when it is an insert participant whose definition is a base for the new entity.
        if (rf == null || getFKeyMap() == null) {
            if (getEntityDefCount() > 0) {
                int idx = 0;
                if (getEntityDef(idx).isBaseDefFor(newEO.getEntityDef()) &&
                        view.getEntityReference(idx).isInsertParticipant())
                {
                    createRowWithEntity(idx, newEO, qc);
                }
            }
            return;
        }

        Object[] newParams = new Object[rf.getParamLength()];

        // determine if the new row should be associated with the QC or not
        int idx = bldKeysForMovingRows(qc, newEO, evt, newParams, null);

        // Only new values matter here, so no old parameter array is passed.
        if (idx >= 0 && view.getEntityReference(idx).isInsertParticipant() && rf.whereClauseParamQualifies(newParams)) {
            createRowWithEntity(idx, newEO, qc);
        }
    }


    /**
     * If we are to perform a move, return whether we should really perform it or not.
     */
    private boolean performMove(QueryCollection qc, EntityImpl entity)
    {
        // With no entity recorded as added to the QC, every move goes ahead.
        if (qc.getEntityCacheAdd() == null) {
            return true;
        }
        if (qc.getEntityCacheAdd() == entity) return false;  // row was newly created within QC exclusively
        Key addkey = qc.getEntityCacheAdd().getOrigPrimaryKey();
        Key modkey = entity.getOrigPrimaryKey();

        // A row whose original primary key matches the entity added to this QC is returning to
        // where it was created, so it is not added again.
        if (addkey != null && addkey.equals(modkey)) {
            return false; // row was added and now moving back
        }
        return true;
    }


    /**
     * Move rows from a QC to another.
     * Called when a entity has changed.
     * If any of the where clause parameters in the row filter are triggered by an
     * attribute change, the rows may have to move between QCs.
     * There are a few cases:
     * 1. The rows do not match the before or after version of the where clause
     *    params.  In this case nothing happens.
     * 2. The rows match the before version of the where clause params.
     *    In this case the rows must be removed from the QC.
     * 3. The rows match the after version of the where clause params.
     *    In this case the rows must be added to this QC.
     */
    private boolean moveRows(QueryCollection qc, EntityImpl entity, EntityEvent evt)
    {
        RowFilter rf = qc.getRowFilter();
        RowFilter qualifyingFilters[];

        if (rf == null || getFKeyMap() == null) return false;

        int len = rf.getParamLength();
        Object[] newParams = new Object[len];
        Object[] oldParams = new Object[len];

        int idx = bldKeysForMovingRows(qc, entity, evt, newParams, oldParams);

        // case 2: remove rows from this QC and add elsewhere
        if (idx >= 0 && rf.whereClauseParamQualifies(oldParams)) {
            if (Diagnostic.isOn()) Diagnostic.println(mObjName+": Move rows from this QC");

            // now find other QCs associated with new params and add to them if they previously existed
            Row rows[] = qc.getRows(entity);

            if (rows != null)
            {
                // Filters for the new parameters are built only when none are cached; if both
                // lookups give null, the rows are still removed from this QC but added nowhere.
                qualifyingFilters = getQualifyingRowFilters(newParams);
                if (qualifyingFilters == null){
                    qualifyingFilters = buildQualifyingRowFilters(newParams);
                }

                // Must take place before the row removal since collection has to be okay
                qc.afterRemove(entity);
                for (int i = 0; i < rows.length; i++) {
                    if (qualifyingFilters != null) {
                        for (int j = 0; j < qualifyingFilters.length; j++) {
                            QueryCollection qcB = getCachedQueryCollection(qualifyingFilters[j]);

                            if (qcB != null) {
                                qcB.setViewLinkMode(qc.getViewLinkMode());
                                if (!performMove(qcB, entity)) continue;

                                // don't add when the unposted rows fetched into qcB already hold the entity
                                boolean add = true;
                                // fetchUnpostedRows runs before getRows so the check sees unposted
                                // rows already pulled into qcB; a row is then skipped only when
                                // qcB already holds one for the entity.
                                if (qcB.fetchUnpostedRows() && qcB.getRows(entity) != null) add = false;
                                if (add) qcB.add(-1, rows[i]);
                            }
                        }
                    }
                }
                // Returns true whenever a filter and key map exist, whether or not rows moved;
                // false comes only from the early exit above.
                return true;

            }
        }
        // case 3: add rows to this QC if they were being managed elsewhere
        else if (idx >= 0 && rf.whereClauseParamQualifies(newParams)) {
            if (Diagnostic.isOn()) Diagnostic.println(mObjName+": Move rows into this QC");

            qualifyingFilters = getQualifyingRowFilters(oldParams);

            if (qualifyingFilters != null) {
                for (int i = 0; i < qualifyingFilters.length; i++) {
                    QueryCollection qcB = getCachedQueryCollection(qualifyingFilters[i]);
                    // if not around anymore, bail
                    if (qcB != null) {
                        Row rows[] = qcB.getRows(entity);

                        if (rows != null){
                            qcB.afterRemove(entity);
                            for (int j = 0; j < rows.length; j++) {
                                if (performMove(qcB, entity)) qc.add(-1, rows[j]);
                            }
                        }
                    }
                }
                return true;
            }
        }

        return true;
    }


    void moveRow(ViewRowImpl row, Object[] params)
    {
        RowFilter qualifyingFilters[];

        // Add the row to the cached containers whose filters qualify for the given params
        qualifyingFilters = getQualifyingRowFilters(params);

        // Filters built just now come from a fresh lookup, so the per-QC duplicate check below is
        // skipped for them; cached filters are checked with findByKey first.
        boolean pkqueried = false;
        if (qualifyingFilters == null) {
            qualifyingFilters = buildQualifyingRowFilters(params);
            pkqueried = true;
        }
        if (qualifyingFilters == null) return; // Ex. user deleting base table EO.

        for (int i = 0; i < qualifyingFilters.length; i++) {
            QueryCollection qcB = getCachedQueryCollection(qualifyingFilters[i]);

            if (qcB != null) {
                qcB.setViewLinkMode(row.getQueryCollection().getViewLinkMode());

                qcB.fetchUnpostedRows();
                boolean add = true;
                // A single match (limit 1) is enough to skip adding the row.
                if (!pkqueried && qcB.findByKey(row.getKey(), 1).size() > 0) add = false;

                if (add) qcB.add(-1, row);
            }
        }
    }

  /*
   * Populates the entity's attributes on the other end of the reference with the key values.
   */
  private void initReferenceEntity(EntityImpl entity, Key key, EntityAssociationReference ref) {
    AttributeDefImpl[] otherAttrs = ref.getAccessor().getOtherAttributeDefImpls();
    Object[] kv = key.getKeyValues();
    // Key values are matched to the other end's attributes by position, so the key needs at least
    // as many values as there are attributes.
    for (int i = otherAttrs.length - 1; i >= 0; i--) {
      entity.populateAttributeAsChanged(otherAttrs[i].getIndex(), kv[i]);
    }
  }

  protected ViewObjectImpl findViewLinkAccessorVO(AssociationDefImpl assocdef, String voName,
                                                  ViewDefImpl viewDef, ViewLinkDefImpl vldef) {
    return (ViewObjectImpl) getRootApplicationModule().findViewObject(voName);
  }

  protected ViewObjectImpl createViewLinkAccessorVO(AssociationDefImpl assocdef, String voName,
                                                    ViewDefImpl viewDef, ViewLinkDefImpl vldef) {
    return (ViewObjectImpl) getRootApplicationModule().createViewObject(voName, viewDef);
  }

  static ViewRowSetImpl doCreateViewLinkAccessorRS(AssociationDefImpl assocdef, ViewObjectImpl accessorVO,
                                                   Row row, Object[] values) {
    ViewRowSetImpl rs = accessorVO.createViewRowSet(null, false);
    // A range size of -1 makes the accessor row set expose all its rows. It is also kept out of
    // passivated state.
    rs.setRangeSize(-1);
    rs.setParamValues(assocdef.getParamValues(accessorVO.getViewDef(), accessorVO.getBindingStyle(), row, values));
    rs.setStateToPassivate(false);
    return rs;
  }

  protected ViewRowSetImpl createViewLinkAccessorRS(AssociationDefImpl assocdef, ViewObjectImpl accessorVO,
                                                    Row row, Object[] values) {
    return doCreateViewLinkAccessorRS(assocdef, accessorVO, row, values);
  }

  protected ViewRowSetImpl createViewLinkScanBaseRS(AssociationDefImpl assocdef, ViewObjectImpl accessorVO,
                                                    Row row) {
    return accessorVO.getDefaultRowSet();
  }

  /**
   * Adds a dynamic view link accessor attribute for the given view link.
   * @param name The name of view link instance
   * @param associationVOName name of association VO instance
   * @param link ViewLink instance
   * @param source source side ViewObject of ViewLink
   * @param destination destination side ViewObject of ViewLink
   */
  void createViewLinkAccessor(
    String name, String associationVOName, ViewLink link, 
    ViewObject source, ViewObject destination)  {

    initViewAttributeDefImpls();
    // With no attribute definitions no accessor is added and the dynamic attribute counters are
    // left unchanged.
    if (mAttrDefs == null) { return; }
        
    ViewLinkImpl     vl     = (ViewLinkImpl) link;
    ViewLinkDefImpl  vldef = vl.getViewLinkDef();
    
    Class vlaClassSave = null;
    Class c = RowIterator.class;
    AssociationDefImpl assocdef = new AssociationDefImpl(
      name, null, c);
    assocdef.setAssociation(vldef);

    assocdef.setEndName(((ViewObjectImpl)source).getViewDef().getName());
    assocdef.setOtherEndName(((ViewObjectImpl)destination).getViewDef().getName());
    assocdef.setAssociationVOName(associationVOName);

    // The new attribute's index is the source view object's attribute count at this moment.
    ViewAttributeDefImpl avw = new ViewAttributeDefImpl(
      name, null, assocdef, source.getAttributeCount(),
      assocdef.getAttributeKind(), false, null, null, null, null, this);
      
    vl.setSourceAccessor(avw);


    addAttrDef(avw);
    
    // Records the index of the first dynamic accessor only once; later accessors only raise
    // mDynAttrCount, so dynamic attributes stay contiguous from that offset.
    if (mDynAttrOffset == -1) {
	    mDynAttrOffset = mAttrDefs.length - 1;
    }
    mDynAttrCount += 1;
  }

  public AttributeDef findViewLinkAccessor(ViewLink link) {
    ViewLinkDefImpl vldef;
    initViewAttributeDefImpls();
    if (mAttrDefs == null) { return null;  }

    ViewLinkImpl vl = (ViewLinkImpl) link;
    vldef = vl.getViewLinkDef();
    if (vldef == null) {Diagnostic.ASSERT(false, "View link definition is null "
      + "for view link: " + vl.getName());}
    for (int i = 0; i < mAttrDefs.length; i++) {
      ViewAttributeDefImpl attr = mAttrDefs[i];
      boolean reversedUsage = vl.isReversedUsage();
      boolean isReverseAccessor = attr.isReverseAccessor();
      if (attr.findViewLinkDefImpl()
            == vldef) {
        // A view link with the same source and destination only ever matches through the source
        // branch.
        if (vl.getSource() == this) {
          // if vl is navigating from source to destination, then
          // and this is a source vo, we match with the accessor that
          // does not start with "reverse Accessor" or if reversed usage
          // we match with the reverse accessor
          if ( ((!reversedUsage) && (!isReverseAccessor)) ||
               (reversedUsage && isReverseAccessor) ) {
            return attr;
          }
        } else if (vl.getDestination() == this) {
          // if vl is navigating from source to destination, then
          // and this is a destination vo, we match with the
          // reverse accessor

          if ( (!reversedUsage && isReverseAccessor) ||
               (reversedUsage && !isReverseAccessor) ) {
            return attr;
          }
        }
      }
    }
    // Null when no attribute of this view object belongs to the link's definition in the matching
    // direction.
    return null;
  }

  boolean hasQuery() {
    return mViewDef.hasQuery() || (mUserDefinedQuery != null);
  }

  public ViewRowSetImpl getByKeyFinderRS() { return mByKeyFinderRS; }
  
  /**
   * mAllWhereFragments holds the inverse of the flag. The query is marked changed only when the
   * stored state actually flips, so repeating a call does not force a re-execute.
   */
  private void setUseOnlyUsageWhere(boolean o) {
    if(o==mAllWhereFragments) {
      mAllWhereFragments = !o;
      setQueryAsChanged(true);
    }
  }
  void removeFinderRowSet() {
	  
    if (mByKeyFinderRS != null) {
      ViewObject vo = mByKeyFinderRS.getViewObject();
      // The finder view object is removed together with its row set, so the next retrieveByKey
      // builds a fresh one.
      if (vo != null) vo.remove();
      mByKeyFinderRS = null;
    }
  }

  protected ViewObjectImpl createFinderVO(String suffix) {
    String name = JboNameUtil.getInstNameFromDefName(getViewDef().getName());
    ViewObjectImpl finderVO = (ViewObjectImpl)((ApplicationModuleImpl)getApplicationModule()).createViewObject(name+suffix, getViewDef());
    // Internal and excluded from passivation; the name is the instance name derived from the
    // definition plus the suffix.
    finderVO.setInternal(true);
    finderVO.bPassivate = false;
    initViewAttributeDefImpls();
    return finderVO;
  }

  /*
   * Finds rows by key through an internal finder view object.
   * @param rowSet - row set whose query and parameters the finder copies.
   * @param key - key values to find.
   * @param maxRows - maximum rows to find
   */
  protected Row[] retrieveByKey(ViewRowSetImpl rowSet, Key key, int maxRows) {
    return retrieveByKey(rowSet, key, maxRows, false);
  }
  
  /**
   * Reuses a single internal finder view object and rebuilds its where clause on every call. Key
   * binds are placed after the row set's own parameters, so the finder sees the same filter and
   * bind positions as the row set it stands in for.
   */
  protected Row[] retrieveByKey(ViewRowSetImpl rowSet, Key key, int maxRows, boolean useOnlyUsageWhere) {
    int pstyle = getBindingStyle();
    ViewObjectImpl finderVO;
    
    // if a finder view object is created already simply reuse it.
    if (mByKeyFinderRS == null) {
      finderVO = createFinderVO("_findByKey_");
      finderVO.getAttributeCount();
      finderVO.mKeyAttrRefs = mKeyAttrRefs;
      // populate VO by named parameters that is already known
      if (pstyle == 2) {
        VariableValueManager vcVvm = this.getVariableManager();
        if (vcVvm != null) {
          Variable[] vcVvv = vcVvm.getVariablesOfKind("where");
          if (vcVvv != null) {
            for (int i=0; i<vcVvv.length; i++) {
              Variable vari = vcVvv[i];
              finderVO.defineNamedWhereClauseParam(vari.getName(), vari.getDefaultValue(), (int[])vari.getExtendedData());
            }
          }
        }
      }
    } else {
      finderVO = (ViewObjectImpl)mByKeyFinderRS.getViewObject();
    }
    // Applied on every call, because a reused finder may still carry the previous call's setting.
    finderVO.setUseOnlyUsageWhere(useOnlyUsageWhere);
    EntityReference[] refs = getViewDef().getEntityReferences();
    
    // generate where clause
    StringBuffer wherebuf = new StringBuffer(100);
    boolean and = false;
    Object [] viewRowParams = null;
    int posOffset = 0;


    
    rowSet.setExecuteMaster(true);
    int nNullKey = 0;
    // When only the usage where is wanted and the query is not full SQL, the row set's where,
    // criteria and association clauses and its parameters are left out, and key binds then start
    // at position 1.
    if (!useOnlyUsageWhere || isFullSql()) {
      viewRowParams = rowSet.getParameters(false);
      String s;
      if ((s = getWhereClause()) != null && s.length() > 0) {
        wherebuf.append(s);
        and = true;
      }
      s = getViewCriteriaClause();
      if (s != null && s.length() > 0) {
        wherebuf.append(and ? " AND " : "").append(s);
        and = true;
      }
      // Association clause binds are numbered after the row set's where clause parameters.
      posOffset = rowSet.getWhereClauseParams().length;
      s = getAssociationClause(posOffset);
      if (s != null && s.length() > 0) {
        wherebuf.append(and ? " AND " : "").append(s);
        and = true;
      }
    }
    
    // Handle key values
    Object[] kv = key.getKeyValues();
    AttributeDefImpl[] attrs = (AttributeDefImpl[])getKeyAttributeDefs();
    ArrayList params = new ArrayList(kv.length);
    if (viewRowParams != null)
    {// key binds are numbered after the row set's own parameters
      posOffset = viewRowParams.length;
    }
    // A null key part adds no condition and is counted in nNullKey. A NullValue part becomes "IS
    // NULL" with no bind. Either way the later findByKey pass is skipped.
    for ( int i = 0; i < kv.length; i++) {
      if (kv[i] != null) {
        // A key with more values than the view object has key attributes is rejected, not
        // truncated.
        if (i >= attrs.length) {
          throw new InvalidParamException(CSMessageBundle.class, "25043", new Object[] {kv[i],new Integer(i), getName()});
        } else {
          String colName = ((ViewAttributeDefImpl)attrs[i]).getColumnNameForQuery();
          // Unqualified column names are quoted, except alias names of full SQL queries.
          if (colName.indexOf('.') <= 0 && (!isFullSql() || !colName.equals(((ViewAttributeDefImpl)attrs[i]).getAliasName()))) {
            wherebuf.append(and ? " AND " : "").append("\"").append(colName).append("\"");
          } else { // colName is already fully qualified by table alias name
            wherebuf.append(and ? " AND " : "").append(colName);
          }
          and = true;
          if (kv[i] instanceof NullValue) {
            nNullKey ++;
            wherebuf.append(" IS NULL");
          } else {
            // Styles 1 and 2 use numbered binds. For example, with two row set parameters and two
            // key values the clause ends "= :3 AND ... = :4". Other styles use positional "?".
            if (pstyle == 2 || pstyle == 1) {
              wherebuf.append(" = :").append(++posOffset);
            } else {
              wherebuf.append(" = ?");
            }
            params.add(kv[i]);
          }
        }
      } else {
        nNullKey ++;
      }
    }

    finderVO.setWhereClause(wherebuf.toString());

    // The first call uses the finder's default row set; later calls replace the field with a new
    // row set on the same finder view object.
    if (mByKeyFinderRS == null) {
      mByKeyFinderRS = finderVO.getDefaultRowSet();
    } else {
      mByKeyFinderRS = finderVO.createViewRowSet(null, false);
    }
    mByKeyFinderRS.setAssociationConsistent(false);
    // Clears parameters left by an earlier call before the new ones are set in order.
    mByKeyFinderRS.setWhereClauseParams(null);
    // setup finder parameters
    if (viewRowParams != null || params.size() > 0) {
      int j = 0;
      // j advances for named and positional parameters alike, so the key values that follow start
      // right after the row set's parameters.
      for (int i = 0; viewRowParams != null && i < viewRowParams.length; i++) {
        if (pstyle != 2) {
          mByKeyFinderRS.setWhereClauseParam(j++, viewRowParams[i]);
        } else {
          // named binding: define the variable before setting its value
          String varName = (String)((Object[])viewRowParams[i])[0];
          Object value = ((Object[])viewRowParams[i])[1];
          VariableValueManager vvm = mByKeyFinderRS.getVariableManager();
          if (vvm == null || vvm.lookupVariable(varName) == null) {
            mByKeyFinderRS.defineNamedWhereClauseParam(varName, null, null);
          }
          mByKeyFinderRS.setNamedWhereClauseParam(
            (String)((Object[])viewRowParams[i])[0], 
            ((Object[])viewRowParams[i])[1]);
          j++;
        }
      }
      for (int i = 0; i < params.size(); i++) {
        mByKeyFinderRS.setWhereClauseParam(j++, params.get(i));
      }
    }

    finderVO.setOrderByClause(getOrderByClause());
    mByKeyFinderRS.setRangeSize(maxRows);
    finderVO.setMaxFetchSize(-1);
    mByKeyFinderRS.executeQuery();

    Row[] rows = mByKeyFinderRS.getAllRowsInRange();
    // Only when every key part has a value and the definition has entity references are the rows
    // in range replaced by a findByKey pass on the finder row set.
    if (0==nNullKey && refs != null)
      rows = mByKeyFinderRS.findByKey(key, maxRows, useOnlyUsageWhere, true);

    return rows;   
  }

  public static ViewRowSetIteratorImpl getImplObject(Object o) {
    ViewRowSetIteratorImpl iter;
    if (o instanceof ViewObjectImpl) {
      iter = ((ViewObjectImpl) o).getDefaultRowSet().getDefaultRowSetIterator();
    } else if (o instanceof ViewRowSetImpl) {
      iter = ((ViewRowSetImpl) o).getDefaultRowSetIterator();
    } else {
      // Any other object is cast as an iterator. Null falls through and is returned as null.
      iter = (ViewRowSetIteratorImpl) o;
    }
    return iter;
  }

  public final String createXMLDefinition(int showDynDef) {
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);

    String rowDef;
    ViewRowSetImpl rs;
    rs = createViewRowSet(null, false);
    rowDef = printXMLDefinition(rs, new Hashtable(getAttributeDefs().length + 2), printWriter, showDynDef);

    // The "+" declares that the view object element holds one or more row elements.
    printWriter.println("<!ELEMENT " + getXMLElementTag() + " (" +
                               rowDef + "+" + ")>");

    stringWriter.flush();
    String retString = stringWriter.toString();
    return retString;
  }

  /*
   * Creates a forward-only row set holding the rows of the given row set's collection.
   */
  ViewRowSetImpl createSecondaryRowSetForWriteXML(ViewRowSetImpl vrs)
  {
    ViewRowSetImpl rs;
    rs = createViewRowSet(null, false);

    QueryCollection qcOld = vrs.mQC;
    ArrayList chkinRows = new ArrayList(5);
    int checkInSize = 0;
    // first, collect rows to local array list to keep qcOld content
    // before the new rowset is executed
    if ((qcOld != null) && (qcOld.getRowCount() > 0)) {
      checkInSize = qcOld.getRowCount();
      for (int i = 0; i < checkInSize; i++) {
        chkinRows.add(qcOld.get(i));
      }
    }
    // now execute the new rowset to have new qc
    rs.executeQuery();
    
    // When the new row set got its own collection the original rows are inserted as they are; when
    // it shares the old one, copies are inserted instead.
    boolean shareRows = rs.mQC != vrs.mQC;
    for (int i = 0; i < checkInSize; i++) {
      Row r2;
      if (shareRows) {
        r2 = (Row) chkinRows.get(i);
      } else {
        r2 = rs.makeRowCopy((ViewRowImpl) chkinRows.get(i));
      }
      rs.insertRow(r2);
    }
    rs.setForwardOnly(true);
    return rs;
  }  


  public Node writeXML(long options, HashMap attrRules) {
      XMLDocument ownerDoc = new XMLDocument();
      HashMap tmpMap = ViewRowImpl.validateVOAttrXMLRules(getViewDef().getFullName(), attrRules);

      ViewRowSetImpl rs = getDefaultRowSet();
      Element vo = ownerDoc.createElement(getXMLElementTag());
      
      ownerDoc.appendChild(vo);
      appendXMLElementNodes(rs, ownerDoc, vo, -2, 
                            options, tmpMap);
      // The element is detached from its document before returning; its owner document is still
      // the new XMLDocument.
      Node voNode = ownerDoc.getDocumentElement();
      voNode.getParentNode().removeChild(voNode);
      return voNode;
  }

  protected String printXMLDefinition(RowSetImpl rs, Hashtable allDefs, PrintWriter pw, int showDynDef) {
    return rs.printXMLDefinition(allDefs, pw, showDynDef);
  }
  
  /*
   * Appends the row element nodes of the row set to the given node.
   */
  protected void appendXMLElementNodes(RowSetImpl rs, Document ownerDoc, 
                                       Node vo, int XMLAttrs, long options,
                                       HashMap tmpMap) {
    rs.getXMLElementNode(ownerDoc, vo, XMLAttrs, options, tmpMap);
  }


  protected void appendXMLElementNodes(RowSetImpl rs, Document ownerDoc, 
                                       Node vo, int XMLAttrs, long options)
  {
    rs.getXMLElementNode(ownerDoc, vo, XMLAttrs, options, null);
  }

  public final void readXML(Element proxy, int readMode) {
    ViewRowSetImpl rs = getDefaultRowSet();
    // The row set is executed first so incoming rows can be matched against existing rows by key.
    if (!rs.isExecuted()) rs.executeQuery();
    updateRowSetFromXML(proxy, readMode, rs);
  }
  
  public void readFromXml(XmlDocumentReader xmlReader, Element root) {
    ViewRowSetImpl vrs = getDefaultRowSet();
    if (!vrs.isExecuted()) vrs.executeQuery();
    ArrayList exceptions = 
      updateRowSetFromXML(root, -2, vrs, xmlReader, 
                          xmlReader.createRowNodeIterator(this, root));
    NodeIterator i = xmlReader.createDeletedRowNodeIterator(this, root);
    Element element;
    // First pass tags every deleted-row element with bc4j-action="remove". The iterator is then
    // rewound to the start and the same elements are read again as removals.
    while ((element = (Element)i.nextNode())!=null) {
      element.setAttribute("bc4j-action", "remove");
    }
    while (i.previousNode()!=null) {}
    ArrayList list = 
      updateRowSetFromXML(root, -2, vrs, xmlReader, i);
    if (list.size()>0) {
      exceptions.addAll(list);
    }
    // Errors from both passes are gathered and thrown together, so a failure in the first pass
    // does not stop the deletions.
    if (exceptions.size()>0) {
      throw new ReadXMLException(root.getTagName(), exceptions);
    }
  }

  public String getXMLElementTag() {

	    // The XML_ELEMENT property, when set, overrides the tag from the view definition.
	    String xmlElement = (String)getProperty("XML_ELEMENT");
	    return xmlElement!=null?xmlElement:mViewDef.getXMLElementTag();
	  }
	  
  public String getXMLRowElementTag () {
	    return mViewDef.getXMLRowElementTag();
	  }
  

  /*
   * Reads the row elements directly under the given element into the row set.
   */
  protected void updateRowSetFromXML(Element vo, 
                                     int readMode,
                                     RowSetImpl rs) {
    ArrayList exceptions = 
      updateRowSetFromXML(vo, readMode, rs, null, 
                          ((DocumentTraversal)vo.getOwnerDocument()).createNodeIterator(vo, NodeFilter.SHOW_ELEMENT, new RowNodeFilter(vo, getViewDef().getXMLRowElementTag()), false));
    if (exceptions.size()>0) {
      throw new ReadXMLException(vo.getTagName(), exceptions);
    }
  }

  ArrayList updateRowSetFromXML(Element vo, 
                                int xn,
                                RowSetImpl rs, XmlDocumentReader xmlReader,
                                NodeIterator i) {
    AttributeDefImpl[] keyAttrs = (AttributeDefImpl[])getKeyAttributeDefs();
    Object[] keySpace = getDefaultKeyValues(rs);
    Element pnode;
    pnode = (Element)i.nextNode();
    AttributeDefImpl[] keyDefs = new AttributeDefImpl[keyAttrs.length];
    System.arraycopy(keyAttrs, 0, keyDefs, 0, keyDefs.length);
    ViewAttributeDefImpl[] aArray = getViewAttributeDefImpls();
    Object keyList[] = new Object[keySpace.length];
    ArrayList exceptions = new ArrayList(1);
    RowReadXMLException rex = null;
    while (pnode != null) {
      // keyList is reset from the default key values for each element, so key values from the
      // previous row never carry over.
      System.arraycopy(keySpace, 0, keyList, 0, keySpace.length);
      // read row key for finding matching row or to add as a new row
      boolean keyAvail = readKeyAttributes(xmlReader, pnode, keyDefs, keyList);
      Key k = new Key(keyList);
      // Asks for at most 2 rows, which is enough to tell a unique match from a duplicate.
      Row[] matched = rs.findByKey(k, 2);
      // A key matching more than one row is reported as TooManyObjectsException for that row and
      // the row is not updated; reading goes on with the next element.
      if (matched != null && matched.length > 1) {
        ArrayList rexList = new ArrayList(1);
        rexList.add(new TooManyObjectsException(getViewDef().getFullName(), k));
        exceptions.add(new RowReadXMLException(k, pnode.getTagName(), rexList));
      } else {
        rex = (RowReadXMLException) ViewRowImpl.updateRowFromXML(rs, xn, pnode, aArray, keyAvail,
                (ViewRowImpl) (matched != null && matched.length > 0 ? matched[0] : null), true, xmlReader);
        if (rex!=null) {
          // A new Key is made because keyList is reused for the next element.
          rex.setRowKey(new Key(k.getKeyValues()));
          exceptions.add(rex);
        }
      }
      pnode = (Element)i.nextNode();
    }
    // Detaches the iterator, so the deleted-row pass in readFromXml must create its own.
    i.detach();
    return exceptions;
  }


  protected boolean checkPassivateViewAttributes() {
    return getViewDef().isPassivateTransients();
  }
  
  class RowNodeFilter implements NodeFilter {
    private Node mVoNode;
    private String mRowNodeName;
    RowNodeFilter(Node voNode, String rowName) {
      mVoNode = voNode; mRowNodeName = rowName;
    }
    public short acceptNode(Node n) {
      // Returns FILTER_SKIP rather than FILTER_REJECT, which in a NodeIterator still lets
      // descendants be checked. Only direct children of the view object element carrying the row
      // tag are accepted.
      short ret = NodeFilter.FILTER_SKIP;
      String nodeName = n.getNodeName();
      if (n.getNodeType()==Node.ELEMENT_NODE && 
          mVoNode.equals(n.getParentNode()) && nodeName.equals(mRowNodeName)) {
        ret = NodeFilter.FILTER_ACCEPT;
      }
      return ret;
    }
  }

  public final Node writeXML(int xn, long options) {
    XMLDocument ownerDoc = new XMLDocument();
    ViewRowSetImpl rs = getDefaultRowSet();
    Element vo = ownerDoc.createElement(getXMLElementTag());
    
    ownerDoc.appendChild(vo);
    appendXMLElementNodes(rs, ownerDoc, vo, xn, options);
    Node voNode = ownerDoc.getDocumentElement();
    voNode.getParentNode().removeChild(voNode);
    return voNode;
  }
  
    public final void readXML(Element proxy, int readMode, XSLStylesheet stylesheet) {
      JboXMLUtil.processAndReadXML(this, proxy, readMode, stylesheet);
    }

  public Node writeXML(int xn, long options, XSLStylesheet stylesheet) {
    return JboXMLUtil.writeAndProcessXML(this, xn, options, stylesheet);
  }
  
  public Node writeXML(long options, HashMap attrXMLRules, XSLStylesheet stylesheet) {
    return JboXMLUtil.writeAndProcessXML(this, options, attrXMLRules, stylesheet);
  }
    
    /**
     * The attribute definition decides, based on this view object, whether its transient value is
     * passivated.
     */
    protected final boolean isPassivatableTransientAttribute(ViewAttributeDefImpl attrDefImpl)
    {
        return attrDefImpl.isPassivatableTransientAttribute(this);
    }


    protected final void setPassivatableTransientAttribute(ViewAttributeDefImpl attrDefImpl, boolean state)
    {
        // only attributes that belong to this view object are changed
        if (null != attrDefImpl && findAttributeDef(attrDefImpl.getName()) == attrDefImpl)
            attrDefImpl.mPassivate = state ;
    }

    /**
   * Used to give subclasses an opportunity to passivate non-managed
   * state. Subclasses may override this method to append information
   * to the given element.
   *
   * @param doc Document containing the XMLElements into which all
   *          transient state will be stored.
   * @param elem The passivated state will get appended to this element.
   */
  protected void passivateState(Document doc, Element elem) {
    // no state by default
  }

    /**
   * Passivate all transient state including transient Attributes
   * for the fetched ViewRow's of the default row set to an XML encoding.
   * <p>
   * Override to customize what is passivated by subclassing.
   *
   * @param row ViewRowImpl to passivate, or null to passivate all
   *            fetched rows.
   * @param doc Document used to create the XML nodes.
   * @param elem The passivated state will get appended to this element.
   * @see #activateState
   */
  protected void passivateState(ViewRowImpl row, Document doc, Element elem) {
    // With no view row set there is nothing to passivate, so the call does nothing.
    if (mViewRowSet != null) {
      passivateState(getDefaultRowSet(), row, doc, elem);
    }
  }

    /**
   * Passivate all transient state including transient Attributes
   * for the fetched ViewRow's of a row set to an XML encoding.
   * <p>
   * Override to customize what is passivated by subclassing.
   *
   * @param rowSet Store the state of this RowSet
   * @param row ViewRowImpl to passivate, or null to passivate all
   *            fetched rows.
   * @param doc Document used to create the XML nodes.
   * @param elem The passivated state will get appended to this element.
   * @see #passivateState(ViewRowImpl, Document, Element)
   */
  protected void passivateState(ViewRowSetImpl rowSet, ViewRowImpl row,
                                Document doc, Element elem) {
    // Rows are only written when calculated attributes exist or view link accessors are retained;
    // otherwise nothing is appended to the element.
    if (getCalculatedAttributeCount() > 0 || isViewLinkAccessorRetained()) {
      ViewAttributeDefImpl[] attrDefs = mAttrDefs;
      if (null != attrDefs) {

        int count = attrDefs.length;
        // collect the passivatable attributes managed by the view object
        AttributeDefImpl attrArray[] ;
        ArrayList transAttrList = new ArrayList(count);
        // Only attributes of kinds 1, 3 and 4 that are also flagged as passivatable are collected,
        // so the list can be shorter than the attribute array.
        for (int i=0; i < count; i++) {
          switch (attrDefs[i].getAttributeKind()) {
            case 1:
            case 3:
            case 4:
              if (isPassivatableTransientAttribute(attrDefs[i]))
                transAttrList.add(attrDefs[i]);
            break;
          }
        }

        count = transAttrList.size();
        if (count > 0) {
          // Activation looks rows up by key, so warn when no key attribute is defined.
          if (mKeyAttrRefs != null && mKeyAttrRefs.length == 0 && Diagnostic.isOn())
              Diagnostic.println("*** ViewObject:"+ this.getName()+" with no Key Attribute will fail on activation! ***");

          attrArray = (AttributeDefImpl[]) transAttrList.toArray(new ViewAttributeDefImpl[count]);
          // The default row set goes through the overload that looks up the default row set again;
          // any other row set is passed explicitly.
          if (rowSet.isDefaultRS()) {
            passivateTransients((ViewRowImpl)null, attrArray, doc, elem);
          } else {
            passivateTransients(rowSet, null, attrArray, doc, elem);
          }
        }
      }
    }
  }  
 
    /**
   * Returns the attributes managed by the view object itself
   * (attribute kinds 1, 3 and 4).
   */
  AttributeDefImpl[] getVOManagedAttributes() {
        // Unlike passivateState, this takes every attribute of kinds 1, 3 and 4, whether or not it
        // is flagged as passivatable.
        ViewAttributeDefImpl[] attrsImpls = getViewAttributeDefImpls();
        ArrayList transAttrList = new ArrayList();
        for (int i = 0; i < attrsImpls.length; i++) {
              switch (attrsImpls[i].getAttributeKind()) {
            case 1:
            case 3:
            case 4:
                  transAttrList.add(attrsImpls[i]);
                  break;
             }
        }
        return (AttributeDefImpl[])transAttrList.toArray(new AttributeDefImpl[transAttrList.size()]);
    }
   

    /**
     * Writes one "QC" element holding the collection key and one "NR" child per tracked new row.
     * Trackers whose row no longer needs tracking are removed from qc.mNewRowTracker itself, not
     * just skipped.
     */
    protected void passivateNewRowTracker(QueryCollection qc,
                                          RowFilterKey qcKey,
                                          Document doc,
                                          Element elem)
    {
        // put the insert rows in the QC value portion
        Element qcElem = (XMLElement)doc.createElement("QC");

        // put the qc key into the first child
        Element keyElem = doc.createElement("Ke");
        keyElem.appendChild(doc.createTextNode(qcKey.streamToString()));
        qcElem.appendChild(keyElem);

        ArrayList trackers = qc.mNewRowTracker;
        // A null tracker list counts as empty, so no "QC" element is appended.
        int count = (null != trackers) ? trackers.size() : 0;
        AttributeDefImpl allAttrArr[] = getVOManagedAttributes();
        for (int i=0; i < count; i++) {
          NewRowTracker nr = (NewRowTracker)trackers.get(i);

          ViewRowImpl vr = nr.mRow;
          EntityImpl[] eos = vr.getEntities();
          // Rows without entities are always written. Rows with entities are kept only if at least
          // one entity has state 0 or -1.
          if (null != eos && eos.length > 0) {
            // keep tracking only rows that still have a new or initialized entity
            boolean makeITracked = false;
            for (int x=0; x < eos.length; x++)
              if (null != eos[x]) {
                byte state = eos[x].getEntityState();
                if (state == 0 || state == -1) {
                  makeITracked = true;
                  break;
                }
              }
            if (!makeITracked) {
              // Removing in place shifts the rest of the list left, so i and count both step back
              // to visit the next tracker, which is now at the same index.
              trackers.remove(i);
              i--;
              count--;
              continue;
            }
          }

          XMLElement newElem = (XMLElement)doc.createElement("NR");

          Element nrKeyElem = doc.createElement("Ke");
          nrKeyElem.appendChild(doc.createTextNode(nr.mRow.getKey().toStringFormat(false)));
          newElem.appendChild(nrKeyElem);

          // Entity and attribute state is written only for rows with post state -1. These rows get
          // the "New" marker that activation checks before reading the "Row" element back.
          if (vr.getPostState() == -1) {

            XMLElement rowElem = (XMLElement)doc.createElement("Row");

            int[] participants = getInsertParticipants();
            for (int x=0; x < participants. length; x++) {
              // One "EO" element per insert participant, in order. Activation finds them by child
              // position, not by the "Name" attribute.
              XMLElement e = (XMLElement)doc.createElement("EO");
              e.setAttribute("Name", new Integer(x).toString());
              EntityImpl temp = eos[x];
              temp.appendXMLElementNodes(doc,e,0,
                                         268435456L,
                                         temp.getAttributeDefImpls());
              rowElem.appendChild(e);
            }
            if (allAttrArr.length > 0) {
              XMLElement e = (XMLElement)doc.createElement("Attrs");
              vr.appendXMLElementNodes(doc,e,0,
                                       0L,
                                       allAttrArr);
              // The "Attrs" element is skipped when nothing was rendered. Activation then finds no
              // child after the entity elements and reads no view row attributes.
              if (e.getChildNodes().getLength() > 0)
                rowElem.appendChild(e);
            }
            newElem.appendChild(rowElem);

              newElem.setAttribute("New", "1");
          }
            // "Hdl" lets activation give the row the same persistent id; "Idx" restores its
            // position.
            newElem.setAttribute("Hdl", vr.getHandle().toString());
          newElem.setAttribute("Idx", new Integer(nr.mIndex).toString());
          qcElem.appendChild(newElem);
        }
        // The "QC" element is appended only if at least one tracker survived the pruning.
        if (count > 0)
          elem.appendChild(qcElem);
    }
    
    protected void passivateTransients(ViewRowImpl row, AttributeDefImpl[] attrList, Document doc, Element elem)
    {
      // With no view row set, nothing is passivated.
      if (mViewRowSet != null)
        passivateTransients(getDefaultRowSet(), row, attrList, doc, elem);
    }
    protected void passivateTransients(ViewRowSetImpl rs, ViewRowImpl row, AttributeDefImpl[] attrList, Document doc, Element elem)
    {
        int attrCount = attrList.length;

        ViewRowImpl nextRow = null;
        boolean passivateAllFetched = false;

        int curRow = 0;
        int fetchedRows = rs.getFetchedRowCount();
        // When the row set has fetched no rows, nothing is written, even for an explicitly given
        // row.
        if (fetchedRows > 0) {
          nextRow = row;
          if (null == row) {
            passivateAllFetched = true;
            nextRow = (ViewRowImpl)rs.getRow(curRow++);
          }
          
          if (nextRow != null) {
            // With a given row the body runs once. With null, rows 0 to fetchedRows-1 are written
            // in order, stopping early at the first null row. fetchedRows is read once, before the
            // loop.
            do {
              row = nextRow;
              nextRow = null;
              
              Element rowNode = doc.createElement("Tr");

              Element keyNode = doc.createElement("Ke");
              Text keyText = doc.createTextNode(row.getKey().toStringFormat(false));
              keyNode.appendChild(keyText);
              
              rowNode.appendChild(keyNode);

              for (int i=0; i< attrCount; i++) {
                Element attrNode = row.renderAttributeInXMLElement(doc, attrList[i], false);

                if (attrNode != null) {
                  rowNode.appendChild(attrNode);
                }
              }
              // only append rows that have more than the key
              if (!rowNode.getFirstChild().equals(rowNode.getLastChild()))
                elem.appendChild(rowNode);

              if (passivateAllFetched) {
                  if (curRow < fetchedRows)
                    nextRow = (ViewRowImpl)rs.getRow(curRow++);

                if (null != nextRow)
                  continue;
              }

              break;
            } while (true);
          }
        }
    }  

    protected void activateNewRowTracker(Element rowElem) {
        activateNewRowTracker(getDefaultRowSet(), rowElem);
    }

    protected void activateNewRowTracker(ViewRowSetImpl rs, Element rowElem) {
        try {
            ArrayList allDetachedEntities = null;
            NodeList nl = rowElem.getElementsByTagName("QC");
            int qcCount = nl.getLength();
            // Returning here when there are no "QC" elements means the row set is neither executed
            // nor given storage.
            if (0 == qcCount) {
                return;
            }

            AttributeDef[] defs = getKeyAttributeDefs();
            int keyCount = defs.length;

            ViewDefImpl vdef = getViewDef();
            EntityReference[] ers = vdef.getEntityReferences();
            int entRefCount = (ers != null) ? ers.length : 0;
            int[] indices = new int[entRefCount];
            EntityImpl[] entities = new EntityImpl[entRefCount];

            // Find any non-mapped keys
            boolean[] unmapped = null;
            // Key attributes with no mAttrDesc cannot be filled from an entity, so their values
            // are later set directly from the key.
            for (int x=0; x < keyCount; x++) {
                if (((ViewAttributeDefImpl)defs[x]).mAttrDesc == null) {
                    if (unmapped == null)
                        unmapped = new boolean[keyCount];
                    unmapped[x] = true;
                }
            }
          
        // Taken before any "QC" element swaps the parameters, so every executeQuery call gets the
        // row set's own count.
        int defParamCount = rs.getWhereClauseParams().length;

         // Execute the row set if it was marked as executed or already is;
         // otherwise only set up its storage.
         if (rowElem.getAttribute("Ex").length() > 0 || rs.isExecuted()) {
              // The view link mode is forced to 0 only for this execute and is restored even if it
              // throws. Afterwards every cached query collection takes the row set's
              // association-consistency flag.
              byte oldViewLinkMode = rs.getViewLinkMode();
              try {
                rs.setViewLinkMode((byte) 0);
                rs.execute(true, true, true, false, false, null);
              } finally {
                 rs.setViewLinkMode(oldViewLinkMode);
                 try {
                   WeakVector v = mQCs.getList();
                   for (int x = 0; x < v.size(); x++) {
                     QueryCollection q = (QueryCollection)v.elementAt(x);
                     if (q != null)
                       q.setAssociationConsistent(rs.isAssociationConsistent());
                   }
                 } finally {
                   // getList is always paired with doneList, even if updating a collection fails.
                   mQCs.doneList();
                 }
              }
         } else
             rs.ensureStorage();
            
            // Kept so the row set's own parameters and query collection can be restored after each
            // "QC" element of the default row set.
            Object[] params = rs.mParamValues;

            QueryCollection def2 = rs.getQueryCollection();
            ArrayList[] refed = new ArrayList[entRefCount];

            DBTransactionImpl trans = getDBTransactionImpl();

            // copies of the modified entities of each referenced entity definition
            for (int z=0; z<entRefCount; z++) {
                EntityCache cache = trans.getEntityCache(ers[z].getEntityDef());
                ArrayList al = cache.getModifiedRows();
                if (al != null)
                    refed[z] = (ArrayList)al.clone();
                indices[z] = z;
            }
           ArrayList viewLinkAttrs = null; // ViewLink destination attributes
            boolean isDefaultRS = rs.isDefaultRS();
            for (int i=0; i < qcCount; i++) {
            
                Element qcElem = (Element)nl.item(i);

              QueryCollection qc = def2;
              Object[] paramVals = params;
              
              // For the default row set the "QC" key holds the stored parameters. They select the
              // cached collection: the default one when the filter is null, otherwise a cached
              // match or, if there is none, a newly built one. The row set is switched to that
              // collection and parameters until the end of this "QC" element.
              if (isDefaultRS) {
                Object[] tempParams = RowFilterKey.streamStringToValues(qcElem.getFirstChild().getFirstChild().getNodeValue());
                RowFilter rf = buildRowFilter(tempParams);
      
                if (rf.isNull()) {
                  qc = def2;
                } else {
                  qc = getCachedQueryCollection(rf);
                }

                if (null == qc) {
                  qc = getCachedQueryCollection(buildNewCollection(tempParams));
                 qc.setAssociationConsistent(rs.isAssociationConsistent());
                }

                rs.setParamValues(tempParams);
                rs.setQueryCollection(qc);
                paramVals = tempParams;
                
                byte oldViewLinkMode = qc.getViewLinkMode();
                try {
                  qc.setViewLinkMode((byte) 0);
                  qc.executeQuery(tempParams, defParamCount);
                } finally {
                  qc.setViewLinkMode(oldViewLinkMode);
                }
              } else {
                qc = rs.getQueryCollection() ;
              }

                NodeList nl1 = qcElem.getElementsByTagName("NR");
                int nrCount = nl1.getLength();
                    AttributeDefImpl allAttrArr[] = getVOManagedAttributes();

                for (int x=0; x < nrCount; x++) {

                  Element nrElem = (Element)nl1.item(x);
                  // The first child of "NR" is the "Ke" element written during passivation.
                  Key k = new Key(nrElem.getFirstChild().getFirstChild().getNodeValue(), defs);
                  boolean cacheHit = true;

                // cacheHit stays true only while every insert participant's entity is null.
                // References that are not insert participants do not affect it. Failed lookups
                // count as null.
                for (int y=0; y < entRefCount; y++) {
                  Key theKey = ViewRowImpl.getEntityKeyFromViewRowKey(k, y, this);
                  try {
                    if (null == theKey) {

                     // associate one of the modified entities that has no key
                     // and is not yet used by another new row

                      ArrayList rest = refed[y];
                      // An entity with no key is matched to a modified entity in the cache copy
                      // that has no key and has not been given to another new row. Entries are
                      // taken off the front of the copy whether or not they are used.
                      entities[y] = null;
                      if (rest != null) {
                          for (int z=0; z < rest.size(); ) {
                              EntityImpl eo = (EntityImpl)rest.get(0);
                              rest.remove(0);
                              if (eo.getKey() != null
                                  || (allDetachedEntities != null && allDetachedEntities.contains(eo))) {
                                  z++;
                                  continue;
                              }
                              entities[y] = eo;
                              if (allDetachedEntities == null)
                                  allDetachedEntities = new ArrayList();
                              allDetachedEntities.add(eo);
                              break;
                          }
                          if (rest.size() == 0)
                              refed[y] = null;
                      }
                    } else {
                        entities[y] = ers[y].getEntityDef().findByPrimaryKey(trans, theKey);
                    }
                  } catch (Exception ex) {
                      if (Diagnostic.isOn())
                          Diagnostic.printStackTrace(ex);
                      entities[y] = null;
                  }
                  if (cacheHit) {
                    if (!ers[y].isInsertParticipant())
                      continue;
                    cacheHit = (entities[y] == null);
                  }
                }
           

                // The view row is built over whatever entities were found; null slots are filled
                // or populated below.
                ViewRowImpl vr = vdef.newInstance(indices, entities, this, rs, null);
            // Make sure we get the same ID in our re-Activated NR as we had
            // in our saved NR. Otherwise get(handle) does not work on the VO
            vr.usePersistentId(new Long(nrElem.getAttribute("Hdl"))) ;

              int[] participants = getInsertParticipants();
              
              if (null != vr) {

                // If any key attribute is unmapped, only those attributes are set from the key,
                // and the cache-hit and found-entity handling below is skipped.
                if (unmapped != null) {
                        Object[] values = k.getKeyValues();
                        for (int z = 0; z < defs.length; z++) {
                            if (unmapped[z])
                                vr.setAttribute(defs[z].getIndex(), values[z]);
                        }
                    } else if (cacheHit) {

                    Object[] values = k.getKeyValues();
                    MapInfo[] map = getMapInfo();
                    // populate the key attributes whose source entity is present
                    for (int z=0; z<defs.length; z++) {
                      boolean doForce = true;
                      // A key attribute whose source index is 0 or less is always populated. One
                      // with a positive source index is populated only if that entity is present
                      // on the row.
                      int src = map[defs[z].getIndex()].getSourceIndex();
                      if (src > 0)
                        doForce = (vr.getEntity(src) != null);
                      if (doForce)
                        vr.populateAttributeAsChanged(
                          defs[z].getIndex(),
                          values[z]);
                   }
                  // Each participant entity is put into the cache and then marked invalid.
                  EntityImpl[] ents = vr.getEntities();
                  for (int y=0; y<participants.length; y++) {
                    ents[y].addInitializedEntityToCache();
                    ents[y].setInvalid();
                  } // end looping on EO's

                  AttributeListImpl propagationAttrs =
                    new AttributeListImpl();
                  int bindingStyle = getBindingStyle();
                  for (int idx = 0; idx < paramVals.length; idx++) {
                    Object value;
                    // binding style 2 stores each parameter as a name/value pair
                    if (bindingStyle == 2)
                      value = ((Object[]) paramVals[idx])[1];
                    else
                      value = paramVals[idx];
                    // Parameters are named by position, so parameters {a, b} become attributes
                    // "0"=a and "1"=b. They supply the foreign key values of the view link
                    // destination attributes.
                    propagationAttrs.setAttribute(new Integer(idx).toString(), value);
                  }
                  if (viewLinkAttrs == null)
                    viewLinkAttrs = getViewLinkDestinationAttributes();
                  if (viewLinkAttrs != null)
                    rs.initForeignKeyValues(
                      vr, viewLinkAttrs, propagationAttrs);

                } else {
                    // Found entities only fill slots the new row left empty.
                    EntityImpl[] eos = vr.getEntities();
                    for (int v=0; v<eos.length; v++)
                      if (eos[v] == null && entities[v] != null)
                        vr.setEntity(v, entities[v]);
                        
                    if (getViewDef().isManageRowsByKey())
                      vr.getQueryCollection().updateReferencedEntities(vr, true);
                }
                    // position of the row inside the query collection
                    int pos = new Integer(nrElem.getAttribute("Idx")).intValue();

                  // Integer.MIN_VALUE means "no position"; the row is added as a new row instead
                  // of being inserted at an index.
                  if (pos == Integer.MIN_VALUE)
                    qc.addNewRow(vr);
                  else {
                         // get the only row from the list.
                         ArrayList list = qc.findByKey(k, 1);
                         // Any row already in the collection with the same key is taken out first,
                         // so the key is not present twice.
                         if (list.size() > 0) {
                             ((Row)list.get(0)).removeFromCollection();
                         }
                         int fetched = qc.getFetchedRowCount();
                         // A position beyond the fetched count is moved back. For example, with 10
                         // fetched and pos 25, the counter rises toward 25 and stops at the first
                         // false hasMoreRow; if that comes at once, the row goes in at 10.
                         if (pos > fetched) {
                           while (fetched < pos && qc.hasMoreRow())
                             fetched++;
                           pos = fetched;
                         }
                        qc.add(pos, vr, true, true);
                  }

                  String newAttr = nrElem.getAttribute("New");
                  // Only rows passivated with post state -1 carry the "New" marker and a "Row"
                  // element.
                  if (newAttr != null && newAttr.length() > 0) {
                    NodeList nl2 = ((XMLElement)nrElem).getChildrenByTagName("Row");
                      EntityImpl[] eos = vr.getEntities();
                    
                    Node nrRow = nl2.item(0);
                    NodeList nl3 = nrRow.getChildNodes();
                    // Entity elements are read by participant index, and the view row attributes
                    // element, when present, follows at position participants.length.
                    for(int v=0; v < participants.length; v++) {
                        int index = participants[v];
                              eos[index].
                                readAttrsFromXML((Element)nl3.item(index),
                            eos[index].
                                getAttributeDefImpls(),
                                         1);
                    }
                    if (allAttrArr.length > 0 &&
                      nl3.getLength() > participants.length) {
                          // this is the ViewRow element at participants.length
                          Element vrElem = (Element)nl3.item(participants.length);
                          vr.readAttrsFromXML(vrElem, allAttrArr, 0, null);
                    }

                    // Containership is adjusted only after every participant has read its
                    // attributes.
                    for(int v=0; v < participants.length; v++)
                          eos[participants[v]].
                            adjustContainershipForActivate();

                    // Queued so initializeActivatedNewRows can later set the new-row state -1 on
                    // it.
                    addActivatedRowToInitialize(vr);
                  }
              }
            }  // end looping through rows

              // Unposted rows are fetched only for an executed row set whose collection is
              // association consistent.
              if (rs.isExecuted() && qc.isAssociationConsistent()) {
                qc.findUnpostedRows(false, true);
                qc.fetchUnpostedRows();
              }

              // Restores the row set's own parameters and default collection before the next "QC"
              // element.
              if (isDefaultRS) {
                rs.setParamValues(params);
                rs.setQueryCollection(def2);
              }
            } // end looping through QC's
        } catch (JboException ex) {
            // JboException passes through unchanged; any other exception is wrapped in one.
            throw ex;
        } catch (Exception ex) {
            throw new JboException(ex);
        }
    }

    void addActivatedRowToInitialize(Row r) {
        if (mTransActivatedNewRows == null)
            mTransActivatedNewRows = new ArrayList(5);
        mTransActivatedNewRows.add(r);
    }

  /**
   * This method initializes the activated newly created rows, if any.
   */
  void initializeActivatedNewRows()
  {
      // Each queued row gets new-row state -1 once, and the queue is cleared so it is not
      // processed again.
      if (mTransActivatedNewRows != null)
      {
          for (int i=0; i<mTransActivatedNewRows.size(); i++)
          {
            ((Row)mTransActivatedNewRows.get(i)).setNewRowState((byte) -1);
          }
      }

      mTransActivatedNewRows = null;
  }


    /**
     * Returning null makes activateTransients skip the stored row.
     */
    protected ViewRowImpl handleActivatedRowNotFound(Key k) {
        // Subclasses may override this to create the row.
        if (Diagnostic.isOn())
            Diagnostic.println("Row "+k+" - could not activated");
        return null;
    }

    protected void activateTransientAttribute(ViewRowImpl row, Node rowNode, AttributeDefImpl attr) {
        row.readAttributeFromXMLElement(rowNode, attr, true);
    }

    protected void activateTransients(AttributeDefImpl[] attrList, Element node){
        activateTransients(getDefaultRowSet(), attrList, node);
    }

    /**
     * A null node means nothing was passivated, so nothing is restored.
     */
    protected void activateTransients(ViewRowSetImpl rs, AttributeDefImpl[] attrList, Element node) {
      if (node == null)
        return;
        try {
            NodeList nl = node.getElementsByTagName("Tr");
            int attrCount = attrList.length;
            int[] attrIndex = new int[attrCount];
            for (int z=0; z < attrCount; z++)
                attrIndex[z] = attrList[z].getIndex();
            AttributeDef[] defs = getKeyAttributeDefs();
            for (int i=0; i< nl.getLength(); i++) {
                Node rowNode = nl.item(i);

                // The key text is the "Ke" child that passivateTransients writes first in each
                // "Tr" element.
                Key k = new Key(rowNode.getFirstChild().getFirstChild().getNodeValue(),
                                  defs);
                ViewRowImpl row = (ViewRowImpl)rs.getRow(k);
              if (row == null)
                row = handleActivatedRowNotFound(k);

                if (null == row) {
                    continue;
                } else {
                    for (int j=0; j< attrCount; j++)
                      activateTransientAttribute(row, rowNode, attrList[j]);
                    // Listeners are told about every restored attribute index, even ones the
                    // element did not contain.
                    notifyRowUpdated(row.getQueryCollection(), row,
                                     attrIndex, false);
                }
            }
        } catch (JboException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new JboException(ex);
        }
    }    

  /**
   * Callback to allow custom activation of own state. Subclasses may
   * override this method to recover information from the given element.
   *
   * @param node Element holding the passivated state; may be null.
   */
  protected void activateState(Element node) {
     // no state by default
  }

    /**
   * Activate all transient state including transient Attributes
   * from an XML encoding for the default row set.
   * <p>
   * Override to customize what is activated by subclassing.
   *
   * @param row ViewRowImpl whose transient state is activated.
   * @param root Element holding the passivated state of this ViewObject
   * @see #passivateState(ViewRowImpl,Document,Element)
   */
  protected void activateState(ViewRowImpl row, Element root) {
      activateState(getDefaultRowSet(), row, root);
  }  


    /*
     * Activation Helper methods 
     */
    protected void activateState(ViewRowSetImpl iter,
                                 ViewRowImpl firstRow,
                                 Element transientState) {
        // Attribute defs are initialized before the null-state check, so later calls see them even
        // when there is nothing to restore.
        if (mAttrDefs == null) {
            // call directly this method to dynamically reset attrDefs if
            // necessary
            initViewAttributeDefImpls();
        }

        if (transientState == null) {
            return;
        }

        // Quick GO decision could save some work..
        boolean hasCalcAttrs = getCalculatedAttributeCount() > 0;
        // Only calculated attributes or retained view link accessors can carry transient values,
        // so otherwise the attribute scan is skipped.
        if (hasCalcAttrs || isViewLinkAccessorRetained()) {
            ViewAttributeDefImpl[] attrDefs = mAttrDefs;
            int attrCount = attrDefs.length;
            ArrayList transAttrs = new ArrayList(attrCount);
            for (int i=0; i<attrCount; i++) {
                // Only attribute kinds 1, 3 and 4 are candidates; all other kinds are never
                // restored here.
                switch (attrDefs[i].getAttributeKind()) {
                case 1:
                case 3:
                case 4:
                    if (isPassivatableTransientAttribute(attrDefs[i])) {
                        transAttrs.add(attrDefs[i]);
                    }
                    break;
                default:
                    break;
                }
            }

            // Quick NO GO decision is to have no transientAttrDefs
            int cnt = transAttrs.size();
            if (cnt > 0) {

                // A view object without key attributes cannot be activated
                if ((mKeyAttrRefs != null) && (mKeyAttrRefs.length == 0)) {
                    if (Diagnostic.isOn()) {
                        Diagnostic.println("*** ViewObject:"+getName()+" with no Key Attribute found on activation! ***");
                    }

                    throw new JboException(CSMessageBundle.class,
                                           "25052",
                                           new Object[] { getName() });
                }

                // Minimal set of transients and calculated attributes
                AttributeDefImpl[] attrDefsSubSet =
                    (AttributeDefImpl[])transAttrs.toArray(new ViewAttributeDefImpl[cnt]);
                // The default row set is restored without the iterator; any other row set passes
                // it along.
                if (iter.isDefaultRS()) {
                    activateTransients(attrDefsSubSet, transientState);
                } else {
                    activateTransients(iter, attrDefsSubSet, transientState);
                }
            }
        }
    }

    /**
     * Builds the lookup key from the key attribute elements, preferring "<tag>-Old" over "<tag>".
     * For example, a row holding both Id-Old 5 and Id 7 is looked up by 5. Only the first matching
     * child is read, and a key part with neither element stays null. Finding any old value sets
     * hasOldValues for the update.
     */
    public void readRowXML(Element xmlRow,
                           int newRowContentMode)  {
        // read complex keys...
        boolean hasOldValues = false;
        AttributeDefImpl[] keyDefs =
            (AttributeDefImpl[]) ((ViewObjectImpl) getViewObject()).getKeyAttributeDefs();
        Object[] keys = new Object[keyDefs.length];
        for (int ko = 0; ko < keyDefs.length; ko++) {
            Object k = null;
            NodeList listOldValue =
                ((XMLElement) xmlRow).getChildrenByTagName(keyDefs[ko].getXMLElementTag() +
                                                           "-Old");
            if (listOldValue.getLength() > 0) {
                hasOldValues = true;
                k =
 keyDefs[ko].getXMLContentValue((Element)listOldValue.item(0), false);
            } else {
                NodeList listNewValue =
                    ((XMLElement) xmlRow).getChildrenByTagName(keyDefs[ko].getXMLElementTag());
                if (listNewValue.getLength() > 0) {
                    k =
 keyDefs[ko].getXMLContentValue((Element)listNewValue.item(0), false);
                }
            }
            keys[ko] = k;
        }

        // Only one row is looked up; when none matches, null is passed as the existing row.
        Row[] rows = findByKey(new Key(keys), 1);

        Object currError =
            ViewRowImpl.updateRowFromXML(mViewRowSet,
                                         newRowContentMode,
                                         xmlRow,
                                         (AttributeDefImpl[]) mAttrDefs,
                                         hasOldValues,
                                         rows.length > 0 ?
                                         (ViewRowImpl) rows[0] : null,
                                         false,
                                         null);
        // Errors come back as a return value; only a JboException is rethrown and anything else
        // returned is ignored.
        if (currError instanceof JboException) {
            throw (JboException) currError;
        }
    }

    /**
     * With a stylesheet, the element is detached from its own document and moved into a fresh one,
     * so the XSL sees it alone. The source document no longer contains it afterward. If appending
     * across documents fails, the node is adopted first.
     */
    public void readRowXML(Element xobj,
                           int newRowContentMode,
                           XSLStylesheet xsl) {
        if (xsl != null) {
            XMLDocument tmp = new XMLDocument();
            xobj.getParentNode().removeChild(xobj);
            try {
                tmp.appendChild(xobj);
            }catch (Exception e) {
                Node newNode = tmp.adoptNode(xobj);
                tmp.appendChild(newNode);
            }            
                
            // The root of the transformed document replaces the input element.
            xobj = JboXMLUtil.processXSL(tmp, xsl).getDocumentElement();
        }
        readRowXML(xobj, newRowContentMode);
    }



    /**
     * User defined SQL optimizer hint for the query.
     *
     * @param hint The user defined optimizer hint
     */
    public void setQueryOptimizerHint(String hint) {
        mOptimizerHint = hint;
    }

    public String getQueryOptimizerHint() {
        return mOptimizerHint;
    }
    
    
    /**
     * Assumes mQCs is non-null; doPassivateSettings checks it first.
     */
    public void dumpQCs() {
        System.out.println("!!! ViewObject "+getName());

        Enumeration e = mQCs.elements();
        QueryCollection qc;
        while (e.hasMoreElements()) {
            qc = (QueryCollection)e.nextElement();
            RowFilter rf = qc.getRowFilter();
            System.out.println("%%%%%%% qc.rowFilter "+rf);

        }
    }


    // This method is used find a row using its key. Lookup in the QCs first then
    // delegate the finding to its default ViewRowSet using the Key. This method
    // retrieve the row from the DB only if the row does not already exist in the
    // memory.
    public Row findRowInQCs(Object[] rowFilterValues, Key key, Object rowId) {
        // Looks in the cached query collection first, then its new-row tracker, then the row set.
        RowFilter rowFilter = buildRowFilter(rowFilterValues);
        QueryCollection qc = getCachedQueryCollection(rowFilter);

        ArrayList r = null;
        Row row = null;

        if (qc != null) {
            // With a null key, rowId must be an Integer row storage id. If no storage matches, the
            // lookup falls through to retrieveByKey.
            if (key.isNull()) {
                ViewRowStorage rs = qc.getRowStorageFromId(((Integer) rowId).intValue());
                if (rs != null) {
                   return rs.getRowImpl();
                }
            } else {
                // Try to get them from the current qc
                r = qc.findByKey(key, 1);
                if (((r == null) || (r.size() == 0)) && (qc != null)) {
                    row = NewRowTracker_findRow(qc, key);
                    if (row != null) {
                       // If all not found, we found it in the NewRowTracker
                       return row;
                    }
                }
            }
        }
        
        // Without a cached query collection the default row set is searched; otherwise its own row
        // set is searched. Only the first row is returned.
        if ((r == null) || (r.size() == 0)) {
            // Didn't find any rows in the current query collection
            // so retrieve at the rowset level. We pick the first row.
            Row[] rows =
                retrieveByKey(qc == null?
                              getDefaultRowSet() :
                              qc.getRowSetImpl(),
                              key, 1, true);
            if (rows != null && rows.length > 0) {
                row = rows[0];
            }
        } else {
            row = (Row)r.get(0);
        }

        return row;
    }

    /**
     * A null name array returns every attribute def. Unknown names are skipped silently, the
     * result follows namesArg order, and a repeated name yields a repeated def.
     */
    ViewAttributeDefImpl[] getViewAttrDefsFromNames(String[] namesArg) {
        ViewAttributeDefImpl[] viewObjAttrDefs = getViewAttributeDefImpls();

        if (namesArg == null) {
            return viewObjAttrDefs;
        }

        ArrayList foundAttrDefs = new ArrayList(namesArg.length);
        for (int i = 0; i < namesArg.length; i++) {
            String name = namesArg[i].intern();
            for (int j = 0; j < viewObjAttrDefs.length; j++) {
                if (viewObjAttrDefs[j].getName().equals(name)) {
                    foundAttrDefs.add(viewObjAttrDefs[j]);
                    break;
                }
            }
        }

        ViewAttributeDefImpl[] result = (ViewAttributeDefImpl[])foundAttrDefs.
            toArray(new
                    ViewAttributeDefImpl[foundAttrDefs.size()]);
        return result;
    }

    public void activateIteratorState(Element iterState, boolean createDefaultRS) {
        getDefaultRowSet().activateIteratorState(iterState, createDefaultRS);
    }

    /*
     * Finds the row with the given key in the rowset to restore currency
     */
    protected ViewRowImpl activateCurrentRow(ViewRowSetIteratorImpl iter,
                                      ViewRowSetImpl iterRS,
                                      Key key) {
        ViewRowImpl tmpCurrentRow = null;
        // Rows already in memory are used first; findByKey runs only on a miss. Failures and
        // exceptions return null, so callers must accept losing currency.
        Object r = iterRS.getRow(key);
        if (r != null) {
            tmpCurrentRow = (ViewRowImpl) r;
        } else {
            // Need to refresh to current row, via a findByKey if necessary
            try {
                Row[] rows = iterRS.findByKey(key, 1, true, false);
                if (rows.length == 1) {
                    tmpCurrentRow = (ViewRowImpl) rows[0];
                } else {
                    if (Diagnostic.isOn()) {
                        Diagnostic.
                                println("Activation Warning: Failed to reset currency to row with key:" +
                                        key);
                    }
                }
            } catch (JboException j2) {
                if (Diagnostic.isOn()) {
                    // Currency: Silent failure
                    Diagnostic.
                            println("Activation Warning: Ignoring exception from findByKey during activateCurrentRow");
                }
            }
        }
        return tmpCurrentRow;
    }

    private IteratorStateHolder getIteratorState(ViewRowSetImpl iterRS) {
      IteratorStateHolder ish = null;
      if (iterRS != null) {
        ish = iterRS.getIteratorState();
      }
      return ish;
    }

    /**
     * Walks the tracker from the newest entry back. Entries visited before the removed row's own
     * entry have their index decremented when it is at or above indexRemoved, and earlier entries
     * are left alone. For example, with entries (2,A) and (5,B), removing A at 2 turns B into
     * (4,B) and then drops A. If the row is not tracked, every entry at or above indexRemoved
     * shifts. An index never drops below 0, and an emptied list is set to null, so readers must
     * check for null.
     */
    void NewRowTracker_removeAndAdjust(QueryCollection qc, ViewRowImpl rowRemoved, int indexRemoved) {
        ArrayList nrt = qc.mNewRowTracker;
        int len = nrt.size();

        NewRowTracker ntr;
        boolean doAdjustIndex = true;
        for (int i=len - 1; i >= 0; i--) {
            ntr = (NewRowTracker) nrt.get(i);
            if (ntr.mRow == rowRemoved) {
                // Remove the row from the list and reduce the size of the ArrayList
                doAdjustIndex = false;
                nrt.remove(i);
                if (nrt.size() == 0) {
                    // Empty, release the list
                    qc.mNewRowTracker = null;
                }
            } else {
                // Adjust index if necessary
                if (indexRemoved <= ntr.mIndex && doAdjustIndex && ntr.mIndex > 0) {
                    ntr.mIndex--;
                }
            }
        }  
    }

    /**
     * Searches newest entries first and returns the first row whose key equals the given key; a
     * null or empty tracker returns null.
     */
    ViewRowImpl NewRowTracker_findRow(QueryCollection qc, Key key) {
        ArrayList nrt = qc.mNewRowTracker;
        if ((nrt == null) || (nrt.size() == 0)) {
            return null;
        }
        
        NewRowTracker ntr;
        int len = nrt.size();
        boolean doAdjustIndex = true;
        for (int i=len - 1; i >= 0; i--) {
            ntr = (NewRowTracker) nrt.get(i);
            if (ntr.mRow.getKey().equals(key)) {
                return ntr.mRow;
            }
        }
        return null;
    }
    


    /**
     * Creates the Dynamic information element.
     *
     * @param document  The parent xml document for this element.
     * @return an Xml element representation of the dynamic information of this
     *         view object.
     */
    XMLElement passivateDynamicInfo(XMLDocument document) {
        // A full-SQL definition stores only the query in "Se". Otherwise the entity name, select,
        // from, where and order by are each written in fixed order. A null where or order by is
        // written as "%null%" so it stays distinct from an empty string. "EO" stays empty when
        // there is no entity reference.
        XMLElement userDefined = (XMLElement) document.createElement("Dyn");

        if (mViewDef.isFullSql()) {
            Node currNode = document.createElement("Se");
            Node tmpNode = document.createCDATASection("Se");
            // Prefer the user defined query of this view object over the definition's query
            String uqQuery = getUserDefinedQuery(); 
            // The view object's own query takes precedence over the definition's.
            uqQuery = uqQuery != null ? uqQuery : mViewDef.getQuery();
            tmpNode.setNodeValue(uqQuery);
            currNode.appendChild(tmpNode);
            userDefined.appendChild(currNode);
        } else {
            ViewDefImpl def = mViewDef;
            Node currNode = document.createElement("EO");
            Node tmpNode = document.createCDATASection("EO");
            EntityReference eRef = def.getEntityReference(0);
            if (eRef != null) {
                tmpNode.setNodeValue(eRef.getEntityDef().getFullName());
            }
            currNode.appendChild(tmpNode);
            userDefined.appendChild(currNode);

            currNode = document.createElement("Se");
            tmpNode = document.createCDATASection("Se");
            tmpNode.setNodeValue(def.mSelect);
            currNode.appendChild(tmpNode);
            userDefined.appendChild(currNode);

            currNode = document.createElement("Fr");
            tmpNode = document.createCDATASection("Fr");
            tmpNode.setNodeValue(def.mFrom);
            currNode.appendChild(tmpNode);
            userDefined.appendChild(currNode);

            currNode = document.createElement("Wh");
            tmpNode = document.createCDATASection("Wh");
            tmpNode.setNodeValue(def.mWhere != null ? def.mWhere : "%null%");
            currNode.appendChild(tmpNode);
            userDefined.appendChild(currNode);

            currNode = document.createElement("Or");
            tmpNode = document.createCDATASection("Or");
            tmpNode.setNodeValue(def.getOrderByClause() != null ? 
                                 def.getOrderByClause() :
                                 "%null%");
            currNode.appendChild(tmpNode);
            userDefined.appendChild(currNode);
        }

        return userDefined;
    }


    protected void prepareForActivation(Element userDefinedState) {
    }

    protected void prepareForPassivation(Document document, 
                                         Element userDefinedState) {
    }

    /**
     * The prepareForPassivation hook runs first, so subclass content precedes the standard
     * settings in parentState.
     */
    void doPassivateSettings(XMLDocument document, XMLElement parentState) {
        prepareForPassivation(document, parentState);

        // Save the modified key indexes if modified.
        if (mKeyModified) {
            // Key positions are written in key order as each attribute's mIndex, and only after
            // the key was modified.
            XMLElement keys = (XMLElement) document.createElement("Attrs");

            ViewAttributeDefImpl[] keyRefs = mKeyAttrRefs;
            int keyCount = keyRefs.length;
            for (int i = 0; i < keyCount; i++) {
                XMLElement e = (XMLElement) document.createElement("a");
                e.appendChild(document.createTextNode(new Integer(keyRefs[i].mIndex).toString()));
                keys.appendChild(e);
            }
            parentState.appendChild(keys);
        }

        // The signature is always written; the settings below are written only when they differ
        // from the definition's values.
        parentState.setAttribute("sig", new Long(mSignature).toString());
        if (mViewDef.isViewLinkAccessorRetained() != isViewLinkAccessorRetained()) {
            parentState.setAttribute("acr", new Boolean(isViewLinkAccessorRetained()).toString());
        }
         
        ViewCriteria viewCriteria = getViewCriteria();
        if (viewCriteria != null && viewCriteria.size() > 0) {
            Node vcArrayNode = null;
            Node vcNode = document.createElement("VC");
            for (int j = 0; j < viewCriteria.size(); j++) {
                vcArrayNode = null;
                ViewCriteriaRow v = (ViewCriteriaRow) viewCriteria.elementAt(j);
                // A "Row" element is created at the first attribute slot, even when all values are
                // null. Null values are skipped, and "i" keeps each value's position. For example,
                // values null, "X" give a single "a" with i="1". "VC" is added only when it holds
                // at least one row.
                for (int k = 0; k < v.getAttributeCount(); k++) {
                    if (vcArrayNode == null) {
                        vcArrayNode = document.createElement("Row");
                        ((XMLElement)vcArrayNode).setAttribute("uc", v.isUpperColumns() ? "1" :
                                                       "0");
                        ((XMLElement)vcArrayNode).setAttribute("cj",
                                                       "" + v.getConjunction());
                    }
                    Object a = v.getAttribute(k);
                    if (a != null) {
                        Node child = document.createElement("a");
                        ((XMLElement)child).setAttribute("i", "" + k);
                        Node grandchild = document.createCDATASection("v");
                        grandchild.setNodeValue(a.toString());
                        child.appendChild(grandchild);
                        vcArrayNode.appendChild(child);
                    }
                }
                if (vcArrayNode != null) {
                    vcNode.appendChild(vcArrayNode);
                }

            }

            if (vcNode.getChildNodes().getLength() > 0) {
                parentState.appendChild(vcNode);
            }
        }

        // Save the where clause if one is set.
        if (mWhere != null && mWhere.length() > 0) {
            Node currNode = document.createElement("Wh");
            Node tmpNode = document.createCDATASection("Wh");
            tmpNode.setNodeValue(mWhere);
            currNode.appendChild(tmpNode);
            parentState.appendChild(currNode);
        }

        // Save the order by clause if one is set.
        if (mOrderBy != null && mOrderBy.length() > 0) {
            Node orderByNode = document.createElement("Or");
            Node tmpNode = document.createCDATASection("Or");
            tmpNode.setNodeValue(mOrderBy);
            orderByNode.appendChild(tmpNode);
            parentState.appendChild(orderByNode);
        }
        
        if (mUserDefinedQuery != null) {
            Node userDefQueryNode = document.createElement("uq");
            Node tmpNode = document.createCDATASection("uq");
            tmpNode.setNodeValue(mUserDefinedQuery);
            userDefQueryNode.appendChild(tmpNode);
            parentState.appendChild(userDefQueryNode);
        }

        // Passivate the default ViewRowSet custom settings
        ViewRowSetImpl invalidRS = mViewRowSet;
        // The default row set is passivated first, and its current row is reused for the "cd" data
        // below.
        ViewRowImpl tmpCurrentRow = doPassivateSettings(null, invalidRS,
                                                        document, parentState,
                                                        true);
        ViewDefImpl def = mViewDef;
        if (mMaxFetchSize != def.getMaxFetchSize()) {
            parentState.setAttribute("ms",
                             new Integer(mMaxFetchSize).toString());
        }
        if (mFetchMode != def.getFetchMode()) {
            parentState.setAttribute("fm", new Byte(mFetchMode).toString());
        }
        if (mFetchSize != def.getFetchSize()) {
             parentState.setAttribute("fs", new Short(mFetchSize).toString());
        }
        if (mManageRowsByKey != def.isManageRowsByKey()) {
             parentState.setAttribute("mk", new Boolean(mManageRowsByKey).toString());
        }
        /* Passivate the settings of all other row sets of this VO */
        
        for (int j = 0; j < mRowSets.size(); j++) {
            ViewRowSetImpl vrsi = (ViewRowSetImpl) mRowSets.elementAt(j);
            if ((vrsi != null) && (vrsi.isPassivationEnabled())) {
                // If this is the default rowset, it has already been taken care of
                if (vrsi.isDefaultRS()) continue;
                XMLElement rowSet = (XMLElement) document.createElement("RS");
                rowSet.setAttribute("Name", vrsi.getName());
                doPassivateSettings(null, vrsi, document, rowSet, false);
                parentState.appendChild(rowSet);
            }
        }


        XMLElement cud = (XMLElement) document.createElement("cud");
        passivateState(document, cud);
        if (cud.getChildNodes().getLength() > 0) {
            parentState.appendChild(cud);
        }

        // "cd" collects current row data plus new-row trackers of query collections keyed by a
        // RowFilterKey; it is kept only if non-empty.
        XMLElement cd = (XMLElement) document.createElement("cd");
        passivateState(tmpCurrentRow, document, cd);
        if (mQCs != null) {
            Enumeration el = mQCs.keys();
            while (el.hasMoreElements()) {
                RowFilter rowFilterQCRowSet = 
                                            (RowFilter) el.nextElement();
                QueryCollection thisQC =
                    (QueryCollection) mQCs.get(rowFilterQCRowSet);
                if (thisQC.mNewRowTracker != null && rowFilterQCRowSet instanceof RowFilterKey) {
                    passivateNewRowTracker(thisQC, (RowFilterKey)rowFilterQCRowSet, document, cd);
                }
            }
        }
        
        if (cd.getChildNodes().getLength() > 0) {
            parentState.appendChild(cd);
        }

        // Passivatable variables are returned as a single String
        // that is saved as is.
        VariableValueManager vvm = getVariableManager();
        String vars = null;
        if (vvm != null)  {
            vars = vvm.getPassivatableVariables();
            if (vars != null && vars.length() > 0) {
                Node passivateValsNode = document.createElement("vars");
                Node tmpNode =  document.createCDATASection("vars");
                tmpNode.setNodeValue(vars);
                passivateValsNode.appendChild(tmpNode);
                parentState.appendChild(passivateValsNode);
            }
        
        }

    }

    
    /**
     * Writes paramArray under tagName with its length in "ct" and returns that element. It writes
     * nothing and returns null for a null or empty array. Each entry becomes an "arg": a null
     * entry or a null pair value is written as "%null%". A two-slot Object[] is a name/value pair
     * whose non-empty name goes in "n". Any other value goes through DomainAttributeDef, with its
     * class name in "t" unless it is a String.
     */
    XMLElement passivateParamArray(XMLDocument document,
                                   XMLElement parentState,
                                   String tagName,
                                   Object[] paramArray) {

        XMLElement uq = null;
        if (paramArray != null && paramArray.length > 0) {

            ApplicationModuleImpl am = 
                (ApplicationModuleImpl) getApplicationModule();
            uq = (XMLElement) document.createElement(tagName);
            uq.setAttribute("ct", "" + paramArray.length);
            parentState.appendChild(uq);

            Object paramName = null;
            Object paramValue = null;
            // The class is compared exactly, so only a plain Object[] is read as a name/value
            // pair; a String[] or other array type is written as a single value.
            Class paramIsNameClass = new Object[2].getClass();
            for (int p = 0; p < paramArray.length; p++) {
                Node nameNode = null;
                XMLElement nameImpl = (XMLElement) document.createElement("arg");

                if (paramArray[p] == null) {
                    nameNode = document.createCDATASection("%null%");
                } else {
                    paramName = null;
                    paramValue = null;
                    if (paramIsNameClass == paramArray[p].getClass()) {
                        Object[] pair = (Object[]) paramArray[p];
                        paramName = pair[0];
                        paramValue = pair[1];
                        
                        if (pair[1] == null) {
                            nameNode = document.createCDATASection("%null%");
                        }
                    } else {
                        paramValue = paramArray[p];
                    }

                    if (paramName != null) {
                        String nameStr = paramName.toString();
                        if (nameStr.length() > 0) {
                            nameImpl.setAttribute("n", nameStr.toString());
                        }
                    }

                
                    if (nameNode == null) {
                        // This is String.class; strings are the only values written without a "t"
                        // type attribute.
                        Class classQC = "QC".getClass();
                        if (classQC != paramValue.getClass()) {
                            // String values are written without their class
                            nameImpl.setAttribute("t",
                                                  paramValue.getClass().getName());
   
                        } 
                        nameNode =
                                DomainAttributeDef.getXMLContentNode(document, paramValue, true, true);
                    }
                }
                nameImpl.appendChild(nameNode);
                uq.appendChild(nameImpl);
            }
        }
        return uq;

        
    }

  /**
   * Writes the parameters, iterator state, current row key and execution
   * flags of a row set (or of a previously captured state holder) into
   * the given XML element.
   * Returns the current row of the row set, if it was read from the row set.
   */
  ViewRowImpl doPassivateSettings(RowSetStateHolder itrState,
                                         ViewRowSetImpl vrs,
                                         XMLDocument doc,
                                         XMLElement current,
                                         boolean isStartElement) {
    IteratorStateHolder itrs = null;
    ViewRowImpl crImpl = null;

    // With neither a row set nor a state holder, nothing is written and null is returned.
    if (vrs == null && itrState == null)
      return crImpl;
    /** instantiate the iterstate holder */
    itrs = (itrState != null)? itrState: getIteratorState(vrs);
    if (vrs != null) {
      // Child elements are written in the fixed order exFK, exArgs, fk, args, then Key, because
      // activation reads iterNodes by position and consumes each name only when it comes next;
      // changing this order makes later nodes be skipped on activation.
      passivateParamArray(doc, current, "exFK",
                          vrs.mExecuteParamValues);
      passivateParamArray(doc, current, "exArgs",
                          (vrs.mExecuteUserParams != null) ? vrs.mExecuteUserParams.toArray(): null);
      if (vrs.hasParamsChanged())  {
        passivateParamArray(doc, current, "fk", vrs.mParamValues);
        /** save the where clause params */
        passivateParamArray(doc, current, "args", vrs.getWhereClauseParams());
      } else {
        // "da" is written only when the parameters are unchanged; activation treats its absence,
        // together with non-empty execute key params, as a sign that the parameters differ.
        current.setAttribute("da","1");
      }
    } else {
      passivateParamArray(doc, current, "exFK",
                          itrState.mExecuteKeyParams);
      passivateParamArray(doc, current, "exArgs",
                          itrState.mExecuteWhereParams);

      passivateParamArray(doc, current, "fk",
                          itrState.mKeyParams);
      passivateParamArray(doc, current, "args",
                          itrState.mWhereParams);
    }
    /* -------------------------------------------------
       check if iterstate was passivated previously
       ------------------------------------------------- */
    String keyValue = null;
    if (itrs != null) {
      /** save the iterstate info */
      current.setAttribute("It","1");

      /** save the row key if there is one */
      if (itrs.mCurrentRowKeyStr != null)
        keyValue  = itrs.mCurrentRowKeyStr;

      // In the holder, -1 marks an unset range size or start, so those values are not written.
      if (itrs.mRangeSize  > -1)
        current.setAttribute("Sz",
                             Integer.toString(itrs.mRangeSize));
      if (itrs.mRangeStart  > -1)
        current.setAttribute("St",
                             Integer.toString(itrs.mRangeStart));
      /*----------------------------------
        Passivate the current iter mode
        -----------------------------------*/
      if (itrs.mIterMode != 0) {
        current.setAttribute("im",
                             Integer.toString(itrs.mIterMode));
      }
    } else {
      /** check if the rowset has a default view */
      if (vrs != null && vrs.mDefaultView != null) {
        current.setAttribute("It","1");
        crImpl = (ViewRowImpl)vrs.getCurrentRow();
        if (crImpl != null) {
          Key k = crImpl.getKey();
          if (k != null ) {
            keyValue = k.toStringFormat(k.isNull());
          }
        }
        /*---------------------------------------------
         * save the range size and start of the rowset
         *---------------------------------------------*/
        int rSz = vrs.getRangeSize();
        // A range size of 1 is not written, so activation leaves the holder's own range size in
        // place.
        if (rSz != 1) {
          current.setAttribute("Sz",
                               Integer.toString(rSz));
        }
        int rStart = vrs.getRangeStart();

        if (rStart > -1)
          current.setAttribute("St",
                               Integer.toString(rStart));

        /*----------------------------------
          Passivate the current iter mode
          -----------------------------------*/
        int iterMode = vrs.getIterMode();
        // The iteration mode is written only when it differs from the view definition's mode.
        if (iterMode != mViewDef.getIterMode()) {
          current.setAttribute("im",
                               Integer.toString(iterMode));
        }
      }
    }
    if (keyValue != null) {
      // The key string becomes the CDATA text of a "Key" element; activation reads it back through
      // getFirstChild().getNodeValue().
      Node keyElem = doc.createElement("Key");
      Node child;
      child = doc.createCDATASection("Key");
      child.setNodeValue(keyValue);
      keyElem.appendChild(child);
      current.appendChild(keyElem);
    }

    /**  save the exec flag and fwd only property */
    if (itrState != null) {
      if (itrState.mForwardOnly)
        current.setAttribute("fo","1");
      // Only a view link mode other than 2 is written; on activation a missing "ac" leaves the
      // holder's mode unchanged.
      if (itrState.mViewLinkMode != 2)
        current.setAttribute("ac",
                             (new Byte(itrState.mViewLinkMode)).toString());
      if (itrState.mExecuted)
        current.setAttribute("Ex","1");
    } else {
      // This branch runs only when itrState is null, so the early return above guarantees vrs is
      // not null here.
      if (vrs.isForwardOnly())
        current.setAttribute("fo","1");
      if (vrs.getViewLinkMode() != 2)
        current.setAttribute("ac",
                             (new Byte(vrs.getViewLinkMode())).toString());
      RowSetStateHolder rsh =
        (itrs instanceof RowSetStateHolder)?(RowSetStateHolder)itrs:null;

      QueryCollection qc = vrs.getQueryCollection();

      // Without a stored iterator state, the row set counts as executed only when both the row set
      // and its query collection report executed.
      boolean execFlag = (itrs == null && vrs.isExecuted() &&
                          qc != null && qc.isExecuted());
      if ((rsh != null && rsh.mExecuted) || execFlag) {
          current.setAttribute("Ex","1");
      }
    }
    // A current row is returned only from the default-view branch; in every other case the result
    // is null.
    return crImpl;
   }



  /**
   * Restores the view object settings from the passivated XML nodes,
   * starting at the given node index, then activates the default row set,
   * any nested row sets and the internal state.
   */
  void doActivateSettings(XMLElement current,
                               NodeList iterNodes,
                               int ctr,
                               String midViewName) {

    // The cache is cleared and activation is prepared before any passivated setting is applied.
    clearCache();
    prepareForActivation(current);

    // The optional nodes Attrs, VC, Wh, Or, uq and vars are consumed in this fixed order; each one
    // advances ctr only when present.
    Node child = iterNodes.item(ctr);
    /*****************************
     * Set the optional key attributedefs
     ****************************/
    if (child != null && child.getNodeName() == "Attrs") {
      ctr++;
      NodeList nodes = child.getChildNodes();
      int size = nodes.getLength();
      int[] keys = new int[size];

      try {
        // The array is filled from the last node to the first; a non-numeric entry is rethrown as
        // JboException.
        while (size > 0) {
          size--;
          Node n = nodes.item(size);
          keys[size] = Integer.valueOf(n.getFirstChild().getNodeValue());
        }
        innerSetKeyAttributeDefs(keys);
      } catch (NumberFormatException nfe) {
        throw new JboException(nfe);
      }
      child = iterNodes.item(ctr);
    }

    /** check if we need to instantiate a view criteria now */
    if (child != null && child.getNodeName() == "VC") {
      ctr++;
      ViewCriteria vCrit = createViewCriteria();
      for (Node n = child.getFirstChild();
           n != null;
           n = n.getNextSibling()) {
        /** create the vc row */
        ViewCriteriaRow vcRow = vCrit.createViewCriteriaRow();
        // Only a "uc" value of 1 turns on upper-cased columns.
        vcRow.setUpperColumns(Integer.valueOf(((XMLElement)n).getAttribute("uc")).intValue() == 1);
        vcRow.setConjunction(Integer.valueOf(((XMLElement)n).getAttribute("cj")));

        for (Node attrs = n.getFirstChild();
             attrs  != null;
             attrs= attrs.getNextSibling()) {
          // "i" holds the attribute index within the criteria row, and the element text holds its
          // value.
          vcRow.setAttribute(Integer.valueOf(((XMLElement)attrs).getAttribute("i")).intValue(),
                             attrs.getFirstChild().getNodeValue());
        }
        vCrit.addElement(vcRow);
      }
      applyViewCriteria(vCrit);
      child = iterNodes.item(ctr);
    }

    /*------------------------------------
     * process the wc clause
     * -----------------------------------*/
    if (child != null && child.getNodeName() == "Wh") {
          ctr++;
          setWhereClause(child.getFirstChild().getNodeValue());
          child = iterNodes.item(ctr);
    }
    /*-------------------------------
     * set the order by criteria if one exists
     * -------------------------------*/
    if (child != null && child.getNodeName() == "Or") {
      ctr++;
      setOrderByClause(child.getFirstChild().getNodeValue());
      child = iterNodes.item(ctr);
    }
    /*-------------------------------
     * activate the complete query if one exists
     * -------------------------------*/
    if (child != null && child.getNodeName() == "uq") {
      ctr++;
      setQuery(child.getFirstChild().getNodeValue());
      child = iterNodes.item(ctr);
    }

    /*-------------------------------
     * activate any saved variables
     * -------------------------------*/
    if (child != null && child.getNodeName() == "vars") {
      ctr++;
      ensureVariableManager().activatePassivatedVariables(child.getFirstChild().getNodeValue());
      child = iterNodes.item(ctr);
    }


    /*--------------------------------
     * max fetch size
     * --------------------------------*/
    String attr = current.getAttribute("ms");
    if (attr != null && attr.length() > 0)
      setMaxFetchSize(Integer.valueOf(attr));

    /* --------------------------------
     * set the fwdOnly only property
     * --------------------------------*/
    attr = current.getAttribute("fo");
    if (attr.length() > 0) {
      this.setForwardOnly("1".equals(attr));
    }

    // A malformed number in sig, fm or fs surfaces as JboException; Boolean.valueOf never throws
    // and maps anything other than "true" to false.
    try {
          /*------------------------------------------------
         * Signature
         * ------------------------------------------------*/
      attr = current.getAttribute("sig");
      if (attr.length() > 0)
        this.mSignature = Long.valueOf(attr).longValue();
      /*--------------------------------------------
       * view link accessor retained property
       * -------------------------------------------*/
      attr = current.getAttribute("acr");
      if (attr.length() > 0) {
        setViewLinkAccessorRetained(Boolean.valueOf(attr).
                                   booleanValue());
      }
      /*--------------------------------------------
       * fetchMode
       * -------------------------------------------*/
      attr = current.getAttribute("fm");
      if (attr.length() > 0) {
        this.mFetchMode = Byte.valueOf(attr).byteValue();
      }

      /*--------------------------------------------
       * fetchSize
       * -------------------------------------------*/
      attr = current.getAttribute("fs");
      if (attr.length() > 0) {
        this.mFetchSize = Short.valueOf(attr).shortValue();
      }

      /*--------------------------------------------
       * ManageRowsByKey
       * -------------------------------------------*/
      attr = current.getAttribute("mk");
      if (attr.length() > 0) {
        this.mManageRowsByKey = Boolean.valueOf(attr).booleanValue();
      }
    } catch (NumberFormatException nfe) {
      throw new JboException(nfe);
    }

    /** read the standard properties into default row set */
    RowSetStateHolder itrState = new RowSetStateHolder(getDefaultRowSet());

    /* get the variable manager */
    VariableValueManager vmgr = ensureVariableManager();

    /** now call the doActivateSettings method to read in the details */
    ctr = ViewObjectImpl.doActivateSettings(itrState,
                                            current,
                                            iterNodes,
                                            child,
                                            ctr,
                                            midViewName,
                                            vmgr);
    // The static overload returns the index of the next unread node, and child is re-read at that
    // index.
    if (ctr > 0) {
      child = iterNodes.item(ctr);
    }
    /*---------------------------------------
     * Now check if we got any other nodes here
     * and process any nested rowsets here.
     * ---------------------------------------*/
    while (child != null && child.getNodeName() == "RS") {
      // Each RS node is one entry in iterNodes. An existing row set of that name is reused,
      // otherwise one is created.
      String rsName = ((XMLElement)child).getAttribute("Name");
      /** check if we already have this rowset created */

      ViewRowSetImpl vrowSet = (ViewRowSetImpl)findRowSet(rsName);
      /** if not found create a new rowset */
      if (vrowSet == null) {
        vrowSet = (ViewRowSetImpl)createRowSet(rsName);
      }
      /** now get all the nodes under the rowset and activate the rowset
          properties here */
      NodeList rChLs = child.getChildNodes();
      Node anode = rChLs.item(0);
      RowSetStateHolder itm = new RowSetStateHolder(vrowSet);
      // A nested row set's settings come from its own child nodes starting at index 0, with no
      // master view name.
      ViewObjectImpl.doActivateSettings(itm,
                                        current,
                                        rChLs,
                                        anode,
                                        0,null,vmgr);
      /* find the next rowset item */
      ctr++;
      child = iterNodes.item(ctr);
    }
    /*----------------------------------------
     * Activate any internal entity states
     * ---------------------------------------*/
    if (child != null && child.getNodeName() == "cud") {
      // activateState is always called, with null when there is no "cud" node.
      activateState((Element)child);
    } else
      activateState(null);

  }


  /**
   * A common utility function to read and construct an array of params.
   * Named params are added to the variable manager when it does not
   * know them yet.
   */

  static Object[] activateParams(XMLElement exCount, VariableValueManager mgr) {
    // "ct" gives the number of parameters, and children are read by position from 0 to ct-1. For
    // example, ct="2" with the first child n="p1" yields ret[0] = {"p1", value}.
    int count = (new Integer(exCount.getAttribute("ct"))).intValue();
    Object[] ret = new Object[count];

    NodeList exChildren = exCount.getChildNodes();
    String argTypeS    = "";

    for (int i = 0; i < count; i++) {
      XMLElement exFK = (XMLElement)exChildren.item(i);
      Node child    = exFK.getFirstChild();
      String argName = exFK.getAttribute("n");
      argTypeS = exFK.getAttribute("t");

      // A parameter with no "t" attribute is read as a String.
      if (argTypeS.length() == 0) {
        argTypeS = "java.lang.String";
      }

      if (argName != null && argName.length() > 0) {
        Object[] namedVObj = new Object[2];
        namedVObj[0]  = argName;
        if (child != null) {
          namedVObj[1]  = AttributeDefImpl.getXMLContentValue(argTypeS, exFK,true);
        }
        // The marker "%null%" restores a null value for a named parameter.
        if ("%null%".equals(namedVObj[1]))
          namedVObj[1] = null;
        ret[i]  = namedVObj; // named values are stored in Object[] pairs
        /* ------------------------------------
         * Add the named param to the variable
         * manager if it is not known yet.
         * --------------------------------------*/
        if (mgr != null) {
          Variable svar = mgr.lookupVariable((String)(((Object[])ret[i])[0]));
          // An unknown named parameter becomes a "where" variable whose default is the passivated
          // value. A variable that is already known keeps its own settings.
          if (svar == null) {
            svar = mgr.addVariable((String)(((Object[])ret[i])[0]));
            svar.setVariableKind("where");
            svar.setExtendedData(null);
            svar.setDefaultValue(((Object[])ret[i])[1]);
          }
        }
      } else {
        if (child != null) {
          ret[i] = AttributeDefImpl.getXMLContentValue(argTypeS,exFK, true);
        } else {
          // An unnamed parameter with no content becomes an empty string.
          ret[i] = "";
          if ("%null%".equals(ret[i]))
            ret[i] = null;
        }
      }
    }
    return ret;
  }

  /**
   * Reads the passivated row set settings into the state holder and
   * returns the index of the next unread node.
   */

  static int doActivateSettings(RowSetStateHolder itrState,
                           XMLElement current,
                           NodeList iterNodes,
                           Node child,
                           int ctr,
                           String midViewName,
                           VariableValueManager uiVarMgr) {

     /*--------------------------------------------
       * set the fwdOnly only property
       * -------------------------------------------*/
    String attr = current.getAttribute("fo");
    // The "fo", "ac" and "Ex" attributes are read from the element itself, not from child nodes.
    if (attr.length() > 0) {
      itrState.mForwardOnly = "1".equals(attr);
    }
    /*--------------------------------------------
     * Reset VL mode
     * -------------------------------------------*/

    attr = current.getAttribute("ac");
    if (attr.length() > 0) {
      itrState.mViewLinkMode = Byte.valueOf(attr).byteValue();
    }
    /*--------------------------------------------
     * Finally if you find an execute flag set it up
     * -------------------------------------------*/
    attr = current.getAttribute("Ex");
    if (attr.length() > 0) {
      itrState.mExecuted = true;
    }

    /** check if we found the exFK node */
    if (child != null && child.getNodeName() == "exFK") {
      ctr++;
      itrState.mExecuteKeyParams = ViewObjectImpl.activateParams((XMLElement)child,uiVarMgr);
      child = iterNodes.item(ctr);
    }
    /*------------------------------------------------
     * Check if we found the exArgs node
     *------------------------------------------------*/
    if (child != null && child.getNodeName() == "exArgs") {
      ctr++;
      itrState.mExecuteWhereParams = ViewObjectImpl.activateParams((XMLElement)child,uiVarMgr);
      child = iterNodes.item(ctr);
    }
    /** check if we have a fk node */
    if (child != null && child.getNodeName() == "fk") {
      ctr++;
      itrState.mKeyParams = ViewObjectImpl.activateParams((XMLElement)child,uiVarMgr);
      itrState.mDiffParams = true;
      child = iterNodes.item(ctr);
    } else if (current.getAttribute("da").length() == 0  &&
               itrState.mExecuteKeyParams != null &&
               itrState.mExecuteKeyParams.length > 0 ) {
      // Without an "fk" node, parameters still count as changed when "da" is absent and execute
      // key params exist, mirroring the passivation side.
      itrState.mDiffParams = true;
    }

    if (child != null && child.getNodeName() == "args") {
      ctr++;
      itrState.mWhereParams = ViewObjectImpl.activateParams((XMLElement)child,uiVarMgr);
      child = iterNodes.item(ctr);
      itrState.mDiffParams = true;
    }  else if (current.getAttribute("da").length() == 0 &&
                itrState.mExecuteKeyParams != null &&
                (itrState.mExecuteKeyParams.length > 0)
               ) {
      itrState.mDiffParams = true;
    }
    /** check if the iterator state was passivated */
    if (current.getAttribute("It").length() > 0) {
      String kVal = null;
      Object key  = null;
      Object keyFormatter = null;

      /*---------------------------------
        Activate the current row key
        ---------------------------------*/
      if (child != null && child.getNodeName() == "Key") {
        ctr++; kVal = child.getFirstChild().getNodeValue();
        itrState.mCurrentRowKeyStr = kVal;
        child = iterNodes.item(ctr);
      }

      /*----------------------------
        Activate the rangeSize if it exists
        ---------------------------*/
      attr = current.getAttribute("Sz");
      if (attr.length() > 0) {
        itrState.mRangeSize = new Integer(attr);
      }

      /*----------------------------
        Activate the range start
        ---------------------------*/
      attr = current.getAttribute("St");
      if (attr.length() > 0) {
        itrState.mRangeStart = new Integer(attr);
      }

      /*----------------------------------
        Activate the current iter mode
        -----------------------------------*/
      attr = current.getAttribute("im");
      if (attr.length() > 0) {
        itrState.mIterMode = Integer.valueOf(attr);
      }
      /*--------------------------------------
        set the associated master view name
        -------------------------------------*/

      itrState.mMasterViewName = midViewName;
    }

    // The row set receives the collected state only after every field has been read.
    if (itrState.mRowSet != null)
      itrState.activateRowSet(itrState.mRowSet);
    // Returns the index of the first node this method did not consume.
    return ctr;
  }


  protected void resetSession() {
  }

  /*-------------------------------------------------------------------
   * the passivationEnabled prop is used to enable/disable passivation of
   * a view object on a case by case basis.
   * ------------------------------------------------------------------*/
  public void setPassivationEnabled(boolean isStorage) {
    bPassivate = isStorage;
  }

  public boolean isPassivationEnabled() {
    return bPassivate;
  }

  Key getKeyFromEntityKey(String keyName, Key eKey) {

    if (eKey == null)
      return null;
    // Each view key attribute takes the entity key value whose primary key attribute it
    // references, matched by identity. Key attributes that reference no primary key attribute stay
    // null. For example, if view key A references the second primary key attribute, slot 0 gets
    // eKey.getAttribute(1).
    AttributeDef[] attrs = getKeyAttributeDefs();
    int keySize = attrs.length;
    Object[] safeArgs      = new Object[keySize];
    /*-----------------------------------------
     * Each key attribute takes the value of the entity primary key
     * attribute that it references.
     *----------------------------------------*/
    AttributeDefImpl[] primaryKeys =
      EntityDefImpl.findDefObject(keyName).getPrimaryKeys();
    int pKeyCnt = primaryKeys.length;

    for (int i=0; i<keySize; i++){
      safeArgs[i] = null;
      ViewAttributeDefImpl viewAttributeDef =
        (ViewAttributeDefImpl)attrs[i];

      for (int j=0; j<pKeyCnt; j++){
        if (viewAttributeDef.getReferenceAttribute() ==
            primaryKeys[j]){
          safeArgs[i] = eKey.getAttribute(j);
        }
      }
    }
    return new Key(safeArgs);
  }

  boolean hasSingleUpdateParticipant() {
    // The result is true for null, empty or single references. The loop stops once two insert
    // participants are counted.
    boolean ret = true;
    EntityReference[] refs = mViewDef.getEntityReferences();

    if (refs != null && refs.length > 1) {
      int cnt = 0;
      for (int i=0; i < refs.length && cnt < 2; i++) {
        if (refs[i].isInsertParticipant()) cnt++;
      }
      ret = cnt < 2;
    }
    return ret;
  }


  /*--------------------------------
   * Filter the default rowset with a row qualifier
   * ---------------------------------*/
  public Row[] getFilteredRows(RowQualifier filterQualifier) {
    return getDefaultRowSet().getFilteredRows(filterQualifier);
  }
  public Row[] getFilteredRowsInRange(RowQualifier filterQualifier) {
    return getDefaultRowSet().getFilteredRowsInRange(filterQualifier);
  }

  /*--------------------------------
   * Use a dynamic filter expressed as an attribute-value pair
   * ---------------------------------*/
  public Row[] getFilteredRows(String attrName, Object value) {
    return getDefaultRowSet().getFilteredRows(attrName,value);
  }
  public Row[] getFilteredRowsInRange(String attrName, Object value) {
    return getDefaultRowSet().getFilteredRowsInRange(attrName,value);
  }


  private Object[] getDefaultKeyValues(RowSetImpl rSet) {
    AttributeDefImpl[] keys = (AttributeDefImpl[])getKeyAttributeDefs();
    Object[] defKeys = null;

    // A temporary row is created only to read the key values a new row gets, and is removed again
    // at once.
    try {
      Row row = rSet.createRow();
      defKeys = row.getKey().getKeyValues();
      row.remove();
    } catch (TooManyObjectsException tmoe) {
      Diagnostic.println("ViewObject.updateRowSetFromXML - temp. row create failed!");
    }
    // If row creation failed, an array of nulls sized to the key attributes is used instead.
    if (defKeys == null) {
      defKeys = new Object[keys.length];
    }
    return defKeys;

  }

  private boolean readKeyAttributes(XmlDocumentReader xdr,
                                    Element rowXML,
                                    AttributeDefImpl[] keys,
                                    Object[] newKey) {

    boolean isNewKey = false;

    for (int idx = 0; idx < keys.length; idx++) {

      Object key = null;
      Object newOldVal = null;

      // With a reader, the first occurrence of a key element is the old value and a second
      // occurrence the new one. The key counts as new only when both are non-null and differ, and
      // then the second value is used.
      if (xdr != null) {
        Element current = xdr.getChildElement(rowXML,
                                              keys[idx].getXMLElementTag(), 0);

        if (current != null) {
          newOldVal = keys[idx].getXMLContentValue(current, false);
        }

        // now check if we have a second value for the key as well
        current = xdr.getChildElement(rowXML, keys[idx].getXMLElementTag(), 1);

        if (current != null) {

          Object nval = keys[idx].getXMLContentValue(current, false);

          if ((nval != null) &&
              (newOldVal != null) &&
              !newOldVal.equals(nval)) {
            isNewKey = true;

            // we use the second value
            newOldVal = nval;
          }
        }

        // In this branch a missing element stores null in the slot.
        newKey[idx] = newOldVal;
      } else {
        // Without a reader, any "-Old" element marks the key as new, and its old value is stored.
        // When neither element exists, the slot is left as it was.
        NodeList nl = ((XMLElement)rowXML)
          .getChildrenByTagName(keys[idx].getXMLElementTag() + "-Old");

        if (nl.getLength() == 0) {
          nl = ((XMLElement)rowXML)
            .getChildrenByTagName(keys[idx]
                                  .getXMLElementTag());

          if (nl.getLength() > 0) {
            key = keys[idx].getXMLContentValue((Element)nl.item(0), false);
            newKey[idx] = key;
          }
        } else {
          key = keys[idx].getXMLContentValue((Element)nl.item(0), false);

          isNewKey = true;
          newKey[idx] = key;
        }
      }
    }

    return isNewKey;
  }

  StructureDef getSubclassDef(ViewDefImpl defToUse) {
    // A null definition means this view object itself. Otherwise one subclass definition is
    // created per definition and cached in a lazily created map.
    if (defToUse == null)
      return this;

    if (mSubclassDefs == null) {
      mSubclassDefs = new HashMap(4);
    }

    StructureDef next = (StructureDef)mSubclassDefs.get(defToUse);

    if (next == null) {
      next = new ViewObjectSubclassDef(this,defToUse);
      mSubclassDefs.put(defToUse,next);
    }

    return next;
  }


  protected void bindParametersForCollection(QueryCollection qc,
                                             Object params[],
                                             PreparedStatement st) throws
    SQLException {

    if (Diagnostic.isOn() && (qc != null) && (qc.getViewObjectImpl() != null)) {
      Diagnostic.println("Bind params for ViewObject: " +
                         qc.getViewObjectImpl().getName());

      if (!qc.getRowSetImpl().isDefaultRS()) {
        Diagnostic.println("For RowSet : " + qc.getRowSetImpl().getName());
      }
    }

    getSQLBuilder().bindParametersForStmt(getBindingStyle(), params, st);

    // Range paging parameters are bound after the regular ones at 1-based JDBC positions. With 3
    // params paging starts at index 4, and with none it starts at 1.
    if (qc != null && qc.isRangePaging()) {
      int paramStart = (params != null) ? params.length + 1 : 1;
      qc.getViewObjectImpl().bindRangePagingParams(st,
        paramStart,
        qc.mPageStart,
        qc.mPageSize);
    }
  }

  static Class loadClass(String className){
    try{
      return Class.forName(className);
    } catch (ClassNotFoundException e){
      // A missing class is rethrown as an unchecked NoClassDefFoundError.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // Get the row match bind values. Positional binds (names starting with a digit)
  // are read from the row filter's param values; named binds from the variable manager.
  public Object getRowMatchBindValue(Row r,String attrName) {
    char firstLetter = attrName.charAt(0);
    ViewRowImpl vr = (ViewRowImpl)r;
    QueryCollection qc = vr.getQueryCollection();

    if (firstLetter >= '0' && firstLetter <='9') {
      // For example, "2" reads element 1 of the row filter's parameter values.
      int ordinal = (new Integer(attrName)).intValue() - 1; // positional parameter binds start with index 1
      return qc.getRowFilter().getParamValues()[ordinal];
    } else {
      return qc.getRowSetImpl().ensureVariableManager().getVariableValue(attrName);
    }
  }
}
