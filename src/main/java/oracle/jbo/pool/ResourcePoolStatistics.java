/*
 * Plain public fields filled in by ResourcePoolLogger.getResourcePoolStatistics; nothing updates
 * the object afterwards.
 */
package oracle.jbo.pool;

/**
 * A snapshot of the statistics of a ResourcePool, taken by its logger.
 */
public class ResourcePoolStatistics
{
  /** resources created, removed, handed out and released since the pool started */
  public long mNumOfInstanceCreates;
  public long mNumOfInstanceRemoves;
  public long mNumOfCheckouts;
  public long mNumOfCheckins;
  /** requests for a resource that failed */
  public long mNumOfCheckoutFailures;

  /** resources in the pool now, the most it held and its average over the pool events */
  public int mNumOfInstances;
  public int mMaxNumOfInstances;
  public double mAvgNumOfInstances;

  /** available resources now and their average over the pool events */
  public int mNumOfAvailableInstances;
  public double mAvgNumOfAvailableInstances;
  /**
   * The average, over events, of total resources minus available ones.
   */
  public double mAvgNumOfUnavailableInstances;

  /** resources used within the last mAgeCutoffMillis and resources not used for longer */
  public long mAgeCutoffMillis;
  /**
   * Counted from a histogram whose single cutoff, mAgeCutoffMillis, is the pool's maximum inactive
   * age.
   */
  public int mNumOfInstancesUsedRecently;
  public int mNumOfInstancesNotUsedRecently;
}
