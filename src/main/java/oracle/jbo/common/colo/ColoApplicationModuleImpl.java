/*
 * Pairs a client application module with a request handler in the same process and passes service
 * messages straight to that handler. createClientApplicationModule asks the handler for the module
 * info and builds the client module from it. createProxyApplicationModule does the same for a
 * nested servant, which it gets by calling the handler's createServant reflectively. Failures that
 * arrive as ExceptionMarshaller are unpacked from their piggyback stream and rethrown as
 * JboException. riRemove releases the handler once, and finalize calls it under the module's sync
 * lock.
 */
package oracle.jbo.common.colo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.jbo.JboException;
import oracle.jbo.client.remote.AbstractAppModuleRequestHandler;
import oracle.jbo.client.remote.ApplicationModuleImpl;
import oracle.jbo.common.AppModuleRequestHandler;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.PiggybackInput;
import oracle.jbo.common.SvcMsgResponseException;
import oracle.svcmsg.ResponseValues;
import oracle.svcmsg.ServiceMessage;

/**
 * co-Located Application Module implementation.
 */
public class ColoApplicationModuleImpl
  extends AbstractAppModuleRequestHandler
{
  /**
   * Receives every message and removal call. riRemove sets it to null, and after that
   * createProxyApplicationModule throws IllegalStateException.
   */
  private AppModuleRequestHandler mReqHandler;
  /**
   * Resolved once per instance by loadServantMethods against the handler's runtime class.
   */
  private Method  mCreateServantMethod;  
  

  // Local constructor
  ColoApplicationModuleImpl(ApplicationModuleImpl amImpl,
        AppModuleRequestHandler requestHandler,ResponseValues rv)
  {
    super(amImpl, rv);
    mReqHandler = requestHandler;
  }

  public boolean isLocal()
  {
    return mReqHandler.isLocal();
  }

  /**
   * Create Application Module proxy object.
   * @param appModuleRequestHandler Application Module Request Handler.
   * @return A new Local Application Module proxy.
   */
  public static ColoApplicationModuleImpl createClientApplicationModule(AppModuleRequestHandler appModuleRequestHandler)
  {
    ResponseValues responseValues = null;
    try
    {
      // Failures come back wrapped. A JboException detail is rethrown unchanged and any other
      // detail is wrapped in a new JboException, so callers only ever see JboException.
      responseValues = appModuleRequestHandler.riGetApplicationModuleInfo();
    }
    catch (ExceptionMarshaller e)
    {
      Exception ex = getMarshalledException(e);
      if(ex instanceof JboException)
        throw (JboException)ex;
      throw new JboException(ex);
    }
    return createInstance(appModuleRequestHandler,responseValues);
  }

  public ServiceMessage doMessage(ServiceMessage svcMsg)
  {
    try
    {
      ServiceMessage response= mReqHandler.doMessage(svcMsg);
      return response;
    }
    catch(ExceptionMarshaller javaEx)
    {
      // Non-Jbo details are thrown from here. If processJboException returns without throwing,
      // control falls through to the null return below.
      processRemoteJboException(javaEx);
    }
    return null;
  }
  
  public void riRemove()
  {
    if (mReqHandler != null)
    {
      synchronized (mReqHandler)
      {
        // Checked again inside the lock, because another thread may have released the handler
        // between the first check and taking the lock.
        if (mReqHandler != null)
        {
          // The handler is nulled even when the module is already removed, so later calls do
          // nothing.
          if ( !isRemoved() ) { mReqHandler.riRemove(); }
          mReqHandler = null;
        }
      }
    }
  }

  public void processRemoteJboException(ExceptionMarshaller ex) throws JboException
  {
    Exception marshalledEx = getMarshalledException(ex);
    if(marshalledEx instanceof JboException)
      processJboException((JboException)marshalledEx);
    else
      throw new JboException(marshalledEx);
  }

  //
  // Application Module proxy releases the request handler
  // when the proxy is garbage collected
  //
  public void finalize()
  {
    // Taking the module's sync lock keeps the release from overlapping other work on the same
    // module.
    synchronized (getApplicationModule().getSyncLock())
    {
      riRemove();
    }
  }

  public boolean isMarshalledLocally()
  {
    return false;
  }

  // Helper methods

  private static Exception getMarshalledException(ExceptionMarshaller ex)
  {
    // The first piggyback entry is cast to SvcMsgResponseException, and its detail is the
    // exception that was raised.
    PiggybackInput piggybackInput =  new PiggybackInput(ex.getStreamData());

    SvcMsgResponseException savedException = (SvcMsgResponseException) piggybackInput.getPiggybackEntries()[0];
    return savedException.getDetail();
  }
  
  protected ResponseValues getAMFullRef(ResponseValues rv)
  {
    return rv;
  }
  
  /**
   * Create a remote ApplicationModule servant instance.
   * @param amResponse Response from remote method call.
   * @return The new remote Application Module implementation instance.
   */
  protected ApplicationModuleImpl createProxyApplicationModule(ResponseValues amResponse)
  {
    if (mReqHandler == null) {throw new IllegalStateException();}
    
    loadServantMethods();
  
    ApplicationModuleImpl servant = null;
    try
    {
      // The servant handler gets its own ColoApplicationModuleImpl wrapper, and only that
      // wrapper's client module is returned.
      AppModuleRequestHandler servantHandler = (AppModuleRequestHandler)mCreateServantMethod.invoke(mReqHandler, new Object[]{amResponse});
      Diagnostic.ASSERT(servantHandler != null,"Null servant returned by createServant()");      
      servant = createInstance(servantHandler, amResponse).getApplicationModule();
    }
    catch(InvocationTargetException ite)
    {
      // Reflection wraps whatever createServant threw, so the target is unwrapped and given the
      // same JboException treatment as elsewhere.
      Throwable t  = ite.getTargetException();
      if(t instanceof JboException)
      {
        throw (JboException)t;
      }
      throw new JboException(t);  
    }
    catch(JboException jboEx)
    {
      // Caught ahead of Exception so a JboException from createInstance is not wrapped a second
      // time.
      throw jboEx;
    }
    catch(Exception ex)
    {
      throw  new JboException(ex);  
    }
    return servant;
  
  }
  
  /**
   * Static cache shared by all instances and filled by the first loadServantMethods call.
   */
  private static Class responseValuesClass;
  // Lazy loading of methods
  private void loadServantMethods()
  {    
    if(mCreateServantMethod == null)
    {
      try
      {
        if (responseValuesClass == null)
        {
          // If the class is missing, classForName throws NoClassDefFoundError. Because it is an
          // Error, the catch below does not wrap it.
          responseValuesClass = classForName("oracle.svcmsg.ResponseValues");
        }
        // A missing createServant(ResponseValues) raises NoSuchMethodException, which is wrapped
        // as JboException.
        mCreateServantMethod = mReqHandler.getClass().getMethod("createServant", new Class[]{ responseValuesClass });
      }
      catch(Exception ex)
      {
        throw new JboException(ex);  
      }
    }
  }
  /**
   * Creates the client Application Module and wraps it with the given request handler.
   */
  private static ColoApplicationModuleImpl createInstance(AppModuleRequestHandler amReqHandler,ResponseValues amResponse)
  {
    ApplicationModuleImpl amImpl = ApplicationModuleImpl.createInstance(amResponse);
    return new ColoApplicationModuleImpl(amImpl,amReqHandler,amResponse);
  }



  //Class utilities

  static Class classForName(String s)
  {
    try
    {
      return Class.forName(s) ; 
    }
    catch(ClassNotFoundException e)
    {
      // Turns the checked exception into an unchecked Error that keeps the original message.
      throw new NoClassDefFoundError(e.getMessage());
    }   
 
  }

}
