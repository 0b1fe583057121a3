/*
 * Immutable pair of an attribute name and a sort direction; both are set only by the constructor,
 * and being Serializable the pair can travel with a request.
 */
package oracle.jbo;

import java.io.Serializable;

/**
 * One attribute of a sort specification, with its direction.
 */
public class SortCriteria implements Serializable
{
  private String mAttributeName;
  private boolean mDescending;

  public SortCriteria(String attributeName, boolean descending)
  {
    mAttributeName = attributeName;
    mDescending = descending;
  }

  public String getAttributeName()
  {
    return mAttributeName;
  }

  public boolean isDescending()
  {
    return mDescending;
  }
}
