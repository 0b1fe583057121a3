/*
 * Base of every working set object: it holds the id and state, and climbs the parent chain to the
 * owning working set module. The client-or-module side, the batch mode and the root that handles
 * errors are all read from that module. Subclasses supply the impl object, the parent, error
 * marking and binding (doInit). afterCreate must run only after a subclass has set its parent and
 * state, because on the module's side it binds at once.
 */
package oracle.jbo.common.ws;

import java.io.Serializable;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.InvalidOperException;

/**
 * An object of a working set: an application module, view object, view link, component object,
 * row set or iterator held on the client side of the module it wraps (its impl object). The tree
 * of these objects is sent to the module as one batch; there each object binds to its impl
 * (doInit) and replays what was done to it on the client.
 * <p>
 * States (mObjStat): 0 new, to be created on the module; 1 existing, looked up by name; 3 existing
 * on the client, looked up lazily; 4 found by that lookup; 5 sent; 100 removed; -1 failed.
 */
public abstract class WSObject implements Serializable
{
  protected int mId;
  protected int mObjStat;

  /**
   * The next id the root hands out (used on the root only).
   */
  protected int mIdCtr = 1;

  public int getId()
  {
    return mId;
  }

  public abstract Object getImplObject();

  public abstract WSObject getParent();

  /**
   * Called when an operation on this object failed; objBound tells if the impl object was bound.
   */
  public abstract void markForError(Exception e, boolean objBound);

  /**
   * Binds this object (and its children) to the impl objects.
   */
  abstract void doInit();

  /**
   * On the module's side an object is bound as soon as it is built.
   */
  void afterCreate()
  {
    if (!isClient())
      doInit();
  }

  /**
   * The working set application module this object belongs to (itself for a module).
   */
  WSApplicationModuleImpl getWSApplicationModule()
  {
    WSObject obj = this;
    // Each parent up the chain must be non-null until a module is reached, or this loop fails; a
    // module returns itself at once.
    while (!(obj instanceof WSApplicationModuleImpl))
      obj = obj.getParent();

    return (WSApplicationModuleImpl)obj;
  }

  boolean isClient()
  {
    return getWSApplicationModule().isClient();
  }

  int getBatchCommMode()
  {
    return getWSApplicationModule().getBatchCommMode();
  }

  /**
   * Reports the failure to the root, which turns it into a response for this object.
   */
  void processWSException(Exception ex)
  {
    // Errors from any object in the tree are handled by the root module, which gets this object so
    // it can tie the failure to it.
    getWSApplicationModule().getRootWSApplicationModule().processWSException(ex, this);
  }

  /**
   * Refuses an operation the working set cannot run: the object is not bound to its impl yet, or
   * the batch mode does not let the call through.
   */
  void invalidOperation(String opName)
  {
    // The order of the checks picks the message: an unbound object always gets the not-bound
    // message, whatever the batch mode, and a bound one gets the batch-mode message. The method
    // always throws, so callers never go on past it.
    if (getImplObject() == null)
      throw new InvalidOperException(CSMessageBundle.class, "25063", new Object[] { opName });

    throw new InvalidOperException(CSMessageBundle.class, "25048", new Object[] { opName });
  }

  /**
   * A working set object has no named members of its own.
   */
  public Object get(Object key)
  {
    // Returns null for every key.
    return null;
  }
}
