/*
 * Tests that WebServicePolicySerializer reads a policies element into a policy object and writes
 * it back to the same canonical XML, both for a port and for an operation. For a port, a key-store
 * path on the class path is resolved to a file path in the object that is read. It is still
 * written back as the path that was read, also when two ports read the same path.
 */
package oracle.adf.model.connection.webservice.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import oracle.adf.model.connection.webservice.api.WebServicePolicies;
import oracle.adf.model.connection.webservice.util.WsdlUtil;
import oracle.adf.model.connection.webservice.util.XmlUtil;
import oracle.webservices.model.Port;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

public class WebServicePolicySerializerTest
{
  /**
   * A path relative to the class path; the context class loader must find it, or getResource gives
   * null and the assertions throw.
   */
  private static final String KEY_STORE = "META-INF/test.keystore";

  private static Port sPort;

  @BeforeClass
  public static void loadPort() throws Exception
  {
    Definition def = WsdlUtil.loadWsdl(WebServicePolicySerializerTest.class.getResource(
      "/oracle/adf/model/connection/webservice/StockQuote.wsdl"));
    sPort = new Port(def.getService(new QName("urn:example:stock", "StockService")).getPort("StockSoapPort"));
  }

  /**
   * Builds a policies element in the policy extension namespace, with a security policy naming the
   * key store and a reliability policy; every call returns a new element.
   */
  private static Element policies(String keyStorePath) throws Exception
  {
    return XmlUtil.parse(
      "<policies xmlns='" + WebServicePolicies.EXTENSION_TYPE.getNamespaceURI() + "'>"
      + "<security><key-store path='" + keyStorePath + "' type='JKS'/></security>"
      + "<reliability><ack-interval>5</ack-interval></reliability></policies>").getDocumentElement();
  }

  @Test
  public void portPolicyRoundTripWithKeyStorePath() throws Exception
  {
    Element in = policies(KEY_STORE);
    // The canonical form is taken before unmarshal, so the expected text is the input as written,
    // whatever unmarshal does to the element.
    String expected = XmlUtil.canonicalizeXml(in);
    WebServicePolicySerializer serializer = new WebServicePolicySerializer();
    // The parent passed in picks the policy class: a Port gives WebServicePortPolicyImpl, and an
    // operation gives WebServiceOperationPolicyImpl in the last test.
    WebServicePolicies policy = (WebServicePolicies)serializer.unmarshal(null, sPort, in);

    assertTrue(policy instanceof WebServicePortPolicyImpl);
    Element keyStore = XmlUtil.firstChildWithName(policy.getPolicy("security"), "key-store");
    // In the object that was read, the relative path is replaced by the file part of the key
    // store's class-path URL.
    assertEquals(Thread.currentThread().getContextClassLoader().getResource(KEY_STORE).getFile(),
                 keyStore.getAttribute("path"));
    // Writes into a new XMLDocument; matching the expected text shows that the relative path is
    // written back, not the resolved one.
    Element out = serializer.marshal(null, sPort, WebServicePolicies.EXTENSION_TYPE, policy, new XMLDocument());
    assertEquals(expected, XmlUtil.canonicalizeXml(out));
  }

  /**
   * Two ports on the same class-path key store, both saved: each is written with the path it was
   * read with, and the port keeps the resolved path for its runtime use.
   */
  @Test
  public void twoPortPoliciesAreSavedWithTheirKeyStorePath() throws Exception
  {
    // Each port below is read from its own new element with the same text, so one expected form
    // serves both.
    String expected = XmlUtil.canonicalizeXml(policies(KEY_STORE));
    WebServicePolicySerializer serializer = new WebServicePolicySerializer();
    WebServicePolicies first = (WebServicePolicies)serializer.unmarshal(null, sPort, policies(KEY_STORE));
    // Reading the same path a second time must not disturb what the first policy keeps for
    // writing.
    WebServicePolicies second = (WebServicePolicies)serializer.unmarshal(null, sPort, policies(KEY_STORE));

    assertEquals(expected, XmlUtil.canonicalizeXml(serializer.marshal(null, sPort,
      WebServicePolicies.EXTENSION_TYPE, first, new XMLDocument())));
    assertEquals(expected, XmlUtil.canonicalizeXml(serializer.marshal(null, sPort,
      WebServicePolicies.EXTENSION_TYPE, second, new XMLDocument())));
    // Checked after both writes, so writing the original path back has not replaced the resolved
    // path in the first object.
    Element keyStore = XmlUtil.firstChildWithName(first.getPolicy("security"), "key-store");
    assertEquals(Thread.currentThread().getContextClassLoader().getResource(KEY_STORE).getFile(),
                 keyStore.getAttribute("path"));
  }

  @Test
  public void operationPolicyRoundTrip() throws Exception
  {
    Element in = policies(KEY_STORE);
    String expected = XmlUtil.canonicalizeXml(in);
    WebServicePolicySerializer serializer = new WebServicePolicySerializer();
    // Same policies element, but with the port's first operation as the parent.
    Object policy = serializer.unmarshal(null, sPort.getOperations()[0], in);

    assertTrue(policy instanceof WebServiceOperationPolicyImpl);
    // The operation policy must round trip with the same key-store text as the port policy.
    Element out = serializer.marshal(null, sPort.getOperations()[0], WebServicePolicies.EXTENSION_TYPE,
                                     policy, new XMLDocument());
    assertEquals(expected, XmlUtil.canonicalizeXml(out));
  }
}
