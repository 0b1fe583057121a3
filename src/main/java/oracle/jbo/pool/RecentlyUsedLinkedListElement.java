/*
 * Holds the referenced object, a timestamp, and the two link fields that RecentlyUsedLinkedList
 * updates directly. The links and mIsLinked are package-private, so only classes in this package
 * change them.
 */
package oracle.jbo.pool;

import java.util.Date;

/**
 * An element of a RecentlyUsedLinkedList. It refers to the object it stands
 * for and remembers when it was last touched in the list.
 */
public class RecentlyUsedLinkedListElement
{
  private Object mRefObject;
  private Date mLastUpdate;

  RecentlyUsedLinkedListElement mMoreRecentlyUsed;
  RecentlyUsedLinkedListElement mLessRecentlyUsed;
  /**
   * True while the element is linked. Null links alone cannot tell a sole linked element from an
   * unlinked one.
   */
  boolean mIsLinked = false;

  public RecentlyUsedLinkedListElement(Object refObject)
  {
    mRefObject = refObject;
    mLastUpdate = new Date();
  }

  public Object getRefObject()
  {
    return mRefObject;
  }

  /**
   * Returns the time this element was last touched in its list (or created,
   * if it has never been touched).
   */
  public Date getLastUpdate()
  {
    return mLastUpdate;
  }

  void setLastUpdate(Date lastUpdate)
  {
    mLastUpdate = lastUpdate;
  }

  public RecentlyUsedLinkedListElement getMoreRecentlyUsedElement()
  {
    return mMoreRecentlyUsed;
  }

  public RecentlyUsedLinkedListElement getLessRecentlyUsedElement()
  {
    return mLessRecentlyUsed;
  }
}
