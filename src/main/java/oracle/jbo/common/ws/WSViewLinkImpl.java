/*
 * Records on the client how a view link is to exist on the module, then builds or looks up the
 * impl view link when doInit runs and maps it back to this object through the parent module. The
 * constructor fixes the route: given attributes mean a link between attributes, otherwise
 * mIsViewLinkDef chooses between a view link definition and an entity association, and the
 * name-only constructor means a lookup. Source and destination come from the client view objects
 * when known and from the bound impl otherwise.
 */
package oracle.jbo.common.ws;

import java.util.List;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.NoObjException;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;

/**
 * A view link of the working set, created on the module with the next sync (from a view link
 * definition, an entity association, or attributes of the two view objects) or found there by
 * name.
 */
public class WSViewLinkImpl extends WSObject implements ViewLink
{
  private String mName;
  private String mDefFullName;
  private boolean mIsViewLinkDef;
  private WSViewObjectImpl mSource;
  private WSViewObjectImpl mDestination;
  /**
   * Non-null only when the attribute constructor is used, which makes doInit call
   * createViewLinkBetweenViewObjects ahead of the other two create calls.
   */
  private WSAttributeDefImpl[] mSourceAttrs;
  private WSAttributeDefImpl[] mDestinationAttrs;
  private String mAssocClause;

  private transient WSApplicationModuleImpl mParent;
  /**
   * Only doInit ever sets this, so after loading it stays null until the link is bound again.
   */
  private transient ViewLink mVL;

  /**
   * An existing view link, found by name.
   */
  WSViewLinkImpl(String name, WSApplicationModuleImpl parent)
  {
    mName = name;
    init(parent, 1);
  }

  /**
   * A new view link from a view link definition (isViewLinkDef) or from an entity association.
   */
  WSViewLinkImpl(String name, String defFullName, boolean isViewLinkDef, WSViewObjectImpl source,
                 WSViewObjectImpl destination, WSApplicationModuleImpl parent)
  {
    mName = name;
    mDefFullName = defFullName;
    mIsViewLinkDef = isViewLinkDef;
    mSource = source;
    mDestination = destination;
    init(parent, 0);
  }

  /**
   * A new view link between attributes of the two view objects.
   */
  WSViewLinkImpl(String name, String defFullName, WSViewObjectImpl source, WSAttributeDefImpl[] sourceAttrs,
                 WSViewObjectImpl destination, WSAttributeDefImpl[] destinationAttrs, String assocClause,
                 WSApplicationModuleImpl parent)
  {
    mName = name;
    mDefFullName = defFullName;
    mSource = source;
    mSourceAttrs = sourceAttrs;
    mDestination = destination;
    mDestinationAttrs = destinationAttrs;
    mAssocClause = assocClause;
    init(parent, 0);
  }

  /**
   * objStat 0 makes doInit create the link and 1 makes it look the link up; registerObject runs
   * first so mId is set before afterCreate.
   */
  private void init(WSApplicationModuleImpl parent, int objStat)
  {
    mParent = parent;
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
    return mVL;
  }

  public void markForError(Exception e, boolean objBound)
  {
    // An unbound failure sets -1, which makes every later doInit return at once, and detaches the
    // link from its module; a bound link keeps its state.
    if (!objBound)
    {
      mObjStat = -1;
      mParent.removeChild(this);
      mParent = null;
    }
  }

  public ViewObject getSource()
  {
    // A link found by name has no client source, so this is null until doInit binds mVL, and then
    // it is the impl's source view object rather than a WSViewObjectImpl.
    return (mSource != null || mVL == null) ? mSource : mVL.getSource();
  }

  public ViewObject getDestination()
  {
    return (mDestination != null || mVL == null) ? mDestination : mVL.getDestination();
  }

  void beforeSend(List objList)
  {
  }

  void afterSend()
  {
    // Once the status is no longer 0, a further doInit finds the link by name instead of creating
    // it again.
    mObjStat = 5;
  }

  /**
   * The impl view link, between the impl view objects; the attributes are found again on them
   * by name.
   */
  void doInit()
  {
    if (mObjStat == -1)
      return;

    try
    {
      ApplicationModule am = mParent.getApplicationModuleImpl();
      ViewLink vl;
      if (mObjStat == 0)
      {
        // The impl view objects of both ends are read here, so they have to be bound by their own
        // doInit first.
        ViewObject source = mSource.getViewObjectImpl();
        ViewObject destination = mDestination.getViewObjectImpl();
        if (mSourceAttrs != null)
          vl = am.createViewLinkBetweenViewObjects(mName, mDefFullName, source,
                                                   implAttrs(source, mSourceAttrs), destination,
                                                   implAttrs(destination, mDestinationAttrs),
                                                   mAssocClause);
        else if (mIsViewLinkDef)
          vl = am.createViewLink(mName, mDefFullName, source, destination);
        else
          vl = am.createViewLinkFromEntityAssocName(mName, mDefFullName, source, destination);
      }
      else
      {
        vl = am.findViewLink(mName);
        // A missing link throws into processWSException below, leaving mVL and the impl mapping
        // unset.
        if (vl == null)
          throw new NoObjException(115, mName);
      }
      mVL = vl;
      mParent.registerImplToWSObject(mVL, this);
    }
    catch (Exception e)
    {
      processWSException(e);
    }
  }

  private static AttributeDef[] implAttrs(ViewObject vo, WSAttributeDefImpl[] attrs)
  {
    // A null array passes through; otherwise each entry becomes the impl attribute of the same
    // name, e.g. a source attribute named DeptNo becomes source.findAttributeDef("DeptNo").
    if (attrs == null)
      return null;

    AttributeDef[] defs = new AttributeDef[attrs.length];
    for (int i = 0; i < attrs.length; i++)
      defs[i] = vo.findAttributeDef(attrs[i].getName());
    return defs;
  }

  /**
   * mParent is transient; it is set again after loading.
   */
  void resolveAfterLoad(WSApplicationModuleImpl parent)
  {
    mParent = parent;
  }
}
