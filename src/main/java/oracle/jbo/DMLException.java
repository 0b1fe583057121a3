/*
 * Records a failed database operation with its message parameters, the cause as a detail, and
 * optionally the entity row and its handle. The row and statement constructors build the
 * parameters from an operation code. That code is rendered through ObjectType, so it shows as a
 * localized name.
 */
package oracle.jbo;

/**
 * Raised when posting data to the database fails. The operation codes are 1 insert, 2 update,
 * 3 delete, 4 rollback, 5 commit, 6 savepoint, 7 rollback to savepoint, 8 release savepoint and
 * 9 batch-mode post. The cause is kept as a detail.
 */
public class DMLException extends JboException
{
  /**
   * Transient, so a deserialized exception has a null row while the handle survives.
   */
  private transient Row mEntityRow;
  /**
   * Stays -1 when no handle was given.
   */
  private int mEntityRowHandle = -1;

  public DMLException(Class bundleClass, Row entityRow, int entityRowHandle, String errorCode,
                      Object[] params, Exception cause)
  {
    this(bundleClass, errorCode, params, cause);
    mEntityRow = entityRow;
    mEntityRowHandle = entityRowHandle;
  }

  /**
   * The operation failed on the entity row with the given statement.
   */
  public DMLException(int operation, Row entityRow, int entityRowHandle, String statement,
                      Exception cause)
  {
    // The parameters are the operation name, the row and the statement, in that order.
    this(CSMessageBundle.class, entityRow, entityRowHandle, "26040",
         new Object[] { operationName(operation), entityRow, statement }, cause);
  }

  /**
   * The operation failed on the transaction; the statement is the savepoint or SQL involved.
   */
  public DMLException(int operation, String statement, Exception cause)
  {
    this(CSMessageBundle.class, "26041", new Object[] { operationName(operation), statement }, cause);
  }

  public DMLException(Class bundleClass, String errorCode, Object[] params, Exception cause)
  {
    super(bundleClass, errorCode, params);
    if (cause != null)
    {
      addToDetails(cause);
    }
  }

  private static Object operationName(int operation)
  {
    // The name is the bundle entry "01" plus the three-digit code: operation 3 gives type 223,
    // looked up as id 01223.
    return new ObjectType(220 + operation);
  }

  /**
   * The name of the operation code in the default locale.
   */
  public static String getOperationString(int operation)
  {
    return operationName(operation).toString();
  }

  public Row getEntityRow()
  {
    return mEntityRow;
  }

  public void setEntityRow(Row entityRow)
  {
    mEntityRow = entityRow;
  }

  public int getEntityRowHandle()
  {
    return mEntityRowHandle;
  }

  public void setEntityRowHandle(int entityRowHandle)
  {
    mEntityRowHandle = entityRowHandle;
  }
}
