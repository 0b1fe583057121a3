// Stand-in for the web-service security stack's security configuration of an operation (the outside web-services security library);
// the callers only name the type.
package oracle.security.wss.config;

public class SecurityOperationConfigType
{
}
