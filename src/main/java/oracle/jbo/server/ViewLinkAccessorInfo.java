/*
 * Holds three values set once by the constructor and read directly through its package-visible
 * fields; it has no behavior of its own.
 */
package oracle.jbo.server;

/**
 * Marks a view object as the one serving a view link accessor: the accessor definition, its view
 * link definition (null for an accessor of an entity association) and whether the accessor goes
 * from the destination to the source.
 */
class ViewLinkAccessorInfo
{
  AssociationDefImpl mAccessorDef;
  ViewLinkDefImpl mViewLinkDef;
  boolean mIsReverseAccessor;

  ViewLinkAccessorInfo(AssociationDefImpl accessorDef, ViewLinkDefImpl viewLinkDef,
                       boolean isReverseAccessor)
  {
    mAccessorDef = accessorDef;
    mViewLinkDef = viewLinkDef;
    mIsReverseAccessor = isReverseAccessor;
  }
}
