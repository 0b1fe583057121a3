/*
 * RowMatch calls this for each bind variable every time it evaluates a row.
 */
package oracle.jbo;

/**
 * Supplies the values of the bind variables of a RowMatch for a row: ":name" gives "name", ":1"
 * gives "1".
 */
public interface RowMatchBindValueSupplier
{
  Object getRowMatchBindValue(Row row, String bindName);
}
