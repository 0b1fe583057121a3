package oracle.jbo.common;

import java.io.Serializable;

import oracle.jbo.JboException;

/**
 * A reentrant lock held by one thread. Every lock() by the owner must be matched by an unlock(),
 * unless unlock(true) is used. The fields are transient, so a deserialized Lock starts unowned
 * with zero counts.
 */
public class Lock implements Serializable
{
  /**
   * A variable to track the current thread which has the lock.  
   */
  private transient Thread mCurrentThread = null;
  
  /**
   * A variable to keep track of the number of the threads
   * waiting for the lock.
   */
  private transient int mWaiters = 0;
  
  /**
   * Nesting depth of lock() calls by the owner. The lock is released when this reaches 0.
   */
  private transient int mRefCount = 0;
  
  private static final long WAIT_TIME_INCREMENT = 1000;


  /**
   * Obtain sole ownership on this object.
   *
   * @param waitTime the maximum amount of time, in milliseconds, to wait
   *        for an lock.  A negative value indicates to wait until the lock
   *        is available. 0 indicates not to wait. > 0 indicates a wait time.
   * @exception JboException thrown if we cannot get a lock within <i>waitTime</i>
   * milliseconds
   */
  public synchronized void lock(long waitTime)
  {
    if (hasLock())
      mRefCount++;
    else {
      mWaiters++;
      long timeToWait = waitTime;
  
      // With waitTime 0 the loop never runs, so a held lock throws at once. A negative waitTime
      // waits in 1000 ms slices until the lock is free.
      while ((mCurrentThread != null) && (waitTime < 0 || (waitTime >= 0 && timeToWait > 0)))
      {
        // For a negative waitTime, timeToWait never changes, so this warning repeats on every
        // slice.
        if (timeToWait == waitTime) {
          StringBuffer str = new StringBuffer();
          str.append("WARNING:  The thread, ");
          str.append(Thread.currentThread().getName());
          str.append(", is waiting for a oracle.jbo.common.Lock");
          Diagnostic.println(str.toString());
        }
  
        // Try to wait for the specified quantum
        long timeLeftToWait = WAIT_TIME_INCREMENT;
        if (waitTime >= 0) {
          if (timeToWait < WAIT_TIME_INCREMENT)
            timeLeftToWait = timeToWait;
          // A full slice is charged even if wait returns early on notify. With waitTime 2500, the
          // waits are 1000, 1000 and 500, and timeToWait goes 1500, 500, -500.
          timeToWait -= WAIT_TIME_INCREMENT;
        }
        try {
          // Interrupts are ignored, and the loop re-checks ownership.
          wait(timeLeftToWait);
        }
        catch (InterruptedException e) { // ignore..
        }
      }
  
      mWaiters--;
      // check to see wheather the wait is timed out, if timed out
      // throw an exception
      if (mCurrentThread != null) {
        throw new JboException(CommonMessageBundle.class, "33022", new Object[] { Thread.currentThread().getName()});
      }
  
      // Got a lock now, note this fact
      mCurrentThread = Thread.currentThread();
      mRefCount++;
    }
  }

  /**
   * Release the lock
   */
  public synchronized void unlock()
  {
    unlock(false);
  }


  /**
   * Release the lock
   *
   * @param force of type boolean
   */
  public synchronized void unlock(boolean force)
  {
    // Only the lock owner can unlock
    if (hasLock()) {
      
      mRefCount--;
        
      if (force)
        mRefCount = 0;
        
      // once fully released, wake up all waiting threads
      if (mRefCount==0) {
        mCurrentThread = null;
        // Wakes all waiters, and each one re-checks mCurrentThread in its loop.
        notifyAll();
      }

    }
    else {
      // Thrown when a thread that does not own the lock calls this.
      throw new JboException(CommonMessageBundle.class, "33023", new Object[] { Thread.currentThread().getName()});
    }
  }

  /**
   * Clears the lock.  Throws a RuntimeException
   * if threads are currently waiting to acquire the lock
   */
  public synchronized void clearLock()
  {
    // This does not check the caller's ownership and wakes no waiters.
    if (mWaiters>0)
      throw new RuntimeException("Lock timeout occured with threads waiting");
    
    mCurrentThread = null;
    mRefCount = 0;
  }


  /**
   * To determine whether object is locked or not.
   *
   * @return boolean true if locked, else return false.
   */
  public synchronized boolean isLocked()
  {
    return (mCurrentThread != null);
  }


  /**
   * To determine whether current thread holds the lock on this object.
   *
   * @return true if current thread holds the lock
   */
  public synchronized boolean hasLock()
  {
    return Thread.currentThread().equals(mCurrentThread);
  }
}
