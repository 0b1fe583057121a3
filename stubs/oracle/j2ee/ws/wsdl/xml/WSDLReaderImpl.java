// Stand-in for the web-service stack's WSDL reader (the outside web-services client stack): the
// WSDL4J reader, which also holds the connection configuration it is given.
package oracle.j2ee.ws.wsdl.xml;

import oracle.j2ee.ws.wsdl.conn.ConnectionConfig;

public class WSDLReaderImpl extends com.ibm.wsdl.xml.WSDLReaderImpl
{
  private ConnectionConfig mConnectionConfig;

  public void setConnectionConfig(ConnectionConfig connectionConfig)
  {
    mConnectionConfig = connectionConfig;
  }
}
