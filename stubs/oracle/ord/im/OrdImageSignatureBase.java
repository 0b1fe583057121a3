// Stand-in for the oracle.ord.im OrdImageSignatureBase: the Java form of the image signature
// object type, whose one attribute, the signature BLOB, is kept in a MutableStruct. _Ctx holds the
// connection the object was read with.
package oracle.ord.im;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jpub.runtime.MutableStruct;
import oracle.sql.BLOB;
import oracle.sql.CustomDatumFactory;
import oracle.sql.STRUCT;

public class OrdImageSignatureBase
{
  public static final int[] _sqlType =
  {
    2004
  };

  public static final CustomDatumFactory[] _factory = new CustomDatumFactory[1];

  protected MutableStruct _struct;
  protected _Ctx _ctx;

  /**
   * The connection context, as for the image.
   */
  public static class _Ctx extends OrdImageBase._Ctx
  {
    public _Ctx(Connection connection)
    {
      super(connection);
    }
  }

  /**
   * An object without a signature.
   */
  public OrdImageSignatureBase()
  {
    try
    {
      _struct = new MutableStruct(new STRUCT(null, null, new Object[1]), _sqlType, _factory);
    }
    catch (SQLException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * A java.sql.Blob read from the database is wrapped in a BLOB once.
   */
  public BLOB getSignature() throws SQLException
  {
    Object signature = _struct.getAttribute(0);
    if (signature instanceof Blob)
    {
      signature = new BLOB((Blob)signature);
      _struct.setAttribute(0, signature);
    }
    return (BLOB)signature;
  }

  public void setSignature(BLOB signature) throws SQLException
  {
    _struct.setAttribute(0, signature);
  }
}
