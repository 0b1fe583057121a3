package oracle.jbo.client.remote;

/**
 * A client proxy that stands for an object of the application module, known on both sides by its
 * remote id.
 */
interface ClientComponentObject
{
  int getRemoteId();

  /**
   * The kind of object: 0 a row set iterator, 1 a row set, 2 a view object.
   */
  byte getROTEntryType();
}
