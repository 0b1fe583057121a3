/*
 * Presents one combined attribute list. Indexes below the subclass definition's count map straight
 * to that definition, and higher indexes map into the view object's dynamic block, shifted by the
 * dynamic offset. The view object must implement ViewObjectDynAttr, because every call reads the
 * offset and the count through that interface. Name lookups try the subclass definition first and
 * then translate a view object index into the combined numbering.
 */
package oracle.jbo.common;

import oracle.jbo.AttributeDef;
import oracle.jbo.NoDefException;
import oracle.jbo.StructureDef;
import oracle.jbo.ViewObject;

/**
 * The structure of the rows of a view object that belong to a subclass definition: the
 * attributes of that definition followed by the dynamic attributes of the view object, under the
 * view object's name.
 */
public class ViewObjectSubclassDef implements StructureDef
{
  private ViewObject mViewObject;
  private StructureDef mSubclassDef;

  public ViewObjectSubclassDef(ViewObject viewObject, StructureDef subclassDef)
  {
    mViewObject = viewObject;
    mSubclassDef = subclassDef;
  }

  public String getName()
  {
    return mViewObject.getName();
  }

  public String getFullName()
  {
    return mViewObject.getFullName();
  }

  private int getDynamicOffset()
  {
    return ((ViewObjectDynAttr)mViewObject).getDynamicAttributeOffset();
  }

  private int getDynamicCount()
  {
    return ((ViewObjectDynAttr)mViewObject).getDynamicAttributeCount();
  }

  public int getAttributeCount()
  {
    return mSubclassDef.getAttributeCount() + getDynamicCount();
  }

  public AttributeDef getAttributeDef(int index)
  {
    int subCount = mSubclassDef.getAttributeCount();
    if (index < subCount)
    {
      return mSubclassDef.getAttributeDef(index);
    }
    // Example: with 4 subclass attributes and a dynamic offset of 10, index 5 maps to view object
    // attribute 10 + 5 - 4 = 11.
    return mViewObject.getAttributeDef(getDynamicOffset() + index - subCount);
  }

  public AttributeDef[] getAttributeDefs()
  {
    AttributeDef[] defs = new AttributeDef[getAttributeCount()];
    for (int i = 0; i < defs.length; i++)
    {
      defs[i] = getAttributeDef(i);
    }
    return defs;
  }

  public int getAttributeIndexOf(String name)
  {
    int index = mSubclassDef.getAttributeIndexOf(name);
    if (index >= 0)
    {
      return index;
    }
    index = mViewObject.getAttributeIndexOf(name);
    // View object attributes below the dynamic offset are not part of this structure, so they give
    // -1, as does a name the view object does not know (-1).
    if (index >= getDynamicOffset())
    {
      // Inverse of getAttributeDef: view object index 11, with offset 10 and 4 subclass
      // attributes, gives 4 + 11 - 10 = 5.
      return mSubclassDef.getAttributeCount() + index - getDynamicOffset();
    }
    return -1;
  }

  public AttributeDef lookupAttributeDef(String name)
  {
    int index = getAttributeIndexOf(name);
    // Returns null for an unknown name; findAttributeDef throws instead.
    return (index >= 0) ? getAttributeDef(index) : null;
  }

  public AttributeDef findAttributeDef(String name)
  {
    AttributeDef def = lookupAttributeDef(name);
    if (def == null)
    {
      throw new NoDefException(131, name, getName());
    }
    return def;
  }
}
