/*
 * Implementations serve as cache keys, so equality follows the parameter values. getParamValues
 * and getParamLength describe those values with any names stripped, while getWhereClauseParams
 * keeps the raw form that RowFilterKey writes out when it passivates.
 */
package oracle.jbo.server;

/**
 * The filter a query collection is cached under: the where clause parameter values of the row set
 * that reads it. Two filters are equal when their parameter values are.
 */
public interface RowFilter
{
  /**
   * Returns the raw parameters, which under binding style 2 are {name, value} pairs.
   */
  Object[] getWhereClauseParams();

  /**
   * Returns the parameter values without their names.
   */
  Object[] getParamValues();

  int getParamLength();

  /**
   * Returns the parameter values used to initialize a new row of the collection (null for
   * jbo null values).
   */
  Object[] getRowInitValues();

  /**
   * True when the given parameters, raw or as {name, value} pairs, hold the values of this filter.
   */
  boolean whereClauseParamQualifies(Object[] values);

  /**
   * True when the filter has no values, or all of them are null.
   */
  boolean isNull();
}
