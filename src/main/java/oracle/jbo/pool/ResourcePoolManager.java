/*
 * Maps keys to pools under a lock on the map. When a pool is added and no monitor is running, it
 * starts a single daemon monitor thread. The monitor sleeps, copies the pools under the lock, then
 * calls wakeup on each pool without the lock, passing this manager. When the monitor finds the map
 * empty, it clears its own field and ends, so the next add starts a new thread.
 */
package oracle.jbo.pool;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboEnvUtil;

/**
 * Holds resource pools by key. While it holds any, a monitor thread wakes
 * each pool up at the interval of the jbo.ampool.monitorsleepinterval property
 * (milliseconds) to collect its idle resources; a pool left without resources
 * is then removed from this manager.
 */
public class ResourcePoolManager
{
  private static final String MONITOR_THREAD_NAME = "jbo.poolmonitor";
  private static final String MONITOR_SLEEP_INTERVAL = "jbo.ampool.monitorsleepinterval";
  private static final String MONITOR_SLEEP_INTERVAL_DEFAULT = "600000";

  private final HashMap mResourcePools = new HashMap(10);
  private Thread mMonitor = null;

  public ResourcePool getResourcePool(Object key)
  {
    synchronized (mResourcePools)
    {
      return (ResourcePool)mResourcePools.get(key);
    }
  }

  public void addResourcePool(Object key, ResourcePool pool)
  {
    synchronized (mResourcePools)
    {
      mResourcePools.put(key, pool);
      // Checked and set under the same lock the monitor holds when it clears the field. So two
      // adds never both start a thread, and a monitor that is ending never misses a pool added
      // meanwhile.
      if (mMonitor == null)
      {
        mMonitor = new Thread(new Monitor(), MONITOR_THREAD_NAME);
        // A daemon thread, so it does not keep the JVM running.
        mMonitor.setDaemon(true);
        mMonitor.start();
      }
    }
  }

  public void removeResourcePool(Object key)
  {
    synchronized (mResourcePools)
    {
      mResourcePools.remove(key);
    }
  }

  /**
   * Wakes the pools up until none is left.
   */
  class Monitor implements Runnable
  {
    public void run()
    {
      // Read once when the thread starts, so a changed property takes effect only with the next
      // monitor thread.
      long interval = Long.parseLong(JboEnvUtil.getProperty(MONITOR_SLEEP_INTERVAL,
                                                            MONITOR_SLEEP_INTERVAL_DEFAULT));
      while (true)
      {
        try
        {
          // An interrupt cuts the sleep short, and the empty check below runs early.
          Thread.sleep(interval);
        }
        catch (InterruptedException ie)
        {
        }
        ArrayList pools;
        synchronized (mResourcePools)
        {
          if (mResourcePools.isEmpty())
          {
            mMonitor = null;
            return;
          }
          pools = new ArrayList(mResourcePools.values());
        }
        // The pools are woken up without holding this manager's lock: a pool
        // holds its own lock when it removes itself from the manager.
        for (int i = 0; i < pools.size(); i++)
        {
          try
          {
            ((ResourcePool)pools.get(i)).wakeup(ResourcePoolManager.this);
          }
          catch (Exception e)
          {
            // A pool that throws is logged, and the remaining pools are still woken.
            Diagnostic.printStackTrace(e);
          }
        }
      }
    }
  }
}
