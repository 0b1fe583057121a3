/*
 * Reverses XMLDomainWriter.getXMLContentNode, reading a domain value back from its content
 * element.
 */
package oracle.jbo.domain;

import org.w3c.dom.Element;

/**
 * Builds a domain from the XML element that XMLDomainWriter.getXMLContentNode wrote.
 */
public interface XMLDomainFactory extends XMLValueFactory
{
  DomainInterface createDomainFromXMLElement(Element element);
}
