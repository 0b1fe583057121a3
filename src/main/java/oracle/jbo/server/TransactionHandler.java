/*
 * Wraps a JDBC connection's own transaction calls. Opening turns autocommit off, and commit and
 * rollback call the connection and rethrow any SQLException as an unchecked framework exception.
 * The begin, activation and passivation hooks do nothing. Callers therefore see JboException or
 * DMLException, never the checked SQLException.
 */
package oracle.jbo.server;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jbo.DMLException;
import oracle.jbo.JboException;

/**
 * Runs a local database transaction on the transaction's JDBC connection: it turns autocommit
 * off when the connection is opened, and the transaction's commit and rollback pass through it.
 */
public class TransactionHandler
{
  /**
   * Takes over a new connection: its work is committed only through handleCommit.
   */
  public void handleOpen(Connection conn)
  {
    try
    {
      // Without this, each statement would commit at once and handleRollback would have nothing to
      // undo.
      conn.setAutoCommit(false);
    }
    catch (SQLException e)
    {
      throw new JboException(e);
    }
  }

  /**
   * Close failures are rethrown as JboException, like open failures, not as DMLException.
   */
  public void handleClose(Connection conn)
  {
    try
    {
      conn.close();
    }
    catch (SQLException e)
    {
      throw new JboException(e);
    }
  }

  /**
   * @param reserved false from every caller; the handler has one way to commit
   */
  public void handleCommit(Connection conn, boolean reserved)
  {
    try
    {
      conn.commit();
    }
    catch (SQLException e)
    {
      // The codes passed to DMLException here and in handleRollback differ, which tells a failed
      // commit from a failed rollback.
      throw new DMLException(5, null, e);
    }
  }

  /**
   * @param reserved false from every caller; the handler has one way to roll back
   */
  public void handleRollback(Connection conn, boolean reserved)
  {
    try
    {
      conn.rollback();
    }
    catch (SQLException e)
    {
      throw new DMLException(4, null, e);
    }
  }

  /**
   * Begins a transaction. A JDBC connection with autocommit off begins one by itself with its
   * next statement, so there is nothing to do.
   */
  public void begin()
  {
  }

  /**
   * Called around activating and passivating the module's state; a local transaction needs no
   * preparation for either.
   */
  public void beginActivation()
  {
  }

  public void endActivation()
  {
  }

  public void beginPassivation()
  {
  }

  public void endPassivation()
  {
  }
}
