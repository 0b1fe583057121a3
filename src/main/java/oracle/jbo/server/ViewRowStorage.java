/*
 * Gives each view row a fixed set of slots: one per entity usage and one per calculated attribute,
 * both sized once when the storage is built. It also keeps a persistent object id that the
 * collection can replace later. When an entity's key changes, setChangedPK finds the slot holding
 * that entity and has the row's query collection refresh its reference for that slot index.
 */
package oracle.jbo.server;

import oracle.jbo.Key;
import oracle.jbo.pcoll.PCollPersistable;

/**
 * What a query collection holds for a view row: the entities of its entity usages, the values
 * of the view's own (calculated) attributes, its post state and its persistent id.
 */
public class ViewRowStorage implements PCollPersistable
{
  // post state not set: the row follows the state of its entity
  static final byte POST_STATE_UNSET = -2;

  private long mObjId;
  private ViewRowImpl mRow;
  EntityImpl[] mEntities;
  Object[] mCalcAttrs;
  byte mPostState = POST_STATE_UNSET;

  ViewRowStorage(ViewRowImpl row, long objId, int entityCount, int calcCount)
  {
    mRow = row;
    mObjId = objId;
    mEntities = new EntityImpl[entityCount];
    mCalcAttrs = new Object[calcCount];
  }

  public long getObjId()
  {
    return mObjId;
  }

  void setObjId(long objId)
  {
    mObjId = objId;
  }

  ViewRowImpl getRowImpl()
  {
    return mRow;
  }

  /**
   * The query collection marks the storage in use while moving it between collections, and not
   * persisted when it leaves the new rows; nothing here reads either mark.
   */
  void addUse()
  {
  }

  void releaseUse()
  {
  }

  void setHasBeenPersisted(boolean persisted)
  {
  }

  /**
   * Told that the primary key of one of this row's entities changes to newKey: the row is filed
   * in its collection's row cache under the entity, so the cache entry is refreshed.
   */
  void setChangedPK(EntityImpl entity, Key newKey)
  {
    QueryCollection qc = mRow.getQueryCollection();
    // The qc != null test skips the search when the row has no query collection. The match is by
    // identity, and only the first slot holding that entity instance is refreshed before the loop
    // stops.
    for (int i = 0; qc != null && i < mEntities.length; i++)
    {
      if (mEntities[i] == entity)
      {
        qc.updateReference(mRow, entity, i);
        break;
      }
    }
  }
}
