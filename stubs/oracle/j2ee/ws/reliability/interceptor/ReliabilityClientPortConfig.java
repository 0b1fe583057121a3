// Stand-in for the web-service stack's reliability configuration of a port (the outside web-services client stack); the callers
// only name the type or create it.
package oracle.j2ee.ws.reliability.interceptor;

public class ReliabilityClientPortConfig
{
}
