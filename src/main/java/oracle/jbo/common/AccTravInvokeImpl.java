/*
 * Holds an accessor name that is fixed at construction and a traversal definition that stays null
 * until setAccTravDef is called, so it can be attached later.
 */
package oracle.jbo.common;

/**
 * Invokes the accessor of the given name.
 */
public class AccTravInvokeImpl implements AccTravInvoke
{
  private final String mAccessorName;
  private AccTravDef mAccTravDef;

  public AccTravInvokeImpl(String accessorName)
  {
    mAccessorName = accessorName;
  }

  public String getAccessorName()
  {
    return mAccessorName;
  }

  public AccTravDef getAccTravDef()
  {
    return mAccTravDef;
  }

  public void setAccTravDef(AccTravDef accTravDef)
  {
    mAccTravDef = accTravDef;
  }
}
