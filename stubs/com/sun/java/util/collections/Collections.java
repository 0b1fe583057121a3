// Stand-in for the com.sun.java.util.collections Collections: the synchronized wrappers the callers
// use (locking on the wrapper itself, as callers synchronize on it to iterate), and the views that
// hand out iterators of this package.
package com.sun.java.util.collections;

public class Collections
{
  private Collections()
  {
  }

  public static List synchronizedList(List list)
  {
    return new SynchronizedList(list);
  }

  public static Map synchronizedMap(Map map)
  {
    return new SynchronizedMap(map);
  }

  static Iterator iterator(final java.util.Iterator it)
  {
    return new Iterator()
    {
      public boolean hasNext()
      {
        return it.hasNext();
      }

      public Object next()
      {
        return it.next();
      }

      public void remove()
      {
        it.remove();
      }
    };
  }

  static Collection collection(final java.util.Collection c)
  {
    return new CollectionView(c);
  }

  static Set set(final java.util.Set s)
  {
    return new SetView(s);
  }

  static class CollectionView extends java.util.AbstractCollection implements Collection
  {
    final java.util.Collection mColl;

    CollectionView(java.util.Collection coll)
    {
      mColl = coll;
    }

    public Iterator iterator()
    {
      return Collections.iterator(mColl.iterator());
    }

    public int size()
    {
      return mColl.size();
    }

    public boolean contains(Object o)
    {
      return mColl.contains(o);
    }

    public boolean remove(Object o)
    {
      return mColl.remove(o);
    }

    public void clear()
    {
      mColl.clear();
    }
  }

  static class SetView extends java.util.AbstractSet implements Set
  {
    final java.util.Set mSet;

    SetView(java.util.Set set)
    {
      mSet = set;
    }

    public Iterator iterator()
    {
      return Collections.iterator(mSet.iterator());
    }

    public int size()
    {
      return mSet.size();
    }

    public boolean contains(Object o)
    {
      return mSet.contains(o);
    }

    public boolean remove(Object o)
    {
      return mSet.remove(o);
    }

    public void clear()
    {
      mSet.clear();
    }
  }

  /**
   * Unlike the library's synchronized list, which locks whole calls such as addAll, toArray,
   * equals and subList, those are inherited here from java.util.AbstractList and take no lock of
   * their own.
   */
  static class SynchronizedList extends java.util.AbstractList implements List
  {
    final java.util.List mList;

    SynchronizedList(java.util.List list)
    {
      mList = list;
    }

    // Not synchronized: as with any synchronized list, the caller holds the list's lock to iterate.
    public Iterator iterator()
    {
      return Collections.iterator(mList.iterator());
    }

    public synchronized int size()
    {
      return mList.size();
    }

    public synchronized boolean isEmpty()
    {
      return mList.isEmpty();
    }

    public synchronized Object get(int index)
    {
      return mList.get(index);
    }

    public synchronized Object set(int index, Object element)
    {
      return mList.set(index, element);
    }

    public synchronized void add(int index, Object element)
    {
      mList.add(index, element);
    }

    public synchronized boolean add(Object element)
    {
      return mList.add(element);
    }

    public synchronized Object remove(int index)
    {
      return mList.remove(index);
    }

    public synchronized boolean remove(Object o)
    {
      return mList.remove(o);
    }

    public synchronized boolean contains(Object o)
    {
      return mList.contains(o);
    }

    public synchronized int indexOf(Object o)
    {
      return mList.indexOf(o);
    }

    public synchronized void clear()
    {
      mList.clear();
    }
  }

  /**
   * Unlike the library's synchronized map, whose key set, values and entry set lock on the map for
   * every call, these views are the inner map's own and take no lock at all.
   */
  static class SynchronizedMap extends java.util.AbstractMap implements Map
  {
    final java.util.Map mMap;

    SynchronizedMap(java.util.Map map)
    {
      mMap = map;
    }

    // Views are not synchronized: the caller holds the map's lock to iterate them.
    public java.util.Set entrySet()
    {
      return mMap.entrySet();
    }

    public java.util.Set keySet()
    {
      return mMap.keySet();
    }

    public java.util.Collection values()
    {
      return mMap.values();
    }

    public synchronized int size()
    {
      return mMap.size();
    }

    public synchronized boolean isEmpty()
    {
      return mMap.isEmpty();
    }

    public synchronized boolean containsKey(Object key)
    {
      return mMap.containsKey(key);
    }

    public synchronized boolean containsValue(Object value)
    {
      return mMap.containsValue(value);
    }

    public synchronized Object get(Object key)
    {
      return mMap.get(key);
    }

    public synchronized Object put(Object key, Object value)
    {
      return mMap.put(key, value);
    }

    public synchronized Object remove(Object key)
    {
      return mMap.remove(key);
    }

    public synchronized void putAll(java.util.Map m)
    {
      mMap.putAll(m);
    }

    public synchronized void clear()
    {
      mMap.clear();
    }
  }
}
