/*
 * Stores WeakReferences in a Vector and unwraps them on every read. addElement fills the first
 * collected slot before it grows the vector, so the size increases only when no slot is free.
 * removeElement matches by equals and shifts later elements down. compact also shifts indexes,
 * which is why WeakHashlist calls it only when no index loop holds the list. Every method except
 * the private indexOf synchronizes on this object.
 */
package oracle.jbo.common;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * A vector that holds its elements through weak references. A slot whose element was collected
 * reads as null until compact() drops it or addElement reuses it; the other elements keep their
 * indexes meanwhile, so an index loop may add elements.
 */
public class WeakVector
{
  private Vector mRefs;

  public WeakVector()
  {
    mRefs = new Vector();
  }

  public WeakVector(int initialCapacity)
  {
    mRefs = new Vector(initialCapacity);
  }

  public synchronized int size()
  {
    return mRefs.size();
  }

  /**
   * The element at the index, or null when it was collected.
   */
  public synchronized Object elementAt(int index)
  {
    // Throws ArrayIndexOutOfBoundsException for an index outside 0 to size() - 1, as
    // Vector.elementAt does.
    return ((WeakReference)mRefs.elementAt(index)).get();
  }

  public synchronized void addElement(Object obj)
  {
    // Example: with slots [A, collected, C], adding D fills index 1 and the size stays 3.
    for (int i = 0; i < mRefs.size(); i++)
    {
      if (((WeakReference)mRefs.elementAt(i)).get() == null)
      {
        mRefs.setElementAt(new WeakReference(obj), i);
        return;
      }
    }
    mRefs.addElement(new WeakReference(obj));
  }

  public synchronized boolean contains(Object obj)
  {
    return indexOf(obj) >= 0;
  }

  private int indexOf(Object obj)
  {
    for (int i = 0; i < mRefs.size(); i++)
    {
      Object elem = ((WeakReference)mRefs.elementAt(i)).get();
      // Matches by equals on live elements only; collected slots are passed over.
      if (elem != null && elem.equals(obj))
      {
        return i;
      }
    }
    return -1;
  }

  public synchronized boolean removeElement(Object obj)
  {
    int index = indexOf(obj);
    if (index < 0)
    {
      return false;
    }
    // Every later element shifts down one index.
    mRefs.removeElementAt(index);
    return true;
  }

  public synchronized void removeAllElements()
  {
    mRefs.removeAllElements();
  }

  /**
   * Copies the elements into the array, collected ones as null.
   */
  public synchronized void copyInto(Object[] array)
  {
    for (int i = 0; i < mRefs.size(); i++)
    {
      // The array must be at least size() long.
      array[i] = ((WeakReference)mRefs.elementAt(i)).get();
    }
  }

  /**
   * Drops the slots whose elements were collected.
   */
  synchronized void compact()
  {
    // Walks backwards, so removing a slot does not shift the slots still to be checked.
    for (int i = mRefs.size() - 1; i >= 0; i--)
    {
      if (((WeakReference)mRefs.elementAt(i)).get() == null)
      {
        mRefs.removeElementAt(i);
      }
    }
  }
}
