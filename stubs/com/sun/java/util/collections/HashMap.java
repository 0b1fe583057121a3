// Stand-in for the com.sun.java.util.collections HashMap over java.util.HashMap; its key set and
// values are views whose iterators are of this package.
package com.sun.java.util.collections;

public class HashMap extends java.util.HashMap implements Map
{
  public HashMap()
  {
  }

  public HashMap(int initialCapacity)
  {
    super(initialCapacity);
  }

  public Set keySet()
  {
    return Collections.set(super.keySet());
  }

  public Collection values()
  {
    return Collections.collection(super.values());
  }
}
