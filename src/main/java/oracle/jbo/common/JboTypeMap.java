/*
 * Builds lookup tables when the class loads: from java.sql.Types field names to ids and back, and
 * from Java class names to ids. Type questions are answered from these tables. The type map is
 * held in static fields that populateEntries sets and getEntries reads, both synchronized on the
 * class, so one type map serves the whole VM at a time.
 */
package oracle.jbo.common;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.JboException;

/**
 * The SQL types (java.sql.Types ids and names), the SQL type of a Java attribute type, and the
 * type map: a JboTypeMapEntries class, named by the SQL builder, that registers the type
 * conversions of TypeFactory. Until a builder names one, the built-in JboTypeMapEntries is used.
 */
public class JboTypeMap
{
  /**
   * Keys are the upper-case field names of java.sql.Types, so lookups are case-sensitive.
   */
  private static final HashMap sSQLTypeIds = new HashMap();
  private static final HashMap sSQLTypeNames = new HashMap();
  /**
   * Maps Java class names to Types ids and is filled only by putJavaType in the static block.
   */
  private static final HashMap sJavaTypeIds = new HashMap();

  private static JboTypeMapEntries sEntries;
  private static String sEntriesName;

  static
  {
    // Reflection picks up every public static int field of Types, so every id constant of the
    // running Java's Types class is included without a hand-written list.
    Field[] fields = Types.class.getFields();
    for (int i = 0; i < fields.length; i++)
    {
      if (Modifier.isStatic(fields[i].getModifiers()) && fields[i].getType() == Integer.TYPE)
      {
        try
        {
          Integer id = (Integer)fields[i].get(null);
          sSQLTypeIds.put(fields[i].getName(), id);
          sSQLTypeNames.put(id, fields[i].getName());
        }
        catch (IllegalAccessException e)
        {
        }
      }
    }
    putJavaType("java.lang.String", Types.VARCHAR);
    putJavaType("java.math.BigDecimal", Types.NUMERIC);
    putJavaType("oracle.jbo.domain.Number", Types.NUMERIC);
    putJavaType("java.lang.Integer", Types.INTEGER);
    putJavaType("java.lang.Long", Types.BIGINT);
    putJavaType("java.lang.Short", Types.SMALLINT);
    putJavaType("java.lang.Byte", Types.TINYINT);
    putJavaType("java.lang.Double", Types.DOUBLE);
    putJavaType("java.lang.Float", Types.REAL);
    putJavaType("java.lang.Boolean", Types.BIT);
    putJavaType("java.sql.Date", Types.DATE);
    putJavaType("java.sql.Time", Types.TIME);
    putJavaType("java.sql.Timestamp", Types.TIMESTAMP);
    // "[B" is the class name of byte[].
    putJavaType("[B", Types.VARBINARY);
    putJavaType("oracle.jbo.domain.BlobDomain", Types.BLOB);
  }

  private static void putJavaType(String className, int sqlTypeId)
  {
    sJavaTypeIds.put(className, new Integer(sqlTypeId));
  }

  /**
   * Loads the type map class typeMapName (a JboTypeMapEntries class) and registers its
   * conversions. A type map already loaded under that name is kept.
   */
  public static synchronized void populateEntries(String typeMapName)
  {
    // A second call with the same name does nothing; a different name loads and replaces the
    // current map.
    if (sEntries != null && typeMapName.equals(sEntriesName))
    {
      return;
    }
    JboTypeMapEntries entries;
    try
    {
      entries = (JboTypeMapEntries)JBOClass.forName(typeMapName).newInstance();
    }
    catch (Exception e)
    {
      JboException ex = new JboException(CSMessageBundle.class, "26029", new Object[] { typeMapName });
      ex.addToDetails(e);
      throw ex;
    }
    // The new map replaces the old one only after it has loaded and registered, so a failed load
    // leaves the previous map and its name in place.
    entries.populateConversion(new HashMap());
    sEntries = entries;
    sEntriesName = typeMapName;
  }

  /**
   * The loaded type map, the built-in one when none was loaded yet.
   */
  public static synchronized JboTypeMapEntries getEntries()
  {
    // Synchronized with populateEntries, so concurrent first callers load the built-in map only
    // once.
    if (sEntries == null)
    {
      populateEntries(JboTypeMapEntries.class.getName());
    }
    return sEntries;
  }

  /**
   * The domain classes that are known to have no XML factory, or null.
   */
  public static ArrayList getDomainsWithNoXMLFactory()
  {
    return getEntries().getDomainsWithNoXMLFactory();
  }

  /**
   * The java.sql.Types id for a Java attribute type, 0 when it has none.
   */
  public static int javaTypeToSQLTypeId(String className)
  {
    Integer id = (Integer)sJavaTypeIds.get(className);
    return (id != null) ? id.intValue() : 0;
  }

  /**
   * The java.sql.Types id of a column type such as "VARCHAR(20)" or "STRUCT" (the size is
   * ignored), or defaultId when the type is not a java.sql.Types name.
   */
  public static int columnTypeToSQLTypeId(String columnType, int defaultId)
  {
    // Trace: " char(1) " becomes "CHAR" and gives Types.CHAR; "NUMBER(10,2)" becomes "NUMBER",
    // which is no Types name, so defaultId is returned.
    String name = columnType.trim().toUpperCase();
    int paren = name.indexOf('(');
    if (paren >= 0)
    {
      name = name.substring(0, paren).trim();
    }
    Integer id = (Integer)sSQLTypeIds.get(name);
    return (id != null) ? id.intValue() : defaultId;
  }

  /**
   * The java.sql.Types id of a SQL type name such as "VARCHAR" or "NUMERIC".
   *
   * @throws UnknownSQLTypeException for a name that is not a java.sql.Types name
   */
  public static int sqlTypeToSQLTypeId(String sqlType)
  {
    // Unlike columnTypeToSQLTypeId, this does not trim or upper-case, so "varchar" throws.
    Integer id = (Integer)sSQLTypeIds.get(sqlType);
    if (id == null)
    {
      throw new UnknownSQLTypeException(sqlType);
    }
    return id.intValue();
  }

  /**
   * The java.sql.Types name of an id, or null for an unknown id.
   */
  public static String sqlTypeIdToSQLType(int sqlTypeId)
  {
    return (String)sSQLTypeNames.get(new Integer(sqlTypeId));
  }

  public static boolean isNumericType(int sqlTypeId)
  {
    switch (sqlTypeId)
    {
      // BIT is not listed, so Boolean attributes count as non-numeric and their criteria operands
      // are quoted.
      case Types.NUMERIC:
      case Types.DECIMAL:
      case Types.INTEGER:
      case Types.BIGINT:
      case Types.SMALLINT:
      case Types.TINYINT:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
        return true;
      default:
        return false;
    }
  }

  public static boolean isCharType(int sqlTypeId)
  {
    switch (sqlTypeId)
    {
      // These types decide the UPPER wrapping of criteria conditions in CommonCriteriaAdapter.
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.LONGNVARCHAR:
        return true;
      default:
        return false;
    }
  }
}
