/*
 * Ties a view link definition to one source and one destination view object at run time, with the
 * flag saying which way the definition is used. After construction, linkViewObjects registers the
 * link with both view objects and can create the source's accessor. remove unregisters it from
 * both before the component itself is removed.
 */
package oracle.jbo.server;

import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;

/**
 * A view link of an application module: the source (master) and destination (detail) view
 * objects joined by a view link definition. Linking registers the link with both view objects;
 * the destination then queries the rows of the master's current row.
 */
public class ViewLinkImpl extends ComponentObjectImpl implements ViewLink
{
  /** the definition of the link */
  ViewLinkDefImpl qoAssoc;
  private ViewObjectImpl mSource;
  private ViewObjectImpl mDestination;
  /**
   * Within this class only setSourceAccessor assigns it, so it is null until that is called.
   */
  private AttributeDefImpl mSourceAccessor;
  /** true when the link runs from the definition's destination end to its source end */
  boolean mReversedUsage;

  ViewLinkImpl(ViewLinkDefImpl def, ViewObjectImpl source, ViewObjectImpl destination, boolean reversed)
  {
    qoAssoc = def;
    mSource = source;
    mDestination = destination;
    mReversedUsage = reversed;
  }

  ViewLinkDefImpl getViewLinkDef()
  {
    return qoAssoc;
  }

  public ViewObject getSource()
  {
    return mSource;
  }

  public ViewObject getDestination()
  {
    return mDestination;
  }

  boolean isReversedUsage()
  {
    return mReversedUsage;
  }

  AttributeDefImpl getSourceAccessor()
  {
    return mSourceAccessor;
  }

  void setSourceAccessor(AttributeDefImpl accessor)
  {
    mSourceAccessor = accessor;
  }

  /**
   * Registers the link with both view objects; with an accessor name the source's rows get an
   * accessor of that name returning their destination rows.
   */
  void linkViewObjects(String accessorName)
  {
    // Both view objects are given the same reversed flag.
    mSource.addViewLink(this, mReversedUsage);
    mDestination.addViewLink(this, mReversedUsage);
    if (accessorName != null)
      mSource.createViewLinkAccessor(accessorName, null, this, mSource, mDestination);
  }

  /**
   * Both view objects drop the link (the destination its link attributes, the source the
   * accessor it owns), then the link leaves its module.
   */
  public void remove()
  {
    mDestination.removeViewLink(this, true);
    // A link from a view object to itself is unregistered only once.
    if (mSource != mDestination)
      mSource.removeViewLink(this, true);
    // The component is removed last, after both view objects have dropped the link.
    super.remove();
  }
}
