/*
 * Loads WSDL definitions with the schema extension registered, and finds extension elements by
 * type. Each loadWsdl variant builds a fresh factory, reader and populated extension registry per
 * call, adds the schema serializers, and attaches the registry to the reader. Only then does it
 * read the document from the URL's string form. The second variant also passes a connection
 * configuration to the reader when the reader can take one.
 */
package oracle.adf.model.connection.webservice.util;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ElementExtensible;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import oracle.j2ee.ws.wsdl.conn.ConnectionConfig;
import oracle.j2ee.ws.wsdl.extensions.oracle.schema.SchemaExtension;
import oracle.j2ee.ws.wsdl.xml.WSDLReaderImpl;

public class WsdlUtil
{
  public WsdlUtil() {}
  
  public static ExtensibilityElement getExtension(ElementExtensible element, QName type)
  {
    List extElements = element.getExtensibilityElements();
    ExtensibilityElement foundElement = null;
    Iterator i = extElements.iterator();
    // Returns the first extensibility element whose type equals the requested name, or null when
    // none matches.
    while (i.hasNext()) {
      ExtensibilityElement currElement = (ExtensibilityElement)i.next();
      if (currElement.getElementType().equals(type)) {
        foundElement = currElement;
        return foundElement;
      }
    }
    

    return null;
  }
  








  public static Definition loadWsdl(URL url)
    throws WSDLException
  {
    WSDLFactory wsdlFactory = WSDLFactory.newInstance();
    WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
    ExtensionRegistry ext = wsdlFactory.newPopulatedExtensionRegistry();
    SchemaExtension.registerSerializersAndTypes(ext);
    wsdlReader.setExtensionRegistry(ext);
    return wsdlReader.readWSDL(url.toExternalForm());
  }
  








  public static Definition loadWsdl(URL url, ConnectionConfig connectionConfig)
    throws WSDLException, GeneralSecurityException
  {
    WSDLFactory wsdlFactory = WSDLFactory.newInstance();
    WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
    // The configuration is applied only when it is given and the factory produced a
    // WSDLReaderImpl; otherwise the load behaves like loadWsdl(URL).
    if ((connectionConfig != null) && ((wsdlReader instanceof WSDLReaderImpl))) {
      ((WSDLReaderImpl)wsdlReader).setConnectionConfig(connectionConfig);
    }
    
    ExtensionRegistry ext = wsdlFactory.newPopulatedExtensionRegistry();
    SchemaExtension.registerSerializersAndTypes(ext);
    wsdlReader.setExtensionRegistry(ext);
    return wsdlReader.readWSDL(url.toExternalForm());
  }
}
