// Stand-in for the web-service model's SoapPort extension (the outside web-services model
// library): the SOAP address of a port.
package oracle.webservices.model.soap;

import javax.xml.namespace.QName;

import com.ibm.wsdl.extensions.soap.SOAPConstants;

public interface SoapPort
{
  /**
   * The type a port keeps its SOAP extension under: the soap:address element's name.
   */
  QName EXTENSION_TYPE = SOAPConstants.Q_ELEM_SOAP_ADDRESS;

  String getAddressUrl();

  void setAddressUrl(String url);
}
