/*
 * Declares only a name getter for a component of an application module.
 */
package oracle.jbo;

/**
 * A named component of an application module.
 */
public interface ComponentObject
{
  String getName();
}
