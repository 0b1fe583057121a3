// Stand-in for the web-service stack's connection configuration for fetching a WSDL (the outside
// web-services client stack); the callers only hand it to the WSDL reader.
package oracle.j2ee.ws.wsdl.conn;

public class ConnectionConfig
{
}
