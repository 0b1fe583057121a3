/*
 * Supplies the shared plumbing of row set iterators: a name, a current-row field, two lazily
 * created listener lists, and one fire method per event kind. Each fire method copies its list
 * through snapshot and calls the listeners in the order they were added. The static helpers filter
 * rows by one attribute value, either across the whole row set or within the current range. A
 * further helper builds a Key from an attribute list.
 */
package oracle.jbo.common;

import com.sun.java.util.collections.ArrayList;

import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.DeleteEvent;
import oracle.jbo.InsertEvent;
import oracle.jbo.Key;
import oracle.jbo.NavigationEvent;
import oracle.jbo.RangeRefreshEvent;
import oracle.jbo.Row;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetListener;
import oracle.jbo.RowSetManagementEvent;
import oracle.jbo.RowSetManagementListener;
import oracle.jbo.ScrollEvent;
import oracle.jbo.UpdateEvent;

/**
 * Base of the row set iterators: the iterator name, the current row, the listeners and the
 * firing of events to them, and row filtering by attribute value.
 */
public abstract class RowSetIteratorHelper
{
  protected String mName;

  protected Row mCurrentRow;

  /** RowSetListeners, in the order they were added; null when there is none. */
  protected ArrayList listeners;

  /** RowSetManagementListeners; null when there is none. */
  protected ArrayList mMgmtListeners;

  public String getName()
  {
    return mName;
  }

  public void setName(String name)
  {
    mName = name;
  }

  /**
   * The argument is cast to RowSetListener, so any other object throws ClassCastException before
   * the list is touched. A listener already present, compared by equals, is not added twice.
   */
  public void addListener(Object listener)
  {
    RowSetListener rsl = (RowSetListener)listener;
    if (listeners == null)
    {
      listeners = new ArrayList(2);
    }
    if (!listeners.contains(rsl))
    {
      listeners.add(rsl);
    }
  }

  /**
   * Removing a listener that was never added leaves the list unchanged.
   */
  public void removeListener(Object listener)
  {
    if (listeners != null)
    {
      listeners.remove(listener);
    }
  }

  public void addManagementListener(RowSetManagementListener listener)
  {
    if (mMgmtListeners == null)
    {
      mMgmtListeners = new ArrayList(2);
    }
    if (!mMgmtListeners.contains(listener))
    {
      mMgmtListeners.add(listener);
    }
  }

  public void removeManagementListener(RowSetManagementListener listener)
  {
    if (mMgmtListeners != null)
    {
      mMgmtListeners.remove(listener);
    }
  }

  /**
   * Returns the live list, not a copy, and null before the first addListener.
   */
  protected ArrayList getListenersList()
  {
    return listeners;
  }

  protected boolean hasListeners()
  {
    return listeners != null && !listeners.isEmpty();
  }

  protected boolean hasManagementListeners()
  {
    return mMgmtListeners != null && !mMgmtListeners.isEmpty();
  }

  /**
   * The listeners at the time of the call, so that a listener may add or remove listeners while
   * it handles an event.
   */
  private Object[] snapshot(ArrayList list)
  {
    return (list != null) ? list.toArray() : new Object[0];
  }

  protected void fireRangeRefreshed(RangeRefreshEvent event)
  {
    // If a listener throws, the exception leaves this loop and the listeners after it are not
    // called; the same holds for every fire method below.
    Object[] l = snapshot(listeners);
    for (int i = 0; i < l.length; i++)
    {
      ((RowSetListener)l[i]).rangeRefreshed(event);
    }
  }

  protected void fireRangeScrolled(ScrollEvent event)
  {
    Object[] l = snapshot(listeners);
    for (int i = 0; i < l.length; i++)
    {
      ((RowSetListener)l[i]).rangeScrolled(event);
    }
  }

  protected void fireRowInserted(InsertEvent event)
  {
    Object[] l = snapshot(listeners);
    for (int i = 0; i < l.length; i++)
    {
      ((RowSetListener)l[i]).rowInserted(event);
    }
  }

  protected void fireRowDeleted(DeleteEvent event)
  {
    Object[] l = snapshot(listeners);
    for (int i = 0; i < l.length; i++)
    {
      ((RowSetListener)l[i]).rowDeleted(event);
    }
  }

  protected void fireRowUpdated(UpdateEvent event)
  {
    Object[] l = snapshot(listeners);
    for (int i = 0; i < l.length; i++)
    {
      ((RowSetListener)l[i]).rowUpdated(event);
    }
  }

  protected void fireNavigationEvent(NavigationEvent event)
  {
    Object[] l = snapshot(listeners);
    for (int i = 0; i < l.length; i++)
    {
      ((RowSetListener)l[i]).navigated(event);
    }
  }

  /**
   * Management events go to the separate management list, which addListener never fills.
   */
  protected void fireMgmtIteratorReset(RowSetManagementEvent event)
  {
    Object[] l = snapshot(mMgmtListeners);
    for (int i = 0; i < l.length; i++)
    {
      ((RowSetManagementListener)l[i]).iteratorReset(event);
    }
  }

  protected void fireMgmtIteratorClosed(RowSetManagementEvent event)
  {
    Object[] l = snapshot(mMgmtListeners);
    for (int i = 0; i < l.length; i++)
    {
      ((RowSetManagementListener)l[i]).iteratorClosed(event);
    }
  }

  /**
   * The rows of the iterator's row set whose attribute equals the value, read through a
   * temporary iterator over all rows.
   */
  protected static Row[] getFilteredRows(RowSetIterator rsi, String attrName, Object value)
  {
    // A separate iterator leaves the range and current row of rsi as they were. Closing it in
    // finally releases it even when a getAttribute call throws.
    RowSetIterator all = rsi.getRowSet().createRowSetIterator(null);
    try
    {
      // A range size of -1 makes the range cover the whole row set, so getAllRowsInRange returns
      // every row.
      all.setRangeSize(-1);
      return filterRows(all.getAllRowsInRange(), attrName, value);
    }
    finally
    {
      all.closeRowSetIterator();
    }
  }

  /**
   * The rows in the iterator's range whose attribute equals the value.
   */
  protected static Row[] getFilteredRowsInRange(RowSetIterator rsi, String attrName, Object value)
  {
    // Only the rows in the current range are tested, and rsi itself is read, so nothing is created
    // or closed.
    return filterRows(rsi.getAllRowsInRange(), attrName, value);
  }

  private static Row[] filterRows(Row[] rows, String attrName, Object value)
  {
    ArrayList found = new ArrayList();
    for (int i = 0; i < rows.length; i++)
    {
      Object v = rows[i].getAttribute(attrName);
      // A null value matches only null attributes. Otherwise value.equals decides, so the value's
      // class sets the rule: an Integer 5 does not equal a Long 5.
      if (value == null ? v == null : value.equals(v))
      {
        found.add(rows[i]);
      }
    }
    return (Row[])found.toArray(new Row[found.size()]);
  }

  /**
   * Builds a key from the values that the attribute list holds for the key attributes, in the
   * order of keyDefs. A key attribute missing from the list gives a null key value.
   */
  public static Key createKey(AttributeList values, AttributeDef[] keyDefs)
  {
    Object[] keyValues = new Object[keyDefs.length];
    for (int i = 0; i < keyDefs.length; i++)
    {
      String name = keyDefs[i].getName();
      // Names the list lacks are skipped, leaving their slot null. Example: keyDefs Id and Name,
      // with only Id in the list, give the key values {id, null}.
      if (values.getAttributeIndexOf(name) >= 0)
      {
        keyValues[i] = values.getAttribute(name);
      }
    }
    return new Key(keyValues);
  }
}
