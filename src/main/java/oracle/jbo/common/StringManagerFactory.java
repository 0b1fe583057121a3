/*
 * Supplies the factory that builds the StringManager base instance. The factory can be replaced
 * through setFactory; otherwise it defaults to an instance of this class, whose create loads an
 * implementation class by name.
 */
package oracle.jbo.common;

import oracle.jbo.CustomClassNotFoundException;
import oracle.jbo.JboException;

/**
 * Factory to create the string manager singleton. This uses lazy evaluation
 * to load the singleton class. It should only be called from the StringManager getSingleton() method
 */
public class StringManagerFactory
{
  private static StringManagerFactory mImpl = null;
  private static Object mLock = new Object();
  
  /**
   * Creates an instance of the StringManagerFactory.
   */
  protected StringManagerFactory()
  {
  }
  
  /**
   * Set the string manager factory to create.
   * @param f the factory
   * @throws IllegalArgumentException if the factory is null.
   */
  public static void setFactory(StringManagerFactory f) throws IllegalArgumentException
  {
    synchronized (mLock)
    {
      if (f == null)
      {
        // Null is rejected and the previously set factory stays in place.
        throw new IllegalArgumentException();
      }
      mImpl = f;
    }
  }

  /**
   * 
   * @return factory
   */
  public static StringManagerFactory getFactory()
  {
    // Installs the default factory only when none has been set.
    if (mImpl == null)
    {
      synchronized (mLock)
      {
        mImpl = new StringManagerFactory();
      }
    }
    return mImpl;
  }
  /**
   * Creates a string manager.
   * @return the string manager.
   */
  public StringManager create()
  {
    Class c = null;
    StringManager inst = null;

    try
    {
       // The server implementation is tried first. Only ClassNotFoundException triggers the client
       // fallback; any other failure is wrapped in JboException.
       c = JBOClass.forName("oracle.jbo.server.StringManagerImpl");
    }
    catch(ClassNotFoundException cnf)
    {
      
      try
      {
        // fall back to the remote string manager instance in the client.
       c = JBOClass.forName("oracle.jbo.client.remote.StringManagerImpl");
      }
      catch(ClassNotFoundException cnf2)
      {
        throw new CustomClassNotFoundException("oracle.jbo.client.remote.StringManagerImpl", cnf2);
      }
    }
    catch (Exception e)
    {
      throw new JboException(e);
    }
    try
    {
      // Class.newInstance needs an accessible no-argument constructor. Any failure, including a
      // class that is not a StringManager and so fails the cast, is wrapped in JboException.
      inst = (StringManager) c.newInstance();
    }
    catch(Exception ex)
    {
       throw new JboException(ex);
    }
    
    return inst;
  }

}
