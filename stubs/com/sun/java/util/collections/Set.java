// Stand-in for the com.sun.java.util.collections Set: a java.util.Set whose iterator is of this package.
package com.sun.java.util.collections;

public interface Set extends java.util.Set, Collection
{
  Iterator iterator();
}
