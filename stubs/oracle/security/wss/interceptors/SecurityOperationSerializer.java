// Stand-in for the web-service security stack's serializer of an operation's security configuration (the outside web-services security library);
// the callers only create it.
package oracle.security.wss.interceptors;

public class SecurityOperationSerializer
{
}
