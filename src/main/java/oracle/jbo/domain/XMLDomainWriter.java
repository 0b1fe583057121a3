package oracle.jbo.domain;

import java.io.PrintWriter;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A domain that writes itself as XML.
 */
public interface XMLDomainWriter
{
  /**
   * The node for the domain's value in a document written with writeXML.
   */
  Node getXMLContentNode(Document doc);

  /**
   * The node for the domain's state in a passivation document.
   */
  Node getSerializedDomainXML(Document doc);

  /**
   * Prints the DTD declarations of the domain's elements that defnSet does not hold yet, adding
   * them to it.
   */
  String printXMLDefinition(Hashtable defnSet, PrintWriter out, boolean inline);
}
