/*
 * Parameter storage, equality and name stripping come from the client base class. This subclass
 * only records the owning view object and converts the raw parameters to and from the string form
 * of a Key.
 */
package oracle.jbo.server;

import oracle.jbo.Key;

/**
 * The row filter of a view object's query collection. The parameters are kept and compared as by
 * the client's row filter key; the server adds the view object they belong to and the string form
 * used to passivate the key.
 */
public class RowFilterKey extends oracle.jbo.client.remote.RowFilterKey
  implements RowFilter
{
  private ViewObjectImpl mVO;

  /**
   * The filter of a collection without parameters.
   */
  public RowFilterKey(ViewObjectImpl vo)
  {
    // Null values give the filter of a collection with no parameters.
    this(vo, null);
  }

  public RowFilterKey(ViewObjectImpl vo, Object[] values)
  {
    super(values);
    mVO = vo;
  }

  /**
   * Under binding style 2 the values are {name, value} pairs; the base class recognizes the pairs
   * by their form.
   */
  public RowFilterKey(ViewObjectImpl vo, Object[] values, int bindingStyle)
  {
    this(vo, values);
  }

  ViewObjectImpl getViewObject()
  {
    return mVO;
  }

  public boolean whereClauseParamQualifies(Object[] values)
  {
    // Names are stripped the same way as for this key's own parameters.
    Object[] stripped = (values == null) ? null
      : new oracle.jbo.client.remote.RowFilterKey(values).getParamValues();
    // A null argument is passed on as null, so paramQualifies decides how a missing parameter list
    // compares.
    return paramQualifies(stripped);
  }

  /**
   * The raw parameters as a string that streamStringToValues reads back.
   */
  public String streamToString()
  {
    return new Key(getWhereClauseParams()).toStringFormat(true);
  }

  public static Object[] streamStringToValues(String str)
  {
    // Gives back the raw form, with any {name, value} pairs still in it, not the stripped values;
    // wrap the result in a RowFilterKey to compare it.
    return new Key(str, null).getKeyValues();
  }
}
