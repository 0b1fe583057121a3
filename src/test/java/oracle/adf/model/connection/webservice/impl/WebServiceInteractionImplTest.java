/*
 * Tests WebServiceInteractionImpl on the StockService of the StockQuote WSDL, which is loaded once
 * for the class. One test reads and replaces a port's SOAP address, and also sets one on a port
 * that has none. The other attaches policy extensions to a port and to its first operation, then
 * checks the runtime configuration element built from them. That element holds the port policies
 * under runtime, plus one operation element per operation with its input and output names and its
 * own runtime policies.
 */
package oracle.adf.model.connection.webservice.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

import oracle.adf.model.connection.webservice.api.WebServicePolicies;
import oracle.adf.model.connection.webservice.util.WsdlUtil;
import oracle.adf.model.connection.webservice.util.XmlUtil;
import oracle.webservices.model.Operation;
import oracle.webservices.model.Port;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

public class WebServiceInteractionImplTest
{
  /**
   * Set once by loadService before any test runs; each test wraps the ports it needs in a new
   * Port.
   */
  private static Service sService;

  @BeforeClass
  public static void loadService() throws Exception
  {
    // The WSDL is read from the test class path by WsdlUtil, the same loader the other web service
    // tests use.
    Definition def = WsdlUtil.loadWsdl(WebServiceInteractionImplTest.class.getResource(
      "/oracle/adf/model/connection/webservice/StockQuote.wsdl"));
    sService = def.getService(new QName("urn:example:stock", "StockService"));
  }

  /**
   * Parses an XML snippet and returns its root element, for use as a policy body.
   */
  private static Element element(String xml) throws Exception
  {
    return XmlUtil.parse(xml).getDocumentElement();
  }

  @Test
  public void readsAndSetsSoapAddress()
  {
    // The SOAP port starts with the address in the WSDL; setUrl replaces it, and getUrl reads the
    // new value back.
    WebServiceInteractionImpl soap = new WebServiceInteractionImpl(null, new Port(sService.getPort("StockSoapPort")));
    assertEquals("http://localhost:8080/stock", soap.getUrl());
    soap.setUrl("http://localhost:9090/stock");
    assertEquals("http://localhost:9090/stock", soap.getUrl());

    // A port without a SOAP address gets one.
    WebServiceInteractionImpl http = new WebServiceInteractionImpl(null, new Port(sService.getPort("StockHttpPort")));
    http.setUrl("http://localhost:9090/http");
    assertEquals("http://localhost:9090/http", http.getUrl());
  }

  @Test
  public void buildsRuntimeConfigWithPortAndOperationPolicies() throws Exception
  {
    Port port = new Port(sService.getPort("StockSoapPort"));
    // The policy is attached under the policy extension type, which is where createRuntimeConfig
    // looks for it.
    WebServicePolicies portPolicy = new WebServicePortPolicyImpl();
    portPolicy.setPolicy("security", element("<security mode='port'/>"));
    port.addExtension(WebServicePolicies.EXTENSION_TYPE, portPolicy);
    // Operations come in the WSDL's order, getPrice first and ping after it, as the sibling check
    // at the end relies on.
    Operation getPrice = port.getOperations()[0];
    WebServicePolicies operationPolicy = new WebServiceOperationPolicyImpl();
    operationPolicy.setPolicy("reliability", element("<reliability mode='operation'/>"));
    getPrice.addExtension(WebServicePolicies.EXTENSION_TYPE, operationPolicy);

    // Collects the port's and the operations' policy extensions into one element, with a runtime
    // child for the port and an operations child for the operations.
    Element config = new WebServiceInteractionImpl(null, port).createRuntimeConfig();

    Element runtime = XmlUtil.firstChildWithName(config, "runtime");
    assertEquals("port", XmlUtil.firstChildWithName(runtime, "security").getAttribute("mode"));
    // Only an operation has reliability, so the port gets an empty one.
    Element reliability = XmlUtil.firstChildWithName(runtime, "reliability");
    // An empty element has neither attributes nor child nodes, so both are checked at once.
    assertFalse(reliability.hasAttributes() || reliability.hasChildNodes());

    Element operations = XmlUtil.firstChildWithName(config, "operations");
    // The operation is found by its name attribute, so this check does not depend on its position.
    Element first = XmlUtil.firstChildWithNameAndAttr(operations, "operation", "name", "getPrice");
    assertEquals("getPriceIn", first.getAttribute("input"));
    assertEquals("getPriceOut", first.getAttribute("output"));
    Element firstRuntime = XmlUtil.firstChildWithName(first, "runtime");
    assertEquals("operation", XmlUtil.firstChildWithName(firstRuntime, "reliability").getAttribute("mode"));
    // The operation runtime holds only the operation's own policy; the port's security policy is
    // not copied down into it.
    assertNull(XmlUtil.firstChildWithName(firstRuntime, "security"));
    // The next operation element after getPrice must be ping.
    Element ping = XmlUtil.nextSiblingWithName(first, "operation");
    assertEquals("ping", ping.getAttribute("name"));
    // An operation without an input name gets no input attribute at all, not an empty one.
    assertFalse(ping.hasAttribute("input"));
    // ping has no policy, yet it still gets a runtime element, one with no child element.
    assertNull(XmlUtil.firstChild(XmlUtil.firstChildWithName(ping, "runtime")));
  }
}
