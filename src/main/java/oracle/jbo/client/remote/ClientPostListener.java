package oracle.jbo.client.remote;

/**
 * Told by the client tier around a post of its changes to the middle tier and before the client
 * passivates, so that a value that needs more than the posted attribute data can be handed on.
 */
public interface ClientPostListener
{
  /**
   * Called before the changes are posted.
   */
  void notifyClientPostBefore();

  /**
   * Called after the changes have been posted.
   */
  void notifyClientPostAfter();
}
