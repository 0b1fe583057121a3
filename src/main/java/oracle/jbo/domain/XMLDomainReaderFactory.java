/*
 * Reverses XMLDomainWriter.getSerializedDomainXML, restoring a domain's passivated state from its
 * element.
 */
package oracle.jbo.domain;

import org.w3c.dom.Element;

/**
 * Builds a domain from the XML element that XMLDomainWriter.getSerializedDomainXML wrote.
 */
public interface XMLDomainReaderFactory extends XMLValueFactory
{
  Object createDomainFromSerializedXML(Element element);
}
