/*
 * Adds to RowIterator a name, a link back to its row set, closing, a property table and two kinds
 * of listener: RowSetListener for navigation and range changes, and RowSetManagementListener for
 * reset and close. As a VariableManagerOwner it can also hold variables of its own.
 */
package oracle.jbo;

import java.util.Hashtable;

/**
 * An iterator over the rows of a row set. It tells its listeners about navigation and changes of
 * its range, and it may carry its own variables.
 */
public interface RowSetIterator extends RowIterator, VariableManagerOwner
{
  String getName();

  RowSet getRowSet();

  RowSetIterator getRowSetIterator();

  void closeRowSetIterator();

  Hashtable getProperties();

  /**
   * Adds a RowSetListener to this iterator.
   */
  void addListener(Object listener);

  void removeListener(Object listener);

  void addManagementListener(RowSetManagementListener listener);

  void removeManagementListener(RowSetManagementListener listener);
}
