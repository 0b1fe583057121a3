// Stand-in for the oracle.svcmsg ResponseValues: the int, long, boolean and object values that a
// service message response carries.
package oracle.svcmsg;

public interface ResponseValues extends Response
{
  int[] getIntValues();

  ResponseValues setIntValues(int[] intValues);

  long[] getLongValues();

  ResponseValues setLongValues(long[] longValues);

  boolean[] getBooleanValues();

  ResponseValues setBooleanValues(boolean[] booleanValues);

  Object[] getObjectValues();

  ResponseValues setObjectValues(Object[] objectValues);
}
