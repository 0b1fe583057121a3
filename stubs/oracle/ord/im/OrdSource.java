// Stand-in for the oracle.ord.im OrdSource: the Java form of the media source object type. It
// tells where the content of a media object is: in the local BLOB (localData, local = 1) or at an
// external source given by its type, location and name; updateTime is the time of the last change.
// A STRUCT read from the database holds the attributes in that order, and toDatum gives them back
// in that order.
package oracle.ord.im;

import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.sql.BLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.jdbc.driver.OracleConnection;
import oracle.sql.STRUCT;

public class OrdSource implements CustomDatum, CustomDatumFactory
{
  private static final OrdSource sFactory = new OrdSource();

  private BLOB mLocalData;
  private String mSrcType;
  private String mSrcLocation;
  private String mSrcName;
  private Timestamp mUpdateTime;
  private Integer mLocal;

  public OrdSource()
  {
  }

  public static CustomDatumFactory getFactory()
  {
    return sFactory;
  }

  /**
   * A SQL NULL gives null; a java.sql.Blob in the local data is wrapped in a BLOB.
   */
  public CustomDatum create(Datum d, int sqlType) throws SQLException
  {
    if (d == null)
    {
      return null;
    }
    Object[] attrs = ((STRUCT)d).getAttributes();
    OrdSource source = new OrdSource();
    source.mLocalData = (attrs[0] instanceof Blob) ? new BLOB((Blob)attrs[0]) : (BLOB)attrs[0];
    source.mSrcType = (String)attrs[1];
    source.mSrcLocation = (String)attrs[2];
    source.mSrcName = (String)attrs[3];
    source.mUpdateTime = (Timestamp)attrs[4];
    source.mLocal = (attrs[5] != null) ? Integer.valueOf(((Number)attrs[5]).intValue()) : null;
    return source;
  }

  public Datum toDatum(OracleConnection c) throws SQLException
  {
    return new STRUCT(null, c, new Object[]
      {
        mLocalData, mSrcType, mSrcLocation, mSrcName, mUpdateTime, mLocal
      });
  }

  /**
   * A copy with the same values; the BLOB itself is shared, as a copied LOB locator is.
   */
  OrdSource copy()
  {
    OrdSource source = new OrdSource();
    source.mLocalData = mLocalData;
    source.mSrcType = mSrcType;
    source.mSrcLocation = mSrcLocation;
    source.mSrcName = mSrcName;
    source.mUpdateTime = mUpdateTime;
    source.mLocal = mLocal;
    return source;
  }

  public BLOB getLocaldata()
  {
    return mLocalData;
  }

  public void setLocaldata(BLOB localData)
  {
    mLocalData = localData;
  }

  public String getSrctype()
  {
    return mSrcType;
  }

  public void setSrctype(String srcType)
  {
    mSrcType = srcType;
  }

  public String getSrclocation()
  {
    return mSrcLocation;
  }

  public void setSrclocation(String srcLocation)
  {
    mSrcLocation = srcLocation;
  }

  public String getSrcname()
  {
    return mSrcName;
  }

  public void setSrcname(String srcName)
  {
    mSrcName = srcName;
  }

  public Timestamp getUpdatetime()
  {
    return mUpdateTime;
  }

  public void setUpdatetime(Timestamp updateTime)
  {
    mUpdateTime = updateTime;
  }

  /**
   * 1 when the content is in the local BLOB, 0 or null when it is at the external source.
   */
  public Integer getLocal()
  {
    return mLocal;
  }

  public void setLocal(Integer local)
  {
    mLocal = local;
  }
}
