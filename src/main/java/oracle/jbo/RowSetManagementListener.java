/*
 * Callback pair for RowSetManagementEvent, with one method for each of its two event types.
 */
package oracle.jbo;

import java.util.EventListener;

/**
 * Hears when a row set iterator is reset or closed.
 */
public interface RowSetManagementListener extends EventListener
{
  void iteratorReset(RowSetManagementEvent event);

  void iteratorClosed(RowSetManagementEvent event);
}
