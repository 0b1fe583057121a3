// Stand-in for the web-service stack's serializer of an operation's reliability configuration (the outside web-services client stack); the callers
// only name the type or create it.
package oracle.j2ee.ws.reliability.interceptor;

public class ReliabilityClientOperationSerializer
{
}
