/*
 * Base of the link between a client module and the module it stands for. Construction binds
 * handler and client module to each other. Messages go through doMessage, nested modules get their
 * own client module through the two hooks, removal calls riRemove at most once, and a module's
 * exception is rethrown after a failed post's row is given a proxy that works by handle.
 */
package oracle.jbo.client.remote;

import oracle.jbo.DMLException;
import oracle.jbo.JboException;
import oracle.svcmsg.ResponseValues;
import oracle.svcmsg.ServiceMessage;

/**
 * The client side of the way to an application module: the client ApplicationModuleImpl hands
 * its service messages to this handler, which carries them to the module and brings back the
 * answer. Subclasses say how the module is reached.
 */
public abstract class AbstractAppModuleRequestHandler
{
  private ApplicationModuleImpl mAM;
  private boolean mRemoved;

  protected AbstractAppModuleRequestHandler(ApplicationModuleImpl am, ResponseValues amRef)
  {
    mAM = am;
    // The client module sends nothing without a handler: sendRequests throws while its handler is
    // null.
    am.setRequestHandler(this);
  }

  public ApplicationModuleImpl getApplicationModule()
  {
    return mAM;
  }

  public abstract ServiceMessage doMessage(ServiceMessage message);

  public abstract boolean isLocal();

  public abstract boolean isMarshalledLocally();

  public abstract void riRemove();

  /**
   * The full module reference carried by a response to a request that created or found a nested
   * application module.
   */
  protected abstract ResponseValues getAMFullRef(ResponseValues result);

  /**
   * A client module, with its own handler, for the nested module the reference stands for.
   */
  protected abstract ApplicationModuleImpl createProxyApplicationModule(ResponseValues amRef);

  /**
   * The client module for a response that refers to a nested application module.
   */
  ApplicationModuleImpl createNestedApplicationModule(ResponseValues result)
  {
    // The full reference is taken from the response first, so a subclass builds the nested proxy
    // from it alone.
    return createProxyApplicationModule(getAMFullRef(result));
  }

  public boolean isRemoved()
  {
    return mRemoved;
  }

  /**
   * Marks the module removed and releases the way to it.
   */
  void remove()
  {
    // The flag makes a second remove do nothing; it is set only after riRemove returns, so a
    // throwing riRemove leaves the handler not removed.
    if (!mRemoved)
    {
      riRemove();
      mRemoved = true;
    }
  }

  /**
   * An exception raised by the module reaches the client's code as it was raised there; the
   * entity row of a failed post is read and written through the module by its handle.
   */
  public void processJboException(JboException ex)
  {
    // A handle of -1 means the exception names no entity row; only a real handle gets a
    // TransPostEntityRow.
    if (ex instanceof DMLException && ((DMLException)ex).getEntityRowHandle() != -1)
    {
      ((DMLException)ex).setEntityRow(new TransPostEntityRow(mAM, ((DMLException)ex).getEntityRowHandle()));
    }
    // Always throws, so code after a call of this method is never reached.
    throw ex;
  }
}
