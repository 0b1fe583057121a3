package oracle.jbo.mom;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import oracle.jbo.common.JBOClass;
import oracle.jbo.domain.TypeFactory;
import oracle.jbo.mom.xml.DefElement;

/**
 * This is the definition class that specifies properties for the metaobject
 * management (MOM) framework.
 * The PropertyNameValueDef is a simple name-value pair class with an
 * associated type name used to convert the value.
 */
public class PropertyNameValueDef implements Serializable
{
  private void initFields()
  {
    // Marker text in NDValue that means the value is null; loadFromXMLFile compares against the
    // same literal.
    NULL_VALUE = "%null%";
  }

  public PropertyNameValueDef()
  {
    super();
    initFields();
  }

  protected PropertyNameValueDef(boolean doNotConvert)
  {
    super();
    initFields();
    // With doNotConvert set, loadFromXMLFile keeps NDValue as the raw string.
    mDoNotConvert = doNotConvert;
  }

  /**
   * Constructor.
   * @param name The name of the property.
   * @param type The type of the property (e.g. "String", "boolean", etc.).
   * @param val The initial property value.
   */
  public PropertyNameValueDef(String name, String type, Object val)
  {
    this(name,type,val,false);
  }

  protected PropertyNameValueDef(String name, String type, Object val, boolean doNotConvert)
  {
    super();
    initFields();
    setName(name);
    mValue = val;
    // Unlike setType, this stores the type name unmapped, so "int" stays "int" here.
    mType = type;
    mDoNotConvert = doNotConvert;
  }

  public PropertyNameValueDef(PropertyNameValueDef source)
  {
    super();
    initFields();
    // A null source leaves an empty property; copy(), by contrast, needs a non-null source.
    if (source != null)
    {
      this.mName = source.mName;
      this.mValue = source.mValue;
      this.mType = source.mType;
      this.mDoNotConvert = source.mDoNotConvert;
    }
  }

  public void copy(PropertyNameValueDef source)
  {
    this.mName = source.mName;
    this.mValue = source.mValue;
    this.mType = source.mType;
    this.mDoNotConvert = source.mDoNotConvert;
  }

  public Object clone()
  {
    // The new instance shares the same value object with this one.
    return new PropertyNameValueDef(this);
  }

  /**
   * Get the name of this property.
   * @return The property name.
   */
  public String getName()
  {
    return mName;
  }

  /**
   * Get the value of this property.
   * @return The property value.
   */
  public Object getValue()
  {
    return mValue;
  }

  /**
   * Gets the name of the type of the value
   * @return the type name
   */
  public String getTypeName()
  {
    return mType;
  }

  /**
   * Gets the type of the value
   * @return the class type
   */
  public Class getType()
  {
    // Note: we postpone the conversion until the type is acquired.
    if (mType == null)
      return null;

    // Null when no type is set or the class cannot be loaded.
    try
    {
      return JBOClass.forName(mType);
    }
    catch (ClassNotFoundException nfe)
    {
      return null;
    }
  }

  /**
   * Gets the value and the type by converting the value using the type
   * @return the converted value
   * @see  TypeFactory
   */
  public Object getTypedValue()
  {
    if (mValue != null)
    {
      Class valueType = getType();
      // A value already of the declared class is returned unchanged, including an existing Vector.
      if (mValue.getClass() != valueType)
      {
        Object val = mValue;
        if (!"java.util.Vector".equals(mType))
        {
          try
          {
            // Conversion failures are ignored, and the unconverted value is returned.
            val = TypeFactory.getInstance(valueType, val);
          }
          catch (Exception e)
          {}
        }
        else
        {
          // For Vector, the stored value must be a String; it is split on commas.
          return this.convertToVector((String)mValue,",");
        }
        return val;
      }
    }
    return mValue;
  }

  /**
   * Sets the name of the property.
   * @param name The new name.
   */
  public void setName(String name)
  {
    mName = name;
  }

  /**
   * Sets the type of the property.
   * @param type The new type.
   */
  public void setType(String type)
  {
    // Primitive names become wrapper class names: "int" is stored as "java.lang.Integer" and
    // "char" as "java.lang.String". Other names pass through unchanged.
    mType = toClassType(type);
  }

  /**
   * Sets the value of the property.
   * @param value The new value.
   */
  public void setValue(Object value)
  {
    mValue = value;
  }

  /**
   * Store the property value in the bean indicated if the property name
   * exists.
   * @param beanInfo A BeanInfo object if you have it, or null if you want
   * to let this method introspect it.
   * @param bean The object (bean) to store the property in.
   * @throws InvocationTargetException
   * @throws IntrospectionException
   * @throws IllegalAccessException
   */
  public void setBeanProperty(BeanInfo beanInfo, Object bean)
       throws     InvocationTargetException,
                  IntrospectionException,
                  IllegalAccessException
  {
    // The bean's class is introspected only when no BeanInfo is passed.
    BeanInfo targetBI = (beanInfo != null) ? beanInfo :
                                                Introspector.getBeanInfo(bean.getClass(), null);
    if (targetBI != null)
    {
      PropertyDescriptor[] pds = targetBI.getPropertyDescriptors();
      PropertyDescriptor pd = null;
      for (int i=0; i < pds.length; i++)
      {
        // Names must match exactly; with no match, the bean is left unchanged.
        if (pds[i].getName().equals(mName))
        {
          pd = pds[i];
          break;
        }
      }

      if (pd != null && pd.getWriteMethod() != null)
      {
        Method writer = pd.getWriteMethod();
        // The value goes through getTypedValue, so a stored string is converted to the declared
        // type first.
        writer.invoke(bean, new Object[] {getTypedValue()});
      }
    }
  }

  private String toClassType( String type )
  {
    String[][] toConvert = {
                      {"int","java.lang.Integer"},
                      {"boolean","java.lang.Boolean"},
                      {"long","java.lang.Long"},
                      {"float","java.lang.Float"},
                      {"byte","java.lang.Byte"},
                      {"char","java.lang.String"},
                      {"double","java.lang.Double"},
                      {"short","java.lang.Short"}
                    };
    for(int i=0; i < toConvert.length; i++)
    {
      if ( toConvert[i][0].equals(type) )
      {
        return toConvert[i][1];
      }
    }
    return type;
  }

  /**
   * Fields are read in the order writeObject writes them: name, type, value. The type goes through
   * setType, so primitive names are mapped. Constructors do not run here, so mDoNotConvert is
   * false and NULL_VALUE is null afterwards.
   */
  private void readObject( ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    if ( in instanceof ObjectInputStream)
    {
      ObjectInputStream oin = in;
      setName(((String)oin.readObject()));
      setType((String)oin.readObject());
      setValue(oin.readObject());
    }
  }

  private void writeObject( ObjectOutputStream out) throws IOException
  {
    if ( out instanceof ObjectOutputStream)
    {
      ObjectOutputStream oout = out;
      oout.writeObject(getName());
      oout.writeObject(getTypeName());
      oout.writeObject(getValue());
    }
  }

  /**
   * Always returns null.
   */
  public String getFullName()
  {
    return null;
  }

  public String getXMLElementTag()
  {
    return Tags.NAMED_DATA;
  }

  public String[] getColumnList()
  {
    return null;
  }

  public void loadFromXMLFile(DefElement definitionFile)
  {
    mName = definitionFile.readString("NDName");
    mType = definitionFile.readString("NDType");
    String valStr = definitionFile.readString("NDValue");

    // With mDoNotConvert set, even the "%null%" marker is kept as text.
    if (mDoNotConvert)
    {
      mValue = valStr;
    }
    else if (valStr != null && !"%null%".equals(valStr))
    {
      // NDType must be present whenever NDValue holds a value, since mType is dereferenced here.
      if (!mType.equals("java.util.Vector"))
      {
        try
        {
          mValue = TypeFactory.getInstance(mType,valStr);
        }
        catch (Exception e)
        {
          // A value that cannot be converted is kept as its string.
          mValue = valStr;
        }
      }
      else
        mValue = convertToVector(valStr, ",");
    }
  }

  /**
   * Example: [1, 2, 3] with "," gives "1,2,3", and a null vector gives "". Elements must not be
   * null.
   */
  public static  String convertToText( Vector vec, String delim )
  {
    String ret = new String();
    if ( vec != null )
    {
      int size = vec.size();
      for ( int i = 0; i < size; i++ )
      {
        ret += vec.elementAt(i).toString();
        if ( i < size - 1 )
          ret += delim;
      }
    }
    return ret;
  }

  /**
   * Example: "a,,b" gives ["a", "", "b"] and "a," gives ["a", ""], while "" gives an empty vector,
   * so a vector holding one empty string does not survive convertToText and back. text must be
   * non-null and delim non-empty, or indexOf keeps returning 0 and the loop never ends.
   */
  public static  Vector convertToVector( String text, String delim )
  {
    int index = 0;
    Vector ret = new Vector();
    if ( text.length() == 0 )
      return ret;

    index = text.indexOf(delim);
    int delim_length = delim.length();
    String tempText = text;
    while ( index > -1 )
    {
      ret.addElement(tempText.substring(0,index));
      tempText = tempText.substring(index+delim_length);
      index = tempText.indexOf(delim);
    }
    ret.addElement(tempText);

    return ret;
  }

  private String mName;
  private String mType;
  private Object mValue;
  public String NULL_VALUE;
  private boolean mDoNotConvert;
}
