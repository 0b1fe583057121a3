/*
 * Client-side handle for an SQL value built on the server. The constructor asks the application
 * module to create a server-side instance from the SQL text and keeps the returned value, and the
 * string, equality and hash methods all delegate to it.
 */
package oracle.jbo.client.remote;

import oracle.jbo.ApplicationModule;
import oracle.jbo.Transaction;
import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.DomainOwnerInterface;

public class SQLValueImpl implements DomainInterface
{
  private void initFields()
  {
    mVal = null;
  }

  public SQLValueImpl()
  {
    initFields();
  }

  public SQLValueImpl(String sqlString, ApplicationModule amProxy)
  {
    initFields();
    // Create a instance of the SQLValueImpl class on the server
    ApplicationModuleImpl am = (ApplicationModuleImpl) amProxy;
    String[] sig = new String[1];
    // The parameter signature is the String class name, which is looked up once and cached in
    // stringClass.
    sig[0] = (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))).getName();
    mVal = am.getDomainValue("oracle.jbo.server.SQLValueImpl", sig, new Object[] {sqlString});
  }

  public Object getData()
  {
    return mVal;
  }

  public void setContext(DomainOwnerInterface domainOwnerInterface, Transaction transaction, Object data)
  {
  }

  private Object mVal;

  /**
   * With the no-argument constructor mVal stays null, so this method and the two below throw
   * NullPointerException.
   */
  public String toString()
  {
    return getData().toString();
  }

  public boolean equals(Object val)
  {
    return getData().equals(val);
  }

  public int hashCode()
  {
    return getData().hashCode();
  }

  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  private static Class stringClass;
}
