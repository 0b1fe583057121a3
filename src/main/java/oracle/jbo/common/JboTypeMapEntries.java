/*
 * Supplies built-in value conversions between numbers, booleans, SQL dates and timestamps, strings
 * and the ROWID type, registered with TypeFactory. populateConversion registers two kinds of
 * converter. Static converters are registered under an int code, and convertValue switches on that
 * code to do the work. Custom converters from String are anonymous TypeConvMapEntry subclasses
 * that parse the string themselves. convertValue reads its input from slot 0 of the array, writes
 * the result back into that slot, and returns true only when the key and the exact class pair
 * match.
 */
package oracle.jbo.common;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

import oracle.jbo.JboException;
import oracle.jbo.domain.DataCreationException;
import oracle.jbo.domain.TypeConvMapEntry;
import oracle.jbo.domain.TypeFactory;

/**
 * Built-in type converters
 */
public class JboTypeMapEntries 
{
  /**
   * Each code must be unique and must match a case in convertValue, because the int passed to
   * addStaticConverter is the key that convertValue switches on.
   */
  static final int STCONV_BIGDECIMAL_2_INTEGER  = 1;
  static final int STCONV_INTEGER_2_BIGDECIMAL  = 2;
  static final int STCONV_SQLDATE_2_SQLTIMESTAMP= 3;
  static final int STCONV_SQLTIMESTAMP_2_SQLDATE= 4;
  static final int STCONV_BIGDECIMAL_2_DOUBLE   = 5;
  static final int STCONV_DOUBLE_2_BIGDECIMAL   = 6;
  static final int STCONV_BIGDECIMAL_2_BOOLEAN  = 7;
  static final int STCONV_INTEGER_2_BOOLEAN     = 8;
  static final int STCONV_BOOLEAN_2_BIGDECIMAL  = 9;
  static final int STCONV_BOOLEAN_2_INTEGER     = 10;
  static final int STCONV_STRING_2_INTEGER      = 11;
  static final int STCONV_STRING_2_TIMESTAMP    = 12;
  static final int STCONV_STRING_2_BIGDECIMAL   = 13;
  static final int STCONV_STRING_2_RAW          = 14;
  static final int STCONV_STRING_2_BOOLEAN      = 15; 
  static final int STCONV_STRING_2_FLOAT        = 16; 
  static final int STCONV_STRING_2_DOUBLE       = 17; 
  static final int STCONV_ROWID_2_STRING        = 18; 
  
  /**
   * Shared instances returned by the integer and decimal to boolean cases, so those results are
   * always one of these two objects.
   */
  static final Boolean staticTrue = new Boolean(true);
  static final Boolean staticFalse = new Boolean(false);

  /**
   * The ROWID class is kept as a name rather than a Class object, so this class never refers to
   * that type directly.
   */
  static final String rowIdClassName = "oracle.sql.ROWID".intern();

  /**
   * Registers the built-in static and custom converters
   *
   * @param that of type HashMap
   */
  public void populateConversion(HashMap that)
  {
    // BigDecimal to Integer
    TypeFactory.addStaticConverter(java.lang.Integer.class, java.math.BigDecimal.class, STCONV_BIGDECIMAL_2_INTEGER);
    // Arguments are target class, source class, key; convertValue checks the classes in that same
    // order before converting.
    TypeFactory.addStaticConverter(java.math.BigDecimal.class, java.lang.Integer.class, STCONV_INTEGER_2_BIGDECIMAL);
    TypeFactory.addStaticConverter(java.sql.Timestamp.class, java.sql.Date.class, STCONV_SQLDATE_2_SQLTIMESTAMP);
    TypeFactory.addStaticConverter(java.sql.Date.class, java.sql.Timestamp.class, STCONV_SQLTIMESTAMP_2_SQLDATE);
    TypeFactory.addStaticConverter(java.lang.Double.class, java.math.BigDecimal.class, STCONV_BIGDECIMAL_2_DOUBLE);
    TypeFactory.addStaticConverter(java.math.BigDecimal.class, java.lang.Double.class, STCONV_DOUBLE_2_BIGDECIMAL);
    TypeFactory.addStaticConverter(java.lang.Boolean.class, java.math.BigDecimal.class, STCONV_BIGDECIMAL_2_BOOLEAN);
    TypeFactory.addStaticConverter(java.lang.Boolean.class, java.lang.Integer.class, STCONV_INTEGER_2_BOOLEAN);
    TypeFactory.addStaticConverter(java.math.BigDecimal.class, java.lang.Boolean.class, STCONV_BOOLEAN_2_BIGDECIMAL); 
    TypeFactory.addStaticConverter(java.lang.Integer.class, java.lang.Boolean.class, STCONV_BOOLEAN_2_INTEGER);
    // Registered by class name so the pairing works without loading the ROWID class here.
    TypeFactory.addStaticConverterByName(java.lang.String.class.getName(), rowIdClassName, STCONV_ROWID_2_STRING);
    
    // 'custom' conversions from String
    TypeFactory.addCustomConverter(java.lang.Integer.class, java.lang.String.class, new TypeConvMapEntry() {
      // Null or empty input yields null instead of an error. A non-numeric or fractional string
      // such as "12a" or "1.5" makes valueOf throw, and a non-String input fails the cast; both
      // are rethrown as DataCreationException with the target class name and the original value.
      protected Object convert(Class toClass, Class fromClass, Object sourceValue) {
        try {
          String s = (String)sourceValue;
          if ((s == null) || (s.length()<=0)) {
            return null;
          }
          else {
            return Integer.valueOf(s);
          }
        }
        catch (Exception e) {
          throw new DataCreationException(toClass.getName(), sourceValue, e);
        }
      }
    });

    TypeFactory.addCustomConverter(java.math.BigDecimal.class, java.lang.String.class, new TypeConvMapEntry() {
      protected Object convert(Class toClass, Class fromClass, Object sourceValue) {
        try {
          String s = (String)sourceValue;
          if ((s == null) || (s.length()<=0)) {
            return null;
          }
          else {
            // The string constructor keeps the written scale, so "1.50" becomes a value with scale
            // 2.
            return new BigDecimal(s);
          }
        }
        catch (Exception e) {
          throw new DataCreationException(toClass.getName(), sourceValue, e);
        }
      }
    });

    TypeFactory.addCustomConverter(java.sql.Timestamp.class, java.lang.String.class, new TypeConvMapEntry() {
      protected Object convert(Class toClass, Class fromClass, Object sourceValue) {
        try {
          String s = (String)sourceValue;
          if ((s == null) || (s.length()<=0)) {
            return null;
          }
          else {
            // Timestamp.valueOf needs both a date and a time of day; a date-only string throws and
            // falls through to the retry below.
            return Timestamp.valueOf(s);
          }
        }
        catch (Exception e) {
          try {
            // The retry parses a date-only string and converts it to a Timestamp at that day's
            // local midnight. If the retry also fails, its exception is dropped and the first
            // parse error is reported.
            return new Timestamp(Date.valueOf((String)sourceValue).getTime());
          }
          catch (Exception e2) {}
          
          throw new DataCreationException(toClass.getName(), sourceValue, e);
        }
      }
    });

    TypeFactory.addCustomConverter(java.lang.Boolean.class, java.lang.String.class, new TypeConvMapEntry() {
      protected Object convert(Class toClass, Class fromClass, Object sourceValue) {
        try {
          String s = (String)sourceValue;
          if ((s == null) || (s.length()<=0)) {
            return null;
          }
          else {
            // Boolean.valueOf never throws: only "true", in any case, gives TRUE, while strings
            // such as "yes" or "1" give FALSE.
            return Boolean.valueOf(s);
          }
        }
        catch (Exception e) {
          throw new DataCreationException(toClass.getName(), sourceValue, e);
        }
      }
    });

    TypeFactory.addCustomConverter(java.lang.Double.class, java.lang.String.class, new TypeConvMapEntry() {
      protected Object convert(Class toClass, Class fromClass, Object sourceValue) {
        try {
          String s = (String)sourceValue;
          if ((s == null) || (s.length()<=0)) {
            return null;
          }
          else {
            return Double.valueOf(s);
          }
        }
        catch (Exception e) {
          throw new DataCreationException(toClass.getName(), sourceValue, e);
        }
      }
    });
  }

  /**
   * Lazily resolved on the first ROWID conversion and then shared by all instances.
   */
  static Method rowIdStringValue = null;

  public ArrayList getDomainsWithNoXMLFactory()
  {
    // Always returns null.
    return (ArrayList)null;
  }

  /**
   * sourceValue is a one-element in/out holder. On a false return, whether from a class mismatch
   * or an unknown key, the slot is left unchanged.
   */
  public boolean convertValue(Class toClass, Class fromClass, Object[] sourceValue, int key)
  {
    Object o = sourceValue[0];

    switch (key) 
    {
    case STCONV_BIGDECIMAL_2_INTEGER:
      if ((toClass == java.lang.Integer.class) && (fromClass == java.math.BigDecimal.class)) {
        // intValue drops the fraction, so 12.9 becomes 12.
        sourceValue[0] = new Integer(((java.math.BigDecimal)o).intValue());
        return true;
      }
      else {
        return false;
      }
    case STCONV_INTEGER_2_BIGDECIMAL:
      if ((toClass == java.math.BigDecimal.class) && (fromClass == java.lang.Integer.class)) {
        // Going through double is exact for every int, since a double holds 53 bits of integer
        // precision.
        sourceValue[0] = new BigDecimal(((Integer)o).doubleValue());
        return true;
      }
      else {
        return false;
      }
    case STCONV_SQLDATE_2_SQLTIMESTAMP:
      if ((toClass == java.sql.Timestamp.class) && (fromClass == java.sql.Date.class)) {
        sourceValue[0] = new Timestamp(((java.sql.Date)o).getTime());
        return true;
      }
      else {
        return false;
      }
    case STCONV_SQLTIMESTAMP_2_SQLDATE:
      if ((toClass == java.sql.Date.class) && (fromClass == java.sql.Timestamp.class)) {
        // Only the millisecond value is copied, so the time of day is not cleared.
        sourceValue[0] = new java.sql.Date(((java.sql.Timestamp)o).getTime());
        return true;
      }
      else {
        return false;
      }
    case STCONV_BIGDECIMAL_2_DOUBLE:
      if ((toClass == java.lang.Double.class) && (fromClass == java.math.BigDecimal.class)) {
        sourceValue[0] = new Double(((java.math.BigDecimal)o).doubleValue());
        return true;
      }
      else {
        return false;
      }
    case STCONV_DOUBLE_2_BIGDECIMAL:
      if ((toClass == java.math.BigDecimal.class) && (fromClass == java.lang.Double.class)) {
        // Converting through toString makes 0.1 become exactly 0.1, not the long binary expansion
        // that new BigDecimal(0.1) would give.
        sourceValue[0] = new BigDecimal(((Double)o).toString());
        return true;
      }
      else {
        return false;
      }
    case STCONV_BIGDECIMAL_2_BOOLEAN:
      if ((toClass == java.lang.Boolean.class) && (fromClass == java.math.BigDecimal.class)) {
        // The test uses the truncated integer part, so 0.5 truncates to 0 and maps to FALSE.
        sourceValue[0] = (((java.math.BigDecimal)o).intValue()==0) ? staticFalse : staticTrue;
        return true;
      }
      else {
        return false;
      }
    case STCONV_INTEGER_2_BOOLEAN:
      if ((toClass == java.lang.Boolean.class) && (fromClass == java.lang.Integer.class)) {
        sourceValue[0] = (((Integer)o).intValue()==0) ? staticFalse : staticTrue;
        return true;
      }
      else {
        return false;
      }
    case STCONV_BOOLEAN_2_BIGDECIMAL:
      if ((toClass == java.math.BigDecimal.class) && (fromClass == java.lang.Boolean.class)) {
        // Produces 1 or 0 with scale 0.
        sourceValue[0] = new BigDecimal(((Boolean)o).booleanValue() ? 1.0 : 0.0);
        return true;
      }
      else {
        return false;
      }
    case STCONV_BOOLEAN_2_INTEGER:
      if ((toClass == java.lang.Integer.class) && (fromClass == java.lang.Boolean.class)) {
        sourceValue[0] = new Integer(((Boolean)o).booleanValue() ? 1 : 0);
        return true;
      }
      else {
        return false;
      }
    case STCONV_ROWID_2_STRING:
      //if the classname of the source is oracle.sql.ROWID then we will try to invoke the
      //stringValue method of that class.
      if (((new InternedString(fromClass.getName())).equals(rowIdClassName)) && (toClass == java.lang.String.class))
      {
        try 
        {
          // The Method is looked up from the first fromClass seen and reused on later calls.
          if (rowIdStringValue==null)
            rowIdStringValue = fromClass.getMethod("stringValue", new Class[0]);
          sourceValue[0] = rowIdStringValue.invoke(o, new Object[0]);
        }
        catch(Exception e) {
          // Any lookup or invocation failure is rethrown as a JboException.
          throw new JboException(e);
        }
        return true;
      }
      else {
        return false;
      }
    }
    // Reached only for keys with no case, such as the string codes, which are handled by the
    // custom converters.
    return false;
  }
}
