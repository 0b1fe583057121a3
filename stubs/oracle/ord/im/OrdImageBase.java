// Stand-in for the oracle.ord.im OrdImageBase: the Java form of the image object type. Its
// attributes are kept in a MutableStruct in the order of the SQL type: the source (an OrdSource),
// height, width, content length, file format, content format, compression format and MIME type.
// _Ctx holds the connection the object was read with.
package oracle.ord.im;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;
import oracle.jpub.runtime.MutableStruct;
import oracle.sql.CustomDatumFactory;
import oracle.sql.STRUCT;

public class OrdImageBase
{
  public static final int[] _sqlType =
  {
    2002, 4, 4, 4, 12, 12, 12, 12
  };

  public static final CustomDatumFactory[] _factory =
  {
    OrdSource.getFactory(), null, null, null, null, null, null, null
  };

  protected MutableStruct _struct;
  protected _Ctx _ctx;

  /**
   * The connection context: the connection, seen as the vendor connection.
   */
  public static class _Ctx
  {
    private OracleConnection mConnection;

    /**
     * A connection of another driver is wrapped so that it answers as the vendor connection; null
     * stays null.
     */
    public _Ctx(Connection connection)
    {
      if (connection == null || connection instanceof OracleConnection)
      {
        mConnection = (OracleConnection)connection;
      }
      else
      {
        final Connection target = connection;
        mConnection = (OracleConnection)Proxy.newProxyInstance(
          OracleConnection.class.getClassLoader(), new Class[] { OracleConnection.class },
          new InvocationHandler()
          {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
              try
              {
                return method.invoke(target, args);
              }
              catch (InvocationTargetException e)
              {
                throw e.getTargetException();
              }
            }
          });
      }
    }

    public OracleConnection getConnection()
    {
      return mConnection;
    }
  }

  /**
   * An object with all attributes null.
   */
  public OrdImageBase()
  {
    try
    {
      _struct = new MutableStruct(new STRUCT(null, null, new Object[_sqlType.length]), _sqlType,
                                  _factory);
    }
    catch (SQLException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public OrdSource get_Source() throws SQLException
  {
    return (OrdSource)_struct.getAttribute(0);
  }

  public void set_Source(OrdSource source) throws SQLException
  {
    _struct.setAttribute(0, source);
  }

  public Integer get_Height() throws SQLException
  {
    return toInteger(_struct.getAttribute(1));
  }

  public void set_Height(Integer height) throws SQLException
  {
    _struct.setAttribute(1, height);
  }

  public Integer get_Width() throws SQLException
  {
    return toInteger(_struct.getAttribute(2));
  }

  public void set_Width(Integer width) throws SQLException
  {
    _struct.setAttribute(2, width);
  }

  public Integer get_ContentLength() throws SQLException
  {
    return toInteger(_struct.getAttribute(3));
  }

  public void set_ContentLength(Integer contentLength) throws SQLException
  {
    _struct.setAttribute(3, contentLength);
  }

  public String get_FileFormat() throws SQLException
  {
    return (String)_struct.getAttribute(4);
  }

  public void set_FileFormat(String fileFormat) throws SQLException
  {
    _struct.setAttribute(4, fileFormat);
  }

  public String get_ContentFormat() throws SQLException
  {
    return (String)_struct.getAttribute(5);
  }

  public void set_ContentFormat(String contentFormat) throws SQLException
  {
    _struct.setAttribute(5, contentFormat);
  }

  public String get_CompressionFormat() throws SQLException
  {
    return (String)_struct.getAttribute(6);
  }

  public void set_CompressionFormat(String compressionFormat) throws SQLException
  {
    _struct.setAttribute(6, compressionFormat);
  }

  public String get_MimeType() throws SQLException
  {
    return (String)_struct.getAttribute(7);
  }

  public void set_MimeType(String mimeType) throws SQLException
  {
    _struct.setAttribute(7, mimeType);
  }

  /**
   * A number read from the database may come as another Number type.
   */
  private static Integer toInteger(Object value)
  {
    return (value == null || value instanceof Integer)
           ? (Integer)value : Integer.valueOf(((Number)value).intValue());
  }
}
