// Stand-in for the com.sun.java.util.collections Iterator: a java.util.Iterator, so both kinds mix.
package com.sun.java.util.collections;

public interface Iterator extends java.util.Iterator
{
}
