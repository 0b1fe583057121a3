package oracle.jbo.common.ws;

import oracle.jbo.common.SvcMsgIteratorState;

/**
 * What a working set asks of a row set iterator it wraps (a view object, a row set or an
 * iterator). On the client the iterator hands over its state before a sync; on the application
 * module's side the same state is replayed before the batched requests run.
 */
public interface WSRowSetIteratorMarshaller
{
  /**
   * The bind values of the row filter of the current detail rows, or null.
   */
  Object[] getRowFilterValues();

  /**
   * Moves the iterator to the rows that the given row filter values select.
   */
  void setRowFilterValues(Object[] rowFilterValues);

  /**
   * The client's state of this iterator (executed, range, current row); null where the iterator
   * keeps no client state.
   */
  SvcMsgIteratorState getCliIteratorState();

  /**
   * Brings the iterator to the given client state before a batch of requests runs on it.
   */
  void prepareForBatchMode(SvcMsgIteratorState iterState, boolean setCurrentRow);
}
