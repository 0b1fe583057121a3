package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;

import oracle.jbo.mom.xml.DefElement;

/**
 * What an entity association and a view link have in common: two named ends, each owned by a
 * row definition and holding the attributes that join them. The ends are read from the two
 * AssociationEnd children of the definition's element (see AssociationEnd).
 */
public abstract class Association extends DefObject
{
  protected AssociationEnd mSourceEnd;
  protected AssociationEnd mDestinationEnd;

  /**
   * Finds the definition owning an end, by its full name.
   */
  protected abstract RowDef findEndOwner(String ownerName);

  /**
   * Reads the ends: the first AssociationEnd child is the source, the second the destination.
   */
  protected void loadEnds(DefElement elem)
  {
    ArrayList ends = elem.getChildrenList("AssociationEnd");
    mSourceEnd = AssociationEnd.loadFromXML((DefElement)ends.get(0), this, true);
    mDestinationEnd = AssociationEnd.loadFromXML((DefElement)ends.get(1), this, false);
  }

  public AssociationEnd getSourceEnd()
  {
    return mSourceEnd;
  }

  public AssociationEnd getDestinationEnd()
  {
    return mDestinationEnd;
  }

  /**
   * The end of this name, or null.
   */
  public AssociationEnd findEndByName(String name)
  {
    if (mSourceEnd != null && mSourceEnd.getName().equals(name))
      return mSourceEnd;
    if (mDestinationEnd != null && mDestinationEnd.getName().equals(name))
      return mDestinationEnd;
    return null;
  }

  /**
   * The end that is not the given one.
   */
  AssociationEnd getOtherEnd(AssociationEnd end)
  {
    return (end == mSourceEnd) ? mDestinationEnd : mSourceEnd;
  }
}
