// Stand-in for the web-service model's extension Serializer (the outside web-services model
// library): creates, reads and writes the extensions of the types it serves.
package oracle.webservices.model;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface Serializer
{
  QName[] getExtensionTypes();

  Object create(Factory factory, Component component, QName extType, QName type);

  Object unmarshal(Factory factory, Component component, Element element)
    throws SerializationException;

  Element marshal(Factory factory, Component component, QName type, Object extension,
                  Document ownerDoc)
    throws SerializationException;
}
