/*
 * Qualifier whose isMatch returns true for every row, so its fixed invokes run on all rows; the
 * parent definition stays null until setParent is called.
 */
package oracle.jbo.common;

import oracle.jbo.Row;

/**
 * A qualifier that applies to every row.
 */
public class AccTravQualAllImpl implements AccTravQualifier
{
  private final AccTravInvoke[] mInvokes;
  private AccTravDef mParent;

  public AccTravQualAllImpl(AccTravInvoke[] invokes)
  {
    mInvokes = invokes;
  }

  public AccTravDef getParent()
  {
    return mParent;
  }

  public void setParent(AccTravDef parent)
  {
    mParent = parent;
  }

  public boolean isMatch(Row row)
  {
    return true;
  }

  public AccTravInvoke[] getAccTravInvokes()
  {
    return mInvokes;
  }
}
