/*
 * Reads typed values from JNDI directory attributes and normalizes names. Each typed getter goes
 * through getAttrVal and then accepts only a few value types, returning null for a missing
 * attribute or for any other type. toJndiName turns a Name or a non-blank string into a JNDI Name.
 */
package oracle.adf.model.connection.webservice.util;

import java.io.File;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class JndiUtil
{
  public JndiUtil() {}
  
  public static Object getAttrVal(Attributes attributes, String attributeName)
    throws NamingException
  {
    Object ret = null;
    // A missing attribute gives null here, so every getter returns null for it.
    Attribute attr = attributes.get(attributeName);
    if (attr != null) {
      ret = attr.get();
    }
    return ret;
  }
  





  public static File getAttrFileVal(Attributes attributes, String attributeName)
    throws NamingException
  {
    File file = null;
    Object value = getAttrVal(attributes, attributeName);
    if ((value instanceof File)) {
      file = (File)value;
    } else if ((value instanceof String)) {
      file = new File((String)value);
    }
    
    return file;
  }
  





  public static String getAttrStrVal(Attributes attributes, String attributeName)
    throws NamingException
  {
    String ret = null;
    Object value = getAttrVal(attributes, attributeName);
    if ((value instanceof String)) {
      ret = (String)value;
    } else if ((value instanceof char[])) {
      // A char[] value is copied into a new String.
      ret = new String((char[])value);
    }
    return ret;
  }
  





  public static Integer getAttrIntVal(Attributes attributes, String attributeName)
    throws NamingException
  {
    Integer value = null;
    Object obj = getAttrVal(attributes, attributeName);
    if ((obj instanceof Integer)) {
      value = (Integer)obj;
    } else if ((obj instanceof String)) {
      // A string is parsed as a decimal integer, so "42" gives 42 and "4x" throws
      // NumberFormatException.
      value = new Integer((String)obj);
    }
    return value;
  }
  





  public static Name toJndiName(Object name)
    throws InvalidNameException
  {
    if (name == null) {
      throw new IllegalArgumentException("name=" + name);
    }
    Name jndiName;
    if ((name instanceof Name)) {
      jndiName = (Name)name;
    }
    else if ((name instanceof String)) {
      // Surrounding spaces are trimmed before parsing and a blank string is rejected, so " a/b "
      // becomes a composite name with the two components a and b.
      String str = ((String)name).trim();
      if (str.length() == 0) {
        throw new IllegalArgumentException("name=" + name);
      }
      jndiName = new CompositeName(str);
    }
    else if ((name instanceof Name)) {
      jndiName = (Name)name;
    }
    else {
      throw new IllegalArgumentException("name=" + name);
    }
    
    return jndiName;
  }
}
