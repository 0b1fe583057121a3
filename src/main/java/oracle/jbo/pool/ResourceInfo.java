/*
 * Extends the list element with a state byte, an index, timing and a reference count. The pool's
 * per-resource data and its list node are therefore one object.
 */
package oracle.jbo.pool;

/**
 * The pooling data a ResourcePool keeps for one of its resources. It is also
 * the element that stands for the resource in the pool's list of available
 * resources.
 */
public class ResourceInfo extends RecentlyUsedLinkedListElement
{
  /** a new resource starts in state 0x01 (created) */
  byte mState = 1;
  Integer mIndex = null;
  long mTimeToCreateMillis = 0;
  long mCreationTimeMillis;

  /**
   * Changed only through the package-private increment and decrement methods below.
   */
  private int mRefCount = 0;

  ResourceInfo(Object resource)
  {
    super(resource);
    mCreationTimeMillis = System.currentTimeMillis();
  }

  int getRefCount()
  {
    return mRefCount;
  }

  void incrementRefCount()
  {
    mRefCount++;
  }

  void decrementRefCount()
  {
    mRefCount--;
  }
}
