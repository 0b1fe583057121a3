package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import java.util.Enumeration;
import oracle.jbo.DeadEntityAccessException;
import oracle.jbo.InvalidObjAccessException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.WeakHashlist;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;

/**
  * The purpose of the view is to establish a mapping between the client and the
  * database model. The class provides the utility methods to retrieve data from a SQL
  * database and also to store attributes.
 */
public class ViewObjectImpl extends ComponentObjectImpl implements
  ViewObject, ViewCriteriaManager, RowMatchBindValueSupplier, ViewObjectDynAttr,
  TransactionListener, TransactionPostListener, WSRowSetIteratorMarshaller, WSRowSetMarshaller,EntityListener
{
  protected ViewDefImpl mViewDef;
  protected ViewAttributeDefImpl[] mAttrDefs;
  private int mMaxFetchSize;

  private WeakHashlist mQCs;  // every queryCollection associated with this view.
  private WeakVector mRowSets; // RowSets of this View
  // Flag is set to true when a tx is about to be rolled back
  private boolean mPrepareRollback;
  // determines whether a view object currently listens for entity events
  private boolean mListenToEntityEvents;

  private int mEventPropagation;

  // store dirty QCs - no insert, delete operation should take place in any of those QCs.
  private HashMap mDirtyQCs;
  boolean mCreatingEntities;  // true while entities are being created for a new row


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
                  Key fk = getForeignKeys((EntityImpl) r.getEntity(ear.getEntityReference()), ear);

                  if (fk == null) continue;

                  // 1.2 retrieve the referenced entity reference in the view definition
                  EntityReference er = (EntityReference) ear.getOtherEntityReference();
                  int erIndex = mViewDef.getEntityIndex(er);
                  EntityImpl callee = (EntityImpl) r.getEntity(erIndex);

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
                          ref = (EntityImpl) r.getEntity(er);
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
                oldRows = (Row[]) qc.getRows(newEO);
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
        Key addkey = ((EntityImpl)qc.getEntityCacheAdd()).getOrigPrimaryKey();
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


}
