// Stand-in for the oracle.svcmsg RequestParams: a request that carries int, boolean and object
// parameters.
package oracle.svcmsg;

public interface RequestParams extends Request
{
  int[] getIntParams();

  RequestParams setIntParams(int[] intParams);

  boolean[] getBooleanParams();

  RequestParams setBooleanParams(boolean[] booleanParams);

  Object[] getObjectParams();

  RequestParams setObjectParams(Object[] objectParams);

  RequestParams setObjectParam(Object objectParam);
}
