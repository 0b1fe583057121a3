// Stand-in for the web-service stack's WSDL reader (the outside web-services client stack): the
// WSDL4J reader, which fetches with the JDK's defaults.
package oracle.j2ee.ws.wsdl.xml;

import oracle.j2ee.ws.wsdl.conn.ConnectionConfig;

public class WSDLReaderImpl extends com.ibm.wsdl.xml.WSDLReaderImpl
{
  /**
   * The stand-in configuration holds no settings, so there is nothing to apply.
   */
  public void setConnectionConfig(ConnectionConfig connectionConfig)
  {
  }
}
