/*
 * Keeps per-root state for client application modules: a registry keyed by full name, the
 * environment, lazily created user data and a counter for instance names.
 */
package oracle.jbo.client.remote;

import java.util.Hashtable;

import oracle.jbo.common.JboNameUtil;

class RootAppModuleHelper
{
  private Hashtable mEnv;
  private int amId;
  private Hashtable mAMTable;
  private Hashtable mUserData;
  
  private void initFields()
  {
    amId = 0;
    mAMTable = new Hashtable(10);
  }

  RootAppModuleHelper(Hashtable env)
  {
    initFields();
    mEnv = env;
  }

  String makeInstanceName(String name)
  {
    // Appends a running counter that never resets, so two calls with the same name get the
    // suffixes |0 and then |1.
    return new String(JboNameUtil.flattenName(name) + "|" + String.valueOf(amId++));
  }

  protected void registerAM(ApplicationModuleImpl am)
  {
    /** Make sure not to replace a AM in the registry */
    if ( findAM(am.getFullName()) == null)
    {
      mAMTable.put(am.getFullName(), am);
    }
  }

  protected ApplicationModuleImpl findAM(String fullName)
  {
    ApplicationModuleImpl result = (ApplicationModuleImpl) mAMTable.get(fullName);
    return result;
  }

  protected ApplicationModuleImpl removeAM(String fullName)
  {
    return (ApplicationModuleImpl) mAMTable.remove(fullName);
  }

  Hashtable getEnvironment()
  {
    return mEnv;
  }

  void setEnvironment(Hashtable env)
  {
    mEnv = env;
  }

  Hashtable getUserData()
  {
    if (mUserData == null)
      mUserData = new Hashtable(10);
    return mUserData;
  }

  void setUserData(Hashtable userData)
  {
    mUserData = userData;
  }
}
