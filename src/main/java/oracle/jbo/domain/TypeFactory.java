/*
 * Turns a value into an instance of a target class by trying, in a fixed order, registered
 * converters, unwrapping a domain to its data, a matching constructor, number conversion, a static
 * valueOf(String) and finally toString. Registrations go into two static maps shared by all
 * threads and keyed by the pair of class names, and they only affect conversions made after them.
 * checkEquals builds on getInstance to compare values of different classes. Failures surface as
 * JboException, usually a DataCreationException carrying the cause.
 */
package oracle.jbo.domain;

import com.sun.java.util.collections.HashMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.JboException;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboTypeMap;
import oracle.jbo.common.JboTypeMapEntries;

/**
 * Converts values to the Java types of attributes. The converters come from the type map's entries
 * (see JboTypeMap.populateEntries): static ones, carried out by the entries' convertValue, and
 * custom ones (TypeConvMapEntry), each registered for a pair of classes, target first. A pair with
 * no converter is converted by the target's constructor that takes the value (the way domains are
 * built), between java.lang.Number types by value, from a String by the target's static
 * valueOf(String), and to String by toString. A domain value is converted through its data.
 * Anything else raises DataCreationException.
 */
public class TypeFactory
{
  /**
   * Maps a pair key to the Integer code passed to JboTypeMapEntries.convertValue; every access
   * holds the map's own lock.
   */
  private static final HashMap sStaticConverters = new HashMap();
  /**
   * Maps a pair key to its TypeConvMapEntry, locked the same way.
   */
  private static final HashMap sCustomConverters = new HashMap();

  private TypeFactory()
  {
  }

  private static String pairKey(String toClassName, String fromClassName)
  {
    // Target class name first: converting a String to BigDecimal uses
    // "java.math.BigDecimal<java.lang.String".
    return toClassName + "<" + fromClassName;
  }

  /**
   * Registers the static converter key for converting fromClass values to toClass.
   */
  public static void addStaticConverter(Class toClass, Class fromClass, int key)
  {
    addStaticConverterByName(toClass.getName(), fromClass.getName(), key);
  }

  public static void addStaticConverterByName(String toClassName, String fromClassName, int key)
  {
    synchronized (sStaticConverters)
    {
      // A second registration for the same pair replaces the first.
      sStaticConverters.put(pairKey(toClassName, fromClassName), new Integer(key));
    }
  }

  public static void addCustomConverter(Class toClass, Class fromClass, TypeConvMapEntry entry)
  {
    synchronized (sCustomConverters)
    {
      sCustomConverters.put(pairKey(toClass.getName(), fromClass.getName()), entry);
    }
  }

  public static Object getInstance(String className, Object value)
  {
    Class toClass;
    try
    {
      toClass = JBOClass.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // An unknown class name is reported together with the value that was to be converted.
      throw new DataCreationException(className, value, e);
    }
    return getInstance(toClass, value);
  }

  public static Object getInstance(Class toClass, Object value)
  {
    return getInstance(toClass, value, false);
  }

  /**
   * With createNew a value that is already of toClass is copied through toClass's constructor
   * that takes a toClass, so the caller gets an instance of its own; a class without such a
   * constructor gives the value itself. Null converts to null.
   */
  public static Object getInstance(Class toClass, Object value, boolean createNew)
  {
    // A null target class returns the value unchanged.
    if (value == null || toClass == null)
    {
      return value;
    }
    if (toClass.isPrimitive())
    {
      // A primitive target becomes its wrapper, so int accepts an Integer as already converted and
      // number conversion yields an Integer.
      toClass = wrapperClass(toClass);
    }
    if (toClass.isInstance(value))
    {
      // findConstructor may pick a wider parameter, such as Object, as the copy constructor.
      Constructor copy = createNew ? findConstructor(toClass, toClass) : null;
      return (copy != null) ? construct(copy, toClass, value) : value;
    }

    JboTypeMapEntries entries = JboTypeMap.getEntries();
    // Walks the value's class and then its superclasses, not its interfaces, so a converter
    // registered for a superclass also serves subclasses; the nearest class that has a converter
    // wins.
    for (Class from = value.getClass(); from != null; from = from.getSuperclass())
    {
      String key = pairKey(toClass.getName(), from.getName());
      Integer staticKey;
      TypeConvMapEntry entry;
      synchronized (sStaticConverters)
      {
        staticKey = (Integer)sStaticConverters.get(key);
      }
      synchronized (sCustomConverters)
      {
        entry = (TypeConvMapEntry)sCustomConverters.get(key);
      }
      // At one class level a static converter is used before a custom one registered for the same
      // pair.
      if (staticKey != null)
      {
        // convertValue hands back its result by replacing holder[0].
        Object[] holder = new Object[] { value };
        if (!entries.convertValue(toClass, from, holder, staticKey.intValue()))
        {
          // Message 25041 names the target, the source class and the static code that failed.
          throw new JboException(CSMessageBundle.class, "25041",
                                 new Object[] { toClass.getName(), from.getName(), staticKey });
        }
        return holder[0];
      }
      if (entry != null)
      {
        return entry.convert(toClass, from, value);
      }
    }

    // Reached only when no converter matched: a domain is converted through its data, so a Number
    // becomes its BigDecimal, which is then converted like any value and reaches convertNumber
    // when nothing else matches.
    if (value instanceof DomainInterface)
    {
      Object data = ((DomainInterface)value).getData();
      // Keeps a domain whose getData returns itself from recursing without end; a NullValue's null
      // data converts to null.
      if (data != value)
      {
        return getInstance(toClass, data, false);
      }
    }

    // Builds the target from the value: getInstance(Number.class, "12.50") finds the public
    // Number(Object) and calls new Number("12.50").
    Constructor ctor = findConstructor(toClass, value.getClass());
    if (ctor != null)
    {
      return construct(ctor, toClass, value);
    }

    try
    {
      if (value instanceof java.lang.Number)
      {
        // convertNumber returns null for targets that are not number classes, letting the value
        // fall through to the later steps.
        Object number = convertNumber(toClass, (java.lang.Number)value);
        if (number != null)
        {
          return number;
        }
      }
      if (value instanceof String)
      {
        Method valueOf = toClass.getMethod("valueOf", new Class[] { String.class });
        // Requires a static valueOf whose result fits toClass, as with Boolean from "true".
        if (Modifier.isStatic(valueOf.getModifiers()) && toClass.isAssignableFrom(valueOf.getReturnType()))
        {
          return valueOf.invoke(null, new Object[] { value });
        }
      }
    }
    catch (NoSuchMethodException e)
    {
    }
    catch (InvocationTargetException e)
    {
      // The exception thrown inside the constructor or valueOf is unwrapped so the real cause is
      // kept; a missing valueOf was ignored above and falls through.
      throw creationFailure(toClass, value, e.getTargetException());
    }
    catch (Exception e)
    {
      // Covers anything else, such as NumberFormatException from convertNumber on a Double NaN,
      // whose text "NaN" is not a BigDecimal.
      throw creationFailure(toClass, value, e);
    }

    if (toClass == String.class)
    {
      // Any value can become a String as a last resort.
      return value.toString();
    }
    // No step fitted, so there is no cause to attach.
    throw new DataCreationException(toClass.getName(), value, null);
  }

  /**
   * True when both values are null (a NullValue counts as null), or equal once b is converted to
   * a's class.
   */
  public static boolean checkEquals(Object a, Object b)
  {
    // NullValue and null are treated alike.
    if (a instanceof NullValue)
    {
      a = null;
    }
    if (b instanceof NullValue)
    {
      b = null;
    }
    if (a == null || b == null)
    {
      return a == b;
    }
    // equals is tried first, so values of the same class never go through conversion.
    if (a.equals(b))
    {
      return true;
    }
    if (a.getClass() != b.getClass())
    {
      try
      {
        // Only b is converted, into a's class: checkEquals(Integer 5, "5") builds an Integer from
        // "5" through Integer(String) and returns true. A conversion that fails counts as not
        // equal.
        return a.equals(getInstance(a.getClass(), b));
      }
      catch (JboException e)
      {
      }
    }
    return false;
  }

  /**
   * The public one-argument constructor of toClass whose parameter is the most specific type that
   * fromClass values are assignable to, or null.
   */
  private static Constructor findConstructor(Class toClass, Class fromClass)
  {
    Constructor best = null;
    Constructor[] ctors = toClass.getConstructors();
    for (int i = 0; i < ctors.length; i++)
    {
      Class[] params = ctors[i].getParameterTypes();
      // For fromClass String and constructors taking Object and String, both match and String is
      // kept because Object is assignable from it, in either order getConstructors gives; between
      // unrelated matching types the one found first stays.
      if (params.length == 1 && params[0].isAssignableFrom(fromClass)
          && (best == null || best.getParameterTypes()[0].isAssignableFrom(params[0])))
      {
        best = ctors[i];
      }
    }
    return best;
  }

  private static Object construct(Constructor ctor, Class toClass, Object value)
  {
    try
    {
      // Only public constructors reach here, as getConstructors lists only those.
      return ctor.newInstance(new Object[] { value });
    }
    catch (InvocationTargetException e)
    {
      throw creationFailure(toClass, value, e.getTargetException());
    }
    catch (Exception e)
    {
      throw creationFailure(toClass, value, e);
    }
  }

  private static JboException creationFailure(Class toClass, Object value, Throwable cause)
  {
    if (cause instanceof JboException)
    {
      // An existing JboException passes through unchanged, keeping its own message.
      return (JboException)cause;
    }
    // A Throwable that is not an Exception, such as an Error, is wrapped so it can be a detail.
    return new DataCreationException(toClass.getName(), value,
                                     (cause instanceof Exception) ? (Exception)cause : new Exception(cause));
  }

  /**
   * The value of n as toClass when toClass is one of the java.lang and java.math number classes,
   * else null. Fractions are dropped for the integer classes.
   */
  private static Object convertNumber(Class toClass, java.lang.Number n)
  {
    // Other number types go through their text, so a Double 2.5 becomes BigDecimal 2.5.
    BigDecimal bd = (n instanceof BigDecimal) ? (BigDecimal)n : new BigDecimal(n.toString());
    if (toClass == BigDecimal.class)
    {
      return bd;
    }
    if (toClass == Integer.class)
    {
      // intValue drops the fraction and keeps the low 32 bits: 2.9 gives 2, and 3000000000 gives
      // -1294967296.
      return new Integer(bd.intValue());
    }
    if (toClass == Long.class)
    {
      return new Long(bd.longValue());
    }
    if (toClass == Short.class)
    {
      return new Short(bd.shortValue());
    }
    if (toClass == Byte.class)
    {
      return new Byte(bd.byteValue());
    }
    if (toClass == Double.class)
    {
      return new Double(bd.doubleValue());
    }
    if (toClass == Float.class)
    {
      return new Float(bd.floatValue());
    }
    if (toClass == BigInteger.class)
    {
      return bd.toBigInteger();
    }
    return null;
  }

  private static Class wrapperClass(Class primitive)
  {
    if (primitive == Integer.TYPE) return Integer.class;
    if (primitive == Long.TYPE) return Long.class;
    if (primitive == Boolean.TYPE) return Boolean.class;
    if (primitive == Double.TYPE) return Double.class;
    if (primitive == Float.TYPE) return Float.class;
    if (primitive == Short.TYPE) return Short.class;
    if (primitive == Byte.TYPE) return Byte.class;
    if (primitive == Character.TYPE) return Character.class;
    // void, the only other primitive, comes back unchanged.
    return primitive;
  }
}
