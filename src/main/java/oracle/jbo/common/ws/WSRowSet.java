package oracle.jbo.common.ws;

import oracle.jbo.RowSet;

/**
 * A row set of the working set (a view object's or another): its query is run on the module with
 * the next sync, and the flags tell what that run will do.
 */
public interface WSRowSet extends RowSet
{
  /**
   * True if the next sync runs the query.
   */
  boolean isExecuteQuery();

  /**
   * True if running the query also refreshes the client's data model of the master rows.
   */
  boolean isRefreshDataModel();

  /**
   * Marks the query to be run (at once on the module's side).
   */
  void executeQuery2(boolean resetCurrency, boolean force);
}
