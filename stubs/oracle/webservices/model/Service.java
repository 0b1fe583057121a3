// Stand-in for the web-service model's Service (the outside web-services model library): holds the
// ports of a service read by WSDL4J.
package oracle.webservices.model;

import java.util.Iterator;

public class Service
{
  private Port[] mPorts;

  /**
   * WSDL4J keeps a service's ports in a hash map, so their order is not the order of the document.
   */
  public Service(javax.wsdl.Service service)
  {
    mPorts = new Port[service.getPorts().size()];
    Iterator itr = service.getPorts().values().iterator();
    for (int i = 0; i < mPorts.length; i++)
    {
      mPorts[i] = new Port((javax.wsdl.Port)itr.next());
    }
  }

  public Port[] getPorts()
  {
    return mPorts;
  }
}
