// Stand-in for the com.sun.java.util.collections Map: a java.util.Map.
package com.sun.java.util.collections;

public interface Map extends java.util.Map
{
}
