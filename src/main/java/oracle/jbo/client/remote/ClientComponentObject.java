/*
 * Supplies the remote id that client variable operations are tagged with and looked up by.
 */
package oracle.jbo.client.remote;

/**
 * A client proxy that stands for an object of the application module, known on both sides by its
 * remote id.
 */
interface ClientComponentObject
{
  int getRemoteId();
}
