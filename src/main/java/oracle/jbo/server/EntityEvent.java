/*
 * Carries one entity change from an entity cache to its EntityListener objects. The constructor
 * sets every field, and the getters only read them back. Which of the changed columns, old values
 * or new key is filled depends on the event type.
 */
package oracle.jbo.server;

import java.util.EventObject;

import oracle.jbo.Key;

/**
 * A change of one entity, sent to the entity listeners. The event types are 0 attributes
 * changed (with the changed attribute indexes and their old values), 1 after remove, 2 before
 * remove and 3 primary key changed (with the new key).
 */
public class EntityEvent extends EventObject
{
  private int mEventType;
  private int[] mChangedColumns;
  private Object[] mOldValues;
  private Key mNewKey;
  private boolean mMarkQCDirty;

  /**
   * @param entity the changed entity, the source of the event
   * @param eventType 0 to 3, see above
   * @param changedColumns the indexes of the changed attributes, for type 0
   * @param oldValues the old values in step with changedColumns, for type 0
   * @param newKey the new primary key, for type 3
   * @param markQCDirty whether view row collections holding the entity are to be marked dirty
   */
  public EntityEvent(EntityImpl entity, int eventType, int[] changedColumns, Object[] oldValues,
                     Key newKey, boolean markQCDirty)
  {
    super(entity);
    mEventType = eventType;
    mChangedColumns = changedColumns;
    mOldValues = oldValues;
    mNewKey = newKey;
    mMarkQCDirty = markQCDirty;
  }

  /**
   * The cast always holds, since the constructor only takes an EntityImpl as source.
   */
  public EntityImpl getEntity()
  {
    return (EntityImpl)getSource();
  }

  public int getEventType()
  {
    return mEventType;
  }

  /**
   * Returns the array passed to the constructor, not a copy; its entries line up by position with
   * getOldValues.
   */
  public int[] getChangedColumns()
  {
    return mChangedColumns;
  }

  public Object[] getOldValues()
  {
    return mOldValues;
  }

  public Key getNewKey()
  {
    return mNewKey;
  }

  public boolean isMarkQCDirty()
  {
    return mMarkQCDirty;
  }
}
