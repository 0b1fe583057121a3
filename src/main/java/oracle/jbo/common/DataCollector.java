package oracle.jbo.common;

/**
 * Collects the rows of a row set, and of the accessors that an accessor traversal names, for one
 * response to the client.
 */
public interface DataCollector
{
  /**
   * Returns the collected rows. rowCountLimit -1 means no limit; forceExecute runs the query again
   * first.
   */
  Object collectDataRows(AccTravDef accTravDef, int rowCountLimit, boolean forceExecute);
}
