// Stand-in for the web-service model's Port (the outside web-services model library): holds the
// binding name, the operations and the extensions of a port, taken from a port read by WSDL4J.
package oracle.webservices.model;

import java.util.Iterator;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.xml.namespace.QName;

import oracle.j2ee.ws.model.soap.SoapPortImpl;
import oracle.webservices.model.soap.SoapPort;

public class Port extends Component
{
  private QName mBindingName;

  private Operation[] mOperations;

  /**
   * Takes the port's binding name and the binding's operations; a soap:address becomes a SoapPort
   * extension holding its location.
   */
  public Port(javax.wsdl.Port port)
  {
    Binding binding = port.getBinding();
    List bindingOperations = (binding != null) ? binding.getBindingOperations() : null;
    mBindingName = (binding != null) ? binding.getQName() : null;
    mOperations = new Operation[(bindingOperations != null) ? bindingOperations.size() : 0];
    for (int i = 0; i < mOperations.length; i++)
    {
      mOperations[i] = new Operation((BindingOperation)bindingOperations.get(i));
    }
    Iterator itr = port.getExtensibilityElements().iterator();
    while (itr.hasNext())
    {
      Object ext = itr.next();
      if (ext instanceof SOAPAddress)
      {
        SoapPort soapPort = new SoapPortImpl();
        soapPort.setAddressUrl(((SOAPAddress)ext).getLocationURI());
        addExtension(SoapPort.EXTENSION_TYPE, soapPort);
      }
    }
  }

  public QName getBindingName()
  {
    return mBindingName;
  }

  public Operation[] getOperations()
  {
    return mOperations;
  }
}
