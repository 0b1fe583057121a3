/*
 * Lets observers react to every pool event, each given as a single byte code.
 */
package oracle.jbo.pool;

/**
 * Receives the events of a ResourcePool: 0 a resource was created, 1 one was
 * removed, 2 one was released, 3 one was used, 9 a resource could not be
 * handed out.
 */
public interface ResourcePoolListener
{
  public void handleEvent(byte eventType);
}
