// Stand-in for the com.sun.java.util.collections AbstractList over java.util.AbstractList.
package com.sun.java.util.collections;

public abstract class AbstractList extends java.util.AbstractList implements List
{
  public Iterator iterator()
  {
    return Collections.iterator(super.iterator());
  }
}
