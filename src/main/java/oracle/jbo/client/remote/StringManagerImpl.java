package oracle.jbo.client.remote;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.Iterator;

import oracle.jbo.common.StringManager;

/**
 * Implementation of StringManager that keeps the list of custom message bundle names.
 */
public class StringManagerImpl extends StringManager
{
  public StringManagerImpl()
  {
    initFields();
  }

  private void initFields()
  {
    mCustomMsgBundles = null;
  }
 
  /**
   * Sets the custom message bundle class names.
   *
   * @param customMessageBundles ArrayList of Strings representing the class names
   *   of custom message bundles.
   */

  public synchronized void setCustomMessageBundles(ArrayList customMessageBundles)
  {
    // The caller's list is stored as is; a later append adds to that same list.
    mCustomMsgBundles = customMessageBundles;
  }

  public synchronized void appendCustomMessageBundles(ArrayList newCustomMessageBundles)
  {
    if (mCustomMsgBundles == null)
    {
      // The first append copies the list, so later appends leave the caller's list unchanged.
      mCustomMsgBundles = ((ArrayList)newCustomMessageBundles.clone());
    }
    else
    {
      mCustomMsgBundles.addAll(newCustomMessageBundles);
    }
  }

  public synchronized void removeCustomMessageBundle(String bundleName)
  {
    if (mCustomMsgBundles != null)
    {
      mCustomMsgBundles.remove(bundleName);
    }
  }

  public Iterator getCustomMessageBundlesIter()
  {
    // Returns null, not an empty iterator, when no bundles are set; this read is not synchronized.
    return mCustomMsgBundles == null ? null : mCustomMsgBundles.iterator();
  }

  private ArrayList mCustomMsgBundles;
}
