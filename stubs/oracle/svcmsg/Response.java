// Stand-in for the oracle.svcmsg Response: one answer of a service message, named and numbered by
// its operation.
package oracle.svcmsg;

public interface Response extends java.io.Serializable
{
  int getOperation();

  String getName();
}
