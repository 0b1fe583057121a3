/*
 * Holds one association as seen from a view definition's pair of entity usages, with the end names
 * on each side. It lazily finds the accessor on the source entity that leads across the
 * association. The constructor fixes every field except the accessor.
 */
package oracle.jbo.server;

/**
 * An entity association as used in a view definition: it joins the entity usage of one end
 * (the source usage) to the usage of the other end (the destination usage).
 */
public class EntityAssociationReference
{
  private EntityAssociation mAssociation;
  private EntityReference mEntityReference;
  private EntityReference mOtherEntityReference;
  private String mEndName;
  private String mOtherEndName;
  private AssociationDefImpl mAccessor;

  /**
   * @param endName the association end of the source usage's entity
   * @param otherEndName the association end of the destination usage's entity
   */
  EntityAssociationReference(EntityAssociation assoc, EntityReference srcRef,
                             EntityReference dstRef, String endName, String otherEndName)
  {
    mAssociation = assoc;
    mEntityReference = srcRef;
    mOtherEntityReference = dstRef;
    mEndName = endName;
    mOtherEndName = otherEndName;
  }

  EntityAssociation getEntityAssociation()
  {
    return mAssociation;
  }

  EntityReference getEntityReference()
  {
    return mEntityReference;
  }

  EntityReference getOtherEntityReference()
  {
    return mOtherEntityReference;
  }

  String getEndName()
  {
    return mEndName;
  }

  String getOtherEndName()
  {
    return mOtherEndName;
  }

  /**
   * The accessor of the source usage's entity that returns the destination usage's entity,
   * or null when that entity declares none.
   */
  AssociationDefImpl getAccessor()
  {
    // The search runs only while no accessor has been found; a null result is not remembered, so a
    // definition without a matching accessor is searched again on every call.
    if (mAccessor == null)
    {
      AssociationDefImpl[] accessors = mEntityReference.getEntityDef().getAssociationDefImpls();
      for (int i = 0; i < accessors.length; i++)
      {
        // Both the association object's identity and the other end's name must match, so an entity
        // with several accessors over the same association picks the one whose other end is the
        // destination end.
        if (accessors[i].getAssociation() == mAssociation &&
            mOtherEndName.equals(accessors[i].getOtherEndName()))
        {
          mAccessor = accessors[i];
          break;
        }
      }
    }
    return mAccessor;
  }
}
