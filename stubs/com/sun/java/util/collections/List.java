// Stand-in for the com.sun.java.util.collections List: a java.util.List whose iterator is of this package.
package com.sun.java.util.collections;

public interface List extends java.util.List, Collection
{
  Iterator iterator();
}
