/*
 * Exception for a missing row, built from a message chosen by the caller, from an iterator's name,
 * or from a row set's name and the handle that was looked up.
 */
package oracle.jbo;

/**
 * Raised when a row is not found.
 */
public class RowNotFoundException extends JboException
{
  public RowNotFoundException(Class bundleClass, String errorCode, Object[] params)
  {
    super(bundleClass, errorCode, params);
  }

  /**
   * The iterator has no current row.
   */
  public RowNotFoundException(RowSetIterator iterator)
  {
    // The iterator must be non-null, since its name is read here.
    super(CSMessageBundle.class, "25039", new Object[] { iterator.getName() });
  }

  /**
   * No row of the row set has the given handle.
   */
  public RowNotFoundException(RowSet rowSet, Object handle)
  {
    super(CSMessageBundle.class, "25034", new Object[] { rowSet.getName(), handle });
  }
}
