/*
 * Declares the calls a working set makes on the row set or view object it wraps on the module's
 * side. Query runs and refreshes are keyed by an array of master rows. The rest cover a
 * where-clause parameter refresh after variable changes, execution without fetching, row-filter
 * matching and a detail row-count estimate.
 */
package oracle.jbo.common.ws;

import oracle.jbo.Row;

/**
 * What a working set asks of the row set (or view object) it wraps on the application module's
 * side, to run its queries for one master row combination at a time.
 */
public interface WSRowSetMarshaller
{
  /**
   * Takes over the values of the named where-clause parameters changed through the variables.
   */
  void refreshWhereClauseParams();

  /**
   * Refreshes the rows for the given master rows (none for a row set without masters) and
   * returns what is sent down for them.
   */
  Object[] refreshCollection(Row[] masterRows, boolean resetCurrency, boolean refreshRows);

  /**
   * Marks the row set executed without fetching any row.
   */
  void executeEmptyRowSet();

  /**
   * Runs the query for the given master rows and returns what is sent down for them.
   */
  Object[] executeDetailQuery(Row[] masterRows);

  /**
   * True if the row filter values select the given master rows.
   */
  boolean doesRowFilterMatch(Row[] masterRows, Object[] rowFilterValues);

  long getDetailEstimatedRowCount(Row[] masterRows);
}
