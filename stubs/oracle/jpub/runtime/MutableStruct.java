// Stand-in for the oracle.jpub.runtime MutableStruct: a changeable copy of a STRUCT's attribute
// values, with the SQL type and the factory of each attribute.
package oracle.jpub.runtime;

import java.sql.SQLException;

import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

public class MutableStruct
{
  private Object[] mAttributes;
  private int[] mSqlTypes;
  private CustomDatumFactory[] mFactories;

  public MutableStruct(STRUCT struct, int[] sqlTypes, CustomDatumFactory[] factories)
    throws SQLException
  {
    Object[] attrs = struct.getAttributes();
    mAttributes = (attrs != null) ? attrs.clone() : new Object[sqlTypes.length];
    mSqlTypes = sqlTypes;
    mFactories = factories;
  }

  /**
   * The attribute at index i; a Datum with a factory for its index comes back as that factory's
   * object.
   */
  public Object getAttribute(int i) throws SQLException
  {
    Object value = mAttributes[i];
    if (value instanceof Datum && mFactories != null && mFactories[i] != null)
    {
      value = mFactories[i].create((Datum)value, mSqlTypes[i]);
      mAttributes[i] = value;
    }
    return value;
  }

  public void setAttribute(int i, Object value) throws SQLException
  {
    mAttributes[i] = value;
  }
}
