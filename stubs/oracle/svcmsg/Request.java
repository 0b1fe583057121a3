// Stand-in for the oracle.svcmsg Request: one operation of a service message, named and numbered.
package oracle.svcmsg;

public interface Request
{
  int getOperation();

  String getName();
}
