/*
 * Pairs a JDBC Statement with an absolute expiry time in milliseconds and a state that starts as
 * RUNNING. A monitor compares that time with the clock and calls cancel, which stops the statement
 * and marks it CANCELLED.
 */
package oracle.jbo.mom;

import java.sql.SQLException;
import java.sql.Statement;

import oracle.jbo.JboException;

/**
 * Wrapper for a JDBC Statement and associated timeout values.
 */
public class LongRunningStatementHandle
{
  private Statement mStmt;
  private int mState = RUNNING;
  private long mExpiresAt;

  public static final int COMPLETED = 0;
  public static final int RUNNING = 1;
  public static final int CANCELLED = 2;
  
  public LongRunningStatementHandle(long expiresAt, Statement stmt)
  {
    mExpiresAt = expiresAt;
    mStmt = stmt;
  }

  public synchronized void setState(int state)
  {
    mState = state;
  }

  public synchronized int getState()
  {
    return mState;
  }

  public long getExpiryTime()
  {
    return mExpiresAt;
  }

  /**
   * Returns false only when there is no statement. It returns true even if the state was not
   * RUNNING and nothing was cancelled. If the driver throws, the exception is rethrown and the
   * state stays RUNNING.
   */
  public synchronized boolean cancel()
  {
    // returning false if there is no statement to cancel.
    if(mStmt==null) return false;
    if (mState == RUNNING && mStmt != null)
    {
      try
      {
        mStmt.cancel();
      }
      catch (SQLException sqle)
      {
        sqle.printStackTrace();
        throw new JboException(sqle);
      }
     
      mState = CANCELLED;
    }
    return true;
  }
}
