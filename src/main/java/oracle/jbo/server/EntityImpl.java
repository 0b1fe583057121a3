/*
 * Represents one database row of an entity definition within a transaction. Current values,
 * originals since the last post and originals since transaction start are kept in sparse arrays,
 * with a bit set of changed attributes. The row moves through post states INITIALIZED(-1), NEW(0),
 * CLEAN(1), DIRTY(2), DELETED(3) and DEAD(4). Attribute writes pass privilege, updatability and
 * type checks, then setAttributeValueInternal records originals, dirties the row, relinks its
 * container when a foreign key changes and re-keys the entity cache. Containers are a parent row
 * or the transaction and act as validation and post managers, which validate, postChanges,
 * afterPost, afterCommit and afterRollback walk as a tree. Rows also passivate to and activate
 * from XML and can post through batched DML queued on the entity cache.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.List;

import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Vector;

import oracle.jbo.AttrSetValException;
import oracle.jbo.AttrValException;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.BatchDMLException;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DMLException;
import oracle.jbo.DeadEntityAccessException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.InvalidOwnerException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.ReadOnlyAttrException;
import oracle.jbo.RemoveWithDetailsException;
import oracle.jbo.Row;
import oracle.jbo.RowAlreadyDeletedException;
import oracle.jbo.RowCreateException;
import oracle.jbo.RowInconsistentException;
import oracle.jbo.RowIterator;
import oracle.jbo.RowSet;
import oracle.jbo.RowValException;
import oracle.jbo.StructureDef;
import oracle.jbo.TooManyObjectsException;
import oracle.jbo.UpdateAttrPrivilegeException;
import oracle.jbo.ValidationException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.domain.BlobDomainInterface;
import oracle.jbo.domain.DataCreationException;
import oracle.jbo.domain.DomainAttributeDef;
import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.DomainOwnerInterface;
import oracle.jbo.domain.LobInterface;
import oracle.jbo.server.util.PropertyChangeEvent;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EntityImpl extends RowImpl
  implements DomainOwnerInterface,
             Entity
{
  /**
   * Codes for the DML kind, passed to prepareForDML, doDML, prepareForBatchDML and the SQL
   * builder's build and bind methods; prepareForBatch starts from DML_DELETE and switches to
   * insert or update only for NEW and DIRTY rows.
   */
  protected final static int DML_INSERT = 1;
  protected final static int DML_UPDATE = 2;
  protected final static int DML_DELETE = 3;

  /**
   * Interned so attribute column names can be matched against it with ==, as
   * addInitializedEntityToCache, setNewRowState and the XML read and write code do.
   */
  protected final static String ORACLE_ROWID_COLUMN = "ROWID".intern();

  protected final static int MAXATTRCONST = 0;
  
  /**
   * Values of mValidated. IS_VALID means nothing is pending; BEING_VALIDATED lasts only while
   * validate() runs and makes nested validate calls return at once; IS_INVALID means the row has
   * been put in its container's validation list or failed its last validation.
   */
  static final byte IS_VALID = 0;
  static final byte BEING_VALIDATED = 1;
  static final byte IS_INVALID = 2;
  
  /**
   * Bits of mInListenerList recording whether this row is already registered with its container as
   * a post listener and with the transaction as a transaction listener, so registration and
   * removal each happen once and the no-check add methods can be used.
   */
  static final byte IN_POST_LISTENER_LIST = 1;
  static final byte IN_TRANS_LISTENER_LIST = 2;

  // # of times to try make up a unique rowid attribute before giving up
  static final int MAX_ROWID_GEN_TRIES = 100;


  /**
   * Bits of mInCache, set and cleared by the entity cache through setInRowList and
   * setInModifiedList; isInCache reports true while either bit is set.
   */
  private int IN_CACHE_ROW_LIST = 1;
  private int IN_CACHE_MODIFIED_LIST = 2;

  /**
   * Resolved lazily by getContainer and kept; afterCommit, afterRollback and a refresh back to
   * CLEAN reset it to null so the next lookup recomputes it from the associations.
   */
  private Object       mContainer = null;               // EntityImpl if contained in other EntityImpl else Transaction Manager
  /**
   * Children that must pass validation before this row counts as valid; validateChildren removes
   * each one as soon as it validates, so a non-empty list means pending work.
   */
  private ArrayList    mValidationListeners = null;     // EntityImpl list
  /**
   * Child rows and other listeners posted after this row by postChanges; afterCommit empties it as
   * each child unregisters itself.
   */
  private ArrayList    mTransactionListeners = null;    // TransactionPostListener list
  /**
   * Set through setTransPostHandle; postChanges and doDMLWithLOBs attach it to DML exceptions so a
   * failure can be traced to this row. It stays -1 until a handle is assigned.
   */
  private int          mTransPostHdl = -1;              // TransactionPostManager's handle

  /**
   * Cleared whenever this row joins a validation or post listener list, and after a failed post
   * when a rollback savepoint exists; resurrect acts only while it is false.
   */
  private boolean     mPostedToDB;

  /**
   * Current values. A slot never read or set is unpopulated, which differs from populated with
   * null: getAttributeInternal fetches the row for unpopulated slots of attribute kinds 0 and 1.
   */
  SparseArrayInterface     mData;                // data values ; could have holes
  /**
   * Set by the first afterPost of a transaction to that post's originals, so it holds values as
   * they were at transaction start; refresh mode 10 and isAttributeChangedInTransaction read it,
   * and commit and rollback clear it.
   */
  SparseArray          mTransOrigData;         // save original values during a transaction
  /**
   * For each attribute changed since the last post, its value before the first such change;
   * setAttributeValueInternal writes a slot only while it is still unpopulated.
   */
  SparseArray          mOrigData;              // original values
  /**
   * Keeps the pre-post originals from afterPost until donePostingAll drops them or
   * handlePostChangesError puts them back.
   */
  SparseArray          mTempOrigData = null;   // The error original values

  /**
   * Indexed like mData; afterPost moves it to mErrChanged and starts a fresh one.
   */
  private BitSet          mChanged;               // attribute bit-vector set when attribute is directly changed
  /**
   * Kept equal to the number of set bits by setAttributeChanged, which raises an internal
   * JboException rather than let it go negative.
   */
  private int             mChangedCount = 0;      // # of BitSet values set (ie # of attributes changed).

  /**
   * One slot per dynamic attribute. Dynamic attribute indexes follow the definition's own
   * attributes, so an index minus the definition's attribute count gives the slot.
   */
  private Object[]       mDynAttrData = null;   // data for Dynamic Attributes
  /**
   * Changed bits saved by afterPost; handlePostChangesError marks these attributes changed again
   * when a later step of the post fails.
   */
  private BitSet         mErrChanged;      // The error changed
  /**
   * Post state recorded by afterPost before it moves the state on; handlePostChangesError restores
   * it when it is not CLEAN(1) and then resets it to 1.
   */
  private byte           mErrState = 1;    // error state  
  /**
   * Post state, saying what the next post must do. Values map to names in getStateAsString: -1
   * INITIALIZED, 0 NEW, 1 CLEAN, 2 DIRTY, 3 DELETED, 4 DEAD.
   */
  private byte mState = 1;                 // post state
  /**
   * State relative to the start of the transaction. A NEW row that has been posted has post state
   * CLEAN but keeps effective state NEW until afterCommit, because setState(1) leaves this field
   * alone.
   */
  private byte mEffectiveState = 1;        // effective entity state
  private byte mValidated = IS_VALID;      // IS_xxx const values
  private byte mInListenerList = 0;        // IN_xxx_LIST bit vector
  /**
   * Set to 1 when a key attribute is marked changed and cleared when the row becomes CLEAN;
   * isPKChanged still compares keys, so a key changed and changed back reports false.
   */
  private byte mPKChanged = 0;             // A primary key attribute is changed
  private byte           mInCache = 0;     // IN_xxx_LIST bit vector value for Entity Cache

  /**
   * Set by setLocked; lock() returns at once while true, and commit and rollback clear it.
   */
  private boolean        mLocked = false;        // Is DB row locked


  /**
   * Values of mInitState. IN_CREATE marks a create in progress, during which setState(0) does not
   * call setStateToNew; CASCADE_UPDATE_PK makes postChanges post a DIRTY row as an insert of a
   * copy followed by a delete of the old row.
   */
  private byte DEFAULT  = 0;                  // default initialization state
  private byte IN_CREATE = 1;                 // in create() - protects recursive create() call
  private byte CREATED  = 2;                  // create() called
  private byte CASCADE_UPDATE_PK = 3;         // initialized using CASCADE_UPDATE_PK
  
  private byte           mInitState = DEFAULT;
  /**
   * Assigned by init; getDBTransactionImpl casts it, so the SQL builder, bundled-exception and
   * savepoint calls need it to be a DBTransactionImpl.
   */
  private DBTransaction mDBTransaction;
  /**
   * Looked up by definition on first use in getEntityCache and kept; postChanges, prepareForBatch,
   * prepareForBatchDML and doRefreshAfterBatch read the field directly, so it must already be
   * resolved when they run.
   */
  private EntityCache  mEntityCache = null;

  /**
   * Set by init; its mAttrAccessors list fixes the attribute indexes used by mData, mOrigData and
   * mChanged.
   */
  EntityDefImpl      mEbi;                   // Entity Binary Interface  

  /**
   * Element attribute carrying mEffectiveState on passivated rows; readAttrsFromXML parses it back
   * with Byte.valueOf.
   */
  static final String XML_POSTSTATE_TAG = "PS";
  /**
   * Marker set to 1 on an attribute element whose value is the rejected value held in a deferred
   * exception; on read such values go through setAttribute again so the error is deferred anew.
   */
  static final String XML_EXCEPTION_TAG = "ex";
  /**
   * Selectors for getAttribute(int, byte): CURRENT_VERSION returns the current value, any other
   * byte the posted value from getPostedAttribute.
   */
  final static byte CURRENT_VERSION = 0;
  final static byte ORIGINAL_VERSION = 1;
  /**
   * Row-element attributes set to Y when the change indicator or a key attribute is written as
   * changed; an absent or empty CI value makes readAttrsFromXML store the indicator without change
   * tracking.
   */
  public static String XML_CI_CHANGED = "CI";
  public static String XML_PK_CHANGED = "PK";
  public static String XML_PK_CHANGED_YES = "Y";

  /**
   * Leaves all storage null; init must run before any attribute or state method is called.
   */
  public EntityImpl       ()
  {
  }

  /*
   ************************************************************************
   ** init(transaction, entDef)
   ** Common initialization code
   ** @param transaction the transaction
   ** @param entDef the Entity Binary Interface instance
   ************************************************************************
  */

  void init(DBTransaction transaction, EntityDefImpl entDef)
  {
    // Order matters: mDBTransaction and mEbi are set first because initDynamicAttrArray reaches
    // the entity cache through both. refresh calls init again to wipe a NEW row back to its
    // defaults.
    mDBTransaction = transaction;
    mEbi = entDef;

    int attrCount = mEbi.mAttrAccessors.size();

    // Current values come from the overridable initData, while originals always use SparseArray.
    mData = initData(attrCount);    
    mTransOrigData = null;

    mOrigData = new SparseArray(attrCount);
    mTempOrigData = null;

    mChanged = new BitSet(attrCount);   
    mChangedCount = 0;
    initDynamicAttrArray();
  }
  
  /*
  * Initializes the Data structure for this Entity.
  * Subclasses can override this method to initialize custom Storage formats.
  */
  protected SparseArrayInterface initData(int size)
  {
    // Default storage sized to the definition's attribute accessor count, with every slot
    // unpopulated.
    return new SparseArray(size);
  }
  
  void initDynamicAttrArray()
  {
    // With no dynamic attributes the array stays null; the dynamic getter then returns null and
    // the setter does nothing.
    int count = getDynamicAttributeCount();
    if (count > 0)
      mDynAttrData = new Object[count];
  }

  /*
   **********************************************************************************
    * Entity Lifecycle Methods
   **********************************************************************************
   */

  /*
   ************************************************************************
   ** create(map)
   ** A map of attribute values to set.
   **
   ************************************************************************
  */

  protected void create(AttributeList map)
  {
    // internalCreate links containers and listeners first; a row still INITIALIZED afterwards is
    // cached only if enough key values are known.
    internalCreate(map);

    if (mState == -1)
      addInitializedEntityToCache();
    
    mInitState = CREATED;
  }
  
  /**
   * A second call after success returns at once. IN_CREATE during create keeps setState(0) from
   * calling setStateToNew before the row is complete.
   */
  void callCreate(AttributeList map)
  {
    if (mInitState == CREATED)
      return;
      
    mInitState = IN_CREATE;
    
    try 
    {
      create(map);
      
      mInitState = CREATED;

      // If the primary key changed to a non-null value within create, the
      // entity is not in the cache. Add it to the cache again.
      Key key = getKey();
      // When create set a non-null key but the row is not in the cache, it is added now and
      // listeners are told about every key attribute, passing the current key values as the old
      // ones.
      if (key != null && !key.isNull() && !isInCache() && 
          mPKChanged != 0) 
      {
        getEntityCache().add(this);
        AttributeDefImpl attrs[] = mEbi.getPrimaryKeys();
        int[] indices = new int[attrs.length];
        Object[] oldValues = new Object[attrs.length];
        for (int i = 0; i < attrs.length; i++)
        {
          indices[i] = attrs[i].getIndex();
          oldValues[i] = getAttributeValue(attrs[i]);
        }
        notifyAttributesChanged(indices, oldValues);
      }
    }
    finally {
      // If create threw, mInitState is still IN_CREATE and goes back to DEFAULT so a later
      // callCreate can run again.
      if (mInitState < CREATED)
        mInitState = DEFAULT;   
    }
  }

  /**
   * For each association where this row has a container, foreign key values in map are copied in
   * as changed, and the parent is found through the association. A missing parent is taken from
   * map itself when map is a row of the parent's definition, or from map's attribute named
   * association name, dot, other end name; with neither, InvalidOwnerException 25030 is thrown.
   */
  private void internalCreate(AttributeList map)
  {
    // Needs protection from multiple call
    if (mInitState == CREATED)  return;

    AssociationDefImpl accessors[] = getEntityDef().getAssociationDefImpls();
    if (accessors != null)
    {
      for (int i = 0; i < accessors.length; i++)
      {
        /* Assigns default ownership */
        if (accessors[i].hasContainer())
        {
          if (map != null)
          {
            // a1 and a2 pair up by position: a1[j] on this end takes the value map holds under
            // a1[j]'s name, or else under the other end's a2[j] name.
            AttributeDefImpl[] a1,a2;
            a1 = accessors[i].getAttributeDefImpls();
            a2 = accessors[i].getOtherAttributeDefImpls();
            for (int j = 0; j < a1.length; j++)
            {
              AttributeDefImpl a = a1[j];
              if (map.getAttributeIndexOf(a.mName) > -1)
              {
                populateAttributeAsChanged(a.mIndex, a.convertToJava(map.getAttribute(a.mName)));
              }
              else if (map.getAttributeIndexOf(a2[j].mName) > -1)
              {
                populateAttributeAsChanged(a.mIndex, a.convertToJava(map.getAttribute(a2[j].mName)));
              }
            }
          }
          EntityImpl v = (EntityImpl)accessors[i].getContainer(this);
          if (v == null)
          {
            // Container rules in order of precedence
            // 1st: the input map itself if it is an entity of the other end's type
            // 2nd: attribute value in map named AssociationName.OtherEndName
            //      of the other end's entity type.
            if (map instanceof EntityImpl)
            {
              if (((EntityImpl)map).getEntityDef() == accessors[i].getOtherAssociationEnd().getOwner())
              {
                v = (EntityImpl)map;              
              }
            }
            else if (map != null)
            {
              Object o = map.getAttribute(accessors[i].getAssociation().getName() + "." + accessors[i].getOtherEndName());
              if (o instanceof EntityImpl && ((EntityImpl)o).getEntityDef() == accessors[i].getOtherAssociationEnd().getOwner())
              {
                v = (EntityImpl)o;
              }
            }
            if (v == null)
            {
              throw new InvalidOwnerException(CSMessageBundle.class, "25030", getEntityDef().getName(),
                                                                    getPrimaryKey());
            }
          }
          // A row that already has a container moves to the new one with callLock true, so it
          // leaves the old parent's lists even while valid.
          if (mContainer != null)
          {
            adjustContainership((TransactionManager) mContainer, (TransactionManager) v, true);            
          }
          else
          {
            mContainer = (Object)v;
            lockTopLevelEntity();            
          }
          // A CLEAN parent is invalidated so it revalidates together with its new child.
          if (v.getPostState() == 1)
          {
            v.setInvalid();
          }
          // Only rows past INITIALIZED register: the parent with the transaction, this row in the
          // parent's validation list, and this row for posting.
          if (getPostState()  != -1)
          {
            /* Adds listeners */
            v.addToTransactionManager();
            v.addToValidationListeners(this);
            addToTransactionManager();
          }
        }
      }
    }
    // Unless is903Compatible() reports true, a row past INITIALIZED is invalidated here so it must
    // validate before it can post.
    if (!MetaObjectManager.getSingleton().is903Compatible() &&
        getPostState() != -1)
    {
      setInvalid();
    }
  }

  /**
   * On any failure the row leaves the validation, post and transaction managers so no list keeps a
   * half-built row; JboExceptions pass through and other exceptions are wrapped in
   * RowCreateException.
   */
  void initActivatedEntity(AttributeList map)
  {
    try
    {
      internalCreate(map);
      addInitializedEntityToCache();

    }
    catch (Exception e)
    {
      removeFromValidationManager();
      removeFromTransactionPostManager();
      removeFromTransactionManager();
      if (e instanceof JboException)
        throw (JboException)e;
    
      RowCreateException rce = new RowCreateException(true, 
        getEntityDef().getName(), e);
      throw rce;
    }
  }
  
  /*
  * Add the entity to entity cache if it has keys, or set the state to new
  * when new and modified rows are not the only ones tracked.
  */
  void addInitializedEntityToCache()
  {
    // When the transaction tracks all rows, an INITIALIZED row becomes NEW at once. Otherwise an
    // uncached row is added to the cache if at least one key attribute is known: set and non-null,
    // the ROWID column of a ROWID key, or the OID attribute. For a two-part key with one part set,
    // c is 1 and the row is cached.
    if (!mDBTransaction.isTrackNewAndModifiedRowsOnly() &&
        getPostState() == -1)
    {
      setState((byte) 0);
    }
    else if (!isInCache())
    {
      AttributeDefImpl attrs[] = mEbi.getPrimaryKeys();
      int c = 0;
      for (int i=0; i < attrs.length; i++)
      {
        if (mChanged.get(attrs[i].mIndex) && mData.get(attrs[i].mIndex) != null)
          c++;
        else if (mEbi.isRowIDPrimaryKey() && attrs[i].mColumnName == ORACLE_ROWID_COLUMN)
          c++;
        else if (mEbi.mOIDAttribute != null && attrs[i] == mEbi.mOIDAttribute)
          c++;
      }
      if (c > 0)
        getEntityCache().add(this);
    }
    // Marks creation done even on the NEW branch, where setState(0) ran while mInitState was not
    // yet CREATED and so skipped setStateToNew.
    mInitState = CREATED;
  }
  
  /*
  * Initializes the default values.  Also sets the default State of the
  * entity.
  */
  protected void initDefaults()
  {
    // The row starts INITIALIZED when the transaction tracks only new and modified rows, otherwise
    // NEW.
    setState(mDBTransaction.isTrackNewAndModifiedRowsOnly() ? 
                          (byte) -1
                        : (byte) 0);

    // Set default values
    ArrayList l = mEbi.mAttrAccessors;

    // Every attribute gets its default, but only those with a declared non-null mDefaultValue are
    // marked changed, so an attribute defaulting to null is not written as a change.
    for (int i = 0; i < l.size(); i++)
    {
      AttributeDefImpl a = (AttributeDefImpl)l.get(i);
      Object defVal = a.getDefaultValue();
      populateAttribute(i, defVal);
      if (a.mDefaultValue != null)
        setAttributeChanged(i, true);
    }    

    // Key generation: an OID-based key gets generated REF and OID values, a ROWID key a generated
    // unique ROWID; other keys are left for the caller to set.
    if (mEbi.isOIDInPrimaryKey())
    {
      initialRefAndOID();
    }
    else if (mEbi.isRowIDPrimaryKey())
    {
      // Generate initial value for ROWID column
      initialRowID();
    }

    initHistoryColumns();   
  }
  
  /**
   * Only history attributes with updateable flag 1 that the database does not fill on insert get
   * their context value now, marked changed so the insert writes it.
   */
  void initHistoryColumns()
  {
    if (!mEbi.hasHistory())
      return;
      
    AttributeDefImpl[] hdefs= mEbi.getHistoryAttributeDefImpls();
    for (int i=0; i < hdefs.length; i++)
    {
      AttributeDefImpl a = hdefs[i];
      if ((a.getUpdateableFlag() == 1) && (!a.isRetrievedOnInsert()))
      {
        Object defVal= getHistoryContextForAttribute(a);
        populateAttribute(a.getIndex(), defVal);
        setAttributeChanged(a.getIndex(), true);
      }
    }
  }

  /*
  ************************************************************************
  ** Hooking up accessors
  ************************************************************************
  */

    public Object getAttribute(String name)
    {
      // The name is resolved to an index by findAttrAndGetIndex and then follows the index path
      // with its exception wrapping.
      return getAttribute(findAttrAndGetIndex(name));
    }  

    /**
     * JboExceptions pass unchanged; an InvocationTargetException is unwrapped and a JboException
     * inside it rethrown; anything else becomes AttrValException 27019 with this row's key and the
     * cause as detail.
     */
    public Object getAttribute(int index)
    {
      AttributeDefImpl a = getAttributeDefImpl(index);
      try
      {
        return getAttrInvokeAccessor(index, a);
      }
      catch (JboException ex)
      {
        throw ex;
      }
      catch (Exception ex)
      {
        Throwable cause = ex;
        if (ex instanceof InvocationTargetException)
        {
          cause = ((InvocationTargetException)ex).getTargetException();
          if (cause instanceof JboException)
          {
            throw (JboException)cause;
          }
        }
        AttrValException axe = new AttrValException(121, CSMessageBundle.class, "27019", getEntityDef().getFullName(), a.getName());
        axe.setRowKey(121, getKey());
        axe.addToDetails(cause);
        throw axe;
      }
    }

    /**
     * Override point for subclasses; the default asks the attribute definition to resolve the
     * getter for this row.
     */
    protected Object getAttrInvokeAccessor(int index, AttributeDefImpl a) throws Exception
    {
      return a.resolveGet(this);
    }

    public void setAttribute(String name, Object value)
    {
      setAttribute(findAttrAndGetIndex(name), value);
    }
    
    // Defers ValidationExceptions, throws all others.
    private void processAttributeException(AttributeDef a, Object value, JboException je)
    {
      // Only ValidationExceptions are deferred on the row; any other JboException is thrown at
      // once even in bundled mode.
      if (je instanceof ValidationException)
        registerAttributeException(a, value, je);
      else
        throw je;
    }
    
    /**
     * Keeps one AttrValException per attribute name. A first error is stored as is when already an
     * AttrValException, else wrapped in AttrSetValException 27025; a later error is appended when
     * the stored one has peers, else both become peers of a new 27025. The row is then invalidated
     * so validate() reports the errors.
     */
    protected void registerAttributeException(AttributeDef a, Object value, JboException je)
    {
      AttrValException exception = null;
      String name = a.getName();

      // The map is created on first use with room for every attribute; validate() sets it back to
      // null after a clean pass.
      if (mDeferredExceptions == null)
        mDeferredExceptions = new HashMap(this.getAttributeCount());
      else
        exception = (AttrValException)mDeferredExceptions.get(name);

      if (exception == null)
      {
        if (je instanceof AttrValException)
          exception = (AttrValException)je;
        else
        {
          exception = new AttrSetValException(121, CSMessageBundle.class, "27025",
            getEntityDef().getFullName(), name, value, new Exception[]{je}, true);
        }
      }
      else
      {
        if (exception.hasPeerExceptions())
          exception.addToExceptions(je);
        else
        {
          exception = new AttrSetValException(121, CSMessageBundle.class, "27025",
            getEntityDef().getFullName(), name, value, new Exception[]{exception, je}, true);
        }
      }

      // The row key is filled in only when the exception carries none, so a key set elsewhere is
      // kept.
      if (exception.getEntityKey() == null)
        exception.setRowKey(121, getKey());

      mDeferredExceptions.put(name, exception);
      this.setInvalid();
    }
  
    /**
     * Privilege (24003), updatability (27004) and type (27018) are checked before the accessor
     * runs. A value passes the type check when it is an instance of the attribute's Java type or
     * when convertToStorage turns it into an SQLValueImpl. Outside bundled exception mode every
     * failure is thrown; in that mode validation failures are deferred through
     * processAttributeException and the call returns normally.
     */
    public void setAttribute(int index, Object value)
    {
      AttributeDefImpl a = getAttributeDefImpl(index);

      try
      {
        if (!hasUpdatePrivilege(index))
        {
          throw new UpdateAttrPrivilegeException(121, CSMessageBundle.class, "24003", getEntityDef().getFullName(),
                                                 a.getName());
        }

        if (!isAttributeUpdateable(index))
        {
          throw new ReadOnlyAttrException(121, CSMessageBundle.class, "27004", getEntityDef().getFullName(),
                                          a.getName());
        }

        if (value != null && a.mJavaType != null && !a.mJavaType.isInstance(value)
            && !(a.convertToStorage(value, getDBTransactionImpl()) instanceof SQLValueImpl))
        {
          AttrValException ax = new AttrSetValException(121, CSMessageBundle.class, "27018", getEntityDef().getFullName(), a.getName(), value);
          ax.setRowKey(121, getKey());
          throw ax;
        }
        
        // Clearing before the set means a successful set removes the stale error for this
        // attribute, while a new failure registers afresh.
        if (mDeferredExceptions != null)
          clearAttributeException(index);

        setAttrInvokeAccessor(index, value, a);
      }
      catch (JboException x)
      {
        if (!getDBTransactionImpl().isBundledExceptionMode())
          throw x;
          
        processAttributeException(a, value, x);
      }
      catch (Exception ex)
      {
        Throwable cause = ex;
        if (Diagnostic.isOn())
        {
          Diagnostic.println("EntityImpl.setAttribute failed...");
          Diagnostic.printStackTrace(ex);
        }
        if (ex instanceof InvocationTargetException)
        {
          cause = ((InvocationTargetException)ex).getTargetException();
          if (Diagnostic.isOn())
          {
            Diagnostic.println("*** InvocationTargetException inner exception");
            Diagnostic.printStackTrace(ex);
          }
          if (cause instanceof JboException)
          {
            if  (!getDBTransactionImpl().isBundledExceptionMode())
              throw (JboException)cause;
            processAttributeException(a, value, (JboException)cause);
            return;
          }
        }
        // Other failures become AttrSetValException 27020 carrying the rejected value and the
        // cause.
        AttrSetValException axe = new AttrSetValException(121, CSMessageBundle.class, "27020", getEntityDef().getFullName(), a.getName(), value);
        axe.setRowKey(121, getKey());
        axe.addToDetails(cause);
        if  (!getDBTransactionImpl().isBundledExceptionMode())
          throw axe;
        processAttributeException(a, value, axe);
      }
    }    
    
    /**
     * Override point; the default resolves the setter through the attribute definition.
     */
    protected void setAttrInvokeAccessor(int index, Object value, AttributeDefImpl a) throws Exception
    {
      a.resolveSet(this, value);
    }
    
    /**
     * Goes straight to the attribute definition's set, skipping the privilege, updatability and
     * type checks and the bundled-exception handling of setAttribute.
     */
    protected void setAttributeInternal(int index, Object value)
    {
      AttributeDefImpl a = getAttributeDefImpl(index);
      a.set(this, value);
    }

  /**
  ************************************************************************
  * Event handler
  * @param m the type of the event
  * @param e the event structure
  *
  ************************************************************************
  */
  void OnMessage(String m, JboMessageObject e)
  {
  }

  /*
   ****************************************************************************
   * Meta Data Access Methods
   ****************************************************************************    
   */

  public StructureDef getStructureDef()
  {
      return getEntityDef();
  }
  
  protected EntityDefImpl getEntityDef()
  {
    return mEbi;
  }
  
  /**
  ** <b>INTERNAL USE ONLY</b>
  ** This method is provided for the EO subclasses to get the SQLBuilder
  ** object that builds SQL Strings for select, insert, update and delete
  ** SQL.
  ** @return the SQLBuilder object
  */
  protected SQLBuilder getSQLBuilder()
  {
    return getDBTransactionImpl().getSQLBuilder();
  }
  
  /**
   * Builds a fresh list of child rows: every Entity among the post listeners and, while this row
   * is not valid, every Entity validation listener not yet flagged as a post listener. Callers may
   * change the registration lists while iterating the result.
   */
  protected ArrayList getTransactionListenersList()
  {
    ArrayList list = new ArrayList();
    if (mTransactionListeners != null)
    {
      for (int i=0; i < mTransactionListeners.size(); i++)
      {
        Object o = mTransactionListeners.get(i);
        if (o instanceof Entity)
          list.add(o);
      }
    }
    // The flag check keeps a child that is both a validation listener and a registered post
    // listener from appearing twice.
    if (!isValid() && mValidationListeners != null)
    {
      for (int i=0; i < mValidationListeners.size(); i++)
      {
        Object o = mValidationListeners.get(i);
        if (o instanceof Entity && (((EntityImpl)o).mInListenerList & IN_POST_LISTENER_LIST) == 0)
          list.add(o);
      }
    }
    return list;
  }

  protected Vector getTransactionListeners()
  {
    return JboEnvUtil.convertArrayListToVector(getTransactionListenersList());
  }

  /**
   * A copy, so callers are unaffected when validateChildren removes entries.
   */
  protected ArrayList getValidationListenersList()
  {
    ArrayList list = new ArrayList();
    if (mValidationListeners != null)
    {
      for (int i=0; i < mValidationListeners.size(); i++)
      {
        list.add(mValidationListeners.get(i));
      }
    }
    return list;
  }

  protected Vector getValidationListeners()
  {
    return JboEnvUtil.convertArrayListToVector(getValidationListenersList());
  }

  /**
   * Listeners are validated in list order; each that becomes valid is removed and each still
   * invalid stays. numRemoved is the index of the next entry to check: it grows only when an entry
   * stays, since a removal shifts the rest down. For [A, B, C] with A valid and B invalid, A is
   * removed, B is checked at index 0 and stays, and C is checked at index 1. An exception from
   * validate stops the pass and leaves the remaining entries.
   */
  void validateChildren() throws JboException
  {
    if (mValidationListeners != null)
    {
      int size = mValidationListeners.size();
      int i, numRemoved = 0;
      
      for (i = 0; i < size; i++)
      {
        ValidationListener v = (ValidationListener)mValidationListeners.get(numRemoved);
        v.validate();  // May throw exception
        if (v.isValid())
        {
          mValidationListeners.remove(numRemoved);  // Remove from listeners which now shrinks
        }
        else
        {
          numRemoved++;  // Increment for next listener
        }
      }
    }
  }
 
  /**
   * Removal is by the attribute name taken from the definition array at index.
   */
  protected void clearAttributeException(int index)
  {
    if (mDeferredExceptions != null)
    {
      String name = getAttributeDefImpls()[index].getName();
      mDeferredExceptions.remove(name);
    }
  }

  
  /**
   * Looks up by the attribute's name; false when no errors have been deferred.
   */
  protected boolean hasAttributeException(int index)
  {
    if (mDeferredExceptions != null)
    {
      AttributeDefImpl a = getAttributeDefImpl(index);
      return mDeferredExceptions.containsKey(a.getName());
    }
    return false;
  }

  /*
  ** Validates the child entities and then this entity.
  */
  protected void validateEntity()
  {
    // Outside bundled mode one pass over the children runs first; if any child is still invalid,
    // ValidationException 27015 with the remaining count is raised before the entity-level rules
    // in the definition run.
    if (getDBTransactionImpl().isBundledExceptionMode() == false)
    {
      if (mValidationListeners != null)
      {
        if (mValidationListeners.size() > 0)
        {
          validateChildren();
        }
        if (mValidationListeners.size() > 0)
        {
          Object[] params = new Object[] {new Integer(mValidationListeners.size())};
          ValidationException.raise(CSMessageBundle.class, "27015", params, 
                                    new ArrayList());
        }
      }
      getEntityDef().validate(this);
      return;
    }

    //Bundled exception mode handling. If multiple thresholds are set, a
    //EntityImpl may go in and out of the validationlisteners list during
    //a single validate() call.
    ArrayList exceptions = null;
    
    // In bundled mode children are validated up to threshold passes, the transaction's validation
    // threshold when applyValidationThreshold() is true and otherwise 1, collecting each pass's
    // exception. With threshold 3 and children still invalid after three passes, 27015 is raised
    // and collected too; with threshold 1 no 27015 is raised.
    try
    {
      if (mValidationListeners != null)
      {
        int threshold;
        if (getDBTransactionImpl().applyValidationThreshold())
          threshold = getDBTransaction().getValidationThreshold();
        else
          threshold = 1;
        
        for (int k=0; k< threshold; k++)
        {
          if (mValidationListeners.size() <= 0)
            break;
          
          try {
            validateChildren();
          } catch (JboException axe) {
            if (exceptions == null)
              exceptions = new ArrayList(4);
            exceptions.add(axe);
          }
        }

        if (mValidationListeners.size() > 0 && threshold > 1)
        {
          Object[] params = new Object[] {new Integer(mValidationListeners.size())};
          ValidationException.raise(CSMessageBundle.class, "27015", params, 
                                    new ArrayList());
        }
      }
    } catch (JboException axe) {
      if (exceptions == null)
        exceptions = new ArrayList(4);
      exceptions.add(axe);
    }

    // Entity-level rules run even when children failed. A RowValException from them absorbs the
    // child exceptions into its own list and is thrown; any other JboException is collected.
    try {
      getEntityDef().validate(this);
    } catch (RowValException eve) {
      if (exceptions != null)
      {
        Throwable[] innerExceptions = eve.getExceptions();
        for (int i=0; i<innerExceptions.length; i++)
          exceptions.add(innerExceptions[i]);
        eve.setExceptions((Throwable[])exceptions.toArray(new Throwable[exceptions.size()]));
      }
      throw eve;
    } catch (JboException ve) {
      if (exceptions == null)
        exceptions = new ArrayList(4);
      exceptions.add(ve);
    } 

    // Everything collected is thrown together as RowValException 27024 for this row's key.
    if (exceptions != null)
    {
      throw new RowValException(CSMessageBundle.class, "27024",
                                 getEntityDef().getFullName(), getKey(), exceptions, true); 
    }
  }
  
  /**
   * Returns at once unless IS_INVALID, which also stops recursion while BEING_VALIDATED. In
   * bundled mode attribute validators run again first, for each attribute with a deferred error
   * and for each changed attribute, with the old value from mOrigData and the new one from mData,
   * and each failure is re-registered. validateEntity then runs and deferred exceptions are merged
   * with whatever it throws.
   */
  public final void validate() throws JboException
  {
    if (isInvalid() == false)
      return;

    mValidated = BEING_VALIDATED;
    ArrayList allExceptions = null;
    boolean bundledExceptionMode = getDBTransactionImpl().isBundledExceptionMode();

    if (bundledExceptionMode)
    {
      ArrayList l = mEbi.mAttrAccessors;
      int lcount = l.size();
      for (int i = 0; i < lcount; i++)
      {
        AttributeDefImpl attr = (AttributeDefImpl)l.get(i);
        
        AttrValException axe = (mDeferredExceptions == null) ? null : (AttrValException)mDeferredExceptions.get(attr.getName());
        if (axe != null)
        {
          // Errors with these codes are kept as registered, without running the attribute's
          // validators again.
          if (axe.getErrorCode().equals("27025") ||
              axe.getErrorCode().equals("25009"))
            continue;
          else
          {
            PropertyChangeEvent event = new PropertyChangeEvent(this, attr.mName, mOrigData.get(i), mData.get(i));
            axe = attr.validate(this, event, false);
            if (axe != null)
            {
              Object value =  axe.getAttrValue();
              Throwable[] exs = axe.getExceptions();
              for (int j=0; j<exs.length; j++)
              {
                registerAttributeException(attr, value, (JboException)exs[j]);
              }
            }
          }
        }
        else if (this.isAttributeChanged(i))
        {
          Object mdataVal = mData.get(i);
          PropertyChangeEvent event = new PropertyChangeEvent(this, attr.mName, 
                                           mOrigData.get(i), mdataVal);
          axe = attr.validate(this, event, false);
          if (axe != null)
          {
            Throwable[] innerExceptions = axe.getExceptions();
            for (int j=0; j<innerExceptions.length; j++)
              registerAttributeException(attr, mdataVal, (JboException)innerExceptions[j]);
          }
        }
      }
    }
    
    try
    {
      validateEntity();
      // Whatever getAllExceptions returns is checked below even when validateEntity succeeded; a
      // non-null result fails the validation.
      allExceptions = getAllExceptions();
    } 
    catch (RowValException e)
    {
      allExceptions = getAllExceptions();
      mValidated = IS_INVALID; // Set to not validated
      if (allExceptions != null)
      {
        Throwable[] innerExceptions = e.getExceptions();
        for (int i=0; i<innerExceptions.length; i++)
          allExceptions.add(innerExceptions[i]);
        e.setExceptions((Throwable[])allExceptions.toArray(new Throwable[allExceptions.size()]));
      }
      throw e;
    }
    catch (Exception e)
    {
      // Outside bundled mode with nothing else collected, a JboException is rethrown as is and any
      // other exception is raised through ValidationBeanLoader as error 27012 naming validate().
      allExceptions = getAllExceptions();
      mValidated = IS_INVALID;
      if (bundledExceptionMode)
      {
        if (allExceptions == null)
          allExceptions = new ArrayList(4);
        allExceptions.add(e);
      }
      else
      {
        if (allExceptions != null && allExceptions.size() > 0)
          allExceptions.add(e);
        else
        {
          if (e instanceof JboException)
            throw (JboException)e;
          ValidationBeanLoader.raiseException(CSMessageBundle.class, "27012", this, null, this, "validate()", e);
        }
      }
    }
    if (allExceptions != null)
    {
      mValidated = IS_INVALID; // Set to not validated
      throw new RowValException(CSMessageBundle.class, "27024",
                                 getEntityDef().getFullName(), getKey(), allExceptions, true);
    }
    // A clean pass drops all deferred errors. setValidated(true) runs only if nothing invalidated
    // the row during validation; if something did, mValidated is already IS_INVALID and the row
    // stays in its manager's list. Marking valid from BEING_VALIDATED also registers the row for
    // posting.
    mDeferredExceptions = null;  

    setValidated(mValidated == BEING_VALIDATED);
  }
  
  /*
  * find the attribute def impl
  */
  AttributeDefImpl getAttributeDefImpl(String n)
  {
    return mEbi.getAttributeDefImpl(n);
  }

  /*
  * find the attribute impl
  */
  AttributeDefImpl getAttributeDefImpl(int i)
  {
    // The index is the position in mAttrAccessors.
    return (AttributeDefImpl)mEbi.mAttrAccessors.get(i);
  }
  
  /*
  ** Attribute validation listener list management
  ** add to list
  */
  public void addToValidationListeners(ValidationListener obj)
  {
    // Duplicates are ignored. A new entry clears an entity child's posted flag and invalidates
    // this row, which through setValidated adds this row to its own container's list, so pending
    // validation propagates up to the transaction.
    if (mValidationListeners == null)
    {
      mValidationListeners = new ArrayList();
    }
    if (!mValidationListeners.contains(obj))
    {
      mValidationListeners.add(obj);
      if (obj instanceof EntityImpl)
        ((EntityImpl)obj).setPostedToDB(false);
      this.setInvalid();
    }
  }

  /*
  ** Attribute validation listener list management
  ** removes a valid listener from the list
  */
  void removeFromValidationListeners(ValidationListener obj)
  {
    // Removes only a listener that reports itself valid; removeFromValidationManager sets a row
    // valid before calling this so its removal goes through.
    if (mValidationListeners != null)
    {
      if (mValidationListeners.contains(obj))
      {
        if (obj.isValid())
        {
          mValidationListeners.remove(obj);
        }
      }
    }
  }

  protected void setInvalid()
  {
    setValidated(false);
  }

  /*
  ************************************************************************
  ** Multilevel containership methods
  ************************************************************************
  */

  /*
  ** get container for this entity instance if the container is 
  ** an entity-impl, else null.
  */
  protected EntityImpl getContainerEntity()
  {
    // getContainer runs first so a container not yet resolved is computed before the type check.
    if (getContainer() instanceof EntityImpl)
    {
      return (EntityImpl)mContainer; 
    }
    return null;
  }

  /**
   * The first association whose accessor returns an Entity for this row becomes the container;
   * with none, the transaction does. The result is kept in mContainer until something resets it.
   */
  Object getContainer()
  {
    if (mContainer == null)
    {
      AssociationDefImpl accessors[] = getEntityDef().getAssociationDefImpls();
      if (accessors != null)
      {
        for (int i = 0; i < accessors.length; i++)
        {
          Object v = accessors[i].getContainer(this);
          if (v instanceof Entity)
          {
            mContainer = v;
            break;      
          }
        }
      }
      if (mContainer == null)
      {
        mContainer = (Object)getDBTransaction();           
      }      
    }    
    return mContainer;
  }
  
  /*
  * Finds if this entity needs its containership hierarchy to locked
  * to top most
  */
  boolean isContainerToBeLocked()
  {
    // True when any association where this row has a container has an entity association whose
    // source end asks for the top container to be locked; lockTopLevelEntity walks upward on this
    // answer.
    AssociationDefImpl[] defs = getEntityDef().getAssociationDefImpls();
    if (defs != null)
    {
      for (int i = 0; i < defs.length; i++)
      {
        if (defs[i].hasContainer())
        {
          EntityAssociation ea = defs[i].getEntityAssociation();
          if (ea != null && ea.getSourceEnd().isLockTopContainer())
          {
            return true; 
          }
        }
      }
      return false;
    }
    else
    {
        return false;
    } 
  }

  /**
   * Registration happens only when leaving a state other than IS_INVALID: going invalid adds this
   * row to its container's validation list and lets validateHistoryColumns mark a CLEAN row dirty,
   * and going valid after a validate() pass registers the row for posting. Repeated invalidation
   * does nothing beyond the first.
   */
  void setValidated(boolean s)
  {
    if (mValidated != IS_INVALID)  // If not already has deferred validation exceptions
    {
      if (s == false)
      {
        ((ValidationManager)getContainer()).addToValidationListeners(this);
        validateHistoryColumns();
      }
      else if (mValidated == BEING_VALIDATED)
      {
        addToTransactionManager();
      }
    }
    mValidated = s ? IS_VALID : IS_INVALID;
  }

  public boolean isValid ()
  {
    return mValidated == IS_VALID;
  }

  public boolean isInvalid ()
  {
    return mValidated == IS_INVALID;
  }

  /**
  ** <b>INTERNAL USE ONLY</b>
  ** Returns the number of dynamic attributes for this Entity/Row.
  */
  protected int getDynamicAttributeCount()
  {
    // The count comes from the entity cache, so every row of the definition in this transaction
    // shares one dynamic attribute layout.
    EntityCache ec = getEntityCache();
    return ec.getDynamicAttributeCount();
  }

  /**
  ** <b>INTERNAL USE ONLY</b>
  ** Gets the value of the dynamic attribute at a given slot in this
  ** Entities/Row's dynamic attribute array.
  ** @param index the dyamnic attribute position
  ** @return the dynamic attribute value
  */
  protected Object getDynamicAttributeValue(int index)
  {
    // Returns null when there is no array or the slot is out of range.
    return (mDynAttrData != null && index < mDynAttrData.length) ? 
            mDynAttrData[index]
           : null;
  }

  /**
  ** <b>INTERNAL USE ONLY</b>
  ** Sets the value of the dynamic attribute at a given slot in this
  ** Entities/Row's dynamic attribute array.
  ** @param index the dynamic attribute position
  ** @param value the dynamic attribute value
  */
  protected void setDynamicAttributeValue(int index, Object value)
  {
    // Writes outside the array are ignored.
    if (mDynAttrData != null && index < mDynAttrData.length)
      mDynAttrData[index] = value;
  }

  /**
   ************************************************************************
   * getAttributeValue(AttributeDefImpl)
   * Returns the attribute value if it is populated, without faulting in.
   ************************************************************************
   */
  protected final Object getAttributeValue(AttributeDefImpl a)
  {
    // Never fetches: an unpopulated attribute yields null. With 10 definition attributes, index 12
    // reads dynamic slot 2.
    if (a == null) return null;
    int index = a.getIndex(); 
    int sz = getEntityDef().getAttributeCount();
    
    if (index >= sz)
      return getDynamicAttributeValue(index - sz);
    return (isAttributePopulated(index)) ? mData.get(index) : null; 
  }
  
  /**
   * Null when the definition has no ROWID column, since getAttributeValue returns null for a null
   * definition.
   */
  final Object getROWID()
  {
    return getAttributeValue(getEntityDef().getAttributeDefImplByColumnName(ORACLE_ROWID_COLUMN));
  }
  
  protected final Object getChangeIndicator()
  {
    return getAttributeValue(getEntityDef().getChangeIndicatorColumn());
  }

  /**
   * With isOriginal a non-null original wins, and a null or missing original falls back to the
   * current value. With nullKeyOnAllNull a key whose values are all null comes back as null
   * instead of a Key of nulls. For a key changed from 10 to 20, getOrigPrimaryKey gives Key(10)
   * and getPrimaryKey Key(20); for a key never set, getPrimaryKey gives null and getOrigPrimaryKey
   * a Key holding null.
   */
  Key retrievePrimaryKey(boolean isOriginal, boolean nullKeyOnAllNull)
  {
    AttributeDefImpl attrs[] = getEntityDef().getPrimaryKeys();
    Object keys[] = new Object[attrs.length];
    boolean allKeysNull = true;
    for (int i = 0; i < keys.length; i++)
    {
      Object o = null;
      int index = attrs[i].getIndex();
      if (isOriginal)
      {
        o = mOrigData.get(index);
      }
      if (o == null)
      {
        o = mData.get(index);
      }
      keys[i] = o;
      if (keys[i] != null)
          allKeysNull = false;
    }
    if (allKeysNull && nullKeyOnAllNull)
      return null;
    return new Key(keys);
  }

  Key getOrigPrimaryKey()
  {
    return retrievePrimaryKey(true, false);
  }

  public Key getPrimaryKey()
  {
    return retrievePrimaryKey(false, true);
  }

  public final int getAttributeCount()
  {
    EntityCache ec = getEntityCache();
    return ec.getAttributeCount();
  }

  /**
   * Built once by the SQL builder and kept in mData; resetPKBasedRef clears it when the key
   * changes so the next read builds it again.
   */
  protected Object getPKBasedRef(AttributeDefImpl a)
  {
    Object rr = mData.get(a.mIndex); 
    if (rr == null)
    {
      // Generate key-based REF using generated SQL 
      rr = getSQLBuilder().generatePKBasedRef(this);
      populateAttribute(a.mIndex, rr);
    }
    return rr;
  }
  
  /**
   * The slot is written with null and then cleared, leaving it unpopulated rather than populated
   * with null.
   */
  protected void resetPKBasedRef()
  {
    int index = getEntityDef().getRefAttrIndex();
    if (index >= 0)
    {
      populateAttribute(index, null);  
      mData.clear(index); 
    }
  }  

  /**
   * Dynamic indexes read their slot. Association accessors (kinds 2 and 6) resolve through the
   * attribute definition; when the cache retains accessor results, the result lives in the dynamic
   * slot named by assocAccResultAttrName and a non-null stored value is returned without resolving
   * again. Other unpopulated attributes are filled first: a key-based REF is generated, and kinds
   * 0 and 1 fetch the row with populate(); other kinds return whatever mData holds.
   */
  protected Object getAttributeInternal(int index)
  {
    EntityDefImpl ebi = getEntityDef();
    
    int csz = ebi.getAttributeCount();
    if (index >= csz)
      return getDynamicAttributeValue(index - csz);

    AttributeDefImpl a = (AttributeDefImpl) ebi.getAttributeDef(index);
    byte akind = a.getAttributeKind();
    Object v = null;
    if ((akind == 2) || (akind == 6))  // association accessors
    {
      EntityCache ec = getEntityCache();
      boolean hasRColl = ec.isAssociationAccessorRetained();
        
      int indx = -1;  
      if (hasRColl)
      {
        indx = ec.findAttributeDef(EntityCache.assocAccResultAttrName(a)).getIndex();
        v = getDynamicAttributeValue(indx - csz);
        if (v != null)
          return v;           
      }
        
      // Resolve EO/VO accessors.
      v = a.get(this);             
        
      if (hasRColl)
      {
        setDynamicAttributeValue(indx - csz, v);
      }
      return v;
    }
    else
    {
      if (!isAttributePopulated(index))
      {
        if (a.mObjectTableRef && mEbi.isRefPKBased())
        {
          return getPKBasedRef(a);
        } 
        if ((akind == 0) || (akind == 1))
        {
          populate();
        }
      }
      return mData.get(index) ;
    }
  }
    

  /** only raises attribute change notification after successfully setting the attribute.
  */
  void setAttributeValue(int index, Object value)
  {
    // Listeners are notified only after the set; if one throws, the old value is written back raw
    // and a key attribute left without a key takes the row out of its validation manager.
    Object oldValue = mData.get(index);
    setAttributeValueInternal(index, value);
    try
    {
      notifyAttributesChanged(new int[] {index}, new Object[] {oldValue});
    }
    catch (RuntimeException ex)
    {
      populateAttribute(index, oldValue);
      if ((getAttributeDefImpl(index)).isPrimaryKey() && (getPrimaryKey() == null))
      {
        removeFromValidationManager();
      }
      throw ex;
    }
  }

  /**
   * The single-attribute write path. It rejects DELETED and DEAD rows, routes dynamic indexes to
   * their slot with no state change, and for regular attributes runs the state, locking,
   * originals, change flag, containership, cache key and cascade steps below in that order,
   * undoing the value, key and new-row registration if a later step throws.
   */
  void setAttributeValueInternal(int index, Object value)
  {
    byte status = getPostState();
    
    if (status == 4 || status == 3)
    {
      throw new DeadEntityAccessException(getEntityDef().getName(),
                                          getPrimaryKey());
    }

    int csz = getEntityDef().getAttributeCount();
    if (index >= csz)
    {
      setDynamicAttributeValue(index - csz, value);
      return;
    }

    AttributeDefImpl a = (AttributeDefImpl) mEbi.mAttrAccessors.get(index);
    // The key before the change tells a first key from a changed key and lets the cache be
    // re-keyed.
    Key oldKey = a.mPrimaryKey ? getPrimaryKey() : null;

    boolean pessimisticLocking = (getDBTransaction().getLockingMode() == 1);

    // An INITIALIZED row becomes NEW on its first real set; newStatus lets the failure path
    // unregister it again.
    boolean newStatus = status == -1;
    if (newStatus)
    {
      setState((byte) 0);
      status = 0;
    }

    // Only CLEAN and DIRTY rows reach here, and only for kind 0 attributes on unlocked rows. A row
    // with no key that gets a key attribute turns NEW; otherwise locking mode 1, held in
    // pessimisticLocking, locks the row now, and other modes fetch the attribute if unpopulated so
    // an original exists to save below.
    if (status != 0 && a.mKind == 0 && !isLocked())
    {
      if (oldKey == null && a.mPrimaryKey)
      {
        // Allow setting of PKs on entities without a key. Transition to new.
        setState((byte) 0);                  
        status = 0;
      }
      else
      {
        if(pessimisticLocking)
        {
          lock();
        }
        else if (!isAttributePopulated(index))
        {
          populate();
        }
      }      
    }
    else if (status == 1 && isLocked())
    {
      // A CLEAN row that is already locked registers for posting here.
      addToTransactionManager();
    }

    HashMap cascadeMap = null;
    // The cascade map is collected from the values before the change. A key change on a CLEAN row
    // also sets CASCADE_UPDATE_PK, which makes postChanges insert a new row and delete the old
    // one.
    if (a.isCascadeUpdateParticipant())
    {
      if (a.isPrimaryKey() && status == 1)
      {
        mInitState = CASCADE_UPDATE_PK;
      }
      cascadeMap = new HashMap(10);
      mEbi.collectCascadeUpdateMap(this, index, cascadeMap);
    }

    // Invalidating before the write puts the row in its container's validation list.
    if (mValidated != IS_INVALID)
    {
      setInvalid();
    }

    Object oVal = mData.get(index);
    // Only the first change since the last post records an original: a CLEAN salary of 100 set to
    // 200 and then 300 keeps the original at 100. NEW rows keep no originals here.
    if ((status == 1) || (status == 2))
    {
      if (!mOrigData.isPopulated(index))
      {
        mOrigData.set(index, oVal);
      }
    }

    // Persistent attributes are marked changed and written; transient ones go through
    // populateAttributeAsChanged, which also registers the row for posting.
    if (a.isPersistent())
    {
      setAttributeChanged(index, true);
      populateAttribute(index, value);
    }
    else
    {
      populateAttributeAsChanged(index, value);  
    }

    // Handle an overwrite of a foreign key value.
    try
    {
      // When the changed attribute is a foreign key, the container is recomputed from the
      // associations. It must come out as an entity; otherwise the old container is restored and
      // InvalidOwnerException 25030 is thrown, which the catch below turns into a full undo.
      if (mContainer instanceof EntityImpl || mContainer == null)
      {
        AttributeDefImpl[] fks = getEntityDef().getForeignKeyAttrs();
        for (int i=0; i < fks.length; i++)
        {
          if (fks[i].equals(a))
          {
            TransactionManager prevParent = (TransactionManager) getContainer();
            mContainer = null;

            TransactionManager v = (TransactionManager) getContainer();
            if (v instanceof EntityImpl)
            {
              adjustContainership(prevParent, v, false);
            }
            else
            {
              mContainer = prevParent;
              throw new InvalidOwnerException(CSMessageBundle.class, "25030", getEntityDef().getName(),
                                                                    getPrimaryKey());
            }
            
            break;
          }
        }
      }
      
      // CLEAN turns DIRTY; outside locking mode 1 the row registers for posting here.
      if (status == 1)
      {
        setState((byte) 2);
        if (!pessimisticLocking)
          addToTransactionManager();
      }

      // Key bookkeeping: a REF built from the key is reset; a key that became all null drops the
      // row from the cache after a before-change notice; a first key adds the row; a different key
      // sets mPKChanged and re-files the row under its new key after a before-change notice.
      if (a.mPrimaryKey)
      {
        Key newKey = getPrimaryKey();
        if (mEbi.isRefPKBased())
        {
          // Reset reference
          resetPKBasedRef();
        }
        if (newKey == null)
        {
          if (oldKey != null)
          {
            notifyBeforePKChange(new int[]{index}, new Object[] {value}, 1, newKey);
            getEntityCache().removeRow(this);
          }
        }
        else if (oldKey == null || newKey.equals(oldKey) == false)
        {
          if (oldKey != null)
          {
            notifyBeforePKChange(new int[]{index}, new Object[] {value}, 1, newKey);
          }
          if (oldKey == null)
          {
            getEntityCache().add(this);
          }
          else
          {
            mPKChanged = 1;
            getEntityCache().replace(this, oldKey);
          }
        }
      }

      // Cascade updates run last, once this row's own value and key are in place.
      if (cascadeMap != null)
        mEbi.doCascadeUpdate(this, cascadeMap);
    }
    catch (RuntimeException ex)
    {
      // Undo on failure: the old value is written back, the cascade-key flag cleared, a first
      // key's registration removed or the old key restored in the cache, and a row made NEW here
      // unregistered.
      populateAttribute(index, oVal);
      mInitState = DEFAULT;
      
      if (a.isPrimaryKey())
      {
        if (oldKey == null)
        {
          removeFromValidationManager();
        }
        else
        {
          // Reset key
          getEntityCache().add(this);
        }
      }
      if (newStatus)
      {
        removeFromTransactionManager();
      }
      throw ex;
    }
  }

  /** 
  Sets several attribute values at once, notifying the changes only after all
  values (and cascade updates) have been applied.
  */
  void setAttributeValues(int indices[], Object values[], boolean refuseReadOnly)
  {
    // Batch form of setAttributeValueInternal for regular and dynamic indexes. The whole row is
    // fetched once if any target is unpopulated; state, locking and cascade collection happen once
    // for the batch; read-only attributes are refused only when refuseReadOnly is set. Listeners
    // get one notification for all changes after cascade updates, and a failure in the try block
    // puts every old value back.
    byte status = getPostState();

    if (status == 4 || status == 3)
    {
      throw new DeadEntityAccessException(getEntityDef().getName(),
                                          getPrimaryKey());
    }
    final int kk = indices.length;
    Object oldValues[] = new Object[kk];
    List list = mEbi.mAttrAccessors;
    boolean hasAttrAccessingPK = false;
    boolean fullyPopulated = true;
    AttributeDefImpl attrs[] = new AttributeDefImpl[kk];
    for (int k=0; k < kk; k++)
    {
      int index = indices[k];
      oldValues[k] = mData.get(index);
      attrs[k] = (AttributeDefImpl) list.get(index);
      if (!hasAttrAccessingPK && attrs[k].isPrimaryKey())
      {
        hasAttrAccessingPK = true;
      }
      if (fullyPopulated && !isAttributePopulated(index))
      {
        // if some attributes are not populated, populate all attributes for Entity  
        populate();
        fullyPopulated = false;
      }
    }

    final int csz = getEntityDef().getAttributeCount();
    Key oldKey = hasAttrAccessingPK ? getPrimaryKey() : null;

    boolean pessimisticLocking = (getDBTransaction().getLockingMode() == 1);

    boolean newStatus = status == -1;
    if (newStatus)
    {
      setState((byte) 0);
      status = 0;
    }

    // Unlike the single-attribute path, locking applies whatever the attribute kinds: mode 1
    // locks, and otherwise a keyless row receiving a key attribute turns NEW.
    if (status != 0 && !isLocked())
    {
      if (pessimisticLocking)
      {
        lock();
      }
      else if (hasAttrAccessingPK && oldKey == null)
      {
        setState((byte) 0);
        status = 0;
      }
    }
    else if (status == 1 && isLocked())
    {
      // Add this EO to the Transaction so post operation could be performed
      addToTransactionManager();
    }

      HashMap cascadeMap = null;
      // if any attribute participates in cascade updates,
      // collect the map of entities that could get impacted due to this change.
      for (int k=0; k < kk; k++)
      {
        if (attrs[k].isCascadeUpdateParticipant())
        {
          // hasAttrAccessingPK covers the whole batch, so on a CLEAN row any cascade participant
          // in a batch that touches a key sets CASCADE_UPDATE_PK.
          if (hasAttrAccessingPK && status == 1)
          {
            mInitState = CASCADE_UPDATE_PK;
          }
          
          if (cascadeMap == null)
            cascadeMap = new HashMap(10);
            
          mEbi.collectCascadeUpdateMap(this, attrs[k].getIndex(), cascadeMap);
        }
      }

      if (mValidated != IS_INVALID)
      {
        setInvalid();
      }


      // Values are written in index order; originals are saved for CLEAN and DIRTY rows as in the
      // single-attribute path.
      for (int k=0; k<kk; k++)
      {
        int index = indices[k];
        if (refuseReadOnly)
        {
          if (!isAttributeUpdateable(index))
          {
            throw new ReadOnlyAttrException(121, CSMessageBundle.class, "27004", getEntityDef().getFullName(),
                                            attrs[k].getName());
          }
        }
        
        if (index >= csz)
        {
          setDynamicAttributeValue(index - csz, values[k]);
        }
        else
        {
          if ((status == 1) || (status == 2))
          {
            if (mOrigData.isPopulated(index) == false)
            {
              mOrigData.set(index, oldValues[k]);
            }
          }
          if (attrs[k].isPersistent())
          {
            setAttributeChanged(index, true);
            populateAttribute(index, values[k]);
          }
          else
          {
            populateAttributeAsChanged(index, values[k]);
          }
        }
      }

      // Handle an overwrite of a foreign key value.
      try
      {
        // Any foreign key among the targets triggers a single container recomputation under the
        // same rules as the single-attribute path.
        if (mContainer instanceof EntityImpl || mContainer == null)
        {
          boolean fkChanged = false;
          AttributeDefImpl[] fks = getEntityDef().getForeignKeyAttrs();
          for (int i=0; i < fks.length; i++)
          {
            for (int k=0; k<kk; k++)
            {
              if ((fks[i] == attrs[k]))
              {
                fkChanged = true;
                break;
              }
            }
          }
          if (fkChanged)
          {
            TransactionManager prevParent = (TransactionManager) getContainer();
            mContainer = null;
            
            TransactionManager v = (TransactionManager) getContainer();
            if (v instanceof EntityImpl)
            {
              adjustContainership(prevParent, v, false);
            }
            else
            {
              mContainer = prevParent;
              throw new InvalidOwnerException(CSMessageBundle.class, "25030", getEntityDef().getName(),
                                                                    getPrimaryKey());
            }
          }
        }

        if (status == 1)
        {
          setState((byte) 2);
          if (!pessimisticLocking)
            addToTransactionManager();
        }

        if (hasAttrAccessingPK)
        {
          Key newKey = getPrimaryKey();
          if (mEbi.isRefPKBased())
          {
            // Reset reference
            resetPKBasedRef();
          }
          if (newKey == null)
          {
            if (oldKey != null)
            {
              notifyBeforePKChange(indices, values, 1, newKey);
              getEntityCache().removeRow(this);
            }
          }
          else if (oldKey == null || !newKey.equals(oldKey))
          {
            if (oldKey != null)
            {
              notifyBeforePKChange(indices, values, 1, newKey);
            }
            if (oldKey == null)
            {
              getEntityCache().add(this);
            }
            else
            {
              mPKChanged = 1;
              getEntityCache().replace(this, oldKey);
            }
          }
        }

        if (cascadeMap != null)
          mEbi.doCascadeUpdate(this, cascadeMap);
        //notify all changes only after doCascadeUpdate is done.
        notifyAttributesChanged(indices, oldValues);
      }
      catch (RuntimeException ex)
      {
        // Mirrors the single-attribute undo but restores every target.
        mInitState = DEFAULT;
        for (int k=0; k<kk; k++)
        {
          populateAttribute(indices[k], oldValues[k]);
        }

        if (hasAttrAccessingPK)
        {
          if (oldKey == null)
          {
            removeFromValidationManager();
          }
          else
          {
            // Reset key
            getEntityCache().add(this);
          }
        }
        if (newStatus)
        {
          removeFromTransactionManager();
        }
        throw ex;
      }
  }

  /*
  ************************************************************************
  ** Apis for EntityCache
  ************************************************************************
  */

  public final DBTransaction getDBTransaction()
  {
    return mDBTransaction;
  }
  
  /**
   * The stored transaction must be a DBTransactionImpl for this cast.
   */
  final DBTransactionImpl getDBTransactionImpl()
  {
    return (DBTransactionImpl)mDBTransaction;
  }

  /*
  * Return the EntityCache to which this EO belongs to.
  */
  public EntityCache getEntityCache()
  {
    // Looked up once by definition through the transaction and kept for the row's life.
    if (mEntityCache == null)
    {
      DBTransactionImpl txn = getDBTransactionImpl();
      mEntityCache = txn.findEntityCache(getEntityDef());
    }    
    return mEntityCache;
  }
  
  /*
  ************************************************************************
  ** Attribute Apis:
  ************************************************************************
  */

  /**
  ************************************************************************
  ** <b>INTERNAL USE ONLY</b>
  ** Returns true if the attribute has changed from its orignal value
  ** @param index the postion of attribute to test.
  ************************************************************************
  */
  protected boolean isAttributeChanged(int index)
  {
    return mChanged.get(index);
  }

  /**
  ************************************************************************
  ** <b>INTERNAL USE ONLY</b>
  ** Sets the changed state of an attribute
  ** @param index the postion of attribute to set.
  ************************************************************************
  */
  protected void setAttributeChanged(int index, boolean b)
  {
    // Counts only real bit changes, so marking an attribute changed twice leaves mChangedCount as
    // is. Marking a key attribute sets mPKChanged; clearing one does not reset it.
    if (b)
    {
      if (!mChanged.get(index))
      {
        mChanged.set(index);
        mChangedCount++;
      }

      AttributeDefImpl a = getAttributeDefImpl(index);
      if (a.isPrimaryKey())
      {
        mPKChanged = 1;
      }
    }
    else
    {
      if (mChanged.get(index))
      {
        mChanged.clear(index);
        if (mChangedCount == 0)
          throw new JboException("Internal error: Attempt to set attr changed count negative");
        mChangedCount--;
      }
    }
  }

  /**
  ************************************************************************
  ** <b>INTERNAL USE ONLY</b> </br>
  ** Returns the # of values that have been changed in the entity.
  **
  ************************************************************************
  */
  protected int getAttributeChangedCount()
  {
    return mChangedCount;
  }


  /**
   * True when changed since the last post or, after a post in this transaction, when the current
   * value is not the same object as the one held at transaction start; the test is by reference,
   * so an equal but distinct object counts as changed.
   */
  protected final boolean isAttributeChangedInTransaction(int index)
  {
    return isAttributeChanged(index) ||
           ((mTransOrigData != null) && (mData.get(index) != mTransOrigData.get(index)));
  }


  /**
  ************************************************************************
  ** Returns the original value of a changed attribute if one is stored,
  ** else the current value (populating it if needed).
  ************************************************************************
  */
  protected Object getPostedAttribute(int index)
  {
    // For an attribute changed since the last post with a stored original, returns that original;
    // otherwise the current value, fetched if needed.
    if (isAttributeChanged(index) && mOrigData.isPopulated(index))
    {
      return mOrigData.get(index);
    }
    else
    {
      return getAttributeInternal(index); 
    }
  }

  /*
  ** Checks whether attribute is populated with data or not.
  */
  protected boolean isAttributePopulated(int index)
  {
    return mData.isPopulated(index);
  }

  /*
  ************************************************************************
  ** Locking DB row
  ************************************************************************
  */

  /**
  ************************************************************************
  ** <b>INTERNAL USE ONLY</b>
  ** Marks this entity as locked; a locked top-level entity adds itself to
  ** the transaction manager.
  ************************************************************************
  */
  protected void setLocked(boolean s)
  {
    // Locking a row whose container is not an entity registers it with the transaction so commit
    // or rollback reach it and clear the lock; rows under an entity container are not registered
    // here.
    mLocked = s;
    if (s && getContainer() instanceof EntityImpl == false)
    {
      addToTransactionManager();
    }
  }

  public boolean isLocked()
  {
    return mLocked;
  }

  void setInRowList(boolean s)
  {
    if (s)
    {
      mInCache |= IN_CACHE_ROW_LIST;
    }
    else
    {
      mInCache &= (~IN_CACHE_ROW_LIST);
    }
  }

  boolean isInRowList()
  {
    return ((mInCache & IN_CACHE_ROW_LIST) != 0);
  }

  void setInModifiedList(boolean s)
  {
    if (s)
    {
      mInCache |= IN_CACHE_MODIFIED_LIST;
    }
    else
    {
      mInCache &= (~IN_CACHE_MODIFIED_LIST);
    }
  }

  boolean isInModifiedList()
  {
    return ((mInCache & IN_CACHE_MODIFIED_LIST) != 0);
  }

  /**
   * True while the row is in either of the cache's row or modified lists.
   */
  public boolean isInCache()
  {
    return mInCache != 0;
  }

  /**
   * The flag is only a pre-check; the answer comes from comparing current and original keys. A key
   * changed from 10 to 20 and back to 10 leaves the flag set but returns false; a key cleared from
   * 10 to all null returns true.
   */
  boolean isPKChanged()
  {
    if (mPKChanged == 0)  return false;  

    Key key = getPrimaryKey();
    Key origKey = getOrigPrimaryKey();

    if (key == null)
      return origKey != null;
    else
      return !key.equals(origKey);
  }
  
  /**
   * Effective state, which differs from the post state for rows posted but not yet committed.
   */
  public byte getEntityState()
  {
    return mEffectiveState;
  }
  
  public byte getPostState()
  {
    return mState;
  }
  
  /*
  * gets a string representation of a state.
  */
  public static String getStateAsString(int status)
  {
    // Names for post and effective state values, used by dump; any other value gives UNKNOWN.
    String state = null;
    switch (status)
    {
      case -1:
        state = "INITIALIZED";
        break;
      case 0:
        state = "NEW";
        break;
      case 1:
        state = "CLEAN";
        break;
      case 2:
        state = "DIRTY";
        break;
      case 3:
        state = "DELETED";
        break;
      case 4:
        state = "DEAD";
        break;
      default:
        state = "UNKNOWN";
        break;
    }
    return state;
  }

  /*
  * set the post state of the entity to the given state
  */
  private void setState(byte n)
  {
    // Does nothing when the state is unchanged. Entering CLEAN clears mPKChanged and drops the
    // old-key cache entry. Each case keeps the cache's modified list, the listener registrations
    // and mEffectiveState in step; mState is assigned only afterwards, and the cache is told the
    // old state last.
    EntityCache ec = (mEntityCache == null)
                   ? getEntityCache()
                   : mEntityCache;

    byte oldState = mState;
    if (oldState == n)  return;

    if (n == 1)
    {
      mPKChanged = 0;
      ec.removeRowByOldPK(this);
    }

    switch (n)
    {
      case -1:
        // INITIALIZED: the effective state falls back to NEW unless DEAD, and a created row, or an
        // uncreated NEW one, leaves the modified list and every manager.
        if (mEffectiveState != 4) mEffectiveState = 0;
        if (mInitState == CREATED || 
              (mInitState == DEFAULT && mState == 0)) 
        {
          ec.removeModifiedRow(this);
          removeFromValidationManager();
          removeFromTransactionManager();
        }          
        break;

      case 0:
        // NEW: setStateToNew registers the row only after creation has finished; during create
        // only the state changes.
        if (mEffectiveState != 4) mEffectiveState = 0;
        // Do nothing if the entity is in the process of creation.
        if (mInitState == CREATED) 
          setStateToNew();
        break;

      case 1:
        // CLEAN: the row leaves the modified list but keeps its effective state, so a posted NEW
        // row stays effectively NEW until commit.
        ec.removeModifiedRow(this);
        break;

      case 2:
        // DIRTY: the effective state follows only from CLEAN, so a NEW row changed after posting
        // stays effectively NEW.
        ec.addModifiedRow(this);
        if (mEffectiveState == 1) mEffectiveState = n;
        break;

      case 3:
        ec.addModifiedRow(this);
        // Do not change effective state if dead or new
        if (mEffectiveState != 4 && mEffectiveState != 0) mEffectiveState = n;
        break;

      // DEAD: the row leaves the modified list, the old-key index when a key change on a stored
      // row was pending, the deleted-key index when it was DELETED, and finally the cache.
      case 4:
        ec.removeModifiedRow(this);
        
        if (mPKChanged != 0 && oldState != 0 && 
            oldState != -1) 
        {
          // the key has changed, and it had an old key and has DB row
          ec.removeRowByOldPK(this);
        }
        if (oldState == 3)
            ec.removeRowByDeletedPK(this);
        ec.removeRow(this);
        break;

      default:
        // Any other value is rejected before mState changes.
        throw new InvalidParamException("EntityImpl.setState", "state",
                                        new Byte(n).toString(), 
                                        "unknown state value");
    }
    mState = n;
    ec.notifyStateChange(this, oldState);
  }
      
  /*
  * set the entity to be a new instance.
  */
  void setStateToNew()
  {
    // An uncached row is set NEW and cached; a cached one registers for posting. With a container,
    // an INITIALIZED parent entity turns NEW and invalid, this row joins the container's
    // validation list, and the row is invalidated.
    if (!isInCache())
    {
      mState = 0;
      getEntityCache().add(this);
    }
    else
    {
      addToTransactionManager(); 
    }
    if (mContainer != null)
    {
      if (mContainer instanceof EntityImpl)
      {
        EntityImpl v = (EntityImpl)mContainer;
        if (v.getPostState() == -1)
        {
          v.setState((byte) 0);
          v.setInvalid();
        }
        ((ValidationManager)getContainer()).addToValidationListeners(this);
      }
      // Enter component into container's validation list
      ((ValidationManager)mContainer).addToValidationListeners(this);
      setInvalid();         // Reset validation flag
    }
  }

  /**
  ************************************************************************
  ** <b>INTERNAL USE ONLY</b><br>
  ** Marks this entity as new for XML de-serialization.
  ************************************************************************
  */
  void markEntityNewForXMLRead()
  {
    // Sets the post state directly, without the cache, listener and effective-state work that
    // setState does.
    mState = 0;
  }

  /**
   * Walks child rows depth first and drops the saved pre-post originals, which only a failing post
   * would need.
   */
  protected void donePostingAll(TransactionEvent e)
  {
    ArrayList list = getTransactionListenersList();
    for (int i=0; i<list.size(); i++)
    {
      Object o = list.get(i);
      if (o instanceof EntityImpl)
      {
        ((EntityImpl)o).donePostingAll(e);
      }
    }
    mTempOrigData = null;
  }

  /*
  ** Error in postChanges()
  */
  protected void handlePostChangesError()
  {
    // Without a rollback savepoint the original values are dropped. With one, the originals from
    // before the failed post come back, and the DML that the savepoint undoes runs again on the
    // next post.
    if( !getDBTransactionImpl().hasRollbackSavePoint() )
       mOrigData = new SparseArray(getAttributeCount());
    else
    {
       if ( mTempOrigData != null )
          mOrigData = mTempOrigData; 
       setPostedToDB(false);
    }
    
    mTempOrigData = null;

    EntityCache ec = getEntityCache();
    // afterPost stored the pre-post state in mErrState; when that was not CLEAN, the row's state
    // and changed flags go back to it.
    if (mErrState != 1)
    {
      byte oldState = mState;
      mState = mErrState;

      // A row that afterPost made CLEAN or DEAD goes back to the modified list.
      if (oldState == 1 || mState == 3)
        getEntityCache().addModifiedRow(this);

      // Re-marks the attributes afterPost recorded as changed, so the next post writes them again.
      for (int i = 0; i < mErrChanged.size(); i++)
      {
        if (mErrChanged.get(i))
          setAttributeChanged(i, true);
      }
      ec.notifyStateChange(this, oldState);
      // A row that afterPost made DEAD had left the cache, so it is added back and its effective
      // state set to the restored state.
      switch (oldState)
      {
        case 4:
          ec.add(this);
          mEffectiveState = mState;
          break;
      }
      mErrState = 1; // Reset error state
      mErrChanged = null;
    }

    // The same recovery runs for each child row, depth first.
    ArrayList list = getTransactionListenersList();
    for (int i=0; i<list.size(); i++)
    {
      Object o = list.get(i);
      if (o instanceof EntityImpl)
      {
        ((EntityImpl)o).handlePostChangesError();
      }
    }
  }

  /*
  ************************************************************************
  ** Useful apis/aliases
  ************************************************************************
  */

  /*
  ** get the attribute index of a name
  */
  public int getAttributeIndexOf (String name)
  {
    // Interns the name and compares by reference with each attribute name in accessor order,
    // returning -1 when none matches; a null name throws.
    List list = mEbi.mAttrAccessors;
    String intern = name.intern();

    for (int i = 0; i < list.size(); i++)
    {
      AttributeDefImpl a = (AttributeDefImpl) list.get(i);
      if (a.getName() == intern)
        return i;
    }
    return -1;
  }

  public String[] getAttributeNames()
  {
    // The length comes from the entity cache's attribute count while names come from
    // mAttrAccessors by position.
    String[] v = new String[getAttributeCount()];
    List list = mEbi.mAttrAccessors;
    
    for (int i = 0; i < v.length; i++)
    {
      AttributeDefImpl a = (AttributeDefImpl) list.get(i);
      v[i] = a.getName();
    }
    return v;
  }

  public Object[] getAttributeValues()
  {
    // Goes through getAttribute, so unpopulated attributes are fetched and accessor overrides
    // apply.
    Object[] s = new Object[getAttributeCount()];
    for (int i = 0; i < s.length; i++)
    {
      s[i] = getAttribute(i);
    }
    return s;
  }

  /**
   * Refresh with mode 0 and no flags: a stored row is read again and drops its changes, a NEW row
   * is reset to its defaults.
   */
  public void revert()
  {
    refresh(0);
  }

  /**
   * Gathers every populated slot of archive and writes them through setAttributeValues without the
   * read-only check, so listeners hear the changes. An archive populated at 1 and 4 produces
   * indexes {1, 4}.
   */
  private void restoreAttrValues(SparseArray archive)
  {
    int cnt = getAttributeCount();
    ArrayList vals = new ArrayList(cnt);
    ArrayList ndx  = new ArrayList(cnt);

    // collect the archived values.
    for (int i=0; i<cnt; i++)
    {
      if (archive.isPopulated(i))
      {
        ndx.add(new Integer(i));
        vals.add(archive.get(i));
      }
    }

    // reset all those values
    cnt = vals.size();
    if (cnt > 0)
    {
      int[] indexes = new int[cnt];
      Object[] values = new Object[cnt];

      for (int k=0; k<cnt; k++)
      {
        indexes[k] = ((Integer)ndx.get(k)).intValue();
        values[k] = vals.get(k);
      }
      setAttributeValues(indexes, values, false);
    }
  }

  /**
   * Refreshes this entity.
   * @param mode the refresh mode, possibly combined with the 0x8000
   *             (cascade to sub-entities), 0x4000 (remove) and 0x2000
   *             (mark dead) flags
   */
  public void refresh(int mode)
  {
    // Flag bits are split off first and the remaining mode drives the logic; children are
    // refreshed before this row with the full original mode. A stored row either goes back to its
    // transaction-start values or is read again and has its pre-change values restored, then
    // becomes CLEAN. Other rows are marked DEAD, removed or reset to defaults according to the
    // flags; for example 0x8000 plus 10 refreshes children, then this row in mode 10.
    byte status = getPostState();
    byte oldEfState = getEntityState();

    boolean cascadeToSubEntityImpls = ((mode & 0x8000) != 0);
    boolean removeAfterRefresh = ((mode & 0x4000) != 0);
    boolean markDead = ((mode & 0x2000) != 0);
    int originalMode = mode;
    mode = mode & (~0x8000);
    mode = mode & (~0x4000);
    mode = mode & (~0x2000);

    if (cascadeToSubEntityImpls)
    {
      ArrayList list = getTransactionListenersList();
      if (list != null)
      {
        // Children are walked from the end of a snapshot list.
        for (int i = list.size() - 1; i > -1; i--)
        {
          ((EntityImpl)list.get(i)).refresh(originalMode);
        }
      }
    }

    // For mode 1 any row that is not CLEAN returns here, since the second condition can only hold
    // when the status is already not CLEAN.
    if (mode == 1 && (status != 1 || !markDead && !removeAfterRefresh && (status == 0 || status == -1)))
    {
      return;
    }

    // Mode 10 skips this branch for rows whose effective state is NEW or INITIALIZED, sending a
    // posted but uncommitted new row to the flag branches below.
    if (status != 0 && status != -1 && (mode != 10 || oldEfState != 0 && oldEfState != -1))
    {
      int attrCount = getAttributeCount();
      // Mode 10 on a row changed in this transaction restores its transaction-start values through
      // setAttributeValues instead of reading the row again.
      if (oldEfState != 1 && mTransOrigData != null && mode == 10)
      {
        restoreAttrValues(mTransOrigData);
      }
      else 
      {
        Key origKey = getPrimaryKey();

        if (origKey != null && !origKey.isNull())
        {
          try {
            doSelect(false);
          } catch (RowInconsistentException e) {
            // keep the original values restored below
          } catch (RowAlreadyDeletedException rde) {
            // If the row is gone under its current key but is CLEAN after posting a change in this
            // transaction, the key from mTransOrigData is tried once; a missing part of that key
            // or a null key rethrows the original exception.
            if (mTransOrigData==null || oldEfState == 1 || status != 1)
              throw rde;

            // The row was deleted in the current transaction; retry with the
            // key values from the transaction's original values.
            EntityDefImpl ebi = getEntityDef();
            Object[] primaryKeyVals = new Object[ebi.getPrimaryKeys().length];
            int c = 0;
            for (int k=0; k<attrCount; k++)
            {
              if (ebi.getAttributeDef(k).isPrimaryKey() && mTransOrigData.isPopulated(k))
              {
                primaryKeyVals[c++] = mTransOrigData.get(k);
                if (c==primaryKeyVals.length)
                  break;
              }
            }
            if (c < primaryKeyVals.length)
                throw rde;
            resetKey(new Key(primaryKeyVals));
            Key oldKey = getPrimaryKey();
            if (oldKey == null || oldKey.isNull())
                throw rde;
            doSelect(false);
          }
        }        
    
        // Values changed since the last post are written back from their originals, then originals
        // and changed flags are reset and the row turns CLEAN.
        restoreAttrValues(mOrigData);

        mOrigData = new SparseArray(attrCount);
        mTempOrigData = null; 
        mChanged = new BitSet(attrCount);
        mChangedCount = 0;

        setState((byte) 1);
        // Only a row without child rows unregisters: mode 10 or a row not posted in this
        // transaction leaves every manager, otherwise only the post list.
        if (getTransactionListenersList().size() == 0)
        {
          // No subentities. Can relinquish from managers
          removeFromValidationManager();
          if (mode != 10 && mTransOrigData != null)
          {
            removeFromTransactionPostManager();
          }
          else
          {
            removeFromTransactionManager();
          }
        }
        // The effective state returns to CLEAN only for mode 10 or a row not posted in this
        // transaction; otherwise it keeps its transaction-level state for commit or rollback.
        if (mode == 10 || mTransOrigData == null)
          mEffectiveState = 1;
          
        mContainer = null;
      }
    }
    else if (markDead)  // Mark DEAD
    {
      // The row is set valid so removal from the validation manager succeeds, then leaves all
      // managers and becomes DEAD.
      setValidated(true);
      removeFromValidationManager();
      removeFromTransactionManager();
      setState((byte) 4);
    }
    else if (removeAfterRefresh)  // Remove
    {
      remove();
    }
    else
    {
      // Restore the entity to its very first state.
      mInitState = DEFAULT;
      // init and initDefaults rebuild storage and defaults, and initActivatedEntity re-caches and
      // re-registers the row as at creation.
      init(getDBTransaction(), getEntityDef());
      initDefaults();
      initActivatedEntity(null);
    }
  }

  /**
   * Does nothing for rows without a database row, rows already locked, locking mode 0, or rows
   * without a key; a DEAD row with a key throws. Otherwise the highest container that must be
   * locked is locked first, then this row is selected with a lock.
   */
  public void lock() 
  { 
    byte status = getPostState();
    Key key;

    // New row does not have a DB row and is thus not a candidate.
    if (status == -1 || status == 0 ||
        isLocked() || getDBTransaction().getLockingMode() == 0 ||
        (key = getPrimaryKey()) == null || key.isNull())
        return;

    if (status == 4)
    {
      throw new DeadEntityAccessException(getEntityDef().getName(), 
                                          getPrimaryKey());
    }
    
    lockTopLevelEntity();
    
    doSelect(true);
  }


  /*
  * lock the highest (root) entity impl in the containership hierarchy.
  */
  protected void lockTopLevelEntity()
  {
    // Walks up the entity containers; each row that asks for its container to be locked sets prev
    // to that container, so prev ends as the highest such container. For A inside B inside C where
    // only A asks, prev is B and B.lock() runs, which in turn handles B's own chain.
    EntityImpl iter,prev;
    prev = null;
    iter = this;
    while (iter != null)
    {
      if (iter.isContainerToBeLocked())
      {  
        iter = iter.getContainerEntity(); 
        prev = iter;
      }
      else
      {
        iter = iter.getContainerEntity();
      }
    }
    if (prev != null)
    {
      prev.lock();
    }
  }

  /**
   * needCheck false skips the duplicate scan for callers whose flags already rule out duplicates.
   * A new listener's posted flag is cleared, a transient one gets a post handle from the
   * transaction, and a row whose container is not an entity registers itself when it gains an
   * entity child.
   */
  private void doAddTransactionPostListener(TransactionPostListener obj, boolean needCheck)
  {
    if (mTransactionListeners == null)
    {
      mTransactionListeners = new ArrayList();
    }

    if ((!needCheck) ||  (!mTransactionListeners.contains(obj)))
    {
      mTransactionListeners.add(obj);
      obj.setPostedToDB(false);
      if (obj.isTransientTransactionPostListener())
      {
        getDBTransactionImpl().setNextTransactionPostHandle(obj);
      }

      // A top-level entity with a child entity registers itself with the
      // transaction.
      if (obj instanceof EntityImpl && 
          ! (getContainer() instanceof EntityImpl))
      {
          addToTransactionManager();
      }
    }
  }

  /**
  ************************************************************************
  ** Copies the key values of this entity into the foreign key attributes
  ** of the contained child entities.
  ************************************************************************
  */
  protected void refreshFKInNewContainees()
  {
    // Copies this row's end of each association whose other end has a container into matching
    // child rows: a0[k] here feeds a1[k] in the child, converted to the child's Java type and
    // written as changed with notification and without saving an original. internalRefreshSQL
    // calls it after an insert refresh changes the key.
    ArrayList l = getTransactionListenersList();
    if (l == null || l.size() == 0) //not containing any EOs in the tree
      return;

    // Collects associations whose other end has a container; their attribute arrays are gathered
    // into eda0 and eda1, indexed like relevantAssocDefs.
    ArrayList relevantAssocDefs = new ArrayList(2);
    {
      AssociationDefImpl[] relevantDefs = getEntityDef().getAssociationDefImpls();
      if (relevantDefs != null)
      {
        for (int i=0; i< relevantDefs.length; i++)
        {
          AssociationEnd ae = relevantDefs[i].getOtherAssociationEnd();
          if (ae != null && ae.hasContainer())
            relevantAssocDefs.add(relevantDefs[i]);
        }
      }
    }

    EntityDefImpl ebi=null;
    ArrayList eda0 = new ArrayList(2);
    ArrayList eda1 = new ArrayList(2);
    AttributeDefImpl a0[] = null;
    AttributeDefImpl a1[] = null;

    for (int i=0; i<relevantAssocDefs.size(); i++)
    {
      AssociationDefImpl ad = (AssociationDefImpl)relevantAssocDefs.get(i);
      a0 = (ad.getAssociationEnd()).getAttributeDefImpls();
      a1 = ad.getOtherAssociationEnd().getAttributeDefImpls();
      eda0.add(a0);
      eda1.add(a1);
    }

    for (int i=0; i<l.size(); i++)
    {
      Object v = l.get(i);
      if (v instanceof EntityImpl == false)
        continue;

      ebi = ((EntityImpl) v).mEbi;
      for (int j=0; j<relevantAssocDefs.size(); j++)
      {
        AssociationDefImpl ad = (AssociationDefImpl)relevantAssocDefs.get(j);
        // Only associations whose other end belongs to the child's definition apply to that child.
        if (ebi == ad.getOtherAssociationEnd().getOwner())
        {
          a0 = (AttributeDefImpl[])eda0.get(j);
          a1 = (AttributeDefImpl[])eda1.get(j);
          for (int k=0; k<a0.length; k++)
          {
            //notifyChanges, asChanged, no saving of the old value
            ((EntityImpl)v).populateAttribute(a1[k].mIndex, a1[k].convertToJava(getAttributeInternal(a0[k].mIndex)), true, true, false);
          }
        }
      }
    }
  }

  public void addTransactionPostListener(TransactionPostListener obj)
  {
    doAddTransactionPostListener(obj, true);
  }

  public void addTransactionPostListenerNoCheck(TransactionPostListener obj)
  {
    doAddTransactionPostListener(obj, false);
  }

  /*
  * Registers this entity with its container as post listener and, if the
  * container is the transaction, as transaction listener.
  */
  protected void addToTransactionManager()
  {
    // Registers once with the container as post listener and, when the container is the
    // transaction itself, once as transaction listener. The flags prevent repeats, which is why
    // the no-check add is used.
    TransactionManager root =  (TransactionManager) getContainer();
    if ((mInListenerList & IN_POST_LISTENER_LIST) == 0)
    {
      root.addTransactionPostListenerNoCheck(this);
      mInListenerList |= IN_POST_LISTENER_LIST;
    }
    if ((mInListenerList & IN_TRANS_LISTENER_LIST) == 0
        && root instanceof DBTransaction)
    {
      ((DBTransaction)root).addTransactionListenerNoCheck(this);
      mInListenerList |= IN_TRANS_LISTENER_LIST;
    }
  }
  
  /*
  * adjust the container ship if a foreign key has been 
  * assigned a value manually
  */
  void adjustContainershipForActivate()
  {
    // For each changed attribute that is a foreign key, the container is recomputed as in
    // setAttributeValueInternal; a non-entity result restores the old container and throws 25030.
    AttributeDefImpl fks[] = getEntityDef().getForeignKeyAttrs();
    if (fks != null)
    {      
      int n = mEbi.mAttrAccessors.size();
      for (int i=0; i<n; i++)
      {
        if (isAttributeChanged(i))
        {
          AttributeDefImpl a = (AttributeDefImpl) mEbi.mAttrAccessors.get(i);
          for (int k=0; k < fks.length; k++)
          {
            if (fks[k].equals(a))
            {
              TransactionManager prevParent = (TransactionManager) getContainer();
              mContainer = null;

              TransactionManager v = (TransactionManager) getContainer();
              if (v instanceof EntityImpl)
              {
                adjustContainership(prevParent, v, false);
              }
              else
              {
                mContainer = prevParent;
                throw new InvalidOwnerException(CSMessageBundle.class, "25030", getEntityDef().getName(),
                                                                    getPrimaryKey());
              }

              break;
            }
          }
        }
      }
    }    
  }
  
  /*
  * adjust or re-assign container ship of this even if it is floating
  * or already added to a container.
  */
  void adjustContainership(TransactionManager prevParent, TransactionManager v, boolean callLock)
  {
    // When the row has pending validation or callLock is set, and the parent really changes, it
    // first leaves the old parent's lists: its own child list survives
    // removeFromTransactionManager, and mValidated is set valid just long enough for
    // removeFromValidationManager to succeed. It then joins the new parent, the top container is
    // locked, and the old parent's root row re-registers with the transaction.
    if (((mValidated != IS_VALID) || callLock) && prevParent != v)
    {
      /* Move out of the old parent */
      mContainer = prevParent;

      ArrayList li = mTransactionListeners;
      removeFromTransactionManager();
      mTransactionListeners = li;
      byte vi = mValidated;
      mValidated = IS_VALID;
      removeFromValidationManager();
      mValidated = vi;
    }
    mContainer = (Object)v;
    lockTopLevelEntity();
    ((EntityImpl)mContainer).addToValidationListeners(this);

    // Re-register the root entity of the previous parent with the transaction
    if (prevParent instanceof EntityImpl)
    {
      EntityImpl prevRootEntityImpl = (EntityImpl)prevParent;
      Object tMgr;
      // Follows containers up from the old parent to the first row whose container is not an
      // entity.
      for (tMgr = prevRootEntityImpl.getContainer(); tMgr instanceof EntityImpl; tMgr = prevRootEntityImpl.getContainer())
        prevRootEntityImpl = (EntityImpl)tMgr;
      if (prevRootEntityImpl != null)
      {
        if (!(tMgr instanceof DBTransactionImpl))
          Diagnostic.ASSERT(false, "Entity's root container " + tMgr + " is not a DBTransactionImpl");
        prevRootEntityImpl.removeFromTransactionPostManager();
        prevRootEntityImpl.addToTransactionManager();
      }
    }
  }

  /**
   * A transient listener is also removed from the transaction's own post list; a listener not
   * found is only logged when diagnostics are on.
   */
  public void removeTransactionPostListener(TransactionPostListener obj)
  {
    int i = -1;
    if (mTransactionListeners != null)
    {
      i = mTransactionListeners.indexOf(obj);
    }
    if (i >= 0)
    {
      if (obj.isTransientTransactionPostListener())
      {
        getDBTransaction().removeTransactionPostListener(obj);
      }
      mTransactionListeners.remove(i);
    }
    else
    {
      if (Diagnostic.isOn())
      {
        Diagnostic.println("***removeTransactionPostListener --- not found***");
      }
    }
  }

  /**
   * Drops only the post registration and its flag; the transaction listener registration stays.
   */
  void removeFromTransactionPostManager()
  {
    if ((mInListenerList & IN_POST_LISTENER_LIST) != 0)
    {
      TransactionManager transMgr = (TransactionManager)internalGetContainer();
      transMgr.removeTransactionPostListener(this);
      mInListenerList &= (~IN_POST_LISTENER_LIST);
    }
  }

  /**
   * Undoes both registrations as far as the flags show them; the container comes from
   * internalGetContainer, so CLEAN rows do not resolve it through associations.
   */
  void doRemoveFromTransactionManager()
  {
    TransactionManager transMgr = (TransactionManager)internalGetContainer();
    if ((mInListenerList & IN_POST_LISTENER_LIST) != 0)
    {
      transMgr.removeTransactionPostListener(this);
      mInListenerList &= (~IN_POST_LISTENER_LIST);
    }
    if ((mInListenerList & IN_TRANS_LISTENER_LIST) != 0
        && transMgr instanceof DBTransaction)
    {
      ((DBTransaction)transMgr).removeTransactionListener(this);
      mInListenerList &= (~IN_TRANS_LISTENER_LIST);
    }
  }

  /**
   * Also forgets this row's own list of post listeners.
   */
  void removeFromTransactionManager()
  {
    doRemoveFromTransactionManager();
    mTransactionListeners = null;
  }

  /**
   * For a CLEAN row the stored container, or else the transaction, is used without resolving
   * associations; other states resolve through getContainer.
   */
  Object internalGetContainer()
  {
    if (getPostState() == 1)
    {
      return mContainer != null
             ? mContainer
             : getDBTransaction();
    }
    else
    {
      return getContainer();
    }
  }

  /**
   * Marks the row valid before removal because the container removes only listeners that report
   * valid.
   */
  void removeFromValidationManager()
  {
    Object mgr = internalGetContainer();
    mValidated = IS_VALID;
    if (mgr instanceof EntityImpl)
    {
      ((EntityImpl)mgr).removeFromValidationListeners(this);
    }
    else if (mgr instanceof DBTransactionImpl)
    {
      ((DBTransactionImpl)mgr).removeFromValidationListeners(this);
    }
  }

  /**
   * NEW and CLEAN rows need no lock; other rows are locked now when the locking mode is 2 and they
   * are not yet locked.
   */
  void beforePost(TransactionEvent e)
  {
    byte status = getPostState();

    if (status == 0 || status == 1)
    {
      return;
    }

    // lock row
    if (getDBTransaction().getLockingMode() == 2 && !isLocked())
      lock();
  }
  
  /**
   * Records the pre-post state for error recovery and moves the state on: NEW and DIRTY become
   * CLEAN, DELETED becomes DEAD, CLEAN and DEAD stay; INITIALIZED or an unknown state is an
   * internal error.
   */
  void afterPost(TransactionEvent e)
  {
    mErrState = getPostState();
    switch (mErrState)
    {
      case -1:
        if (Diagnostic.isOn())
        {
          Diagnostic.println("Internal error:" + getEntityDef().getName() + " of key:" + getKey());
        }
        throw new JboException("Internal error:Entity.afterPost.StatusInitialized");
      case 0:
        setState((byte) 1);
        break;
      case 1:
      case 4:
        break;
      case 2:
        setState((byte) 1);
        break;
      case 3:
        setState((byte) 4);
        break;        
      default:
        if (Diagnostic.isOn())
        {
          Diagnostic.println("Internal error:" + getEntityDef().getName() + " of key:" + getKey());
        }
        throw new JboException("Internal error:Entity.afterPost.default");
    }

    // Changed flags and originals are cleared for the next post: the first post of the transaction
    // keeps its originals as transaction-start values, mTempOrigData keeps them until the post
    // completes, and mOrigData restarts empty.
    mErrChanged = mChanged;                       // Store changed for error
    // Destroy all transient states
    mChanged = new BitSet(getAttributeCount());
    mChangedCount = 0;
    if (mTransOrigData == null)
    {
      mTransOrigData = mOrigData;
    }
    mTempOrigData = mOrigData;
    mOrigData = new SparseArray(getAttributeCount());
  }

  /**
  ***********************************************************************
  ** Posts the DML for this entity and its child entities.
  ** @param e the transaction event
  **********************************************************************
  */
  public void postChanges(TransactionEvent e)
  {
    // A call with no event or no source is the top call: it builds or claims the event and
    // prepares batch DML for the whole child tree before this row posts. NEW and DIRTY rows insert
    // or update, DELETED rows first post their children unless cascade delete is set, and DEAD
    // rows are skipped. Children post after this row, and afterPost runs here only for DML the
    // cache does not batch.
    boolean isTopCall = (e == null || e.getSource() == null);
    ArrayList transactionListeners = getTransactionListenersList();
    ArrayList alListenersToPostNow = null;

    DBTransactionImpl txn = getDBTransactionImpl();
    
    // Unless the transaction aborts on the first exception, this row's DML error is held in jex so
    // the children still post before it is thrown.
    boolean handleErrorOnFirstEntity = txn.getPostChangesFlag() != DBTransactionImpl.POST_ABORT_ON_FIRST_EXCEPTION;

    if (isTopCall)
    {
      if (e == null)
      {
        e = new TransactionEvent(getDBTransactionImpl(), this);
      }
      else
      {
        e.mSource = this;
      }

      HashMap processedEntityCaches = new HashMap(10);
      alListenersToPostNow =
          prepareForBatch(processedEntityCaches, transactionListeners, e);
    }

    beforePost(e);

    JboException jex = null;
    int dmlType = -1;
    byte status = getPostState();
    switch (status)
    {
      case -1:
        throw new JboException("Cannot post an entity with no attributes set");
      case 0:
      case 2:
        dmlType = status == 0 ? DML_INSERT : DML_UPDATE;

        // A DIRTY row whose key changed under cascade update posts as insert of a copy, then child
        // posts, then delete.
        if (mInitState == CASCADE_UPDATE_PK && status == 2)
        {
          doDMLForCascadeUpdate(e, transactionListeners, alListenersToPostNow, isTopCall);
          break;
        }
        // In batch mode prepareForDML already ran from prepareForBatchDML.
        if (!mEntityCache.mBatchMode)
          prepareForDML(dmlType, e);
        if (handleErrorOnFirstEntity)
        {
          try {
            doDML(dmlType, e);
          } catch (JboException ex) {
            jex = ex;
          }
          break;
        }
        doDML(dmlType, e);
        break;
      case 3:
        if (!mEbi.mCascadeDelete && transactionListeners.size() > 0)
        {
          txn.doPostTransactionListeners(e, transactionListeners, null, 
              alListenersToPostNow, isTopCall, false);
        }
        if (!mEntityCache.mBatchMode)
          prepareForDML(DML_DELETE, e);
        doDML(DML_DELETE, e);
        dmlType = DML_DELETE;
        break;
      case 4:
        if (Diagnostic.isOn())
        {
          Diagnostic.println("***postChanges --- Ignoring Entity w/status = dead.***");
        }
        return;
      default:
        break;
    }

    if (status != 3)
    {
      // Without children a held DML error is thrown at once.
      if (transactionListeners.size()==0 && jex != null)
      {
        throw jex;
      }

      if (jex == null && !mEntityCache.isBatchable(dmlType))
        afterPost(e);

      // When both this row's DML and a child's post fail, both errors go out together in a
      // BatchDMLException tagged with this row and its handle.
      if (handleErrorOnFirstEntity && jex != null)
      {
        try {
          txn.doPostTransactionListeners(e, transactionListeners, null, 
              alListenersToPostNow, isTopCall, false);
        } catch (JboException jece) {
          ArrayList al = new ArrayList(2);
          al.add(jex);
          al.add(jece);
          
          if (jece instanceof DMLException)
          {
            ((DMLException)jece).setEntityRowHandle(getTransPostHandle());
            ((DMLException)jece).setEntityRow(this);
          }

          BatchDMLException be = new BatchDMLException(al);
          be.setEntityRowHandle(getTransPostHandle());
          be.setEntityRow(this);
          throw be;
        }
        throw jex;
      }
      else
      {
        try {
          txn.doPostTransactionListeners(e, transactionListeners, null, 
              alListenersToPostNow, isTopCall, false);
        } catch (BatchDMLException batchjce) {
          batchjce.setEntityRowHandle(getTransPostHandle());
          batchjce.setEntityRow(this);
          throw batchjce;
        } catch (JboException jece) {
          // A child's failure after this row's own unbatched DML succeeded rolls this row's post
          // bookkeeping back through handlePostChangesError.
          if (jex == null && (!mEntityCache.isBatchable(dmlType)))
            handlePostChangesError();
          throw jece;
        }
      }
    }
    else
    {
      if (jex == null && (!mEntityCache.isBatchable(dmlType)))
        afterPost(e);
    }
  }

  /**
   * The row is locked first so every value is fetched, then each populated attribute is marked
   * changed so the insert writes a full copy under the new key. Children post between the insert
   * and the delete of the old row.
   */
  protected void doDMLForCascadeUpdate(TransactionEvent e, ArrayList transactionListeners, ArrayList listenersToPostNow, boolean isTopCall)
  {
    if (!isLocked())
    {
      Diagnostic.println("Locking to faultin this entity before cloning a new db row");
      lock();
    }
    Diagnostic.println("*** doDMLForCasacdeUpdate()");
    int attrCount = getAttributeCount();
    for (int j = 0; j < attrCount; j ++)
    {
      if (mData.isPopulated(j))      
        populateAttributeAsChanged(j, mData.get(j));
    }
    if (!mEntityCache.mBatchMode)
      prepareForDML(DML_INSERT, e);
    doDML(DML_INSERT, e);
    
    DBTransactionImpl txn = getDBTransactionImpl();
    txn.doPostTransactionListeners(e, transactionListeners, null,
        listenersToPostNow, isTopCall, false);
    
    if (!mEntityCache.mBatchMode)
      prepareForDML(DML_DELETE, e);
    doDML(DML_DELETE, e);
  }
  
  /**
  ************************************************************************
  ** a SELECT that is expected to fill in the entity's missing
  ** attributes.
  ************************************************************************
  */
  final void populate()
  {
    // A SELECT without lock; doSelect ignores INITIALIZED and DEAD rows.
    doSelect(false);
  }

  /**
   * Raw write with no state, original or change tracking; conversion into storage is left to the
   * attribute definition, and a session-scoped attribute also pins the row in the entity cache.
   */
  protected void populateAttribute(int index, Object value)
  {
    int csz = getEntityDef().getAttributeCount();

    if (index >= csz)
    {
      setDynamicAttributeValue(index - csz, value);
      return;
    }

    AttributeDefImpl attributeDef = getAttributeDefImpl(index);

    attributeDef.setValueInSparseArray(value, mData, this, getDBTransaction());

    if (attributeDef.isSessionScope())
    {
      getEntityCache().pin(this);
    }
  }

  /**
  ************************************************************************
  ** Populate attribute ... does not validate or cascade update.
  ************************************************************************
  */
  protected void populateAttribute(int index, Object value, boolean notifyChanges, boolean asChanged)
  {
    populateAttribute(index, value, notifyChanges, asChanged, false);
  }

  /**
  ************************************************************************
  ** Populate attribute ... does not validate or cascade update.
  ************************************************************************
  */
  protected void populateAttribute(int index, Object value, boolean notifyChanges, boolean asChanged, boolean saveOldVal)
  {
    // With saveOldVal the first original is stored, fetched if the slot is unpopulated. asChanged
    // marks the attribute changed and notifyChanges tells listeners the value held before. On a
    // runtime failure the old value is put back and a key attribute left without a key takes the
    // row out of its validation manager.
    Object oldValue = mData.get(index);
    try
    {
      if (saveOldVal && !mOrigData.isPopulated(index))
      {
        if (mData.isPopulated(index))
          mOrigData.set(index, oldValue);
        else
          mOrigData.set(index, getAttributeInternal(index));
      }
      
      if (asChanged)
        populateAttributeAsChanged(index, value);
      else  
        populateAttribute(index, value);

      if (notifyChanges)
        notifyAttributesChanged(new int[] {index}, new Object[] {oldValue});
    }
    catch (RuntimeException ex)
    {
      populateAttribute(index, oldValue);
      if ((getAttributeDefImpl(index)).isPrimaryKey() && (getPrimaryKey() == null))
      {
        removeFromValidationManager();
      }
      throw ex;
    }
  }
  
  /**
  ************************************************************************
  ** Populate attribute as changed
  ************************************************************************
  */
  protected void populateAttributeAsChanged(int index, Object value)
  {
    // Changes to transient attributes do not move the post state, so the row registers for posting
    // here directly.
    populateAttribute(index, value);
    setAttributeChanged(index, true);

    AttributeDefImpl a = (AttributeDefImpl) mEbi.mAttrAccessors.get(index);
    if (!a.isPersistent())
    {
      addToTransactionManager();
    }
  }

  /*
  ************************************************************************
  * Compares two attribute values
  * @param value1 the first value to compare
  * @param value2 the second value to compare
  * @return true or false
  *
  ************************************************************************
  */
  static boolean compareAttrVals(Object value1, Object value2)
  {
    // Null-safe equality: (null, null) is true, (null, 5) and (5, null) are false, otherwise
    // value2.equals(value1) decides.
    if (value2 != null)
    {
      return value1 != null && value2.equals(value1);
    }
    return value1 == null;
  }


  /**
   * Both flags are ignored; the check is compare().
   */
  protected boolean checkConsistency(SparseArray clientVal, boolean VOonly)
  {
    return compare(clientVal);
  }
  
  /*
  * compares old and new values of the attributes.
  */
  protected boolean compare(SparseArray values)
  {
    // Checks fetched values against what this row last saw. With a change indicator column whose
    // old and fetched values are both non-null, only that column decides. Otherwise each
    // persistent attribute populated on both sides is compared through the SQL builder, using the
    // stored original where one exists. A DIRTY salary with original 100, current 200 and fetched
    // 100 matches.
    int i;

    SparseArrayInterface old = mData;
    
    AttributeDefImpl changeIndicatorColumn = mEbi.getChangeIndicatorColumn();
    if (changeIndicatorColumn != null)
    {
      int idx = changeIndicatorColumn.getIndex();
      Object value1 = (mOrigData.isPopulated(idx)) 
                    ? mOrigData.get(idx)
                    : old.get(idx);
      Object value2 = values.get(idx);
      
      if (value1 != null && value2 != null)
        return value1.equals(value2);
    }
    
    ArrayList l = mEbi.mAttrAccessors;
    SQLBuilder sqlBuilder = getSQLBuilder();

    for (i=0; i<l.size(); i++)
    {
      AttributeDefImpl a = (AttributeDefImpl)l.get(i);
      if (a.isPersistent() == false) continue;
      if (old.isPopulated(i) && values.isPopulated(i))
      {
        Object value1 = (mOrigData.isPopulated(i)) 
                      ? mOrigData.get(i)
                      : old.get(i);
        Object value2 = values.get(i);

        boolean ok = sqlBuilder.compareFetchedValue(this, a, value1, value2);
        if (!ok)
        {
          if (Diagnostic.isOn())
          {
            Diagnostic.println("Entity compare failed for attribute " + a.getName());   
            if (   (value1 instanceof LobInterface) ||
                   (value2 instanceof LobInterface))
            {
                Diagnostic.println("Difference in lob values for attribute at index:" + i);                     
            }
            else
            {
                Diagnostic.println("Original value :" + value1);                     
                Diagnostic.println("Target value :" + value2);                     
            }
          }
          return false;
        }
      }
    }
    return true;
  }

  /*
   ************************************************************************
   * Merges the data of another instance of this entity into this one.
   * If the data differs, the entity is re-populated instead.
   * @param e the source of the merge
   ************************************************************************
  */
  void merge(EntityImpl e)
  {
    // A mismatch reads the row again. Otherwise populated values from e fill unchanged attributes,
    // and for attributes changed here they become the new originals while local edits stay.
    // Listeners hear only about attributes that were populated and now hold a different value.
    if (!compare(e.mData.toSparseArray()))
    {
      populate();
    }
    else
    {
      int attrCount = getAttributeCount();
      int npop = 0;

      int[] attrs = new int[attrCount];
      Object[] oldvals = new Object[attrCount];
          
      for (int i = 0; i < attrCount; i++)
      {
        if (e.isAttributePopulated(i))
        {
          Object data = e.getAttributeInternal(i);
          Object oldval = mData.get(i);
          if (!isAttributeChanged(i))  // Dont set data on attributes which have been changed
          {
            if (isAttributePopulated(i)) // No need to notify on data that is not populated
            {
              if (compareAttrVals(oldval, data) == false)
              {
                oldvals[npop] = oldval;
                attrs[npop] = i;
                npop++;
              }
            }
            populateAttribute(i, data);
          }
          else
          {
            mOrigData.set(i, data);
          }
        }
      }
      if (npop > 0)
      {
        // When every attribute changed the full arrays are passed; otherwise the first npop
        // entries are copied out.
        if (npop == attrCount)
        {
          notifyAttributesChanged(attrs, oldvals);  
        }
        else
        {
          int[] a1 = new int[npop];
          Object[] ov1 = new Object[npop];
          System.arraycopy(attrs, 0, a1, 0, npop);
          System.arraycopy(oldvals, 0, ov1, 0, npop);

          notifyAttributesChanged(a1, ov1);  
        }
      } 
    }
  }

  protected void notifyAttributesChanged(int[] attrs, Object[] oldvalues)
  {
    notifyAttributesChanged(attrs, oldvalues, true);
  }

  /**
   * Both arrays must have the same length; the entity cache dispatches the notice.
   */
  protected void notifyAttributesChanged(int[] attrs, Object[] oldvalues, boolean verifyBeforePKChanges)
  {
    Diagnostic.ASSERT(attrs.length == oldvalues.length);
    EntityCache ec = getEntityCache();
    ec.notifyColumnChange(this, attrs, oldvalues, verifyBeforePKChanges);
  }

  /**
   * Sends the first count entries, copying them out when count is shorter than the arrays; a count
   * of 0 sends nothing.
   */
  final void notifyBeforePKChange(int[] attrs, Object[] oldvalues, int count, Key newKey)
  {
    if (count > 0)
    {
      if (count == attrs.length && count == oldvalues.length)
      {
        getEntityCache().notifyBeforePKChange(this, attrs, oldvalues, newKey);
      }
      else
      {
        int[] a1 = new int[count];
        Object[] ov1 = new Object[count];
        System.arraycopy(attrs, 0, a1, 0, count);
        System.arraycopy(oldvalues, 0, ov1, 0, count);

        getEntityCache().notifyBeforePKChange(this, a1, ov1, newKey);
      }
    }
  }

  /**
   * Originals are dropped and the effective state settles: CLEAN stays CLEAN, DELETED becomes DEAD
   * and DEAD stays. A NEW, DIRTY or INITIALIZED row at commit raises an internal error.
   */
  public void afterCommit(TransactionEvent e)
  {     
    int attrCount = getAttributeCount();

    mTransOrigData = null;
    mOrigData = new SparseArray(attrCount);
    mTempOrigData = null;
    switch (getPostState())
    {
      case -1:
        throw new JboException("Internal error:Entity.afterCommit.status_initialized");

      case 0:
        throw new JboException("Internal error:Entity.afterCommit.status_new");

      case 1:
        mEffectiveState = 1; 
        break;

      case 2:
        throw new JboException("Internal error:Entity.afterCommit.status_modified");

      case 3:
        setState((byte) 4);
        //then fall-thru
      case 4:
        mEffectiveState = 4; 
        break;

      default:
        throw new JboException("Internal error:Entity.afterCommit.status_default");
    }

    if (mTransactionListeners != null)
    {
      int i,cnt;
      EntityImpl e1;
      // each child removes itself from this list
      for (i=0, cnt=mTransactionListeners.size(); i < cnt; i++)
      {
        // Index 0 each time: the child's doRemoveFromTransactionManager removes it from this list
        // through removeTransactionPostListener, so cnt iterations empty it.
        e1 = (EntityImpl)mTransactionListeners.get(0);
        e1.doRemoveFromTransactionManager();
        e1.afterCommit(e);
        e1.afterRemove(e);
        e1.mTransactionListeners = null;
      }
    }

    //Destroy all transient states
    mContainer = null;

    // Container, changed flags and lock are reset; setLocked(false) does no registration.
    mChanged = new BitSet(attrCount);
    mChangedCount = 0;
    setLocked(false);
  }
  
  /**
   * Sets all the primary key fields of this entity to the values of a key.
   * @param key The Primary Key to reset to
   */
  void resetKey(Key key)
  {
    // Writes the key values raw, in the order of the definition's primary key attributes; a null
    // key is ignored.
    if (key == null)
      return;

    AttributeDefImpl primaryKeys[] = getEntityDef().getPrimaryKeys();
    Object values[] = key.getKeyValues();

    for (int i = 0; i < values.length; i++)
    {
      int index = primaryKeys[i].getIndex();
      populateAttribute(index, values[i]);      
    }
  }

  /**
   * @param e the transaction event
   */
  public void afterRollback(TransactionEvent e)
  {
    // process itself
    int attrCount = getAttributeCount();
    // A row effectively NEW never reached the committed database and becomes DEAD. One effectively
    // DIRTY or DELETED is wiped down to its original key and set CLEAN, so later reads fetch it
    // again. Any other row gets its stored originals back. Children roll back and unregister,
    // CLEAN and DEAD rows unregister themselves, and the post state is set to the effective state.
    if (mEffectiveState == 0)
      mEffectiveState = 4;
    else if (mEffectiveState == 3 || mEffectiveState == 2)
    {
      Key oldKey = getOrigPrimaryKey();
      cleanStorage();
      resetKey(oldKey);

      // Go back to clean.
      mEffectiveState = 1;
    }
    else
    {     
      for (int i = 0; i < attrCount; i++)
      {
        if (mOrigData.isPopulated(i)) // If changed restore
          populateAttribute(i, mOrigData.get(i));             
      }
    }

    // Process any detail child
    ArrayList list = getTransactionListenersList();
    for (int i=0; i < list.size(); i++)
    {
      TransactionListener t = (TransactionListener)list.get(i);
      t.afterRollback(e);
      if (t instanceof EntityImpl)
      {
        ((EntityImpl)t).removeFromValidationManager();
        ((EntityImpl)t).removeFromTransactionManager();
      }
    }
    if (mEffectiveState == 1 || mEffectiveState == 4)
    {
      removeFromValidationManager();
      removeFromTransactionManager();
    }

    setState(mEffectiveState);

    // Reset temporary state.
    mValidationListeners = null;

    mTransOrigData = null;
    mOrigData = new SparseArray(attrCount);
    mTempOrigData = null;

    mChanged = new BitSet(attrCount);
    mChangedCount = 0;
    
    mContainer = null;
    setLocked(false);
  }

  /**
   * Clears only the transaction-listener flag, so a later addToTransactionManager registers again.
   */
  public void afterRemove(TransactionEvent e)
  {
    mInListenerList &= (~IN_TRANS_LISTENER_LIST);
  }

  public boolean isTransientTransactionListener()
  {
    return true;
  }

  /**
   * Forwards to each post listener in list order.
   */
  public void beforeCommit(TransactionEvent e)
  {
    if (mTransactionListeners != null)
    {
      for (int i=0; i < mTransactionListeners.size(); i++)
      {
        TransactionListener t = (TransactionListener)mTransactionListeners.get(i);
        t.beforeCommit(e);
      }
    }
  }
  
  public boolean isPostedToDB ()
  {
    return mPostedToDB;
  }
  
  public void setPostedToDB (boolean v)
  {
    mPostedToDB = v;
  }

  public int getTransPostHandle()
  {
    return mTransPostHdl;
  }

  public void setTransPostHandle(int hdl)
  {
    mTransPostHdl = hdl;
  }

  public boolean isTransientTransactionPostListener()
  {
    return true;
  }

  /**
   * @param e the TransactionEvent
   */
  public void beforeRollback(TransactionEvent e)
  {
    // Forwards to validation listeners first, then to post listeners.
    if (mValidationListeners != null)
    {
      for (int i=0; i < mValidationListeners.size(); i++)
      {
        TransactionListener t = (TransactionListener)mValidationListeners.get(i);
        t.beforeRollback(e);
      }
    }
    if (mTransactionListeners != null)
    {
      for (int i=0; i < mTransactionListeners.size(); i++)
      {
        TransactionListener t = (TransactionListener)mTransactionListeners.get(i);
        t.beforeRollback(e);
      }
    }
  }

  /**
   * INITIALIZED rows have no database row and DEAD rows are skipped; any other row asks the SQL
   * builder to select it, with a lock when wantLock is set.
   */
  protected void doSelect(boolean wantLock)
  {
    switch (getPostState())
    {
      case -1:  // Ignore Select for initialized entities
        break;
      case 4:
        if (Diagnostic.isOn())
        {
          Diagnostic.println("Warning: Ignoring fault-in for STATUS_DEAD entity");
        }
        break;
      default:
        getSQLBuilder().doEntitySelect(this, wantLock);
        break;
    }
  }

  /**
   * Inserts and updates stamp history columns; deletes fall through to nothing.
   */
  protected void prepareForDML(int dmlType, TransactionEvent e)
  {
    switch (dmlType)
    {
      case DML_INSERT:
      case DML_UPDATE:
        updateHistoryColumns();
      default:
        break;
    }
  }

  /**
   * Prepares as for a single DML, queues the row in the cache's batch list for that kind and
   * increments the cache's count; an unknown kind does nothing.
   */
  protected void prepareForBatchDML(int dmlType, TransactionEvent e)
  {
    EntityCache entCache = mEntityCache;
    switch (dmlType)
    {
      case DML_INSERT:
        prepareForDML(DML_INSERT, e);
        entCache.addToBatchList(DML_INSERT, this);
        entCache.mInsertCount++;
        break;

      case DML_UPDATE:
        prepareForDML(DML_UPDATE, e);
        entCache.addToBatchList(DML_UPDATE, this);
        entCache.mUpdateCount++;
        break;

      case DML_DELETE:
        prepareForDML(DML_DELETE, e);
        entCache.addToBatchList(DML_DELETE, this);
        entCache.mDeleteCount++;
        break;
      default:
    }
  }

  /**
   **********************************************************************************
   * doDML(dmlType, e)
   * @param dmlType the DML operation
   * @param e the transaction event
   **********************************************************************************
  */
  protected void doDML(int dmlType, TransactionEvent e)
  {
    // Definitions with LOB attributes take the LOB path; others hand the DML straight to the SQL
    // builder.
    boolean hasLob = getEntityDef().hasLOBAttrs();
    if (!hasLob)
    {
      getSQLBuilder().doEntityDML(this, dmlType, e);
    }
    else
    {
      doDMLWithLOBs(dmlType, e);
    }
  }

  // For inserts and updates, changed LOB values are prepared before the
  // DML, then written to the database after the row has been re-selected.
  protected void doDMLWithLOBs(int dmlType, TransactionEvent e)
  {
    // Only LOB attributes that are changed and non-null are prepared; the rest get index -1 and
    // are skipped. After the DML their changed flags are cleared, mOrigData is replaced by a
    // snapshot of current values during the re-select, and each LOB is saved against the
    // re-fetched value. An attribute with SQL type code 2002 causes the row to be selected again
    // instead of the local value being put back. A save failure becomes a DMLException, and
    // mOrigData is restored at the end.
    switch (dmlType)
    {
      case DML_INSERT:
      case DML_UPDATE:
        ArrayList lobAttrs = getEntityDef().getLOBAttrs();
        int sz = lobAttrs.size();
        int[] indices = new int[sz];
        AttributeDefImpl[] a = (AttributeDefImpl[])lobAttrs.toArray(new AttributeDefImpl[sz]);
        Object[] indexes = new Object[sz];
       
        Connection con = 
          ((DBTransactionImpl)mDBTransaction).getJdbcConnection();

        int c = 0;
        for (int i=0; i<sz; i++)
        {
          indices[i] = a[i].getIndex();
          indexes[i] = mData.get(indices[i]);
          if (mChanged.get(indices[i]) && indexes[i]!=null)
          {
            c++;
            ((BlobDomainInterface)indexes[i]).prepareForDML(con);
          }
          else
            indices[i] = -1;
        }
   
        getSQLBuilder().doEntityDML(this, dmlType, e);

        if (c > 0)
        {
          for (int i=0; i<sz; i++)
            if (indices[i]>-1)
              setAttributeChanged(indices[i], false);

          SparseArray tmpOrig = mOrigData;
          mOrigData = mData.toSparseArray();

          try {
            doSelect(false);
          } catch (RowInconsistentException rie) {
          }
             
          boolean doSelect = false;
          for (int i=0; i<sz; i++)
          {
            if (indices[i]>-1)
            {
              Object row = mData.get(indices[i]);
              try
              {
                ((BlobDomainInterface)indexes[i]).saveToDatabase(getDBTransaction(), row);
                if (a[i].getSQLType() == 2002)
                {
                  doSelect = true;
                }
                if (!doSelect)
                  populateAttribute(indices[i], indexes[i]);
              }
              catch (Exception ex)
              {
                if (Diagnostic.isOn())
                {
                  Diagnostic.println("EntityImpl.doDMLWithBlob failed...");
                  Diagnostic.printStackTrace(ex);
                }
                throw new DMLException(dmlType, this,
                                       getTransPostHandle(), ex.getMessage(), ex);
              }
            }
            if (doSelect)
              doSelect(false);
          }
          mOrigData = tmpOrig;
        }
        break;

      default:
        getSQLBuilder().doEntityDML(this, dmlType, e);
    }
  }

  /**
   * Checks the details of one association before this row is removed. A cascade-delete end sets
   * the definition-wide cascade flag. Without cascade or delete-containee, removal is vetoed with
   * RemoveWithDetailsException unless the other end's cardinality is -1 and no detail rows exist.
   * Otherwise fetched or delete-containee details are removed one by one; with only an estimated
   * row count, one live detail is removed first and the rest only when the detail class declares
   * its own remove().
   */
  protected void vetoRemoveWithDetails(AttributeDef a)
  {
    AssociationDefImpl ad = (AssociationDefImpl) a;
    AssociationEnd ae = ad.getAssociationEnd();
    Object detail = ad.get(this);
    if (detail != null)
    {
      // If Cascade Delete needed then mark for later when flushing.
      if (!mEbi.mCascadeDelete && ae.isCascadeDelete())
      {
        // The flag lives on the definition, so it applies to every row of this entity definition
        // from then on.
        mEbi.mCascadeDelete = true;
      }

      if (!mEbi.mCascadeDelete && !ae.isDeleteContainee())
      {
        int card = ad.getOtherAssociationEnd().getCardinality();

        if (card != -1 || 
              (((RowIterator)detail).getRowCount() != 0) ||
              (card == 1 && detail != null))
          throw new RemoveWithDetailsException();
      }
      else
      {
        if (detail instanceof RowIterator)
        {
          RowIterator ris = (RowIterator)detail;
          if (ris.getFetchedRowCount() > 0 || ae.isDeleteContainee())
          {
            while (ris.hasNext())
            {
              ris.next().remove();
            }
            return;
          }
          if (ris instanceof RowSet && ((RowSet)ris).getEstimatedRowCount() > 0L)
          {
            // Fault in a detail and remove it; if its class overrides
            // remove(), remove the remaining details row by row.
            EntityImpl detailEnt = null;
            ris.reset();
            // Find and remove a detail entity that is not already deleted or dead
            while (ris.hasNext())
            {
              detailEnt = (EntityImpl)ris.next();
              if (detailEnt.getPostState() < 3)
              {
                detailEnt.remove();
                break;
              }
            }
            if (detailEnt != null)
            {
              EntityDefImpl eb = detailEnt.getEntityDef();
  
              // With isUseGlueCode the method search starts from the row class's superclass.
              Class cls = eb.getRowClass();
              if (eb.isUseGlueCode())
              {
                cls = cls.getSuperclass();
              }
  
              if (JboNameUtil.findMethod(cls, "remove", new Class[] {}, cls.getSuperclass()) != null)
              {
                while (ris.hasNext())
                {
                  ris.next().remove();
                }
  
                // Details still present after removing them one by one veto this row's removal.
                if (ris.getRowCount() > 0)
                {
                  throw new RemoveWithDetailsException();
                }
              }
  
              // A detail that is still live after its remove() also vetoes the removal.
              if (detailEnt.getPostState() < 3)
              {
                throw new RemoveWithDetailsException();
              }
            }
            return;
          }
        }
        else // If single detail Object
        {
          if (detail instanceof Row)
          {
            Row rw = (Row)detail;
            rw.remove();  // Cascades down
          }
        }
      }
    }
  }
  
  /**
   * The row is set valid so it can leave the validation manager, then unregistered and set DEAD in
   * both post and effective state.
   */
  void removedByAnotherTrans()
  {
    setValidated(true);
    removeFromValidationManager();
    removeFromTransactionManager();
    setState((byte) 4);
    mEffectiveState = 4;              
  }
  
  /**
   * Each containment association is checked by vetoRemoveWithDetails first, and with cascade
   * delete live children are removed too. The cache is notified for rows from INITIALIZED to
   * DIRTY. NEW and INITIALIZED rows go straight to DEAD and leave all managers; CLEAN and DIRTY
   * rows become DELETED, register for posting, drop validation work and invalidate an entity
   * container; DELETED rows are left alone and DEAD ones throw.
   */
  public void remove()
  {
    AssociationDefImpl accessors[] = getEntityDef().getAssociationDefImpls();

    if (accessors != null)
    {
      for (int i = 0; i < accessors.length; i++)
      {
        AssociationEnd ae = accessors[i].getOtherAssociationEnd();
        if (ae != null && ae.hasContainer())
        {   
          vetoRemoveWithDetails(accessors[i]);
        }    
      }

      if (mEbi.mCascadeDelete)
      {
        // In the case of cascade delete, cascade down to all children.
        List list = getTransactionListenersList();
        if (list.size() > 0)
        {
          for (int i = 0; i < list.size(); i++)
          {
            EntityImpl e = (EntityImpl)list.get(i);
            // Skip deleted and dead children
            if (e.getPostState() < 3)
            {
              e.remove();
            }
          }
        }
      }
    }

    byte status = getPostState();

    switch (status)
    {
      case -1:
      case 0:
      case 1:
      case 2:
        getEntityCache().notifyBeforeRemove(this, mState);
        break;
      default:
        break;
    }

    switch (status)
    {
      case -1:
      case 0:
        setValidated(true);
        removeFromValidationManager();
        removeFromTransactionManager();
        setState((byte) 4);
        break;
      case 1:
      case 2:
        setState((byte) 3);
        addToTransactionManager();
        removeFromValidationManager();
        mValidationListeners = null;
        Object o = getContainer();
        if (o instanceof EntityImpl)
        {
          ((EntityImpl)o).setInvalid();        // Container must re-validate
        }
        break;

      case 3:
        break;
      case 4:
        throw new DeadEntityAccessException(getEntityDef().getName(),
                                            getPrimaryKey());
      default:
        throw new JboException("Internal error:Entity.remove.default");
    }
  }

  /**
   * removeFromCollection and removeAndRetain are not supported on entity rows; both always throw
   * InvalidOperException 25056 naming the definition.
   */
  public void removeFromCollection()
  {
    throw new InvalidOperException(CSMessageBundle.class, "25056", new Object[] {getEntityDef().getName()});
  }

  public void removeAndRetain()
  {
    throw new InvalidOperException(CSMessageBundle.class, "25056", new Object[] {getEntityDef().getName()});
  }

  Object findAssociatedObjects(int associationIdx)
  {
    AssociationDefImpl ad = getEntityDef().getAssociationDefImpl(associationIdx);
    return ad.get(this);
  }

  /**
   **********************************************************************************
   * getKey()
   *
   * Gets the primary key of this entity.
   *
   * @return the primary key
   **********************************************************************************
   */
  public Key getKey()
  {
    return getPrimaryKey();
  }

  /**
   **********************************************************************************
   * isAttributeUpdateable()
   * @param index the attribute index
   * This method determines if a given attribute index is updateable.
   **********************************************************************************
   */
  public boolean isAttributeUpdateable(int index)
  {
    // Privilege comes first. Updateable flag 0 is never updateable, 1 only while the effective
    // state is NEW, and any other value always.
    if (!hasUpdatePrivilege(index))
    {
      return false;
    }

    AttributeDefImpl a = (AttributeDefImpl) mEbi.mAttrAccessors.get(index);

    switch (a.mUpdateable)
    {
      case 0:
        return false;
      case 1:
        return mEffectiveState == 0;
      default:
        return true;
    }
  }

  public boolean isDead()
  {
     return false;
  }

  /**
   * True for a ROWID key or when any key attribute is retrieved on insert.
   */
  final boolean isPrimaryKeyRetrievedOnInsert()
  {
    EntityDefImpl l = mEbi;
    if (l.isRowIDPrimaryKey()) return true;

    AttributeDefImpl[] pk = l.mPrimaryKeys;
    for (int i=0; i<pk.length; i++)
    {
      if (pk[i].mRetrievedOnInsert)
        return true;
    }
    return false;
  }

  boolean isPrimaryKeyRetrievedOnUpdate()
  {
    AttributeDefImpl[] pk=mEbi.mPrimaryKeys;
    for (int i=0; i<pk.length; i++)
    {
      if (pk[i].mRetrievedOnUpdate)
        return true;
    }
    return false;
  }

  /*
  ************************************************************************
  ** Apis for special columns
  ************************************************************************
  */

  private final void initialRowID()
  {
    // The ROWID key is the first key attribute; each try converts a generated value and checks the
    // cache, and the first unused value is written raw.
    AttributeDefImpl rowIDAttr = getEntityDef().getPrimaryKeys()[0];
    Object rid;
    Key key = null;
    int i = 0;
    for (; i < MAX_ROWID_GEN_TRIES; i++)
    {
      rid = rowIDAttr.convertToJava(getSQLBuilder().generateRowID(this));
      key = new Key(new Object[] {rid});
      if (getEntityCache().get(key) == null)
      {
        populateAttribute(rowIDAttr.getIndex(), rid);
        return;
      }
    }
    throw new TooManyObjectsException(
                        getEntityDef().getFullName(), key);
  }
  
  /**
   * One generator call supplies both values: rt[0] goes into the first key attribute and rt[1]
   * into the OID attribute, and only the OID is marked changed.
   */
  private final void initialRefAndOID()
  {
    AttributeDefImpl pk = getEntityDef().getPrimaryKeys()[0];
    AttributeDefImpl ra = getEntityDef().getOIDAttribute();
    Object[] rt = getSQLBuilder().generateRefAndOID(this);

    populateAttribute(pk.getIndex(), rt[0]);
    populateAttribute(ra.getIndex(), rt[1]);
    setAttributeChanged(ra.getIndex(), true);
  }

  /*
  ************************************************************************
  ** Object cleanup methods
  ************************************************************************
  */

  /*
  * cleans up the entity storage and resets it to the clean state
  */
  void cleanStorage()
  {
    // Every value, original and changed flag is discarded and the row is set CLEAN directly,
    // without setState, so attributes are fetched again on next read.
    int attrCount = getAttributeCount();
    mData = initData(attrCount);    
    mTransOrigData = null;
    mOrigData = new SparseArray(attrCount);
    mTempOrigData = null;
    mChanged = new BitSet(attrCount);
    mChangedCount = 0;

    mState = 1;    
    mEffectiveState = 1;
  }
  
  boolean isNotCreated()
  {
    return mInitState == DEFAULT;
  }

  /*
  * dump the information about this entity
  */
  void dump(Writer w, int options)
  {
    // Writes the post state, current values and originals using the given options.
    PrintWriter pw = new PrintWriter(w, true);
    pw.println(" State: " + getStateAsString(getPostState()));
    pw.println("   Current Data: " + mData.toString(options));
    pw.println("  Original Data: " + mOrigData.toString(options));
  }
  
  void dump(Writer w)
  {
    dump(w, 0);
  }

  /*
  * Build a String which describes this entity in its primary key
  */
  public String toString()
  {
    // Uses the current key; a row without key prints "Entity [null]".
    Key key = getPrimaryKey();
    return "Entity [" + (key == null ? "null" : key.toString()) + "]";
  }


  /**
  ************************************************************************
  ** Notification that a domain owned by this entity is to be modified.
  ************************************************************************
  */
  public void domainToBeModified(DomainInterface domain)
  {
    // A domain value owned by this row locks the row before it changes; lock() returns at once for
    // rows it does not apply to.
    lock();    
  }

  /*
  ************************************************************************
  * Serialization apis
  ************************************************************************
  */

  AttributeDefImpl[] getAttributeDefImpls()
  {
    return mEbi.getAttributeDefImpls();
  }

  /**
   **********************************************************************************
   * getXMLElementTag()
   *
   * Returns the XML tag name for rows of this entity.
   **********************************************************************************
   */    
  String getXMLElementTag()
  {
    // Uses the definition property XML_ROW_ELEMENT when set, else the definition name plus "Row",
    // so Emp gives EmpRow.
    String nm = (String)mEbi.getProperty("XML_ROW_ELEMENT");
    return (nm != null) ? nm
                        : mEbi.getName() + "Row";
  }

  /**
   **********************************************************************************
   * appendXMLElementNodes()
   *
   * Serializes all the attributes and the child entities of this entity.
   **********************************************************************************
   */    
  protected void appendXMLElementNodes(Document doc, org.w3c.dom.Node e, int skipCount,
                                       long flags, AttributeDefImpl[] idefs)
  {
    // Writes the attributes, then nests each child row under one "CEO" element through
    // Serializer.passivateEntity; any failure there is wrapped in JboException.
    appendXMLElementNodesForAttrs(doc, e, flags, idefs);

    ArrayList details = getTransactionListenersList();
    XMLElement holder = null;
    if (details.size() > 0)
    {
      holder = (XMLElement)doc.createElement("CEO");
      e.appendChild(holder);
    }      

    for (int i = 0; i < details.size(); i++)
    {
      Object o = details.get(i);
      if (o instanceof EntityImpl)
      {
         try
         {
           Serializer.passivateEntity((XMLDocument)doc, holder, 
                                                        (EntityImpl)o, flags);
         }
         catch (Exception ex)
         {
           throw new JboException(ex);
         }
      }
    }
  }
  
  /**
  ************************************************************************
  ** Appends the attributes nodes
  ************************************************************************
  */
  protected void appendXMLElementNodesForAttrs(org.w3c.dom.Document doc, org.w3c.dom.Node eln,
                                    long flags, AttributeDefImpl[] idefs)
  {
    // Records the effective state in PS, and a DELETED row writes nothing else. Association
    // accessors are never written. flags 0 writes every attribute; with bit 0x10000000 only
    // attributes changed in the transaction, those with deferred errors, the change indicator and
    // a new row's ROWID are written; with other flags none are.
    Element attrNode = null;
    ((XMLElement)eln).setAttribute(XML_POSTSTATE_TAG, new Byte(mEffectiveState).toString());
    
    if (mEffectiveState == 3) return;      
    
    boolean rowIDNew = (mEffectiveState == 0) 
                       ? mEbi.isRowIDPrimaryKey()
                       : false;
    boolean isPkeyChanged = false;
    boolean isCIChanged = false;
        
    AttributeDefImpl ci = mEbi.getChangeIndicatorColumn();
      
    for (int i = 0; i < idefs.length; i++)
    {
      attrNode = null;

      AttributeDefImpl a = idefs[i];
      int aIdx = a.getIndex();
      
      switch (a.mKind)
      {
        case 2:   // association accessors
        case 6:
          break;
        default:
            Object da = null;
            boolean add = (flags == 0);    // Full serialization writes out all attributes

            boolean isAttrException = false;  
            if ((flags & 0x10000000L) != 0)
            {
              if (isAttributeChangedInTransaction(aIdx))
              {
                if (a.mPrimaryKey == true)
                {
                  isPkeyChanged = true;
                }
                add = true;
                if (a == ci)
                {
                  isCIChanged = true;
                }
              }
              else if (hasAttributeException(a.mIndex))
              {
                isAttrException = true;
                add = true;
              }
              else
              {
                add = (a == ci) || (rowIDNew && (a.mColumnName == ORACLE_ROWID_COLUMN));
              }
            }
            if (add)
            {
              // For a deferred error the rejected value from the exception is written rather than
              // the stored one, and the element gets ex="1".
              if (isAttrException == false)
              {
                da = mData.get(aIdx);
              }
              else  // Return the deferred set attribute value not old java value
                da = ((AttrValException)mDeferredExceptions.get(a.mName)).getAttrValue();

              // A null value becomes an empty element with the null marker; a non-null value that
              // yields no content node is left out.
              if (da != null)
              {  
                Node attrValue =  DomainAttributeDef.getXMLContentNode(doc, da, 
                                a.getProperty("XML_CDATA") != null, 
                                true);
                if (attrValue != null)
                {
                  Node attr = attrValue;                  
                  attrValue = doc.createElement(a.getName());
                  attrValue.appendChild(attr);
                }

                attrNode = (XMLElement)attrValue;
              }
              else
              {              
                attrNode = (XMLElement)doc.createElement(a.getName());
                attrNode.setAttribute(AttributeDefImpl.XML_NULL_ATTR_TAG, "true");
              } 
              if (isAttrException && attrNode != null)
              {
                attrNode.setAttribute(XML_EXCEPTION_TAG, "1");
              }
            }
      }

      if (attrNode != null)
      {
        eln.appendChild(attrNode);
        // Once a key or change-indicator attribute is written as changed, the PK or CI flag goes
        // on the row element.
        if (isPkeyChanged)
        {
          ((XMLElement)eln).setAttribute(XML_PK_CHANGED, XML_PK_CHANGED_YES);
        }
        if (isCIChanged)
        {
          ((XMLElement)eln).setAttribute(XML_CI_CHANGED, XML_PK_CHANGED_YES);
        }
      } 
    }
  }
  
  /**
   * Activates each child element with this row as parent; non-Jbo failures are wrapped in
   * JboException.
   */
  void activateChildEOs(NodeList eos, boolean refreshBeforePost)
  {
    for (int i=0; i<eos.getLength(); i++)
    {
      try
      {
        Serializer.activateEntity((XMLElement)eos.item(i),
                                  getDBTransactionImpl(), this, refreshBeforePost);
      }
      catch (JboException ex)
      {
        throw ex;
      }
      catch (Exception ex)
      {
        throw new JboException(ex);
      }
    }
  }
  
  /**
  * method called from EntityImpl's activation, after the attributes
  * have been read into the entity and its child entities have been activated
  */  
  protected void notifyEntityActivated(boolean refreshBeforePost)
  {
    // With refreshBeforePost the activated row posts itself as a top call.
    if (refreshBeforePost)
      postChanges(null);
  }

  /**
   * Override point: true makes activateMissingEntity return the cache's result of adding the row.
   */
  protected boolean handleActivatedRowNotFound()
  {
    return true;
  }

  /**
   * Restores the key, sets CLEAN, and returns what the cache's add returns, or this row when the
   * hook returns false.
   */
  EntityImpl activateMissingEntity(Key key)
  {
    resetKey(key);
    setState((byte) 1);
    if (handleActivatedRowNotFound())
      return getEntityCache().add(this);
    return this;
  } 
  
  /*
  * Reads the attribute values and child entities of this EO from XML.
  */  
  protected boolean readAttrsFromXML(Element eln, AttributeDefImpl[] idefs, int flags)
  {
    // A DELETED row activates its children and is then removed, returning false. Otherwise each
    // non-accessor attribute with an element is read: with flags above 0, non-updateable
    // attributes are skipped except a new row's ROWID and values go through change tracking, with
    // flags 0 they are written raw. The loop index i serves as the attribute index, so idefs must
    // list attributes in index order. A new ROWID-keyed row is cached, then children are
    // activated.
    Object data = null;

    String attrOk = ((XMLElement)eln).getAttribute(XML_CI_CHANGED);
    // An absent or empty CI flag means the indicator was not written as changed, so it is stored
    // raw instead of as a change.
    boolean isCiStale = (attrOk == null || attrOk.length() == 0);
    byte ps = Byte.valueOf(eln.getAttribute(XML_POSTSTATE_TAG)).byteValue();
    
    if (ps == 3)
    {
      NodeList nl = ((XMLElement)eln).getChildrenByTagName("CEO");
      if (nl.getLength() == 1)
      {
        activateChildEOs(nl.item(0).getChildNodes(), flags > 0);
      }
      remove();
      return false;
    }
    
    AttributeDefImpl changeIndicatorColumn = mEbi.getChangeIndicatorColumn();    
    NodeList list;
    boolean throwException = !(mDBTransaction.isBundledExceptionMode());
    boolean rowidNew = (ps == 0)
                       ? mEbi.isRowIDPrimaryKey()
                       : false;
    
    for (int i = 0; i < idefs.length; i++)
    {
      AttributeDefImpl a = idefs[i];
             
      switch ((int)a.mKind)
      {        
        case 2:   // association accessors
        case 6:
          break;

        default:
          list = ((XMLElement)eln).getChildrenByTagName(a.getName());
          
          if (list.getLength() > 0)
          {
            if (flags > 0)
            {
              boolean isRowId = (rowidNew && a.mColumnName == ORACLE_ROWID_COLUMN);
              if (!isAttributeUpdateable(i) && !isRowId) 
              {
                break;                                                  // ignore node data for non-updatable attribute
              }
              
              XMLElement attr = (XMLElement)list.item(0);
              data = a.getXMLContentValue(attr, true);
              
              // Outside bundled mode, or for a value without the ex marker, the value goes through
              // setAttributeValueInternal: tracked as a change but without privilege or type
              // checks.
              if (throwException || attr.getAttributeNode(XML_EXCEPTION_TAG) == null)
              {
                if ((a == changeIndicatorColumn && isCiStale) || isRowId)
                  populateAttribute(i, data);
                else
                  setAttributeValueInternal(i, data);
              }
              else 
              {
                // A value that had a deferred error goes through setAttribute so the error is
                // raised and deferred again; a DataCreationException gets attribute details and is
                // deferred as well.
                if ((a == changeIndicatorColumn && isCiStale) || isRowId)
                  populateAttribute(i, data);
                else
                {
                  try {
                    setAttribute(i, data);
                  } catch (DataCreationException dter) {
                    dter.setAttrInfo(121, getEntityDef().getFullName(), a.getName(), data);
                    processAttributeException(a, data, dter);
                  }
                }
              }
            }
            else
            {
              populateAttribute(i, a.getXMLContentValue((Element)list.item(0), true));
            }
          }
          break;
      }
    }
    if ( rowidNew ) 
    {
      getEntityCache().add(this);
    }
    
    NodeList nl = ((XMLElement)eln).getChildrenByTagName("CEO");
    if (nl.getLength() == 1)
    {
      activateChildEOs(nl.item(0).getChildNodes(), flags > 0);
    }
    return true;
  }
  
  /**
   **********************************************************************************
   * readXML(Element, int)
   *
   * Reads this entity from XML using the list of AttributeDefImpls of the entity.
   **********************************************************************************
  */    
  public final void readXML(Element src, int skipCount)
  {
    // skipCount is passed as the flags argument, so 0 reads raw values and a positive value tracks
    // changes.
    readAttrsFromXML(src, mEbi.getAttributeDefImpls(), skipCount);
  }
  
  /*
  ************************************************************************
  ** BATCH FRAMEWORK BEGINS
  ************************************************************************
  */ 
   
  /*
  * Refresh after a batch operation during a postChanges cycle.
  */
  void doRefreshAfterBatch(TransactionEvent e)
  {
     // In batch mode a NEW row with attributes retrieved on insert, or a DIRTY row with attributes
     // or key parts retrieved on update, reads those columns again. Children are then refreshed
     // unless the first child's cache is in batch mode, and afterPost runs for DML that the cache
     // batched.
     int optElement = 0;
     if ( mEntityCache.mBatchMode )
     {
         boolean bRefreshFullRow = false;
         AttributeDefImpl[] refreshInsertKeyAttrs = null;
         AttributeDefImpl[] refreshUpdID = null;
         
         switch( mState ) 
         {
            case 0:
                {
                    bRefreshFullRow = mEbi.getRetrievedOnInsertAttributes().length > 0 ;
                    optElement = DML_INSERT;
                    refreshUpdID = mEbi.getRetrievedOnInsertAttributes();
                    refreshInsertKeyAttrs = mEbi.getRetrievedOnInsertPrimaryKeys();
                }
                break;
            
            case 2:
                {
                    bRefreshFullRow = (mEbi.getRetrievedOnUpdatePrimaryKeys().length > 0 
                                       || mEbi.getRetrievedOnUpdateAttributes().length > 0) ;
                    optElement = DML_UPDATE;
                    refreshUpdID = mEbi.getRetrievedOnUpdateAttributes();
                    refreshInsertKeyAttrs = mEbi.getRetrievedOnUpdatePrimaryKeys();
                }
                break;
        }
        
        if ( bRefreshFullRow )
        {
            internalRefreshSQL(optElement, getPrimaryKey(), refreshInsertKeyAttrs, refreshUpdID);
        }
     }

     
     // Recurse into the detail tree to refresh.
     ArrayList childEOs = getTransactionListenersList();

     if (childEOs.size()>0
         && ! (((EntityImpl)childEOs.get(0)).getEntityCache()).mBatchMode)
     {
        int n,i;
        for (i=0, n=childEOs.size(); i<n; i++)
        {
          EntityImpl e1 = ((EntityImpl)childEOs.get(i));
          e1.doRefreshAfterBatch(e);
        }
     }

     if ( optElement != 0  && mEntityCache.isBatchable(optElement) )
     {
         afterPost(e);
     }
 }

  /**
   * For a batch-mode cache the row is queued for its DML kind and its changed attribute indexes
   * are OR-ed into the cache's insert or update bit set, so those sets end up as the union across
   * rows. Each post listener recurses with its own child list, so every listener passed in must be
   * an EntityImpl.
   */
  ArrayList prepareForBatch(
             HashMap processedEntityCaches, ArrayList transactionPostListeners,
             TransactionEvent trEvent)
  {
    // A non-null map asks for the entity caches, each gathered once by definition name, and the
    // list is returned; with a null map no cache is gathered and null is returned.
    boolean collectCaches = processedEntityCaches!=null;
    ArrayList resultList = new ArrayList(5);
    EntityCache ec = mEntityCache;

    if (ec.mBatchMode)
    {
      String entName = mEbi.getName();
      
      if (collectCaches && processedEntityCaches.get(entName) == null)
      {
        processedEntityCaches.put(entName, entName);
        resultList.add(ec);
      }

      int attrCount = mEbi.mAttrAccessors.size();
      
      if (ec.mBatchUpdateBits == null)
      {
          ec.mBatchUpdateBits = new BitSet(attrCount);
          ec.mBatchInsertBits = new BitSet(attrCount);
      }
      int dml = DML_DELETE;
      BitSet bs = null;
      boolean process = false;

      switch (mState)
      {
         case 0:
             bs = ec.mBatchInsertBits;
             dml = DML_INSERT;
             process = true;
             break;
         case 2:
             bs = ec.mBatchUpdateBits;
             dml = DML_UPDATE;
             process = true;
             break;
         case 3:
             process = true;
             break;
      }

      if ( process )
      {
         prepareForBatchDML( dml, trEvent );
      }
      
      if (bs != null) // mark the changed attribute indexes
      {
          for (int k = 0; k < attrCount ; k++) 
           if ( isAttributeChanged(k) )
             bs.set(k);
      }
    }

    for (int i = 0 ; i < transactionPostListeners.size() ; i++ )
    {
      EntityImpl ent = (EntityImpl)transactionPostListeners.get(i);
      ArrayList ceo = ent.prepareForBatch(processedEntityCaches,
                         ent.getTransactionListenersList(),
                         trEvent) ;
      if (collectCaches && ceo.size() > 0)
         resultList.addAll(ceo);
    }
    
    return (collectCaches) ? resultList : null;
  }

  /**
   **********************************************************************************
   * updateHistoryColumns()
   *
   * Updates any History Columns for the current entity
   *
   **********************************************************************************
   */
  void updateHistoryColumns()
  {
    // For history attributes with updateable flag 2 that the update does not retrieve, kinds 2 and
    // 4 always get a fresh context value and kind 5 only when the attribute was not changed
    // directly. Values are written as changed, with notification and the original saved.
    AttributeDefImpl[] hdefs= mEbi.getHistoryAttributeDefImpls();
    for (int i=0; i < hdefs.length; i++)
    {
      AttributeDefImpl a = hdefs[i];
      if ((a.getUpdateableFlag() == 2) && (!a.isRetrievedOnUpdate()))
      {
        if (   (a.getHistoryKind() == 4 || a.getHistoryKind() == 2 || a.getHistoryKind() == 5)
            && (a.getHistoryKind() != 5 || !isAttributeChanged(a.getIndex()))
           )
        {        
          Object defVal = getHistoryContextForAttribute(a);
          populateAttribute(a.getIndex(), defVal, true, true, true);
        }
      }
    }
  }

  /*
  * resurrects a dead or deleted entity that has not been posted.
  */
  void resurrect()
  {
    // Only rows never posted. DEAD comes back as NEW; DELETED as CLEAN when no originals are
    // stored, else DIRTY. The row is added back to the cache either way; other states are ignored.
    if (isPostedToDB() == false)
    {
      byte status = getPostState();
      byte s = 0;
      if (status == 4)
      {
        s = 0;
      }
      else if (status == 3)
      {
        s = mOrigData.isEmpty() ? (byte) 1 : (byte) 2;
      }
      else
      {
         return;
      }
      setState(s);
      // Add to cache whichever state
      getEntityCache().add(this);
    }
  }

  /**
   * A null list does nothing; the attributes are passed in the given order with no extra key
   * attributes.
   */
  protected void doRefreshSQL(int optElement, ArrayList orderedRefreshAttrs)
  {
     if (orderedRefreshAttrs != null)
     {
      getSQLBuilder().doRefreshSQL(this, optElement,
          (AttributeDefImpl[])orderedRefreshAttrs.toArray(
          new AttributeDefImpl[orderedRefreshAttrs.size()]),
          new AttributeDefImpl[0]);
     }
  }

  /*
  * gets the AttrDefs on which the refresh needs to be made
  */ 
  protected AttributeDefImpl[] getRefreshSQLKeyAttrs(int optElement)
  {
    // The current key can locate the row only when this DML had the database assign no key part;
    // otherwise unique keys are used, falling back to primary keys with a warning when there are
    // none.
    AttributeDefImpl[] returnValue = null;
    boolean canUseCurrentPK = false;

    switch (optElement)
    {
      case DML_INSERT:
        canUseCurrentPK = (mEbi.getRetrievedOnInsertPrimaryKeys().length == 0);
        break;
      case DML_UPDATE:
        canUseCurrentPK = (mEbi.getRetrievedOnUpdatePrimaryKeys().length == 0);    
        break;
      default:
        break;
    }

    if (canUseCurrentPK)
    {
      returnValue = mEbi.getPrimaryKeys();
    }
    else
    {
          AttributeDefImpl pks[] = mEbi.getUniqueKeys();
          if (pks.length<1)
          {
            Diagnostic.println("Warning: Attempting to use current primary key attributes for refresh SQL.");
            Diagnostic.println("*******  Found no UniqueKey attribute when a PK attribute is marked for refresh on Entity:"+
                             mEbi.getName());
            pks = mEbi.getPrimaryKeys();
          }          
          returnValue = pks;
    }    
    return returnValue;
  }
  
  /*
  * builds the sql that is used for the refresh operation
  */
  protected AttributeDefImpl[] buildRefreshSQL(StringBuffer sb, int optElement,
      AttributeDefImpl[] keyAttrDefs, AttributeDefImpl[] updateAttrDefs, boolean forUpdate)
  {
    // The select list is update attributes followed by key attributes; the where clause uses the
    // key attributes from getRefreshSQLKeyAttrs, which are returned so the caller binds the same
    // ones.
    AttributeDefImpl[] altKeyAttributes = getRefreshSQLKeyAttrs(optElement);

    AttributeDefImpl[] prbAttrs =
         new AttributeDefImpl[keyAttrDefs.length + updateAttrDefs.length];
    System.arraycopy(updateAttrDefs, 0, prbAttrs, 0, updateAttrDefs.length);
    System.arraycopy(keyAttrDefs, 0, prbAttrs, updateAttrDefs.length, keyAttrDefs.length);

    getSQLBuilder().buildSelectString(getDBTransactionImpl(), sb, mEbi.getSource(), 
                                          "", prbAttrs, forUpdate, getEntityDef().getBindingStyle());
    buildWhereClause(sb, altKeyAttributes, null);
    
    return altKeyAttributes;
  }

  /*
  * refreshes the given attributes from the database
  */
  void internalRefreshSQL(int optElement, Key altKey,
        AttributeDefImpl[] keyAttrDefs, AttributeDefImpl[] updateAttrDefs)
  {
    // When key attributes are given, altKey is replaced by the key before the refresh. Originals
    // are saved for each refreshed attribute the database does not fill for this DML kind. After
    // the refresh a changed key re-files the row in the cache with altKey as old key and, for
    // inserts, pushes the key into child rows.
    ArrayList prbAttrs = new ArrayList();
    if ( keyAttrDefs != null )
    {
      altKey = getPrimaryKey();
      for ( int k = 0; k<keyAttrDefs.length; k++ )
      {
        prbAttrs.add(keyAttrDefs[k]);
      }
    }
   
    if ( updateAttrDefs != null )
    {
      for ( int k = 0; k<updateAttrDefs.length; k++ )
      {
        prbAttrs.add(updateAttrDefs[k]);
      }
    }
    
    for ( int k = 0, m = prbAttrs.size(); k < m; k++ )
    {
      AttributeDefImpl a1 = (AttributeDefImpl) prbAttrs.get(k);
      int index1 = a1.getIndex();
      if ((!mOrigData.isPopulated(index1)) &&
          (optElement != DML_INSERT || !a1.isRetrievedOnInsert()) &&
          (optElement != DML_UPDATE || !a1.isRetrievedOnUpdate()) )
      {
          mOrigData.set(index1, mData.get(index1));
      }
    }

    switch( optElement )
    {
        case DML_INSERT:
        {
            Diagnostic.println("Fetch RefreshOnInsert attributes");
        }
        break;
        
        case DML_UPDATE:
        {
            Diagnostic.println("Fetch RefreshOnUpdate attributes");
        }
        break;

        default:
    }

    doRefreshSQL(optElement, prbAttrs);

    // Replace entity in hash if key has changed
    if ((altKey == null) || (altKey != null && !altKey.equals(getPrimaryKey())))
    {
        getEntityCache().replace(this, altKey);
        if (optElement == DML_INSERT)
        {
            refreshFKInNewContainees();
        }
    }      
  }

  /**
  * <b>INTERNAL USE ONLY</b>
  * Binds into the passed PreparedStatement the values used in the DML
  * statement of type dmlType.
  * @param dmlType the type of the DML operation (DML_INSERT, DML_UPDATE, or DML_DELETE)
  * @param st the PreparedStatement
  * @return the bind result, -1 for an unknown DML type
  */
  protected int bindDMLStatement(int dmlType, PreparedStatement st,
       AttributeDefImpl[] oSAttributeList,
       AttributeDefImpl[] rfshAttributeList,
       AttributeDefImpl[] whereAttributeList,
       HashMap bindTypeMap, boolean checkHasLobAttr) throws SQLException
  {
    // Delegates to the SQL builder per DML kind; delete binding needs only the row and statement,
    // and an unknown kind returns -1.
    switch (dmlType)
    {
      case DML_INSERT:
         return getSQLBuilder().bindInsertStatement(this, st,
                                            oSAttributeList,
                                            rfshAttributeList,
                                            whereAttributeList,
                                            bindTypeMap, checkHasLobAttr);
      case DML_UPDATE:
         return getSQLBuilder().bindUpdateStatement(this, st, 
                                            oSAttributeList,
                                            rfshAttributeList,
                                            whereAttributeList,
                                            bindTypeMap, checkHasLobAttr);
      case DML_DELETE:
         return getSQLBuilder().bindDeleteStatement(this, st);
    }
    return -1;
  }


  /**
  * <b>INTERNAL USE ONLY</b>
  * Builds the DML statement of type dmlType.
  * @param dmlType the type of the DML operation (DML_INSERT, DML_UPDATE, or DML_DELETE)
  */
  protected StringBuffer buildDMLStatement(int dmlType,
       AttributeDefImpl[] oSAttributeList,
       AttributeDefImpl[] rfshAttributeList,
       AttributeDefImpl[] whereAttributeList, boolean checkHasLobAttr)
  {
    // An unknown kind throws IllegalArgumentException.
    switch (dmlType)
    {
      case DML_INSERT:
         return getSQLBuilder().buildInsertStatement(this,
                                            oSAttributeList,
                                            rfshAttributeList,
                                            whereAttributeList,
                                            checkHasLobAttr);
      case DML_UPDATE:
         return getSQLBuilder().buildUpdateStatement(this,
                                            oSAttributeList,
                                            rfshAttributeList,
                                            whereAttributeList,
                                            checkHasLobAttr);
      case DML_DELETE:
         return getSQLBuilder().buildDeleteStatement(this);
    }
    
    throw new IllegalArgumentException("");
  }

  /**
  * gets the History Context for an attribute
  * override this method to modify the context value of History Attributes
  */
  protected Object getHistoryContextForAttribute(AttributeDefImpl a)
  {
    // Override point for history values; the default asks the attribute definition for this row's
    // context.
    return a.getHistoryContext(this, getDBTransaction());
  }

  /**
   * Applies only to INITIALIZED and NEW rows. -1 moves a NEW row back to INITIALIZED, dropping it
   * from the cache first so that setState can unregister it; 0 sets NEW; other values and other
   * rows are ignored with a warning.
   */
  public void setNewRowState(byte state)
  {
    byte prevState = getPostState();
    if ((prevState != -1 && prevState != 0))
    {
        Diagnostic.println("Warning:Ignoring setNewRowState on an existing/old entity of state:"+state);
        return;
    }

    switch (state)
    {
      case -1:
        if (getPostState() == 0)
        {
            if (isInCache())
            {
                AttributeDefImpl[] attrs = mEbi.getPrimaryKeys();
                int c = 0;
                for (int i=0; i < attrs.length; i++)
                {
                  if (mChanged.get(attrs[i].mIndex))
                  {
                    c++;
                  }
                  else if (mEbi.isRowIDPrimaryKey() && (attrs[i].mColumnName == ORACLE_ROWID_COLUMN))
                  {
                    c++;
                  }
                  else if      ( mEbi.mOIDAttribute != null 
                              && attrs[i] == mEbi.mOIDAttribute)
                  {
                    c++;
                  }
                }
                getEntityCache().removeRow(this);
            }
            setState(state);
        }
        break;
      case 0:
      setState(state);
        break;
      default:
        Diagnostic.println("Warning:Ignoring setNewRowState to an illegal value:"+state);
        break;
    }
  }

  /**
  * Returns the current or the posted value of an attribute.
  */
  Object getAttribute(int index, byte postedVal)
  {
     // Any byte other than CURRENT_VERSION returns the posted value.
     if (postedVal == CURRENT_VERSION)
       return getAttribute(index);
     else
       return getPostedAttribute(index);
  }

  /**
  * checks if the application module has update privilege for
  * the current entity - attribute combination.
  */
  protected boolean hasUpdatePrivilege(int index)
  {
    // Without permission checking on the session, every attribute is allowed.
    ApplicationModuleImpl appModule =
      (ApplicationModuleImpl)getDBTransactionImpl().getRootApplicationModule();

    if (!((SessionImpl)appModule.getSession()).isCheckPermission())
      return true;  // no security check

    EntityDefImpl ebi = getEntityDef();    
    return hasUpdatePrivilege(appModule, ebi, ebi.getAttributeDefImpl(index));
  }

  boolean hasUpdatePrivilege(ApplicationModuleImpl appModule, EntityDefImpl entDef, AttributeDefImpl attrDef)
  {
    // When the definition has a base and the attribute has no base definition object, the check is
    // repeated on the base definition. Permission 2 always allows the update and 1 only while the
    // effective state is NEW.
    EntityDefImpl baseEntity = (EntityDefImpl)entDef.getBaseDefObject();
    if (baseEntity != null && ((AttributeDefImpl)attrDef.getBaseDefObject()) == null)
      return hasUpdatePrivilege(appModule, baseEntity, attrDef);

    byte accType = appModule.getEntityAttributePermission(entDef.getFullName(), attrDef.getName());
    if (!(accType == 2 ||
          (accType == 1 && mEffectiveState == 0)))
    {        
      return false;
    }
    return true;
  }

  /**
  * <b>INTERNAL USE ONLY</b>
  * Generates in the passed StringBuffer(sb) a where clause that will
  * identify a row of the entity.
  * @param sb the StringBuffer
  * @param attrs the AttributeDef[]
  * @param dynaClauses additional clauses
  */
  protected void buildWhereClause(StringBuffer sb, AttributeDefImpl[] attrs, Object dynaClauses)
  {
    getSQLBuilder().buildWhereClause(this, sb, attrs, dynaClauses);
  }

  /**
  * <b>INTERNAL USE ONLY</b>
  * Binds into the passed PreparedStatement(st) the values for the where
  * clause built by buildWhereClause.
  * @param st the PreparedStatement
  * @param attrs the AttributeDef[]
  * @param dynaClauses additional clauses
  * @param bindOffset bindoffset
  */
  protected int bindWhereClause(PreparedStatement st, AttributeDefImpl[] attrs,
                                Object dynaClauses, int bindOffset)
                                throws SQLException
  {
    return getSQLBuilder().bindWhereClause(this, st, attrs, dynaClauses, bindOffset);
  }

  /*
  ************************************************************************
  ** BATCH FRAMEWORK ENDS
  ************************************************************************
  */

  void validateHistoryColumns()
  {
    // A CLEAN row with any association whose other end asks for history column updates becomes
    // DIRTY and registers for posting, so updateHistoryColumns runs on the next post.
    if (getPostState() == 1)
    {
      AssociationDefImpl[] accessors = getEntityDef().getAssociationDefImpls();
      if (accessors != null)
      {
        for (int i = 0; i < accessors.length; i++)
        {
          AssociationEnd ae = accessors[i].getOtherAssociationEnd();
          if (ae != null)
          {
            if (ae.isUpdateHistoryColumn())
            {
              Diagnostic.println("# eoname: "+mEbi.getName());
              setState((byte) 2);
              addToTransactionManager();
            }
          }
        }
      }
    }
  }

  /**
   **********************************************************************************
   * findAssociationAccessorVO()
   *
   * This method looks up an existing ViewObjectImpl for the given name.
   *
   * @return ViewObjectImpl
   **********************************************************************************
   */
  protected ViewObjectImpl findAssociationAccessorVO(AssociationDefImpl def, String vonName, 
                                                     EntityAssociation ea)
  {
    // Looks the view object up by name in the root application module.
    DBTransactionImpl txn = getDBTransactionImpl();
    ApplicationModuleImpl am = (ApplicationModuleImpl)txn.getRootApplicationModule();
    return (ViewObjectImpl)am.findViewObject(vonName);
  }

  /**
   **********************************************************************************
   * createAssociationAccessorVO()
   *
   * This method creates a new ViewObjectImpl for the given association accessor.
   *
   * @return ViewObjectImpl
   **********************************************************************************
   */  
  protected ViewObjectImpl createAssociationAccessorVO(AssociationDefImpl def, String vonName, 
                                                       EntityAssociation ea)
  {
    // Builds a view object over the other end's definition from that end's association select and
    // from clauses, with no where or order by clause.
    AssociationEnd end = def.getOtherAssociationEnd();
    EntityDefImpl e = (EntityDefImpl)end.getOwner();
    DBTransactionImpl txn = getDBTransactionImpl();
    ApplicationModuleImpl am = (ApplicationModuleImpl)txn.getRootApplicationModule();
    String selectClause = end.getAssociationSelect();
    String fromClause = end.getAssociationFrom();
    String orderByClause = null;
    String whereClause = null;
    ViewObjectImpl vo = (ViewObjectImpl)
      am.doCreateViewObjectFromQueryClauses(vonName, e.getFullName(),
                                            e.getAliasName(), selectClause,
                                            fromClause, orderByClause,
                                            whereClause);
    return vo;
  }

  protected EntityRowSetImpl createAssociationAccessorRS(AssociationDefImpl def,
                                        ViewObjectImpl vo, Row row, Object[] bindParamValues)
  {
    // The row set gets parameter values derived from this definition's binding style, the row and
    // bindParamValues.
    return new EntityRowSetImpl(vo, def,
                                def.getParamValues(getEntityDef(), 
                                                   getEntityDef().getBindingStyle(),
                                                   row, bindParamValues));
  }

  /**
   **********************************************************************************
   * findEntityViewLinkAccessorVO()
   *
   * This method looks up an existing ViewObjectImpl for the given name.
   *
   * @return ViewObjectImpl
   **********************************************************************************
   */
  protected ViewObjectImpl findEntityViewLinkAccessorVO(AssociationDefImpl def, String vonName, 
                                                        ViewDefImpl viewDef, ViewLinkDefImpl vled)
  {
    // Looks the view object up by name in the root application module.
    DBTransactionImpl txn = getDBTransactionImpl();
    ApplicationModuleImpl am = (ApplicationModuleImpl)txn.getRootApplicationModule();
    return (ViewObjectImpl)am.findViewObject(vonName);
  }

  /**
   **********************************************************************************
   * createEntityViewLinkAccessorVO()
   *
   * This method creates a new ViewObjectImpl for the given name and view definition.
   *
   * @return ViewObjectImpl
   **********************************************************************************
   */  
  protected ViewObjectImpl createEntityViewLinkAccessorVO(AssociationDefImpl def, String vonName, 
                                                          ViewDefImpl viewDef,
                                                          ViewLinkDefImpl viewLinkDef)
    
  {
    // Created in the root application module from the given view definition.
    DBTransactionImpl txn = getDBTransactionImpl();
    ApplicationModuleImpl am = (ApplicationModuleImpl)txn.getRootApplicationModule();
    ViewObjectImpl vo = (ViewObjectImpl)am.createViewObject(vonName, viewDef);
    return vo;
  }

  protected ViewRowSetImpl createEntityViewLinkAccessorRS(AssociationDefImpl def, ViewObjectImpl vo,
                                                          Row row, Object[] bindParamValues)
  {
    return ViewObjectImpl.doCreateViewLinkAccessorRS(def, vo, row, bindParamValues);
  }  
}
