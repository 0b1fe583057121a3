// Stand-in for the com.sun.java.util.collections Collection: a java.util.Collection whose iterator is of this package.
package com.sun.java.util.collections;

public interface Collection extends java.util.Collection
{
  Iterator iterator();
}
