// Stand-in for the com.sun.java.util.collections ArrayList over java.util.ArrayList.
package com.sun.java.util.collections;

/**
 * Unlike the real class, built for JDK 1.1, here a java.util.ArrayList.
 */
public class ArrayList extends java.util.ArrayList implements List
{
  public ArrayList()
  {
  }

  public ArrayList(int initialCapacity)
  {
    super(initialCapacity);
  }

  public ArrayList(java.util.Collection c)
  {
    super(c);
  }

  public Iterator iterator()
  {
    return Collections.iterator(super.iterator());
  }
}
