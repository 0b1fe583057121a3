/*
 * Turns ages into cutoff times, fixed when the histogram is made, and allocates one more bucket
 * than there are cutoffs. The pool fills in the bucket counts.
 */
package oracle.jbo.pool;

import java.util.Date;

/**
 * Counts resources by the time they were last used. mAges holds the cutoff
 * times from the most recent to the oldest; mBuckets[0] counts the resources
 * used after mAges[0], mBuckets[i + 1] those last used before mAges[i] (and
 * not before mAges[i + 1]).
 */
public class AgeHistogram
{
  Date[] mAges;
  int[] mBuckets;

  /**
   * @param agesMillis the ages, in milliseconds before now, in ascending order
   */
  public AgeHistogram(long[] agesMillis)
  {
    long now = System.currentTimeMillis();
    mAges = new Date[agesMillis.length];
    for (int i = 0; i < agesMillis.length; i++)
    {
      // Ascending ages give descending dates: ages of 1000 and 5000 ms give now-1000 and then
      // now-5000.
      mAges[i] = new Date(now - agesMillis[i]);
    }
    mBuckets = new int[agesMillis.length + 1];
  }
}
