/*
 * Declares access to a port's or operation's policies as DOM elements looked up by a name string.
 * EXTENSION_TYPE is one QName shared by every implementation, because interface fields are static
 * and final.
 */
package oracle.adf.model.connection.webservice.api;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * The policies of a web-service port or operation, each one an XML element kept under its name
 * ("security", "reliability").
 */
public interface WebServicePolicies
{
  /**
   * The type a port or operation keeps its policies under as an extension, and the name of the
   * element they are written to.
   */
  QName EXTENSION_TYPE = new QName("urn:webservice-connection:policies", "policies");

  boolean hasPolicy(String namespace);

  Element getPolicy(String namespace);

  /**
   * A null policy removes the one kept under the name.
   */
  void setPolicy(String namespace, Element policy);
}
