/*
 * Adds nothing to EventObject; it is the common type that the insert and delete events extend.
 */
package oracle.jbo;

import java.util.EventObject;

/**
 * Base of the events a row set iterator sends to its listeners. The source is the iterator (or
 * the row set, when the iterator is its default one).
 */
public class JboEvent extends EventObject
{
  public JboEvent(Object source)
  {
    super(source);
  }
}
