/*
 * Registers and unregisters the internal listeners that follow an iterator as their master.
 */
package oracle.jbo.client.remote;

/**
 * An iterator that takes internal listeners: the framework's own row sets that follow it as
 * their master.
 */
interface InternalListenerManager
{
  void addInternalListener(Object listener);

  void removeInternalListener(Object listener);
}
