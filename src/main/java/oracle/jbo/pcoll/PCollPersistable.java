package oracle.jbo.pcoll;

/**
 * An element of a PCollection. Each element carries the id it was given from
 * PCollManager.getNextObjId(); a collection with id access finds it by that id.
 */
public interface PCollPersistable
{
  /**
   * Returns the id this element was given by its collection's manager. It must not change
   * while the element is in a collection.
   */
  long getObjId();
}
