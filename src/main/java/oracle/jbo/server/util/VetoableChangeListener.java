/*
 * Receives the same event type as the listener told afterwards.
 */
package oracle.jbo.server.util;

/**
 * Asked before an attribute is set; refuses the change by throwing.
 */
public interface VetoableChangeListener
{
  void vetoableChange(PropertyChangeEvent event);
}
