/*
 * A daemon thread that wakes about once a second and scans the registered statement handles. It
 * drops handles that have expired or are no longer RUNNING, and it cancels the expired ones after
 * releasing the list lock. monitor adds handles from other threads. stopGracefully sets the
 * shutdown flag and wakes the thread so the loop ends.
 */
package oracle.jbo.mom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.jbo.JboException;
import oracle.jbo.common.Diagnostic;

/**
 * Cancels long running statements once their expiry time has passed.
 */
public class LongRunningStatementMonitor extends Thread
{

  private List handleList; // list of LongRunningStatementHandles
  private volatile boolean mShutDownFlag;
  private static final int CHECK_TIME_DURATION = 1000; //The time duration to sleep between checks

  private void initFields()
  {
    mShutDownFlag = false;
  }

  public LongRunningStatementMonitor()
  {
    super("BC4J_LongRunningStatementMonitor");
    initFields();
    handleList = Collections.synchronizedList(new ArrayList());
    setDaemon(true); // All monitor threads are daemon threads by default.
  }

  public void monitor(LongRunningStatementHandle stmtHandle)
  {
    if (stmtHandle != null)
    {
      synchronized (handleList)
      {
        handleList.add(stmtHandle);
      }
    }
  }

  public void run()
  {
    mShutDownFlag = false;
    try {
      while (!mShutDownFlag)
      {
        ArrayList cancelList = new ArrayList();
        // This unlocked emptiness check only skips the scan cheaply; the real iteration happens
        // under the list lock.
        if (!handleList.isEmpty())
        {
          synchronized (handleList)
          {
            long currTime = System.currentTimeMillis();
            Iterator iter = handleList.iterator();
            while (iter.hasNext())
            {
              LongRunningStatementHandle stmtHandle = (LongRunningStatementHandle)iter.next();
              // A handle that finished before expiring is removed without being cancelled. An
              // expired handle is queued for cancel whatever its state, because cancel itself acts
              // only when the handle is RUNNING.
              if (currTime > stmtHandle.getExpiryTime() || stmtHandle.getState() != LongRunningStatementHandle.RUNNING)
              {
                if (currTime > stmtHandle.getExpiryTime())
                {
                  cancelList.add(stmtHandle);
                }
                iter.remove();
              }
            }
          }
          // Cancelling outside the list lock keeps a slow JDBC cancel from blocking threads
          // calling monitor.
          if (!cancelList.isEmpty())
          {
            Iterator cancelListIter = cancelList.iterator();
            while (cancelListIter.hasNext())
            {
              LongRunningStatementHandle handle = (LongRunningStatementHandle)cancelListIter.next();
              handle.cancel();
              cancelListIter.remove();
            }
          }
        }
        try
        {
          synchronized (this)
          {
            // The flag is rechecked while holding this object's lock, which stopGracefully also
            // takes, so a stop request made just before wait is not missed.
            if (!mShutDownFlag)
              this.wait(CHECK_TIME_DURATION);
          }
        }
        catch (InterruptedException ie)
        {
        }
      }
    }
    catch (Exception e)
    {
      // Any exception, including a JboException thrown by cancel, ends the monitoring loop for
      // good.
      e.printStackTrace();
      throw new JboException(e);
    }
    Diagnostic.println("Thread "+getName()+" exiting");
  }

  public synchronized void stopGracefully()
  {
    Diagnostic.println("Notifying thread "+getName()+" to terminate");
    mShutDownFlag = true;
    notify();
  }

  protected void finalize() throws Throwable
  {
    stopGracefully();
    super.finalize();
  }
}
