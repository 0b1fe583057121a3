/*
 * Stores the bundle class, message id and parameters at construction and builds the text only when
 * a message is asked for, so one exception can be rendered in several locales. Details and peer
 * exceptions live in separate lists created on first use. Subclasses pass their own ids through
 * the three- or four-argument constructors.
 */
package oracle.jbo;

import com.sun.java.util.collections.ArrayList;

import java.io.Serializable;
import java.util.Locale;

import oracle.jbo.common.StringManager;

/**
 * The unchecked exception of the framework. An exception raised with a message id keeps the
 * message bundle class, the id and its parameters, and reads its text from the bundle in the
 * locale asked for (the default locale for getMessage). It may carry details (the exceptions or
 * objects that caused it) and peer exceptions (a bundle of exceptions raised together).
 */
public class JboException extends RuntimeException
{
  /**
   * Fixed so that serialized exceptions stay readable when the class changes compatibly.
   */
  static final long serialVersionUID = 8372914662381208417L;

  private static final String PRODUCT_CODE = "JBO";

  /** The message id of a wrapped exception: the parameters are its class name and message. */
  static final String WRAPPED_EXCEPTION = "29000";

  private Class mBundleClass;
  private String mErrorCode;
  private Object[] mErrorParams;
  private ArrayList mDetails;
  private ArrayList mExceptions;

  public JboException(String message)
  {
    super(message);
  }

  public JboException(Throwable t)
  {
    // The wrapped throwable must not be null, since its class is read. It supplies the parameters
    // and is kept as a detail.
    this(CSMessageBundle.class, WRAPPED_EXCEPTION,
         new Object[] { t.getClass().getName(), t.getLocalizedMessage() });
    addToDetails(t);
  }

  public JboException(Class bundleClass, String errorCode, Object[] params)
  {
    // Throwable's own message is the id, which getLocalizedMessage falls back to when the bundle
    // is null: new JboException(null, "X", p).getMessage() returns "X".
    super(errorCode);
    mBundleClass = bundleClass;
    mErrorCode = errorCode;
    mErrorParams = params;
  }

  public JboException(Class bundleClass, String errorCode, Object[] params, Exception[] exceptions)
  {
    this(bundleClass, errorCode, params);
    setExceptions(exceptions);
  }

  public String getErrorCode()
  {
    return mErrorCode;
  }

  public Object[] getErrorParameters()
  {
    return mErrorParams;
  }

  /**
   * The product code that prefixes the message id in the message text.
   */
  public String getProductCode()
  {
    return PRODUCT_CODE;
  }

  public void addToDetails(Throwable detail)
  {
    if (mDetails == null)
    {
      mDetails = new ArrayList(2);
    }
    // Null and repeated details are accepted as given.
    mDetails.add(detail);
  }

  public Throwable[] getDetails()
  {
    // Always a new array, and empty rather than null when no detail was added.
    return mDetails == null ? new Throwable[0]
                            : (Throwable[])mDetails.toArray(new Throwable[mDetails.size()]);
  }

  public boolean hasPeerExceptions()
  {
    // False both before any peer is added and after setExceptions(null) clears them.
    return mExceptions != null && mExceptions.size() > 0;
  }

  public Exception[] getExceptions()
  {
    return mExceptions == null ? new Exception[0]
                               : (Exception[])mExceptions.toArray(new Exception[mExceptions.size()]);
  }

  public void setExceptions(Throwable[] exceptions)
  {
    // Replaces any earlier peers; a null array leaves none.
    mExceptions = null;
    if (exceptions != null)
    {
      for (int i = 0; i < exceptions.length; i++)
      {
        addToExceptions(exceptions[i]);
      }
    }
  }

  public void addToExceptions(Throwable exception)
  {
    if (mExceptions == null)
    {
      mExceptions = new ArrayList(4);
    }
    mExceptions.add(exception);
  }

  public String getMessage()
  {
    return getLocalizedMessage(null);
  }

  public String getLocalizedMessage()
  {
    return getLocalizedMessage(null);
  }

  /**
   * The message in the given locale (null for the default locale): the product code and message
   * id followed by the bundle's text with the parameters filled in. An exception raised with a
   * plain message returns that message.
   */
  public String getLocalizedMessage(Locale locale)
  {
    // The String constructor sets neither field, so its plain message is returned.
    if (mErrorCode == null || mBundleClass == null)
    {
      return super.getMessage();
    }
    String text = StringManager.getLocalizedString(mBundleClass.getName(), mErrorCode, null, locale,
                                                   localizeParams(mErrorParams, locale));
    // For id 25201 this reads JBO-25201: followed by the bundle text.
    return getProductCode() + "-" + mErrorCode + ": " + text;
  }

  /**
   * Object type codes among the parameters are replaced by the object type's name in the locale.
   */
  static Object[] localizeParams(Object[] params, Locale locale)
  {
    if (params == null)
    {
      return null;
    }
    // The stored array is cloned so its ObjectType entries stay in place for later calls in other
    // locales.
    Object[] ret = params.clone();
    for (int i = 0; i < ret.length; i++)
    {
      if (ret[i] instanceof ObjectType)
      {
        ret[i] = ((ObjectType)ret[i]).getName(locale);
      }
    }
    return ret;
  }

  /**
   * An object type code (see oracle.jbo.common.MetaObjectBase) given as a message parameter. Its
   * name is the CSMessageBundle entry whose id is "01" followed by the three-digit code.
   */
  static final class ObjectType implements Serializable
  {
    static final long serialVersionUID = -2470181520532470937L;

    private final int mCode;

    ObjectType(int code)
    {
      mCode = code;
    }

    String getName(Locale locale)
    {
      // Code 221 becomes 1221, padded to 01221; codes from 9000 up already have five digits and
      // get no padding.
      String id = String.valueOf(1000 + mCode);
      while (id.length() < 5)
      {
        id = "0" + id;
      }
      return StringManager.getLocalizedString(CSMessageBundle.class.getName(), id, null, locale);
    }

    public String toString()
    {
      // getOperationString relies on this for the default-locale name.
      return getName(null);
    }
  }
}
