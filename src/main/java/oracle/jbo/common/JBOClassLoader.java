/*
 * Abstracts class and resource loading; JBOClass calls init once, before any other method.
 */
package oracle.jbo.common;

import java.io.InputStream;

/**
 * Loads the classes and resources of the framework and the application.
 */
public interface JBOClassLoader
{
  void init();

  Class loadClassForName(String className) throws ClassNotFoundException;

  InputStream loadResourceAsStream(String name);

  ClassLoader getCurrentClassLoader();
}
