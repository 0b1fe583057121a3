/*
 * Keeps the most and least recently used ends and a count, and links elements through their own
 * package-private fields. Unlinking therefore needs no search. touchElement is a removal followed
 * by a push at the most recently used end. Every operation takes constant time except reset, which
 * walks the whole list. The list does no locking of its own.
 */
package oracle.jbo.pool;

import java.util.Date;

/**
 * A doubly linked list of RecentlyUsedLinkedListElements ordered by the time
 * they were last touched: touching an element moves it to the most recently
 * used end.
 */
public class RecentlyUsedLinkedList
{
  private RecentlyUsedLinkedListElement mMRUElement = null;
  private RecentlyUsedLinkedListElement mLRUElement = null;
  private int mSize = 0;

  public int getSize()
  {
    return mSize;
  }

  public RecentlyUsedLinkedListElement getMRUElement()
  {
    return mMRUElement;
  }

  public RecentlyUsedLinkedListElement getLRUElement()
  {
    return mLRUElement;
  }

  /**
   * Moves the element (linking it if it is not in the list yet) to the most
   * recently used end and records the time.
   */
  public void touchElement(RecentlyUsedLinkedListElement element)
  {
    // Unlinking first keeps mSize right: a linked element is counted down here and counted up
    // below, so touching it again leaves the size unchanged.
    removeElement(element);
    element.mLessRecentlyUsed = mMRUElement;
    element.mMoreRecentlyUsed = null;
    if (mMRUElement != null)
    {
      mMRUElement.mMoreRecentlyUsed = element;
    }
    else
    {
      mLRUElement = element;
    }
    mMRUElement = element;
    element.mIsLinked = true;
    element.setLastUpdate(new Date());
    mSize++;
  }

  /**
   * Unlinks the element; an element that is not in the list is left alone.
   */
  public void removeElement(RecentlyUsedLinkedListElement element)
  {
    // mIsLinked, not the pointers, tells whether an element is in the list, because a sole element
    // has both pointers null.
    if (element == null || !element.mIsLinked)
    {
      return;
    }
    if (element.mMoreRecentlyUsed != null)
    {
      element.mMoreRecentlyUsed.mLessRecentlyUsed = element.mLessRecentlyUsed;
    }
    else
    {
      mMRUElement = element.mLessRecentlyUsed;
    }
    if (element.mLessRecentlyUsed != null)
    {
      element.mLessRecentlyUsed.mMoreRecentlyUsed = element.mMoreRecentlyUsed;
    }
    else
    {
      mLRUElement = element.mMoreRecentlyUsed;
    }
    element.mMoreRecentlyUsed = null;
    element.mLessRecentlyUsed = null;
    element.mIsLinked = false;
    mSize--;
  }

  /**
   * Empties the list.
   */
  public void reset()
  {
    // Walks from the most recently used end and clears each element's links and flag, so a later
    // touch relinks it from scratch.
    RecentlyUsedLinkedListElement element = mMRUElement;
    while (element != null)
    {
      RecentlyUsedLinkedListElement next = element.mLessRecentlyUsed;
      element.mMoreRecentlyUsed = null;
      element.mLessRecentlyUsed = null;
      element.mIsLinked = false;
      element = next;
    }
    mMRUElement = null;
    mLRUElement = null;
    mSize = 0;
  }
}
