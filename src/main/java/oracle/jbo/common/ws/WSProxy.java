/*
 * Builds a dynamic proxy that implements a custom client interface, named at run time, for a
 * working set module or view object. Each call is routed in invoke. A method declared by a type
 * the working set object is an instance of is run on that object by reflection. Any other method
 * is sent by name, with its parameter type names and arguments, to the root module's
 * doInvokeExportedMethod.
 */
package oracle.jbo.common.ws;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import oracle.jbo.ApplicationModule;
import oracle.jbo.JboException;
import oracle.jbo.common.JBOClass;

/**
 * A proxy of a working set application module or view object for its custom client interface.
 * Calls of methods the working set object has go to it; the custom methods are run on the module
 * (through the root working set, which passes the parameter class names and the values).
 */
public class WSProxy implements InvocationHandler
{
  private WSObject mWSObject;

  private WSProxy(WSObject wsObject)
  {
    mWSObject = wsObject;
  }

  public static ApplicationModule createCustomAMProxy(WSApplicationModuleImpl wsAM, String interfaceName)
  {
    return (ApplicationModule)createProxy(wsAM, interfaceName);
  }

  public static Object createCustomVoProxy(WSViewObjectImpl wsVO, String interfaceName)
  {
    return createProxy(wsVO, interfaceName);
  }

  private static Object createProxy(WSObject wsObject, String interfaceName)
  {
    try
    {
      Class intf = JBOClass.forName(interfaceName);
      // The proxy uses the interface's own class loader and implements only that one interface.
      return Proxy.newProxyInstance(intf.getClassLoader(), new Class[] { intf }, new WSProxy(wsObject));
    }
    catch (ClassNotFoundException e)
    {
      // A missing interface class comes back as an unchecked JboException that wraps the lookup
      // failure.
      throw new JboException(e);
    }
  }

  public WSViewObjectImpl getWSViewObject()
  {
    // Only valid for a proxy made by createCustomVoProxy; on a module proxy this cast throws
    // ClassCastException.
    return (WSViewObjectImpl)mWSObject;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    // For example, a method declared on Object, or on an interface the working set object
    // implements, stays local.
    if (method.getDeclaringClass().isInstance(mWSObject))
    {
      try
      {
        return method.invoke(mWSObject, args);
      }
      catch (InvocationTargetException e)
      {
        // Unwraps the reflection wrapper so the caller sees the exception the working set method
        // actually threw.
        throw e.getTargetException();
      }
    }

    Class[] paramTypes = method.getParameterTypes();
    String[] typeNames = new String[paramTypes.length];
    // Class.getName gives names such as "int" for a primitive or "java.lang.String", so the module
    // side can match the overload without the Class objects.
    for (int i = 0; i < paramTypes.length; i++)
      typeNames[i] = paramTypes[i].getName();

    return mWSObject.getWSApplicationModule().getRootWSApplicationModule()
             .doInvokeExportedMethod(mWSObject, method.getName(), typeNames, args);
  }
}
