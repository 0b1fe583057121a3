// Stand-in for the oracle.svcmsg DataRow: the values of one row carried by a service message.
package oracle.svcmsg;

public interface DataRow
{
  int getOperation();
}
