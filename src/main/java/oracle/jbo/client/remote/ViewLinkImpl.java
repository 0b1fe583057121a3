/*
 * Client-side view link that ties a source and a destination view usage together under an
 * application module. The constructor attaches the link to both ends and then registers it with
 * the module under its id. remove and clearClientSide undo this: they unregister from the module,
 * drop the link's accessor attribute from the source's structure definition, detach from both ends
 * and null the identity fields, which leaves the id at -1. remove also asks the module to remove
 * the object under its id before that client-side cleanup.
 */
package oracle.jbo.client.remote;

import java.util.Hashtable;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.PropertiesHelper;
import oracle.jbo.common.StructureDefHelper;

public class ViewLinkImpl extends PropertiesHelper implements ViewLink
{
  protected ApplicationModuleImpl mAM;
  /**
   * Id the module registers this link under; clearing resets it to -1.
   */
  protected int mId;
  protected String mName;
  protected String mFullName;
  protected String mDefName;
  protected String mDefFullName;
  protected ViewObject mSrc;
  protected ViewObject mDest;

  /**
   * src and dest must be non-null ViewUsageImpl instances for the casts below to succeed; the link
   * is attached to both ends before the module registers it.
   */
  ViewLinkImpl (ApplicationModuleImpl am, int id, String name, String fullName, String defName, String defFullName, ViewObject src,
                ViewObject dest) {
    mAM = am;
    mId = id;
    mName = name;
    mFullName = fullName;
    mDefName = defName;
    mDefFullName = defFullName;
    mSrc = src;
    mDest = dest;
    ((ViewUsageImpl)mSrc).addViewLink(this);
    ((ViewUsageImpl)mDest).addViewLink(this);
    mAM.registerObject(mId, this);
  }

  public String getName(){
    return mName;
  }
  
  public String getFullName(){
    return mFullName;
  }
  
  public String getDefName(){
    return mDefName;
  }
  
  public String getDefFullName(){
    return mDefFullName;
  }
  
  void detach(){
    
  }
  
  public void remove(){
    // The accessor is looked up first because clearClientSide nulls mSrc, after which it could no
    // longer be found through the source.
    AttributeDef def = mSrc != null? mSrc.findViewLinkAccessor(this) : null;
    if (mAM != null) {
        mAM.removeAndUnregisterObject(mId);
        // Nulling mAM here makes the following clearClientSide skip unregisterObject, so the
        // module is called only through removeAndUnregisterObject.
        this.mAM = null;
    }
    clearClientSide(def);
  }
  
  public ViewObject getSource(){
    return mSrc;
  }
  
  public ViewObject getDestination(){
    return mDest;
  }
  
  public Hashtable getProperties(){    
    return null;
  }
  
  ApplicationModule getApplicationModule(){
    return mAM;
  }
  
  protected int getRemoteId() {
        return mId;
    }

    protected void clearClientSide() {
        AttributeDef accessor = null;
        if (mSrc != null)
            accessor = mSrc.findViewLinkAccessor(this);
        clearClientSide(accessor);
    }

    /**
     * Each step is guarded by a null check, so a second call after cleanup only resets the
     * already-cleared fields.
     */
    void clearClientSide(AttributeDef accessor) {
        if (mAM != null) {
            mAM.unregisterObject(mId, this);
            mAM = null;
        }
        if (mSrc != null) {
            if (accessor != null)
                ((StructureDefHelper)((ViewUsageImpl)mSrc).getStructDef()).removeViewLinkAccessor(accessor);
            ((ViewUsageImpl)mSrc).removeViewLink(this);
            mSrc = null;
        }
        if (mDest != null) {
            ((ViewUsageImpl)mDest).removeViewLink(this);
            mDest = null;
        }
        mId = -1;
        mName = null;
        mFullName = null;
        mDefName = null;
        mDefFullName = null;
    }
}
