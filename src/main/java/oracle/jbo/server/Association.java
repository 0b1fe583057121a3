/*
 * Holds the source and destination ends shared by entity associations and view links. Subclasses
 * supply the element and resolve end owners by name; loadEnds must run before the end getters, the
 * name lookup or the attribute accessors return anything useful. The static helper writes one bind
 * variable of a join clause for callers building queries over either end.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;

import oracle.jbo.AttributeDef;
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
    // The element needs at least two AssociationEnd children, or get fails; any children after the
    // second are ignored.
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
    // The source end is checked first, so if both ends share a name the source wins; a name
    // matching neither end gives null.
    if (mSourceEnd != null && mSourceEnd.getName().equals(name))
      return mSourceEnd;
    if (mDestinationEnd != null && mDestinationEnd.getName().equals(name))
      return mDestinationEnd;
    return null;
  }

  /**
   * The join attributes of the source end.
   */
  AttributeDefImpl[] getAttributeDefImpls()
  {
    return mSourceEnd.getAttributeDefImpls();
  }

  /**
   * The join attributes of the destination end.
   */
  AttributeDefImpl[] getOtherAttributeDefImpls()
  {
    return mDestinationEnd.getAttributeDefImpls();
  }

  /**
   * Appends the bind variable of a join attribute in the binding style: ":position" (1),
   * ":Bind_name" (2), or "?".
   */
  static void appendBindVariable(StringBuffer s, int style, int position, AttributeDef attr)
  {
    // For example, style 1 at position 3 writes ":3". Style 2 writes ":" followed by the
    // attribute's binding name. Any other style writes "?".
    if (style == 1)
      s.append(':').append(position);
    else if (style == 2)
      ViewDefImpl.appendBindingNameForAttr(s.append(':'), attr);
    else
      s.append('?');
  }
}
