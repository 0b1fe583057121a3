/*
 * Pairs an accessor name with the traversal definition applied to the rows that accessor returns.
 */
package oracle.jbo.common;

/**
 * An accessor to invoke, and the traversal definition for the rows it returns.
 */
public interface AccTravInvoke extends java.io.Serializable
{
  String getAccessorName();

  AccTravDef getAccTravDef();

  void setAccTravDef(AccTravDef accTravDef);
}
