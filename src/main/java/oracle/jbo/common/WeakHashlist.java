/*
 * Maps keys to weakly held values through a HashMap of WeakReferences, and keeps the distinct
 * values in a WeakVector in the order they were put. Every put and remove purges map entries whose
 * values were collected, and compacts the list unless a caller holds it through getList. getList
 * and doneList must be called in pairs, because the user count decides when compaction may shift
 * indexes under a running loop. All public methods synchronize on this object.
 */
package oracle.jbo.common;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * A hashtable that holds its values weakly and also keeps them in a list in the order they were
 * put. Entries whose values were collected are dropped. getList() hands out the list for an
 * index loop (collected slots read as null); doneList() ends that loop and compacts the list.
 */
public class WeakHashlist
{
  private HashMap mMap;
  private WeakVector mList;
  /**
   * Number of getList calls not yet matched by doneList; compaction waits until this is zero.
   */
  private int mListUsers;

  public WeakHashlist(int initialCapacity)
  {
    mMap = new HashMap(initialCapacity);
    mList = new WeakVector(initialCapacity);
  }

  /**
   * Drops the entries whose values were collected; the list is compacted only when no loop is
   * using it.
   */
  private void purge()
  {
    for (Iterator it = mMap.values().iterator(); it.hasNext(); )
    {
      if (((WeakReference)it.next()).get() == null)
      {
        it.remove();
      }
    }
    if (mListUsers == 0)
    {
      mList.compact();
    }
  }

  public synchronized Object get(Object key)
  {
    WeakReference ref = (WeakReference)mMap.get(key);
    return (ref != null) ? ref.get() : null;
  }

  public synchronized Object put(Object key, Object value)
  {
    if (value == null)
    {
      throw new NullPointerException();
    }
    // Purges first, so the values compared and added below are live ones.
    purge();
    Object old = get(key);
    mMap.put(key, new WeakReference(value));
    // The replaced value leaves the list only when it differs from the new value and no other key
    // still maps to it. For example, if keys a and b both map to X, putting Y under a keeps X
    // listed for b.
    if (old != null && old != value && !isValue(old))
    {
      mList.removeElement(old);
    }
    // A value put under several keys appears in the list only once.
    if (!mList.contains(value))
    {
      mList.addElement(value);
    }
    return old;
  }

  public synchronized Object remove(Object key)
  {
    WeakReference ref = (WeakReference)mMap.remove(key);
    Object old = (ref != null) ? ref.get() : null;
    // Same rule as in put: the value stays listed while another key still maps to it.
    if (old != null && !isValue(old))
    {
      mList.removeElement(old);
    }
    purge();
    return old;
  }

  /**
   * Whether some key still maps to the value.
   */
  private boolean isValue(Object value)
  {
    for (Iterator it = mMap.values().iterator(); it.hasNext(); )
    {
      if (((WeakReference)it.next()).get() == value)
      {
        return true;
      }
    }
    return false;
  }

  public synchronized void clear()
  {
    // Clears regardless of open list users, so an index loop running over getList sees the list
    // become empty.
    mMap.clear();
    mList.removeAllElements();
  }

  /**
   * The values not collected yet, in the order they were put.
   */
  public synchronized Enumeration elements()
  {
    // Collected slots are skipped, so the enumeration can be shorter than the list; it is a
    // snapshot taken under the lock.
    Vector values = new Vector(mList.size());
    for (int i = 0; i < mList.size(); i++)
    {
      Object value = mList.elementAt(i);
      if (value != null)
      {
        values.addElement(value);
      }
    }
    return values.elements();
  }

  /**
   * The keys whose values are not collected yet.
   */
  public synchronized Enumeration keys()
  {
    purge();
    // Copies the keys into a Vector, so later changes to the map do not affect the enumeration.
    return new Vector(mMap.keySet()).elements();
  }

  /**
   * The list of values, for an index loop that ends with doneList().
   */
  public synchronized WeakVector getList()
  {
    // Returns the shared list itself; while the count is above zero no compaction moves its
    // elements.
    mListUsers++;
    return mList;
  }

  public synchronized void doneList()
  {
    // An extra doneList does not push the count below zero.
    if (mListUsers > 0)
    {
      mListUsers--;
    }
    if (mListUsers == 0)
    {
      mList.compact();
    }
  }
}
