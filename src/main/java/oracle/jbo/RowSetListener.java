/*
 * Callback contract for an iterator's listeners, with one method for each event class: a refreshed
 * or scrolled range, an inserted, deleted or updated row, and a move of the current row.
 */
package oracle.jbo;

import java.util.EventListener;

/**
 * Hears of navigation and range changes of a row set iterator.
 */
public interface RowSetListener extends EventListener
{
  void rangeRefreshed(RangeRefreshEvent event);

  void rangeScrolled(ScrollEvent event);

  void rowInserted(InsertEvent event);

  void rowDeleted(DeleteEvent event);

  void rowUpdated(UpdateEvent event);

  void navigated(NavigationEvent event);
}
