/*
 * Passes every failure in the list to addAll as a peer exception; a null list leaves none.
 */
package oracle.jbo;

import com.sun.java.util.collections.ArrayList;

/**
 * Raised when a batch-mode post fails; the failures are its peer exceptions.
 */
public class BatchDMLException extends DMLException
{
  public BatchDMLException(ArrayList exceptions)
  {
    super(CSMessageBundle.class, "25050", null, null);
    AttrValException.addAll(this, exceptions, true);
  }
}
