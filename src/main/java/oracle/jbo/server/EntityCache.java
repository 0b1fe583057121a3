/*
 * Keeps the entities of one entity definition within one transaction: live entities by current
 * primary key, entities still reachable by an old key after a key change, pinned keyless entities,
 * and the ordered list of modified entities. Entities enter through add or replace and leave
 * through the remove methods, and getRowList merges the keyed and pinned ones. Changes go to
 * EntityListeners through fireEvent, kept per session when the transaction is shared. Two read
 * statements stay open across calls until they are closed, and the batch fields and lists collect
 * DML until doBatch executes it and resetBatchVariables clears it. init must run before any method
 * that uses the transaction or the definition.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.BitSet;

import oracle.jbo.JboException;
import oracle.jbo.Key;

/**
 * The entities of one entity definition in one transaction, by primary key, with the list of the
 * modified ones, the listeners told of their changes, the statements reused to read and lock
 * rows, and the batch lists of DML waiting to be executed together.
 */
public class EntityCache
{
  private DBTransactionImpl mTxn;
  private EntityDefImpl mEntityDef;
  /**
   * Maps the current primary key to its entity; add allows only one live entity per key.
   */
  private HashMap mRows = new HashMap(32);
  /**
   * Maps an old key to its entity after the key changed, so lookups by the old key still succeed
   * until removeRowByOldPK or removeRow drops the entry.
   */
  private HashMap mOldKeyRows = new HashMap(4);
  /**
   * Modified entities in the order they were first added; each entity's in-modified-list flag
   * keeps the entries unique.
   */
  private ArrayList mModifiedRows = new ArrayList(8);
  /**
   * Created on the first pin; null means nothing is pinned.
   */
  private ArrayList mPinnedRows;
  /**
   * An ArrayList of listeners when the transaction is not shared, or a HashMap from session
   * context to such a list when it is; null until the first listener is added.
   */
  private Object mListeners;
  /**
   * Dynamic attribute definitions that come after the entity's attributes, one per accessor when
   * accessor results are retained.
   */
  private ArrayList mDynAttrs = new ArrayList(2);
  private PreparedStatement mSelectStatement;
  private PreparedStatement mLockStatement;
  /**
   * Entities waiting for batch DML, indexed directly by DML type, so types up to 3 fit; each list
   * is created on first use.
   */
  private ArrayList[] mBatchLists = new ArrayList[4];

  /**
   * The posting code sets the batch state, and this class reads or clears it; resetBatchVariables
   * clears the counts, bits and lists but leaves the three DML statements open.
   */
  boolean mBatchMode;
  int mInsertCount;
  int mUpdateCount;
  int mDeleteCount;
  BitSet mBatchInsertBits;
  BitSet mBatchUpdateBits;
  PreparedStatement mInsertStatement;
  PreparedStatement mUpdateStatement;
  PreparedStatement mDeleteStatement;

  public EntityCache()
  {
  }

  /**
   * Binds the cache to its transaction and definition. When the definition retains accessor
   * results, each association accessor gets a dynamic attribute holding its last result.
   */
  void init(DBTransactionImpl txn, EntityDefImpl ed)
  {
    mTxn = txn;
    mEntityDef = ed;
    // resolveAssociations does its work only once per definition, so each further cache of the
    // same definition pays nothing here.
    ed.resolveAssociations();
    // Example: a definition with 5 attributes, 2 of them accessors, gets dynamic attributes named
    // _AccResult_ plus each accessor's name at indexes 5 and 6, after every attribute of the
    // definition.
    if (ed.isAssociationAccessorRetained())
    {
      AssociationDefImpl[] accessors = ed.getAssociationDefImpls();
      for (int i = 0; i < accessors.length; i++)
      {
        mDynAttrs.add(new AttributeDefImpl(assocAccResultAttrName(accessors[i]), null, ed, null,
                                           (byte) 0, false, false, false, false, false, (byte) 0,
                                           ed.getAttributeCount() + i, 0, (byte) 4, Object.class, null));
      }
    }
  }

  EntityDefImpl getEntityDef()
  {
    return mEntityDef;
  }

  static String assocAccResultAttrName(AttributeDefImpl accessor)
  {
    return "_AccResult_" + accessor.getName();
  }

  boolean isAssociationAccessorRetained()
  {
    return mEntityDef.isAssociationAccessorRetained();
  }

  int getDynamicAttributeCount()
  {
    return mDynAttrs.size();
  }

  /**
   * The entity attributes and the dynamic ones after them.
   */
  int getAttributeCount()
  {
    return mEntityDef.getAttributeCount() + mDynAttrs.size();
  }

  AttributeDefImpl findAttributeDef(String name)
  {
    // Dynamic attributes are searched first, so one with the same name as an entity attribute
    // hides it; the result is null when neither has the name.
    for (int i = 0; i < mDynAttrs.size(); i++)
    {
      AttributeDefImpl attr = (AttributeDefImpl)mDynAttrs.get(i);
      if (attr.getName().equals(name))
        return attr;
    }
    return mEntityDef.getAttributeDefImpl(name);
  }

  /*
   * Entities by key
   */

  /**
   * Puts the entity in the cache under its key and returns it. When the cache already holds a
   * live entity under that key, that one is kept and returned. An entity without key is not
   * cached.
   */
  EntityImpl add(EntityImpl entity)
  {
    Key key = entity.getPrimaryKey();
    // A keyless entity is returned without being stored or flagged as in the row list; pin is the
    // way to keep such entities.
    if (key == null)
      return entity;
    EntityImpl other = (EntityImpl)mRows.get(key);
    // A different entity under the same key that is not dead wins and is returned, and the caller
    // must use it instead; a dead one is replaced.
    if (other != null && other != entity && other.getPostState() != EntityImpl.STATUS_DEAD)
      return other;
    mRows.put(key, entity);
    entity.setInRowList(true);
    return entity;
  }

  EntityImpl get(Key key)
  {
    if (key == null)
      return null;
    EntityImpl entity = (EntityImpl)mRows.get(key);
    // Current keys take precedence; the old-key map is consulted only when no entity holds the key
    // now.
    return (entity != null) ? entity : (EntityImpl)mOldKeyRows.get(key);
  }

  /**
   * Moves the entity from its old key to its current key; the old key still finds it until the
   * entity is posted (see removeRowByOldPK).
   */
  void replace(EntityImpl entity, Key oldKey)
  {
    // The old key moves only while it still maps to this very entity, so another entity cached
    // under that key is left in place; add then stores the entity under its new key.
    if (oldKey != null && mRows.get(oldKey) == entity)
    {
      mRows.remove(oldKey);
      mOldKeyRows.put(oldKey, entity);
    }
    add(entity);
  }

  void removeRow(EntityImpl entity)
  {
    // The maps are scanned by value because the entity may sit under a key other than its current
    // one; each scan is linear in the map's size.
    removeValue(mRows, entity);
    removeValue(mOldKeyRows, entity);
    entity.setInRowList(false);
    if (mPinnedRows != null)
      mPinnedRows.remove(entity);
  }

  void removeRowByOldPK(EntityImpl entity)
  {
    removeValue(mOldKeyRows, entity);
  }

  /**
   * Drops the entry of a deleted entity stored under its original key.
   */
  void removeRowByDeletedPK(EntityImpl entity)
  {
    Key key = entity.getOrigPrimaryKey();
    // The entry is removed only while it still maps to this entity, so a newer entity cached under
    // the same key is kept.
    if (mRows.get(key) == entity)
      mRows.remove(key);
  }

  private static void removeValue(HashMap map, EntityImpl entity)
  {
    // Removing through the iterator avoids concurrent modification errors and drops every key
    // mapped to the entity, not only the first.
    for (Iterator it = map.values().iterator(); it.hasNext(); )
    {
      if (it.next() == entity)
        it.remove();
    }
  }

  /**
   * Keeps an entity with session-scoped values for the life of the cache, even without a key.
   */
  void pin(EntityImpl entity)
  {
    if (mPinnedRows == null)
      mPinnedRows = new ArrayList(4);
    // Duplicates are ignored, so pinning the same entity twice keeps one entry.
    if (!mPinnedRows.contains(entity))
      mPinnedRows.add(entity);
  }

  /**
   * The entities in the cache.
   */
  ArrayList getRowList()
  {
    // A fresh list is returned, so callers may change it without affecting the cache; its order
    // follows the hash map, not the order of insertion, and a pinned entity that is also keyed
    // appears once.
    ArrayList list = new ArrayList(mRows.values());
    for (int i = 0; mPinnedRows != null && i < mPinnedRows.size(); i++)
    {
      if (!list.contains(mPinnedRows.get(i)))
        list.add(mPinnedRows.get(i));
    }
    return list;
  }

  void addModifiedRow(EntityImpl entity)
  {
    // The entity's flag replaces a list search, so the check takes constant time;
    // removeModifiedRow clears the same flag.
    if (!entity.isInModifiedList())
    {
      mModifiedRows.add(entity);
      entity.setInModifiedList(true);
    }
  }

  void removeModifiedRow(EntityImpl entity)
  {
    if (entity.isInModifiedList())
    {
      mModifiedRows.remove(entity);
      entity.setInModifiedList(false);
    }
  }

  ArrayList getModifiedRows()
  {
    return mModifiedRows;
  }

  /**
   * The new entities not posted yet (with includeAll, the posted ones too) whose foreign key
   * values, at the attribute indexes of fKeyMap, pass the row filter's parameters.
   */
  ArrayList findUnpostedRows(int[] fKeyMap, RowFilter wc, boolean includeAll)
  {
    ArrayList found = new ArrayList(4);
    ArrayList rows = getRowList();
    for (int i = 0; i < rows.size(); i++)
    {
      EntityImpl entity = (EntityImpl)rows.get(i);
      // Only new entities qualify, and without includeAll those already posted to the database are
      // skipped as well.
      if (entity.getPostState() != EntityImpl.STATUS_NEW || (!includeAll && entity.isPostedToDB()))
        continue;
      if (fKeyMap != null && wc != null)
      {
        // The filter's parameters are copied so its own array is not overwritten. Parameter k is
        // replaced by the entity's value at fKeyMap[k], and a parameter that is an array keeps its
        // first element and takes the value as its second. Example: parameters {A, {B, C}} with
        // fKeyMap {3, 4} become {value of attribute 3, {B, value of attribute 4}}, and the filter
        // then decides.
        Object[] params = wc.getWhereClauseParams();
        Object[] values = new Object[params.length];
        System.arraycopy(params, 0, values, 0, params.length);
        // The loop stops at the shorter of fKeyMap and the parameters, so extra entries in either
        // are ignored.
        for (int k = 0; k < fKeyMap.length && k < values.length; k++)
        {
          Object value = entity.getAttributeInternal(fKeyMap[k]);
          values[k] = (values[k] instanceof Object[]) ?
            new Object[] {((Object[])values[k])[0], value} : value;
        }
        if (!wc.whereClauseParamQualifies(values))
          continue;
      }
      found.add(entity);
    }
    return found;
  }

  void clearCache()
  {
    // Only entity membership is dropped; listeners, statements, dynamic attributes and batch state
    // survive.
    mRows.clear();
    mOldKeyRows.clear();
    mModifiedRows.clear();
    mPinnedRows = null;
  }

  /*
   * Listeners
   */

  void addEntityListener(EntityListener listener)
  {
    ArrayList list = getListenerList(true);
    if (!list.contains(listener))
      list.add(listener);
  }

  void removeEntityListener(EntityListener listener)
  {
    ArrayList list = getListenerList(false);
    if (list != null)
      list.remove(listener);
  }

  /**
   * The listeners of the current session: in a shared transaction each session has its own list.
   */
  private ArrayList getListenerList(boolean create)
  {
    // The branch is chosen on each call from isShared, and the stored object is cast to the
    // matching type, so the sharing mode must not change once listeners exist.
    if (!mTxn.isShared())
    {
      if (mListeners == null && create)
        mListeners = new ArrayList(4);
      return (ArrayList)mListeners;
    }
    if (mListeners == null && create)
      mListeners = new HashMap(4);
    if (mListeners == null)
      return null;
    Object ctx = mTxn.getCurrentSessionContext();
    ArrayList list = (ArrayList)((HashMap)mListeners).get(ctx);
    // A session's list is created under its context when that session adds its first listener.
    if (list == null && create)
    {
      list = new ArrayList(4);
      ((HashMap)mListeners).put(ctx, list);
    }
    return list;
  }

  /**
   * Tells the current session's listeners now and queues the event for the other sessions of a
   * shared transaction.
   */
  private void fireEvent(EntityEvent e)
  {
    // Nothing is sent or queued while no listener has ever been added.
    if (mListeners == null)
      return;
    if (!mTxn.isShared())
    {
      sendEvent((ArrayList)mListeners, e);
      return;
    }
    Object currCtx = mTxn.getCurrentSessionContext();
    // The current session's listeners get the event now; every other session's event is queued on
    // the transaction through addPendingEvent rather than sent.
    for (Iterator it = ((HashMap)mListeners).keySet().iterator(); it.hasNext(); )
    {
      Object ctx = it.next();
      if (ctx == currCtx)
        sendEventForSharedTrans(ctx, e);
      else
        mTxn.addPendingEvent(ctx, e);
    }
  }

  void sendEventForSharedTrans(Object ctx, EntityEvent e)
  {
    // Does nothing when listeners are not kept per session.
    if (mListeners instanceof HashMap)
      sendEvent((ArrayList)((HashMap)mListeners).get(ctx), e);
  }

  private static void sendEvent(ArrayList list, EntityEvent e)
  {
    if (list == null)
      return;
    // The listeners are copied to an array first, so a listener may add or remove listeners while
    // the event is being dispatched.
    Object[] listeners = list.toArray();
    for (int i = 0; i < listeners.length; i++)
      ((EntityListener)listeners[i]).sourceChanged(e);
  }

  void notifyColumnChange(EntityImpl entity, int[] attrs, Object[] oldValues,
                          boolean verifyBeforePKChanges)
  {
    fireEvent(new EntityEvent(entity, 0, attrs, oldValues, null, false));
  }

  void notifyBeforePKChange(EntityImpl entity, int[] attrs, Object[] oldValues, Key newKey)
  {
    fireEvent(new EntityEvent(entity, 3, attrs, oldValues, newKey, false));
  }

  void notifyBeforeRemove(EntityImpl entity, byte state)
  {
    fireEvent(new EntityEvent(entity, 2, null, null, null, false));
  }

  /**
   * A change to DELETED or DEAD is told as a removal.
   */
  void notifyStateChange(EntityImpl entity, byte oldState)
  {
    byte state = entity.getPostState();
    // Fires only on the first move into DELETED or DEAD; a later change from DELETED to DEAD fires
    // nothing.
    if ((state == EntityImpl.STATUS_DELETED || state == EntityImpl.STATUS_DEAD) &&
        oldState != EntityImpl.STATUS_DELETED && oldState != EntityImpl.STATUS_DEAD)
      fireEvent(new EntityEvent(entity, 1, null, null, null, false));
  }

  /*
   * Statements
   */

  /**
   * The kept statement that reads (or locks) one row by key, or null.
   */
  PreparedStatement getPreparedSelectStatement(boolean lock)
  {
    return lock ? mLockStatement : mSelectStatement;
  }

  /**
   * Prepares the statement reading (or locking) one row by key and keeps it for reuse.
   */
  PreparedStatement createPreparedStatement(String sql, boolean lock, int noRowsPrefetch)
  {
    // The new statement replaces the kept one of the same kind, which is closed first, so only one
    // of each kind stays open.
    PreparedStatement st = mTxn.createPreparedStatement(sql, noRowsPrefetch);
    if (lock)
    {
      closeStatement(mLockStatement);
      mLockStatement = st;
    }
    else
    {
      closeStatement(mSelectStatement);
      mSelectStatement = st;
    }
    return st;
  }

  PreparedStatement createRefreshPreparedStatement(String sql)
  {
    // This statement is not kept, so passing it to freeStatement closes it.
    return mTxn.createPreparedStatement(sql, 1);
  }

  /**
   * A kept statement stays open for reuse; any other is closed.
   */
  void freeStatement(PreparedStatement st)
  {
    // Kept statements are recognized by identity and stay open until closeFreeStatements,
    // closeLockStatement or closeStatements runs.
    if (st != null && st != mSelectStatement && st != mLockStatement)
      closeStatement(st);
  }

  void closeLockStatement()
  {
    closeStatement(mLockStatement);
    mLockStatement = null;
  }

  void closeFreeStatements()
  {
    closeStatement(mSelectStatement);
    mSelectStatement = null;
  }

  void closeStatements()
  {
    closeFreeStatements();
    closeLockStatement();
    closeStatement(mInsertStatement);
    closeStatement(mUpdateStatement);
    closeStatement(mDeleteStatement);
    mInsertStatement = mUpdateStatement = mDeleteStatement = null;
  }

  private static void closeStatement(PreparedStatement st)
  {
    try
    {
      // A SQLException on close is swallowed, so closeStatements still closes the remaining
      // statements after one close fails.
      if (st != null)
        st.close();
    }
    catch (SQLException e)
    {
    }
  }

  Object getCurrentDbTime()
  {
    // The SQL builder is cast to BaseSQLBuilderImpl and queried with the transaction's JDBC
    // connection.
    return ((BaseSQLBuilderImpl)mTxn.getSQLBuilder()).getCurrentDbTime(mTxn.getJdbcConnection());
  }

  /*
   * Batch DML
   */

  boolean isBatchable(int dmlType)
  {
    return mBatchMode;
  }

  void addToBatchList(int dmlType, EntityImpl entity)
  {
    if (mBatchLists[dmlType] == null)
      mBatchLists[dmlType] = new ArrayList(8);
    mBatchLists[dmlType].add(entity);
  }

  /**
   * Executes the batch statement of the DML type (1 insert, 2 update, 3 delete). Returns the
   * failures, or null.
   */
  ArrayList doBatch(int dmlType, TransactionEvent e)
  {
    // Any type other than insert or update uses the delete statement; when no statement of that
    // type was prepared, null means there is nothing to report.
    PreparedStatement st = (dmlType == EntityImpl.DML_INSERT) ? mInsertStatement :
                           (dmlType == EntityImpl.DML_UPDATE) ? mUpdateStatement : mDeleteStatement;
    if (st == null)
      return null;
    try
    {
      // A SQLException from the batch is not thrown; it comes back as a single JboException in a
      // list.
      st.executeBatch();
      return null;
    }
    catch (SQLException ex)
    {
      ArrayList errs = new ArrayList(1);
      errs.add(new JboException(ex));
      return errs;
    }
  }

  void resetBatchVariables()
  {
    mInsertCount = mUpdateCount = mDeleteCount = 0;
    mBatchInsertBits = null;
    mBatchUpdateBits = null;
    // The lists are dropped rather than cleared, so addToBatchList creates them again on next use.
    for (int i = 0; i < mBatchLists.length; i++)
      mBatchLists[i] = null;
  }

  /*
   * Diagnostics
   */

  void dump(Writer out)
  {
    try
    {
      // Writes one summary line, then one line per current key with the entity's post state;
      // old-key and pinned entities are not listed.
      out.write("EntityCache " + mEntityDef.getFullName() + ": " + mRows.size() + " rows, " +
                mModifiedRows.size() + " modified\n");
      for (Iterator it = mRows.keySet().iterator(); it.hasNext(); )
      {
        Key key = (Key)it.next();
        out.write("  " + key + " state " + ((EntityImpl)mRows.get(key)).getPostState() + "\n");
      }
      out.flush();
    }
    catch (IOException e)
    {
      // Write failures reach the caller as a JboException.
      throw new JboException(e);
    }
  }

  void showCursorUsage(Writer out)
  {
    try
    {
      // Reports only whether each kept statement is open.
      out.write("EntityCache " + mEntityDef.getFullName() + ": select " +
                (mSelectStatement != null) + ", lock " + (mLockStatement != null) + "\n");
      out.flush();
    }
    catch (IOException e)
    {
      throw new JboException(e);
    }
  }
}
