// Stand-in for the web-service stack's serializer of a port's reliability configuration (the outside web-services client stack); the callers
// only name the type or create it.
package oracle.j2ee.ws.reliability.interceptor;

public class ReliabilityClientPortSerializer
{
}
