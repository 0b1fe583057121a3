/*
 * Hands creation, unmarshalling and marshalling of the policies extension to the port or operation
 * policy class, chosen by the component's runtime type. A component that is neither a Port nor an
 * Operation gets null from all three methods. The port and operation classes read and write the
 * same security and reliability child elements.
 */
package oracle.adf.model.connection.webservice.impl;

import javax.xml.namespace.QName;

import oracle.webservices.model.Component;
import oracle.webservices.model.Factory;
import oracle.webservices.model.Operation;
import oracle.webservices.model.Port;
import oracle.webservices.model.SerializationException;
import oracle.webservices.model.Serializer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of Serializer for web service policies extension.
 * 
 */

public class WebServicePolicySerializer implements Serializer {

    public WebServicePolicySerializer() {
    }

    /**
     * Registers a single extension type, the policies QName that both policy classes use for their
     * element.
     */
    public QName[] getExtensionTypes() {
        return new QName[] { WebServicePortPolicyImpl.EXTENSION_TYPE };
    }

    public Object create(Factory factory, Component component, 
                         QName extType, QName type) {
               
       // Ports are checked first, so a component that is both a Port and an Operation is treated
       // as a port.
       if (component instanceof Port) {
          return new WebServicePortPolicyImpl();
       }

       if (component instanceof Operation) {
          return new WebServiceOperationPolicyImpl();
       }

       return null; // We do not support non-standard components.
    }

    public Object unmarshal(Factory factory, Component component, Element element)
    throws SerializationException
    {
       // Port unmarshalling also rewrites key store paths in the security element, which operation
       // unmarshalling does not do.
       if (component instanceof Port) {
          return WebServicePortPolicyImpl.unmarshal(factory, component, element);
       }

       if (component instanceof Operation) {
        return
          WebServiceOperationPolicyImpl.unmarshal(factory, component, element);
       }

       return null; // We do not support non-standard components.
    }

    public Element marshal(Factory factory, Component component, 
                           QName type, Object extension,
                           Document ownerDoc)
    throws SerializationException
    {
       if (component instanceof Port) {
          return WebServicePortPolicyImpl.
              marshal(factory, component, type, extension, ownerDoc);
       }

       if (component instanceof Operation) {
          return WebServiceOperationPolicyImpl.
              marshal(factory, component, type, extension, ownerDoc);
       }

       // Returning null here means no element is written for this extension.
       return null;
    }
}
