/*
 * Checks that Lock times out a waiting thread, refuses an unlock by a thread that does not hold
 * it, and grants the lock once the owner releases it. Two latches order the threads: the main
 * thread waits until the owner holds the lock, and the owner waits until the main thread lets it
 * unlock.
 */
package oracle.jbo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;

import oracle.jbo.JboException;

import org.junit.Test;

public class LockTest
{
  @Test
  public void lockHeldByAnotherThreadTimesOut() throws Exception
  {
    final Lock lock = new Lock();
    final CountDownLatch held = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    Thread owner = new Thread(() -> {
      lock.lock(0);
      held.countDown();
      try
      {
        release.await();
      }
      catch (InterruptedException e)
      {
      }
      lock.unlock();
    });
    owner.start();
    // Without this wait, the main thread could take the lock before the owner.
    held.await();

    long start = System.currentTimeMillis();
    try
    {
      lock.lock(300);
      fail();
    }
    catch (JboException e)
    {
      assertEquals("33022", e.getErrorCode());
    }
    // 250 rather than 300 leaves room for timer granularity.
    assertTrue(System.currentTimeMillis() - start >= 250);
    try
    {
      // The main thread never got the lock, so unlocking must fail.
      lock.unlock();
      fail();
    }
    catch (JboException e)
    {
      assertEquals("33023", e.getErrorCode());
    }

    release.countDown();
    // The 5000 ms bound only has to outlast the owner's unlock.
    lock.lock(5000);
    assertTrue(lock.hasLock());
    lock.unlock();
    owner.join();
  }
}
