/*
 * Counts each event type by its byte code. At every event it also samples the pool's total and
 * available resource counts into running sums and a maximum. getResourcePoolStatistics combines
 * these counters with the pool's current sizes and a one-cutoff age histogram into a snapshot.
 * dumpPoolStatistics prints that snapshot with labels read from a message bundle. The pool is read
 * outside this object's lock, and the counters only inside it.
 */
package oracle.jbo.pool;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Counts the events of a ResourcePool and samples its size at each event, for
 * the pool's statistics.
 */
public class ResourcePoolLogger implements ResourcePoolListener
{
  /**
   * Labels are looked up by key in this bundle each time the statistics are dumped.
   */
  private static final String BUNDLE_NAME = "oracle.jbo.common.ampool.AMPoolMessageBundle";

  private ResourcePool mPool;

  private long mNumOfCreates = 0;
  private long mNumOfRemoves = 0;
  private long mNumOfCheckouts = 0;
  private long mNumOfCheckins = 0;
  private long mNumOfFailures = 0;
  private int mMaxNumOfInstances = 0;
  private long mNumOfSamples = 0;
  private long mSumOfInstances = 0;
  private long mSumOfAvailableInstances = 0;

  public ResourcePoolLogger(ResourcePool pool)
  {
    mPool = pool;
  }

  public void handleEvent(byte eventType)
  {
    // The pool may call in while holding its lock: its sizes are read before
    // this logger is locked, so that no thread holds this lock waiting for the pool.
    int instances = mPool.getResourceCount();
    int available = mPool.getAvailableResourceCount();
    synchronized (this)
    {
      // Codes other than 0, 1, 2, 3 and 9 match no case but still add a size sample.
      switch (eventType)
      {
        case 0:
          mNumOfCreates++;
          break;
        case 1:
          mNumOfRemoves++;
          break;
        case 2:
          mNumOfCheckins++;
          break;
        case 3:
          mNumOfCheckouts++;
          break;
        case 9:
          mNumOfFailures++;
          break;
      }
      if (instances > mMaxNumOfInstances)
      {
        mMaxNumOfInstances = instances;
      }
      // Averages are taken per event, not per unit of time: samples of 2, 4 and 6 average 4
      // however far apart they were.
      mNumOfSamples++;
      mSumOfInstances += instances;
      // The unavailable average is derived from the difference of these two sums, so no separate
      // sum is kept for it.
      mSumOfAvailableInstances += available;
    }
  }

  public ResourcePoolStatistics getResourcePoolStatistics()
  {
    ResourcePoolStatistics stats = new ResourcePoolStatistics();
    stats.mNumOfInstances = mPool.getResourceCount();
    stats.mNumOfAvailableInstances = mPool.getAvailableResourceCount();
    stats.mAgeCutoffMillis = mPool.getMaxInactiveAge();
    // A single cutoff gives two buckets: bucket 0 holds resources used within the cutoff age and
    // bucket 1 the older ones.
    AgeHistogram ages = new AgeHistogram(new long[] { stats.mAgeCutoffMillis });
    mPool.computeResourceAgeHistogram(ages);
    stats.mNumOfInstancesUsedRecently = ages.mBuckets[0];
    stats.mNumOfInstancesNotUsedRecently = ages.mBuckets[1];
    synchronized (this)
    {
      stats.mNumOfInstanceCreates = mNumOfCreates;
      stats.mNumOfInstanceRemoves = mNumOfRemoves;
      stats.mNumOfCheckouts = mNumOfCheckouts;
      stats.mNumOfCheckins = mNumOfCheckins;
      stats.mNumOfCheckoutFailures = mNumOfFailures;
      // The current count may exceed every sample if the pool grew without an event, so it is
      // included in the maximum.
      stats.mMaxNumOfInstances = Math.max(mMaxNumOfInstances, stats.mNumOfInstances);
      // Without samples, the averages keep their default 0.0 and no division by zero happens.
      if (mNumOfSamples > 0)
      {
        stats.mAvgNumOfInstances = (double)mSumOfInstances / mNumOfSamples;
        stats.mAvgNumOfAvailableInstances = (double)mSumOfAvailableInstances / mNumOfSamples;
        // Example: sums of 30 instances and 12 available over 6 samples give averages of 5, 2 and
        // 3 unavailable.
        stats.mAvgNumOfUnavailableInstances =
          (double)(mSumOfInstances - mSumOfAvailableInstances) / mNumOfSamples;
      }
    }
    return stats;
  }

  public void dumpPoolStatistics(PrintWriter pw)
  {
    ResourcePoolStatistics stats = getResourcePoolStatistics();
    // Looked up on every dump; a missing bundle throws MissingResourceException.
    ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
    // The cutoff is shown in whole minutes: 90000 ms gives 1, because integer division drops the
    // rest.
    Object[] minutes = new Object[] { Long.valueOf(stats.mAgeCutoffMillis / 60000) };

    pw.println(bundle.getString("31026"));
    printLine(pw, bundle.getString("30100"), Long.toString(stats.mNumOfInstanceCreates));
    printLine(pw, bundle.getString("30101"), Long.toString(stats.mNumOfInstanceRemoves));
    printLine(pw, bundle.getString("30104"), Long.toString(stats.mNumOfCheckouts));
    printLine(pw, bundle.getString("30105"), Long.toString(stats.mNumOfCheckins));
    printLine(pw, bundle.getString("30109"), Integer.toString(stats.mNumOfInstances));
    printLine(pw, bundle.getString("30110"), Integer.toString(stats.mMaxNumOfInstances));
    printLine(pw, bundle.getString("30111"), Double.toString(stats.mAvgNumOfInstances));
    printLine(pw, bundle.getString("30112"), Integer.toString(stats.mNumOfAvailableInstances));
    printLine(pw, bundle.getString("30113"), Double.toString(stats.mAvgNumOfAvailableInstances));
    printLine(pw, bundle.getString("30114"), Double.toString(stats.mAvgNumOfUnavailableInstances));
    pw.println(bundle.getString("31028"));
    // The label pattern takes the minutes as its first argument.
    printLine(pw, MessageFormat.format(bundle.getString("30119"), minutes),
              Integer.toString(stats.mNumOfInstancesUsedRecently));
    printLine(pw, MessageFormat.format(bundle.getString("30118"), minutes),
              Integer.toString(stats.mNumOfInstancesNotUsedRecently));
    pw.flush();
  }

  private void printLine(PrintWriter pw, String label, String value)
  {
    pw.print("  ");
    pw.print(label);
    pw.print(": ");
    pw.println(value);
  }
}
