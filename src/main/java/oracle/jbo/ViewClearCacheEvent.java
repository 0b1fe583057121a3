/*
 * Event for a cleared cache; it carries the array of view objects as given, where null stands for
 * all of them, so a listener must check for null before walking it.
 */
package oracle.jbo;

import java.util.EventObject;

/**
 * The row caches of view objects were cleared.
 */
public class ViewClearCacheEvent extends EventObject
{
  private ViewObject[] mViewObjects;

  /**
   * @param viewObjects the view objects whose caches were cleared, or null for all of them
   */
  public ViewClearCacheEvent(Object source, ViewObject[] viewObjects)
  {
    super(source);
    mViewObjects = viewObjects;
  }

  public ViewObject[] getViewObjects()
  {
    return mViewObjects;
  }
}
