/*
 * Stands on the client for a module component object that is either created from a definition name
 * or found by its own name. Both constructors register with the parent module to get an id and set
 * state 0 (create) or 1 (find). afterCreate then runs doInit at once on the module's side. doInit
 * creates or looks up the impl and maps it back to this object, and any failure goes to the root
 * through processWSException.
 */
package oracle.jbo.common.ws;

import java.util.List;

import oracle.jbo.ApplicationModule;
import oracle.jbo.ComponentObject;
import oracle.jbo.NoObjException;

/**
 * A component object of the working set, created on the module with the next sync or found
 * there by name.
 */
public class WSComponentObjectImpl extends WSObject implements ComponentObject
{
  private String mName;
  private String mDefFullName;

  private transient WSApplicationModuleImpl mParent;
  private transient ComponentObject mCO;

  /**
   * An existing component object, found by name.
   */
  WSComponentObjectImpl(String name, WSApplicationModuleImpl parent)
  {
    mName = name;
    init(parent, 1);
  }

  /**
   * A new component object of the definition.
   */
  WSComponentObjectImpl(String name, String defFullName, WSApplicationModuleImpl parent)
  {
    mName = name;
    mDefFullName = defFullName;
    init(parent, 0);
  }

  private void init(WSApplicationModuleImpl parent, int objStat)
  {
    mParent = parent;
    // The id comes from the parent, and the state is set before afterCreate because doInit
    // branches on it.
    mId = mParent.registerObject(this);
    mObjStat = objStat;
    afterCreate();
  }

  public String getName()
  {
    return mName;
  }

  public WSObject getParent()
  {
    return mParent;
  }

  public Object getImplObject()
  {
    return mCO;
  }

  public void markForError(Exception e, boolean objBound)
  {
    if (!objBound)
    {
      // Only an object whose impl was never bound is detached: state -1 makes any later doInit
      // return at once, and the parent drops it from its children.
      mObjStat = -1;
      mParent.removeChild(this);
      mParent = null;
    }
  }

  void beforeSend(List objList)
  {
  }

  void afterSend()
  {
    mObjStat = 5;
  }

  void doInit()
  {
    if (mObjStat == -1)
      return;

    try
    {
      ApplicationModule am = mParent.getApplicationModuleImpl();
      ComponentObject co;
      if (mObjStat == 0)
        co = am.createComponentObject(mName, mDefFullName);
      else
      {
        // A name that finds nothing on the module is an error, not a reason to create the object.
        co = am.findComponentObject(mName);
        if (co == null)
          throw new NoObjException(171, mName);
      }
      mCO = co;
      // Maps the impl back to this object so the module can find the working set object for it.
      mParent.registerImplToWSObject(mCO, this);
    }
    catch (Exception e)
    {
      processWSException(e);
    }
  }

  /**
   * mParent is transient; it is set again after loading.
   */
  void resolveAfterLoad(WSApplicationModuleImpl parent)
  {
    mParent = parent;
  }
}
