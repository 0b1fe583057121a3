/*
 * Comparator that compares two rows attribute by attribute in criteria order and stops at the
 * first attribute whose values differ.
 */
package oracle.jbo;

import java.util.Comparator;

/**
 * Orders rows by the attributes of sort criteria, the first criterion first. Null values come
 * before other values in ascending order.
 */
public class RowComparator implements Comparator
{
  private SortCriteria[] mCriteria;

  public RowComparator(SortCriteria[] criteria)
  {
    mCriteria = criteria;
  }

  public int compare(Object o1, Object o2)
  {
    // Without criteria, every pair of rows compares equal.
    if (mCriteria == null)
    {
      return 0;
    }
    Row r1 = (Row)o1;
    Row r2 = (Row)o2;
    for (int i = 0; i < mCriteria.length; i++)
    {
      String name = mCriteria[i].getAttributeName();
      int cmp = compareValues(r1.getAttribute(name), r2.getAttribute(name));
      if (cmp != 0)
      {
        // Descending negates the result, which also moves nulls to the end; for example salaries
        // 200 and 100 give a positive compare that becomes negative, so 200 sorts first.
        return mCriteria[i].isDescending() ? -cmp : cmp;
      }
    }
    return 0;
  }

  private static int compareValues(Object v1, Object v2)
  {
    if (v1 == null)
    {
      return (v2 == null) ? 0 : -1;
    }
    if (v2 == null)
    {
      return 1;
    }
    // Both values must be mutually Comparable; otherwise the cast or compareTo throws
    // ClassCastException.
    return ((Comparable)v1).compareTo(v2);
  }
}
