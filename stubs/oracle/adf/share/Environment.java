// Stand-in for the request environment of the shared application context (oracle.adf.share):
// the request being served.
package oracle.adf.share;

public interface Environment
{
  Object getRequest();
}
