/*
 * Adds no state or behaviour to the java.beans event; listeners in this package get their own
 * event type.
 */
package oracle.jbo.server.util;

/**
 * The change of one attribute of a row: the row, the attribute name, and the values before and
 * after.
 */
public class PropertyChangeEvent extends java.beans.PropertyChangeEvent
{
  public PropertyChangeEvent(Object source, String propertyName, Object oldValue, Object newValue)
  {
    super(source, propertyName, oldValue, newValue);
  }
}
