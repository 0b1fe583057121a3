/*
 * Tests the WSDL helpers on the StockQuote WSDL. loadWsdl keeps the SOAP port's monitor extension
 * reachable. MddsUtil finds a port of a Service by binding, by the protocol of its SOAP address,
 * or by both, and gives null when no port fits. The second test registers
 * IgnoredExtensibilityElement for monitor on a plain javax.wsdl reader and checks that the element
 * is read but not written.
 */
package oracle.adf.model.connection.webservice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.URL;

import javax.wsdl.Definition;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import oracle.webservices.model.Port;
import oracle.webservices.model.Service;
import oracle.webservices.model.soap.SoapPort;

import org.junit.Test;

public class WsdlUtilTest
{
  private static final String NS = "urn:example:stock";
  private static final QName SERVICE = new QName(NS, "StockService");
  /**
   * The extension element that the WSDL's SOAP port carries, used to test how an unknown extension
   * is read and ignored.
   */
  private static final QName MONITOR = new QName("urn:example:unknown", "monitor");
  private static final URL WSDL =
    WsdlUtilTest.class.getResource("/oracle/adf/model/connection/webservice/StockQuote.wsdl");

  /**
   * Only for ports with a SOAP extension; on any other port getExtension gives null and the call
   * throws.
   */
  private static String address(Port port)
  {
    return ((SoapPort)port.getExtension(SoapPort.EXTENSION_TYPE)).getAddressUrl();
  }

  @Test
  public void loadsWsdlAndFindsPorts() throws Exception
  {
    Definition def = WsdlUtil.loadWsdl(WSDL);
    // The unknown monitor element stays reachable through getExtension after loadWsdl.
    assertNotNull(WsdlUtil.getExtension(def.getService(SERVICE).getPort("StockSoapPort"), MONITOR));

    Service service = new Service(def.getService(SERVICE));
    QName soapBinding = new QName(NS, "StockSoapBinding");
    QName httpBinding = new QName(NS, "StockHttpBinding");
    assertEquals(httpBinding, MddsUtil.findPortForBinding(service, httpBinding).getBindingName());
    assertEquals("https://localhost:8443/stock", address(MddsUtil.findPortForProtocol(service, "https")));
    // The protocol is matched regardless of case: HTTP finds the http address.
    assertEquals("http://localhost:8080/stock",
                 address(MddsUtil.findPortForBindingAndProtocol(service, soapBinding, "HTTP")));
    // The HTTP port has no SOAP address, so no protocol matches it.
    assertNull(MddsUtil.findPortForBindingAndProtocol(service, httpBinding, "http"));
    assertNull(MddsUtil.findPortForBinding(service, new QName(NS, "NoSuchBinding")));
  }

  @Test
  public void ignoredElementIsReadAndNotWritten() throws Exception
  {
    WSDLFactory factory = WSDLFactory.newInstance();
    ExtensionRegistry registry = factory.newPopulatedExtensionRegistry();
    // Registers the ignoring serializer for monitor on javax.wsdl.Port, so the reader builds an
    // IgnoredExtensibilityElement for it and the writer leaves it out.
    IgnoredExtensibilityElement.registerSerializersAndTypes(registry, javax.wsdl.Port.class, MONITOR);
    WSDLReader reader = factory.newWSDLReader();
    // Turns off the reader's progress output.
    reader.setFeature("javax.wsdl.verbose", false);
    reader.setExtensionRegistry(registry);
    // Read through this reader rather than loadWsdl, so only the registration above decides how
    // monitor is handled.
    Definition def = reader.readWSDL(WSDL.toExternalForm());

    assertTrue(WsdlUtil.getExtension(def.getService(SERVICE).getPort("StockSoapPort"), MONITOR)
               instanceof IgnoredExtensibilityElement);
    StringWriter out = new StringWriter();
    factory.newWSDLWriter().writeWSDL(def, out);
    assertTrue(out.toString().contains("StockSoapPort"));
    // The port itself is still written; only its monitor element is dropped.
    assertFalse(out.toString().contains("monitor"));
  }
}
