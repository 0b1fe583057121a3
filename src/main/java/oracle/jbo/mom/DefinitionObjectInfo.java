package oracle.jbo.mom;

import java.lang.ref.WeakReference;

/**
 * wrapper for DefinitionObjects with their age, identification and cache infrastructure information
 */
public class DefinitionObjectInfo
{
  private void initFields()
  {
    mLastAccessTime = 0;
    mNext = null;
    mPrev = null;
  }

  private String mName;
  private Object mDefinitionObject;
  private boolean mIsAgeable;
  private boolean mIsRetired;
  private long mLastAccessTime;

  // The next and previous entries in the cache linked list.
  private DefinitionObjectInfo mNext;
  private DefinitionObjectInfo mPrev;

  /**
   * With reference conversion on, a non-null object is held weakly from the start and the entry
   * begins retired; a null object leaves the entry unretired.
   */
  DefinitionObjectInfo(String name, Object defObject, boolean isAgeable, boolean isReferenceConversionEnabled)
  {
    initFields();
    mName = name;
    mIsAgeable = isAgeable;
    if (defObject != null)
    {
      mIsRetired = isReferenceConversionEnabled;
      mDefinitionObject = (!isReferenceConversionEnabled) ? defObject : new WeakReference(defObject);
    }
  }

  // Wraps the definition object with a weak reference if i am an ageable object
  void retire()
  {
    // Only ageable, not yet retired entries that hold an object are weakened, so a second call has
    // no further effect.
    if (mIsAgeable && !mIsRetired && mDefinitionObject != null)
    {
      mDefinitionObject = new WeakReference(mDefinitionObject);
      mIsRetired = true;
    }
  }

  // Unwraps the weak reference if I am retired
  void unretire()
  {
    if (mIsRetired)
    {
      // Restores a strong reference, but the object may already have been collected, leaving null.
      if (mDefinitionObject != null)
        mDefinitionObject = ((WeakReference)mDefinitionObject).get();
      mIsRetired = false;
    }
  }

  public String getName()
  {
    return mName;
  }
  
  public Object getDefinitionObject()
  {
    // Retired entries yield null once the object has been garbage collected.
    return (!mIsRetired) ? mDefinitionObject : ((WeakReference)mDefinitionObject).get();
  }
  
  public boolean isAgeable()
  {
    return mIsAgeable; 
  }
  
  public boolean isRetired()
  {
    return mIsRetired;
  }
  
  public long getLastAccessTime()
  {
    return mLastAccessTime;
  }
  
  public void setLastAccessTime(long lastAccessTime)
  {
    mLastAccessTime = lastAccessTime;
  }
  
  public void setLastAccessTime()
  {
    setLastAccessTime(System.currentTimeMillis());
  }
  
  public DefinitionObjectInfo getNext()
  {
    return mNext;
  }
  
  void setNext(DefinitionObjectInfo next)
  {
    mNext = next;
  }
  
  public DefinitionObjectInfo getPrev()
  {
    return mPrev;
  }
  
  void setPrev(DefinitionObjectInfo prev)
  {
    mPrev = prev;
  }
}
