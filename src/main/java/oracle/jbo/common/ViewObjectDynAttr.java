/*
 * Lets callers find the block of dynamic attributes within a view object's attribute list: where
 * the block starts and how many attributes it holds.
 */
package oracle.jbo.common;

/**
 * A view object that holds dynamic attributes after its definition's attributes.
 */
public interface ViewObjectDynAttr
{
  /**
   * Index of the first dynamic attribute; the attribute count when there is none.
   */
  int getDynamicAttributeOffset();

  int getDynamicAttributeCount();
}
