/*
 * Transaction-level validation failure with a fixed message code and no parameters; the row
 * failures are attached through AttrValException.addAll, always in bundled mode.
 */
package oracle.jbo;

import com.sun.java.util.collections.ArrayList;

/**
 * Raised when rows of the transaction fail validation; their failures are its peer exceptions.
 */
public class TxnValException extends ValidationException
{
  public TxnValException(ArrayList exceptions)
  {
    super(CSMessageBundle.class, "27023", null);
    AttrValException.addAll(this, exceptions, true);
  }
}
