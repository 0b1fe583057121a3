/*
 * Callback through which entity caches push each EntityEvent to their listeners.
 */
package oracle.jbo.server;

/**
 * Told of changes to the entities of an entity cache it listens to.
 */
public interface EntityListener
{
  void sourceChanged(EntityEvent event);
}
