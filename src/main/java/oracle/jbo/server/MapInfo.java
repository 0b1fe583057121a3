/*
 * An immutable pair fixed in the constructor. When getSourceIndex returns -1 the attribute is the
 * view's own, and getIndex then counts among the view's own attributes.
 */
package oracle.jbo.server;

/**
 * Where a view attribute's value lives: the attribute index within its entity usage and the
 * index of that usage in the view, or, for an attribute of no entity, its index among the
 * view's own (calculated) attributes with usage index -1.
 */
class MapInfo
{
  private final int mIndex;
  private final int mSourceIndex;

  MapInfo(int index, int sourceIndex)
  {
    mIndex = index;
    mSourceIndex = sourceIndex;
  }

  int getIndex()
  {
    return mIndex;
  }

  int getSourceIndex()
  {
    return mSourceIndex;
  }
}
