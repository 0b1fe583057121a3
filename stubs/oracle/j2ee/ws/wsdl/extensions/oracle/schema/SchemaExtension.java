// Stand-in for the web-service stack's schema extension of WSDL types (the outside web-services
// client stack): registers WSDL4J's XML Schema reader, writer and type for every schema namespace.
package oracle.j2ee.ws.wsdl.extensions.oracle.schema;

import java.util.Iterator;

import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.xml.namespace.QName;

import com.ibm.wsdl.extensions.schema.SchemaConstants;
import com.ibm.wsdl.extensions.schema.SchemaDeserializer;
import com.ibm.wsdl.extensions.schema.SchemaImpl;
import com.ibm.wsdl.extensions.schema.SchemaSerializer;

public class SchemaExtension
{
  public static void registerSerializersAndTypes(ExtensionRegistry registry)
  {
    SchemaSerializer serializer = new SchemaSerializer();
    SchemaDeserializer deserializer = new SchemaDeserializer();
    Iterator itr = SchemaConstants.XSD_QNAME_LIST.iterator();
    while (itr.hasNext())
    {
      QName name = (QName)itr.next();
      registry.registerSerializer(Types.class, name, serializer);
      registry.registerDeserializer(Types.class, name, deserializer);
      registry.mapExtensionTypes(Types.class, name, SchemaImpl.class);
    }
  }
}
