/*
 * Gathers the debug messages for marshalling and unmarshalling port and operation policies. Each
 * method formats its arguments into a single FINE line on one class-wide logger. The failure
 * variants append the exception's toString, which gives its class name and message. The class
 * holds no state besides the logger and cannot be instantiated.
 */
package oracle.adf.model.connection.webservice.impl;

import javax.xml.namespace.QName;

import oracle.adf.share.logging.ADFLogger;
import oracle.webservices.model.Component;
import oracle.webservices.model.Factory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Debug messages of the web-service policies, written to the connection's logger at level FINE.
 */
final class WebServiceConnectionMessages
{
  /**
   * Static and final, so every method writes to the same logger, created once when the class
   * loads.
   */
  private static final ADFLogger sLogger = ADFLogger.createADFLogger("oracle.adf.connection.webservice");

  private WebServiceConnectionMessages()
  {
  }

  static void debugUnmarshalPortPolicy(Factory factory, Component component, Element element)
  {
    // The string is concatenated before fine is called, whatever level the logger is set to, and
    // the component appears through its toString.
    sLogger.fine("unmarshalling port policies of " + component + " from <" + name(element) + ">");
  }

  static void debugUnmarshalPortPolicyFailure(Element element, RuntimeException ex)
  {
    sLogger.fine("unmarshalling port policies from <" + name(element) + "> failed: " + ex);
  }

  static void debugMarshalPortPolicy(Factory factory, Component component, QName type,
                                     Object extension, Document ownerDoc)
  {
    sLogger.fine("marshalling port policies " + extension + " of " + component + " as " + type);
  }

  static void debugMarshalPortPolicyFailure(Factory factory, Component component, QName type,
                                            Object extension, Document ownerDoc, RuntimeException ex)
  {
    sLogger.fine("marshalling port policies " + extension + " of " + component + " as " + type
                 + " failed: " + ex);
  }

  static void debugUnmarshalOperationPolicy(Factory factory, Component component, Element element)
  {
    sLogger.fine("unmarshalling operation policies of " + component + " from <" + name(element) + ">");
  }

  static void debugUnmarshalOperationPolicyFailure(Factory factory, Component component,
                                                   Element element, RuntimeException ex)
  {
    sLogger.fine("unmarshalling operation policies of " + component + " from <" + name(element)
                 + "> failed: " + ex);
  }

  static void debugMarshalOperationPolicy(Factory factory, Component component, QName type,
                                          Object extension, Document ownerDoc)
  {
    sLogger.fine("marshalling operation policies " + extension + " of " + component + " as " + type);
  }

  static void debugMarshalOperationPolicyFailure(Factory factory, Component component, QName type,
                                                 Object extension, Document ownerDoc,
                                                 RuntimeException ex)
  {
    sLogger.fine("marshalling operation policies " + extension + " of " + component + " as " + type
                 + " failed: " + ex);
  }

  static void debugObsoleteOperationFailure(UnsupportedOperationException ex)
  {
    // Only the message is logged, not the stack trace, so where the call came from is not recorded
    // here.
    sLogger.fine("obsolete operation called: " + ex.getMessage());
  }

  private static String name(Element element)
  {
    // A null element yields null, which string concatenation prints as "null", so the message
    // shows <null> instead of throwing.
    return (element != null) ? element.getNodeName() : null;
  }
}
