/*
 * Lets a WSDL reader accept a chosen extension element without keeping its content.
 * registerSerializersAndTypes installs one instance as both deserializer and serializer for a
 * parent type and element name, and maps that pair to this class. On reading, unmarshall hands
 * back that same shared instance for every occurrence. On writing, marshall emits nothing, so the
 * element is dropped from the output.
 */
package oracle.adf.model.connection.webservice.util;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;

public class IgnoredExtensibilityElement
  implements ExtensionDeserializer, ExtensionSerializer, ExtensibilityElement
{
  /**
   * Element name given at registration; every occurrence read through one registered instance
   * reports this name.
   */
  javax.xml.namespace.QName type;
  
  public IgnoredExtensibilityElement() {}
  
  public void setElementType(javax.xml.namespace.QName paramQName)
  {
    this.type = paramQName;
  }
  
  public javax.xml.namespace.QName getElementType()
  {
    return this.type;
  }
  







  public void setRequired(Boolean paramBoolean) {}
  






  /**
   * Always FALSE; setRequired stores nothing, so this never changes.
   */
  public Boolean getRequired()
  {
    return Boolean.FALSE;
  }
  








  /**
   * Lazily filled cache of this class, loaded by name on the first registration.
   */
  private static Class ignoredExtensibilityElementClass;
  








  public void marshall(Class parentType, javax.xml.namespace.QName elementType, ExtensibilityElement extension, java.io.PrintWriter pw, Definition def, ExtensionRegistry extReg)
    throws WSDLException
  {}
  








  public ExtensibilityElement unmarshall(Class parentType, javax.xml.namespace.QName elementType, org.w3c.dom.Element el, Definition def, ExtensionRegistry extReg)
    throws WSDLException
  {
    return this;
  }
  








  public static void registerSerializersAndTypes(ExtensionRegistry extReg, Class parentType, javax.xml.namespace.QName name)
  {
    IgnoredExtensibilityElement serializer = new IgnoredExtensibilityElement();
    serializer.setElementType(name);
    extReg.mapExtensionTypes(parentType, name, ignoredExtensibilityElementClass == null ? (ignoredExtensibilityElementClass = loadClass("oracle.adf.model.connection.webservice.util.IgnoredExtensibilityElement")) : ignoredExtensibilityElementClass);
    

    extReg.registerDeserializer(parentType, name, serializer);
    extReg.registerSerializer(parentType, name, serializer);
  }
  


  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
