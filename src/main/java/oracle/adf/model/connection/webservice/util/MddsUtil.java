/*
 * Picks a port from a web service model by binding name, by address protocol or by both, with a
 * null criterion matching anything.
 */
package oracle.adf.model.connection.webservice.util;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

import oracle.webservices.model.Port;
import oracle.webservices.model.Service;
import oracle.webservices.model.soap.SoapPort;

public class MddsUtil
{
  public MddsUtil() {}
  
  public static Port findPortForBinding(Service service, QName bindingName)
  {
    return findPortForBindingAndProtocol(service, bindingName, null);
  }
  






  public static Port findPortForProtocol(Service service, String protocol)
  {
    return findPortForBindingAndProtocol(service, null, protocol);
  }
  







  public static Port findPortForBindingAndProtocol(Service service, QName bindingName, String protocol)
  {
    Port ret = null;
    if (service != null) {
      Port[] ports = service.getPorts();
      // Ports are scanned in order and the loop stops at the first match; a null service gives
      // null.
      for (int i = 0; (ret == null) && (i < ports.length); i++) {
        if ((bindingName == null) || (bindingName.equals(ports[i].getBindingName())))
        {
          if (protocol == null) {
            ret = ports[i];
          }
          else {
            // Protocol matching needs a SOAP port extension, and ports without one or with a
            // malformed address are skipped. The scheme is compared case-insensitively, so "HTTPS"
            // matches an address that starts with https:.
            SoapPort soapPort = (SoapPort)ports[i].getExtension(SoapPort.EXTENSION_TYPE);
            if (soapPort != null) {
              try {
                URL url = new URL(soapPort.getAddressUrl());
                if (protocol.equalsIgnoreCase(url.getProtocol())) {
                  ret = ports[i];
                }
              }
              catch (MalformedURLException e) {}
            }
          }
        }
      }
    }
    return ret;
  }
}
