/*
 * A Vector of ViewCriteriaRow elements tied to one view object, with a set of mode bits saying
 * where the criteria applies. The view object field is transient, so a deserialized copy has none,
 * and a row created from such a copy gets no attribute slots.
 */
package oracle.jbo;

import java.util.Vector;

/**
 * A query-by-example criteria for a view object: a list of criteria rows, each holding a
 * condition per attribute ("> 100", "LIKE 'A%'", "IS NULL", or a plain value). The conditions
 * of a row must all hold; the rows are joined by their conjunctions.
 */
public class ViewCriteria extends Vector
{
  /**
   * Criteria modes (bits): the criteria applies to the database query, to the rows in memory.
   */
  public static final int CRITERIA_MODE_QUERY = 1;
  public static final int CRITERIA_MODE_CACHE = 2;

  private transient ViewObject mViewObject;
  /**
   * Defaults to the query bit only; mode 3 (1 plus 2) would set both the query and the cache bits.
   */
  private int mCriteriaMode = CRITERIA_MODE_QUERY;

  public ViewCriteria(ViewObject viewObject)
  {
    mViewObject = viewObject;
  }

  public ViewObject getViewObject()
  {
    return mViewObject;
  }

  /**
   * A new criteria row for the attributes of the view object; add it with addElement.
   */
  public ViewCriteriaRow createViewCriteriaRow()
  {
    return new ViewCriteriaRow(this);
  }

  public int getCriteriaMode()
  {
    return mCriteriaMode;
  }

  public void setCriteriaMode(int mode)
  {
    mCriteriaMode = mode;
  }

  public boolean isCriteriaForQuery()
  {
    // Tests the bit, so modes 1 and 3 both answer true.
    return (mCriteriaMode & CRITERIA_MODE_QUERY) != 0;
  }
}
