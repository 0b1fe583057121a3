/*
 * Takes this package's event type, not the java.beans one.
 */
package oracle.jbo.server.util;

/**
 * Told after an attribute has been set.
 */
public interface PropertyChangeListener
{
  void propertyChange(PropertyChangeEvent event);
}
