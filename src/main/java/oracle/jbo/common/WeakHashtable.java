/*
 * Maps keys to values held through weak references registered on a ReferenceQueue. When a value is
 * collected, its reference appears on the queue and the next purge removes the entry by the key
 * stored in that reference. Every public method drains the queue, so a stale entry lasts only
 * until the next call. All public methods synchronize on this object.
 */
package oracle.jbo.common;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * A hashtable that holds its values through weak references: an entry disappears once its value
 * is collected. Keys are held strongly until then.
 */
public class WeakHashtable
{
  private HashMap mMap;
  private ReferenceQueue mQueue = new ReferenceQueue();

  /**
   * A weak reference to a value that remembers its key, so the entry can be dropped when the
   * value is collected.
   */
  private static class ValueRef extends WeakReference
  {
    /**
     * Strong reference to the key, which keeps the key alive until its entry is purged.
     */
    Object mKey;

    ValueRef(Object key, Object value, ReferenceQueue queue)
    {
      super(value, queue);
      mKey = key;
    }
  }

  public WeakHashtable()
  {
    mMap = new HashMap();
  }

  public WeakHashtable(int initialCapacity)
  {
    mMap = new HashMap(initialCapacity);
  }

  /**
   * Removes the entries whose values were collected.
   */
  private void purge()
  {
    ValueRef ref;
    while ((ref = (ValueRef)mQueue.poll()) != null)
    {
      // The identity check protects a newer entry under the same key: if the key was put again
      // after the old value was collected, the queued old reference no longer matches and the new
      // value stays.
      if (mMap.get(ref.mKey) == ref)
      {
        mMap.remove(ref.mKey);
      }
    }
  }

  public synchronized Object get(Object key)
  {
    purge();
    ValueRef ref = (ValueRef)mMap.get(key);
    // A value collected after the purge above can still read as null here.
    return (ref != null) ? ref.get() : null;
  }

  /**
   * Returns the previous value of the key, or null.
   */
  public synchronized Object put(Object key, Object value)
  {
    if (value == null)
    {
      throw new NullPointerException();
    }
    purge();
    // A replaced reference may still reach the queue later, but purge ignores it because the map
    // no longer holds it.
    ValueRef old = (ValueRef)mMap.put(key, new ValueRef(key, value, mQueue));
    return (old != null) ? old.get() : null;
  }

  public synchronized Object remove(Object key)
  {
    purge();
    ValueRef old = (ValueRef)mMap.remove(key);
    return (old != null) ? old.get() : null;
  }

  public synchronized void clear()
  {
    mMap.clear();
    // Draining the queue after clearing discards references to values that are no longer mapped.
    purge();
  }

  /**
   * The values not collected yet.
   */
  public synchronized Enumeration elements()
  {
    purge();
    Vector values = new Vector(mMap.size());
    for (Iterator it = mMap.values().iterator(); it.hasNext(); )
    {
      // Values collected since the purge read as null and are skipped.
      Object value = ((ValueRef)it.next()).get();
      if (value != null)
      {
        values.addElement(value);
      }
    }
    return values.elements();
  }
}
