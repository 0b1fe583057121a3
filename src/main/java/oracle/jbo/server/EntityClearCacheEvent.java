/*
 * Event that carries the name of the entity whose cache was cleared, with the object that raised
 * it as its source; the name is fixed at construction.
 */
package oracle.jbo.server;

import java.util.EventObject;

/**
 * Tells the other sessions of a shared transaction that an entity cache was cleared, so they
 * clear the view caches built on it. A null entity name stands for all entities.
 */
public class EntityClearCacheEvent extends EventObject
{
  private String mEntityName;

  public EntityClearCacheEvent(Object source, String entityName)
  {
    super(source);
    mEntityName = entityName;
  }

  public String getEntityName()
  {
    return mEntityName;
  }
}
