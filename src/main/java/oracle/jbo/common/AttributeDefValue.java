/*
 * Carries one attribute definition as a serializable value: the constructor takes every property
 * at once and the getters hand them back unchanged. There are no setters, so an instance never
 * changes after it is built. The static getSQLTypeFromClass derives a java.sql.Types id from a
 * Java class through JboTypeMap.
 */
package oracle.jbo.common;

import java.io.Serializable;

/**
 * The definition of one attribute as data, sent to a client that builds its own attribute
 * definitions from it.
 */
public class AttributeDefValue implements Serializable
{
  private String mName;
  private String mColumnName;
  private String mColumnNameForQuery;
  private String mJavaTypeName;
  /**
   * A java.sql.Types id, of the kind getSQLTypeFromClass gives for a class.
   */
  private int mSQLType;
  /**
   * Held as the byte given and returned by getAttributeKind; this class reads no meaning into it.
   */
  private byte mKind;
  private boolean mSelected;
  private boolean mQueriable;
  private boolean mFromReference;
  /**
   * A byte flag rather than a boolean, held as given and returned as is by getUpdateableFlag.
   */
  private byte mUpdateable;
  private boolean mPrimaryKey;
  private boolean mMandatory;
  private int mPrecision;
  private int mScale;
  private String mElemTypeName;

  /**
   * Stores each argument as given, with no checks, so null names and zero precision or scale are
   * kept as they are.
   */
  public AttributeDefValue(String name, String columnName, String columnNameForQuery,
                           String javaTypeName, int sqlType, byte kind, boolean selected,
                           boolean queriable, boolean fromReference, byte updateable,
                           boolean primaryKey, boolean mandatory, int precision, int scale,
                           String elemTypeName)
  {
    mName = name;
    mColumnName = columnName;
    mColumnNameForQuery = columnNameForQuery;
    mJavaTypeName = javaTypeName;
    mSQLType = sqlType;
    mKind = kind;
    mSelected = selected;
    mQueriable = queriable;
    mFromReference = fromReference;
    mUpdateable = updateable;
    mPrimaryKey = primaryKey;
    mMandatory = mandatory;
    mPrecision = precision;
    mScale = scale;
    mElemTypeName = elemTypeName;
  }

  /**
   * The java.sql.Types id for values of the class, 0 (Types.NULL) for none.
   */
  public static int getSQLTypeFromClass(Class cls)
  {
    // Looks the class up by its exact name, so only names JboTypeMap registers give an id:
    // java.sql.Date gives Types.DATE, while java.util.Date, not registered, gives 0.
    return (cls != null) ? JboTypeMap.javaTypeToSQLTypeId(cls.getName()) : 0;
  }

  public String getName()
  {
    return mName;
  }

  public String getColumnName()
  {
    return mColumnName;
  }

  public String getColumnNameForQuery()
  {
    return mColumnNameForQuery;
  }

  public String getJavaTypeName()
  {
    return mJavaTypeName;
  }

  public int getSQLType()
  {
    return mSQLType;
  }

  public byte getAttributeKind()
  {
    return mKind;
  }

  public boolean isSelected()
  {
    return mSelected;
  }

  public boolean isQueriable()
  {
    return mQueriable;
  }

  public boolean isFromReference()
  {
    return mFromReference;
  }

  public byte getUpdateableFlag()
  {
    return mUpdateable;
  }

  public boolean isPrimaryKey()
  {
    return mPrimaryKey;
  }

  public boolean isMandatory()
  {
    return mMandatory;
  }

  public int getPrecision()
  {
    return mPrecision;
  }

  public int getScale()
  {
    return mScale;
  }

  public String getElemTypeName()
  {
    return mElemTypeName;
  }
}
