/*
 * Dispatches each request of an incoming service message, by operation code, to calls on the
 * module's view objects, row sets, iterators and rows, and collects each result as a response.
 * Objects and rows are named through a Registry that hands out ids and row handles. The same
 * Registry and its lock are used by a root handler and by the handlers createServant makes for
 * nested modules. Side results, such as found rows, new-row answers and events, collect in
 * mPiggyback while a message runs and are appended after the direct answers. All work on one
 * registry runs one message at a time, synchronized on the registry.
 */
package oracle.jbo.common;

import java.io.ByteArrayOutputStream;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.InvalidObjAccessException;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.StructureDef;
import oracle.jbo.Variable;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.colo.ExceptionMarshaller;
import oracle.jbo.common.ws.WSApplicationModuleImpl;
import oracle.jbo.common.ws.WSApplicationModuleMarshaller;
import oracle.svcmsg.Request;
import oracle.svcmsg.ResponseValues;
import oracle.svcmsg.ServiceMessage;

/**
 * The module side of the client tier: runs the requests of the client's service messages on an
 * application module through the framework's interfaces and answers them.
 *
 * The objects the client works with (view objects, row sets, iterators, view links, nested
 * modules) are given ids here, and rows are given handles; the client's proxies are registered
 * under the same ids and handles. After the requests of a message have run, every iterator the
 * client knows is compared with what the client was last sent: a changed range goes back as a
 * range refresh (4097) with its rows, a changed current position as a navigation entry. An
 * exception raised by a request leaves as an ExceptionMarshaller.
 */
public class AppModuleRequestHandlerImpl implements AppModuleRequestHandler
{
  /**
   * Operation codes read from getOperation and dispatched by run; the sender must use the same
   * numbers.
   */
  public static final int OP_FIND_VO = 1;
  public static final int OP_ATTR_DEF_INFO = 2;
  public static final int OP_DEFAULT_RS = 3;
  public static final int OP_DEFAULT_RSI = 4;
  public static final int OP_CREATE_RS = 5;
  public static final int OP_FIND_RS = 6;
  public static final int OP_GET_RS = 7;
  /** The changed rows of an iterator, as RowSetIteratorImpl.getRequestPost sends them. */
  public static final int OP_POST = 8;
  public static final int OP_CREATE_RSI = 9;
  public static final int OP_FIND_RSI = 10;
  public static final int OP_GET_RSI = 11;
  public static final int OP_SYNC_ITERATOR = 12;
  public static final int OP_SCROLL = 13;
  public static final int OP_CREATE_ROW = 14;
  public static final int OP_GET_ROW = 15;
  public static final int OP_FIND_BY_KEY = 16;
  public static final int OP_FIND_BY_ENTITY = 17;
  public static final int OP_REMOVE_ROW = 18;
  public static final int OP_ROW_METHOD = 19;
  public static final int OP_MASTER_RSI = 20;
  public static final int OP_DETAIL_RS = 21;
  public static final int OP_CREATE_DETAIL_RS = 22;
  public static final int OP_VIEW_LINKS = 23;
  public static final int OP_FIND_VL_ACCESSOR = 24;
  public static final int OP_APPLY_VC = 25;
  public static final int OP_GET_VC = 26;
  public static final int OP_REMOVE_OBJECT = 27;
  public static final int OP_RELEASE_IDS = 28;
  public static final int OP_DOMAIN_VALUE = 29;
  public static final int OP_INVOKE_DOMAIN = 30;
  public static final int OP_ACCESSOR = 31;
  public static final int OP_LOB_WRITE = 32;
  public static final int OP_LOB_CLOSE = 33;
  public static final int OP_TRANS_POST = 34;
  public static final int OP_VARIABLES = 35;
  public static final int OP_VARIABLE_OPERS = 36;
  public static final int OP_ATTR_PROPERTY = 37;
  public static final int OP_FIND_AM = 38;
  public static final int OP_CREATE_AM = 39;
  public static final int OP_COMMIT = 40;
  public static final int OP_ROLLBACK = 41;
  public static final int OP_EXECUTE = 42;
  public static final int OP_SET_PROPERTY = 43;
  public static final int OP_ADD_DYN_ATTR = 44;
  public static final int OP_FIND_VL = 45;
  public static final int OP_FIND_BY_VC = 46;
  public static final int OP_RSI_FOR_ENTITY = 47;
  public static final int OP_TRANSFORM_PARAMS = 48;
  /** A working set's batch: its tree and message, run by the module's WSApplicationModuleMarshaller. */
  public static final int OP_WORKING_SET = 49;

  /** References to the module's objects, as answers. */
  public static final int REF_VO = 4301;
  public static final int REF_RS = 4302;
  public static final int REF_RSI = 4303;
  public static final int REF_VL = 4304;
  public static final int REF_AM = 4328;
  /** The answer to a request with plain values. */
  public static final int RSP_VALUES = 4200;

  /**
   * Kind codes index the per-kind maps of Registry, so one object may hold one id per kind; e.g. a
   * view object has a KIND_VO id and, as its own default row set, a KIND_RS id.
   */
  private static final int KIND_RSI = 0;
  private static final int KIND_RS = 1;
  private static final int KIND_VO = 2;
  private static final int KIND_VL = 3;
  private static final int KIND_AM = 4;

  private ApplicationModule mAM;
  private boolean mLocal;
  /**
   * Set only for nested-module handlers; riRemove removes the module only when it is null.
   */
  private AppModuleRequestHandlerImpl mParent;
  private Registry mRegistry;
  /**
   * Side responses gathered while a message runs; null between messages.
   */
  private ArrayList mPiggyback;

  /**
   * @param local true when the client runs in the same process
   */
  public AppModuleRequestHandlerImpl(ApplicationModule am, boolean local)
  {
    mAM = am;
    mLocal = local;
    mRegistry = new Registry();
  }

  /**
   * The handler of a nested module: it shares the ids of its root's handler.
   */
  private AppModuleRequestHandlerImpl(ApplicationModule am, AppModuleRequestHandlerImpl parent)
  {
    mAM = am;
    mLocal = parent.mLocal;
    mParent = parent;
    // Using the same registry object also means using the same lock, so a root handler and its
    // nested handlers never run messages at the same time.
    mRegistry = parent.mRegistry;
  }

  public boolean isLocal()
  {
    return mLocal;
  }

  public ResponseValues riGetApplicationModuleInfo()
  {
    // Synchronized because amRef may add an id to the shared registry.
    synchronized (mRegistry)
    {
      return amRef(mAM);
    }
  }

  /**
   * The handler for the nested module the reference stands for.
   */
  public AppModuleRequestHandler createServant(ResponseValues amRef)
  {
    synchronized (mRegistry)
    {
      // The first int of the reference is the module's registry id, so the module must already
      // have been answered through amRef.
      ApplicationModule am = (ApplicationModule)mRegistry.get(amRef.getIntValues()[0]).mObject;
      return new AppModuleRequestHandlerImpl(am, this);
    }
  }

  public void riRemove()
  {
    // A nested handler leaves its module alone; only the root handler removes its module.
    if (mParent == null)
    {
      mAM.remove();
    }
  }

  public ServiceMessage doMessage(ServiceMessage message)
  {
    // The whole message, including the final iterator comparison, runs under the registry lock.
    synchronized (mRegistry)
    {
      ServiceMessage response = new ServiceMessage(message.getName());
      // A fresh list for each message; run, post and addIteratorChanges add to it.
      mPiggyback = new ArrayList();
      List requests = message.getRequests();
      // Tracks the target of the request being run, so an exception reports which object it came
      // from; a request that is not an SvcMsgRequest reports -1.
      int targetId = -1;
      try
      {
        for (int i = 0; i < requests.size(); i++)
        {
          Request req = (Request)requests.get(i);
          targetId = (req instanceof SvcMsgRequest) ? ((SvcMsgRequest)req).getTargetId() : -1;
          response.addResponse(run(req));
        }
        // Iterators are compared only after every request has run, so several navigations in one
        // message yield one set of changes per iterator.
        addIteratorChanges();
      }
      catch (InvocationTargetException e)
      {
        // Reflection wraps exceptions thrown by invoked methods, so the cause is unwrapped before
        // it is marshalled.
        throw marshal(message, e.getTargetException(), targetId);
      }
      catch (RuntimeException e)
      {
        throw marshal(message, e, targetId);
      }
      catch (Exception e)
      {
        throw marshal(message, e, targetId);
      }
      // Piggyback entries follow the direct answers in the order they were added: request side
      // results first, then iterator changes.
      for (int i = 0; i < mPiggyback.size(); i++)
      {
        response.addResponse(mPiggyback.get(i));
      }
      mPiggyback = null;
      return response;
    }
  }

  private ExceptionMarshaller marshal(ServiceMessage message, Throwable t, int targetId)
  {
    // Drops the partial list, so no side results of a failed message are sent.
    mPiggyback = null;
    if (t instanceof Error)
    {
      // Errors are rethrown as they are, not marshalled.
      throw (Error)t;
    }
    // The exception is wrapped with the message name and target id; doMessage throws the returned
    // marshaller.
    return new ExceptionMarshaller(new SvcMsgResponseException(message.getName(), (Exception)t,
                                                               targetId, true, false));
  }

  // ---------------------------------------------------------------------------------------------
  // Running the requests
  // ---------------------------------------------------------------------------------------------

  private Object run(Request req) throws Exception
  {
    // Method requests go through reflection on the object their target id names; every other
    // request is a parameter request, switched on its operation.
    if (req instanceof SvcMethodRequest)
    {
      return runMethod((SvcMethodRequest)req);
    }
    SvcMsgRequestParams p = (SvcMsgRequestParams)req;
    int id = p.getTargetId();
    // What the ints, flags and objects hold depends on the operation; each case reads its own
    // positions.
    int[] ints = p.getIntParams();
    boolean[] flags = p.getBooleanParams();
    Object[] objs = p.getObjectParams();
    switch (p.getOperation())
    {
    case OP_FIND_VO:
    {
      // When boolean parameters are present, the lookup also passes a variable manager and a flag;
      // otherwise only the name is used.
      ViewObject vo = (flags != null)
        ? mAM.findViewObjectWithParameters((String)objs[0], (oracle.jbo.VariableManager)objs[1], flags[0])
        : mAM.findViewObject((String)objs[0]);
      // A missing view object is answered with a null value, not an error.
      return values((vo == null) ? null : voRef(vo));
    }
    case OP_ATTR_DEF_INFO:
      return values(attributeDefInfo((StructureDef)object(id)));
    case OP_ATTR_PROPERTY:
    {
      StructureDef def = (StructureDef)object(id);
      return values(def.findAttributeDef((String)objs[0]).getProperty((String)objs[1]));
    }
    case OP_DEFAULT_RS:
      return values(rsRef((ViewObject)object(id)));
    case OP_DEFAULT_RSI:
      // A row set's default iterator is the row set itself, registered as an alias, so removing
      // that iterator does not close the row set.
      return values(rsiRef((RowSet)object(id), true));
    case OP_CREATE_RS:
      return values(rsRef(((ViewObject)object(id)).createRowSet((String)objs[0])));
    case OP_FIND_RS:
    {
      RowSet rs = ((ViewObject)object(id)).findRowSet((String)objs[0]);
      return values((rs == null) ? null : rsRef(rs));
    }
    case OP_GET_RS:
      return values(rsRefs(((ViewObject)object(id)).getRowSets()));
    case OP_POST:
      // New rows' handles go back as piggyback answers; the direct answer is empty.
      post((RowSetIterator)object(id), id, objs);
      return values(null);
    case OP_CREATE_RSI:
      return values(rsiRef(((RowSet)object(id)).createRowSetIterator((String)objs[0]), false));
    case OP_FIND_RSI:
    {
      RowSetIterator rsi = ((RowSet)object(id)).findRowSetIterator((String)objs[0]);
      return values((rsi == null) ? null : rsiRef(rsi, false));
    }
    case OP_GET_RSI:
    {
      RowSetIterator[] rsis = ((RowSet)object(id)).getRowSetIterators();
      Object[] refs = null;
      if (rsis != null)
      {
        refs = new Object[rsis.length];
        for (int i = 0; i < rsis.length; i++)
        {
          refs[i] = rsiRef(rsis[i], false);
        }
      }
      return values(refs);
    }
    case OP_SYNC_ITERATOR:
      // ints[0] is the navigation mode, ints[1] its parameter, and flags[0] asks for a forced
      // range refresh.
      return intValue(syncIterator(id, ints[0], ints[1], flags[0]));
    case OP_SCROLL:
    {
      RowSetIterator rsi = (RowSetIterator)object(id);
      // A non-negative ints[1] names a row by handle for scrollRangeTo with ints[0]; a negative
      // one means scrollRange by ints[0]. The answer is the range start afterwards.
      if (ints[1] >= 0)
      {
        rsi.scrollRangeTo(row(ints[1]), ints[0]);
      }
      else
      {
        rsi.scrollRange(ints[0]);
      }
      return intValue(rsi.getRangeStart());
    }
    case OP_CREATE_ROW:
    {
      RowSetIterator rsi = (RowSetIterator)object(id);
      // The created row goes back as a found row of the iterator, not as the direct answer.
      addFoundRow(id, rsi.createAndInitRow((AttributeList)objs[0]));
      return values(null);
    }
    case OP_GET_ROW:
    {
      Row row = ((RowSetIterator)object(id)).getRow((Key)objs[0]);
      if (row != null)
      {
        addFoundRow(id, row);
      }
      return values(null);
    }
    case OP_FIND_BY_KEY:
    {
      // serverKey lets a key made on the client, with only a handle, find its row; ints[0] is
      // findByKey's row limit.
      Row[] rows = ((RowSetIterator)object(id)).findByKey(serverKey((Key)objs[0]), ints[0]);
      for (int i = 0; rows != null && i < rows.length; i++)
      {
        addFoundRow(id, rows[i]);
      }
      return values(null);
    }
    case OP_FIND_BY_ENTITY:
    {
      Row[] rows = ((RowSetIterator)object(id)).findByEntity(ints[0], ints[1]);
      for (int i = 0; rows != null && i < rows.length; i++)
      {
        addFoundRow(id, rows[i]);
      }
      return values(null);
    }
    case OP_FIND_BY_VC:
    {
      RowSetIterator rsi = (RowSetIterator)object(id);
      ViewObject vo = rsi.getRowSet().getViewObject();
      // The criteria are rebuilt from the rows and mode sent; the result is answered as a row set
      // reference when it is a row set, else as an iterator reference.
      RowIterator found = rsi.findByViewCriteria(viewCriteria(vo, (List)objs[0], (Integer)objs[1]),
                                                 ints[0], ints[1]);
      return values((found instanceof RowSet) ? rsRef((RowSet)found) : (Object)rsiRef((RowSetIterator)found, false));
    }
    case OP_REMOVE_ROW:
      removeRow(row(ints[0]), ints[1]);
      return values(null);
    case OP_ROW_METHOD:
      // The objects carry the method name, argument type names and arguments for a reflective call
      // on the row named by handle.
      return values(invokeMethod(row(ints[0]), (String)objs[0], (String[])objs[1], (Object[])objs[2]));
    case OP_MASTER_RSI:
      return values(masterRowSetIterators((RowSet)object(id), ints[0], ints[1]));
    case OP_DETAIL_RS:
      return values(rsRefs(((RowSetIterator)object(id)).getDetailRowSets()));
    case OP_CREATE_DETAIL_RS:
      return values(rsRef(((RowSetIterator)object(id)).createDetailRowSet((String)objs[0], (String)objs[1])));
    case OP_VIEW_LINKS:
      return values(viewLinks((ViewObject)object(id)));
    case OP_FIND_VL:
    {
      ViewLink vl = mAM.findViewLink((String)objs[0]);
      return values((vl == null) ? null : vlRef(vl));
    }
    case OP_FIND_VL_ACCESSOR:
    {
      // The view link is taken from the registry by ints[0]; -1 answers that the view object has
      // no accessor for it.
      AttributeDef def = ((ViewObject)object(id)).findViewLinkAccessor((ViewLink)object(ints[0]));
      return intValue((def == null) ? -1 : def.getIndex());
    }
    case OP_ADD_DYN_ATTR:
    {
      AttributeDef def = ((ViewObject)object(id)).addDynamicAttribute((String)objs[0]);
      return intValue((def == null) ? -1 : def.getIndex());
    }
    case OP_APPLY_VC:
    {
      ViewObject vo = (ViewObject)object(id);
      // A null criteria list clears the applied criteria.
      vo.applyViewCriteria((objs[0] == null) ? null : viewCriteria(vo, (List)objs[0], (Integer)objs[1]));
      return values(null);
    }
    case OP_GET_VC:
    {
      ViewCriteria vc = ((ViewObject)object(id)).getViewCriteria();
      // The criteria rows are copied into a list and sent with the mode, the same pair OP_APPLY_VC
      // and OP_FIND_BY_VC read.
      return values((vc == null) ? null : new Object[] { new ArrayList(vc), new Integer(vc.getCriteriaMode()) });
    }
    case OP_EXECUTE:
    {
      RowSet rs = (RowSet)object(id);
      rs.executeQuery();
      // Every iterator of this row set sends a full range at the end of the message, even if its
      // range compares equal.
      mRegistry.forceRefresh(rs);
      return values(null);
    }
    case OP_SET_PROPERTY:
      // Called by reflection on whatever object the id names, so any target with a public
      // setProperty(String, Object) works.
      invokeMethod(object(id), "setProperty", new String[] { String.class.getName(), Object.class.getName() },
                   new Object[] { objs[0], objs[1] });
      return values(null);
    case OP_REMOVE_OBJECT:
      removeObject(id);
      return values(null);
    case OP_RELEASE_IDS:
      // Unregisters the ids without closing their objects, unlike OP_REMOVE_OBJECT.
      for (int i = 0; i < ints.length; i++)
      {
        mRegistry.remove(ints[i]);
      }
      return values(null);
    case OP_DOMAIN_VALUE:
      // Builds a value on this side from a class name, constructor argument type names and
      // arguments.
      return values(newInstance((String)objs[0], (String[])objs[1], (Object[])objs[2]));
    case OP_INVOKE_DOMAIN:
      return values(invokeDomainMethod(row(ints[0]), (String)objs[0], (String)objs[1], (String[])objs[2],
                                       (Object[])objs[3]));
    case OP_ACCESSOR:
    {
      // Only row set and iterator values become references; any other accessor value is answered
      // as null.
      Object value = row(ints[0]).getAttribute(ints[1]);
      if (value instanceof RowSet)
      {
        return values(rsRef((RowSet)value));
      }
      if (value instanceof RowSetIterator)
      {
        return values(rsiRef((RowSetIterator)value, false));
      }
      return values(null);
    }
    case OP_LOB_WRITE:
      // LOB data arrives in pieces, buffered by row handle and attribute name, and is applied only
      // on close.
      mRegistry.writeLob(ints[0], (String)objs[0], (byte[])objs[1]);
      return values(null);
    case OP_LOB_CLOSE:
      closeLob(ints[0], (String)objs[0], flags[0]);
      return values(null);
    case OP_TRANS_POST:
      // The entity row is fetched by calling getEntityRowFromHandle on the module by reflection
      // with ints[1]; ints[0] picks the operation and ints[2] is the attribute index.
      return values(transPost(ints[0], (Row)invokeMethod(mAM, "getEntityRowFromHandle", new String[] { "int" },
                                                          new Object[] { new Integer(ints[1]) }),
                              ints[2], (String)objs[0], objs[1]));
    case OP_VARIABLES:
      return values(variables((VariableManagerOwner)object(id)));
    case OP_VARIABLE_OPERS:
      variableOpers((VariableManagerOwner)object(id), objs);
      return values(null);
    case OP_FIND_AM:
    {
      ApplicationModule am = mAM.findApplicationModule((String)objs[0]);
      // This case and the next answer with the module reference itself, not a values response; a
      // missing module answers null.
      return (am == null) ? null : amRef(am);
    }
    case OP_CREATE_AM:
      return amRef(mAM.createApplicationModule((String)objs[0], (String)objs[1]));
    case OP_COMMIT:
      mAM.getTransaction().commit();
      return values(null);
    case OP_ROLLBACK:
      mAM.getTransaction().rollback();
      // A rollback can change any iterator, so every entry is marked for a full range refresh.
      mRegistry.forceRefreshAll();
      return values(null);
    case OP_RSI_FOR_ENTITY:
    {
      // ints[0] goes to findRSIForEntity and the rest are iterator ids; the answer is the found
      // iterator's position among them, or -1. E.g. ints {7, 3, 5}: if the iterator with id 5 is
      // found, the answer is 1.
      RowSetIterator[] rsis = new RowSetIterator[ints.length - 1];
      for (int i = 0; i < rsis.length; i++)
      {
        rsis[i] = (RowSetIterator)object(ints[i + 1]);
      }
      return intValue(java.util.Arrays.asList(rsis).indexOf(mAM.findRSIForEntity(rsis, ints[0])));
    }
    case OP_TRANSFORM_PARAMS:
    {
      ViewObject[] vos = new ViewObject[ints.length];
      for (int i = 0; i < vos.length; i++)
      {
        vos[i] = (ViewObject)object(ints[i]);
      }
      return values(mAM.transformExceptionParams(vos, (String)objs[0], (String)objs[1], (Object[])objs[2]));
    }
    case OP_WORKING_SET:
      // The module must be a WSApplicationModuleMarshaller; its answer to the whole batch is
      // returned as is.
      return ((WSApplicationModuleMarshaller)mAM).sendWorkingSetRequests(
        p.getName(), (WSApplicationModuleImpl)objs[0], (ServiceMessage)objs[1]);
    default:
      // An unknown operation fails the whole message.
      throw new JboException("Unknown request operation " + p.getOperation());
    }
  }

  /**
   * Wraps one value as the only object of an RSP_VALUES response; intValue does the same with one
   * int.
   */
  private static SvcMsgResponseValues values(Object value)
  {
    SvcMsgResponseValues rv = new SvcMsgResponseValues(RSP_VALUES, null);
    rv.setObjectValues(new Object[] { value });
    return rv;
  }

  private static SvcMsgResponseValues intValue(int value)
  {
    SvcMsgResponseValues rv = new SvcMsgResponseValues(RSP_VALUES, null);
    rv.setIntValues(new int[] { value });
    return rv;
  }

  /**
   * The object of the id: -1 the module, -2 its transaction.
   */
  private Object object(int id)
  {
    if (id == -1)
    {
      return mAM;
    }
    if (id == -2)
    {
      return mAM.getTransaction();
    }
    Entry entry = mRegistry.get(id);
    // An unregistered id throws InvalidObjAccessException with the id as text.
    if (entry == null)
    {
      throw new InvalidObjAccessException(111, String.valueOf(id));
    }
    return entry.mObject;
  }

  private Row row(int handle)
  {
    Row row = mRegistry.row(handle);
    if (row == null)
    {
      // An unregistered handle throws InvalidObjAccessException with the handle as text.
      throw new InvalidObjAccessException(113, String.valueOf(handle));
    }
    return row;
  }

  /**
   * A key the client made: a key with no values finds its row by handle.
   */
  private Key serverKey(Key key)
  {
    // Only a null key carrying an Integer handle is resolved; a handle not known here leaves the
    // key as it is.
    if (key.isNull() && key.getRowHandle() instanceof Integer)
    {
      Row row = mRegistry.row(((Integer)key.getRowHandle()).intValue());
      if (row != null)
      {
        return row.getKey();
      }
    }
    return key;
  }

  private Object runMethod(SvcMethodRequest req) throws Exception
  {
    // The target is a registry id boxed as Integer, so -1 and -2 reach the module and its
    // transaction.
    int id = ((Integer)req.getTarget()).intValue();
    Object result = invokeMethod(object(id), req.getMethodName(), req.getMethodArgTypeNames(),
                                 req.getMethodArgs());
    // The response names the method and carries what it returned, which is null for a void method.
    return new SvcMethodResponse(req.getMethodName(), result);
  }

  /**
   * Calls the target's public method of the name with arguments of the types named.
   */
  public static Object invokeMethod(Object target, String name, String[] typeNames, Object[] args)
    throws Exception
  {
    // Argument types are resolved from their names; getMethod finds only public methods, inherited
    // ones included, whose parameter types match exactly.
    Class[] types = new Class[typeNames.length];
    for (int i = 0; i < types.length; i++)
    {
      types[i] = typeForName(typeNames[i]);
    }
    Method m = target.getClass().getMethod(name, types);
    return m.invoke(target, args);
  }

  private static Class typeForName(String name) throws ClassNotFoundException
  {
    // Primitive type names cannot be loaded as classes, so each one maps to its TYPE class.
    if ("int".equals(name)) return Integer.TYPE;
    if ("long".equals(name)) return Long.TYPE;
    if ("boolean".equals(name)) return Boolean.TYPE;
    if ("byte".equals(name)) return Byte.TYPE;
    if ("short".equals(name)) return Short.TYPE;
    if ("char".equals(name)) return Character.TYPE;
    if ("float".equals(name)) return Float.TYPE;
    if ("double".equals(name)) return Double.TYPE;
    return JBOClass.forName(name);
  }

  private static Object newInstance(String className, String[] typeNames, Object[] args) throws Exception
  {
    Class[] types = new Class[typeNames.length];
    for (int i = 0; i < types.length; i++)
    {
      types[i] = typeForName(typeNames[i]);
    }
    // Needs a public constructor whose parameters match the named types exactly.
    Constructor c = JBOClass.forName(className).getConstructor(types);
    return c.newInstance(args);
  }

  // ---------------------------------------------------------------------------------------------
  // References
  // ---------------------------------------------------------------------------------------------

  private SvcMsgResponseValues ref(int oper, int[] ints, Object[] objs, boolean[] flags)
  {
    // Puts ints, objects and flags in one response under the given code; each reference method
    // fixes what each position holds.
    SvcMsgResponseValues rv = new SvcMsgResponseValues(oper, null);
    rv.setIntValues(ints);
    rv.setObjectValues(objs);
    rv.setBooleanValues(flags);
    return rv;
  }

  private SvcMsgResponseValues amRef(ApplicationModule am)
  {
    // A module seen before keeps its id, so repeated references agree.
    int id = mRegistry.idFor(am, KIND_AM, false, null);
    SvcMsgResponseValues rv = ref(REF_AM, new int[] { id },
                                  new Object[] { am.getName(), am.getFullName(), am.getDefName(),
                                                 am.getDefFullName() }, null);
    // Only module answers are marked as references.
    rv.setReference(true);
    return rv;
  }

  private SvcMsgResponseValues voRef(ViewObject vo)
  {
    int id = mRegistry.idFor(vo, KIND_VO, false, null);
    // The fifth object is always null; the flags are read-only, internal and name-generated.
    return ref(REF_VO, new int[] { id },
               new Object[] { vo.getName(), vo.getFullName(), stringValue(vo, "getDefName"),
                              stringValue(vo, "getDefFullName"), null },
               new boolean[] { vo.isReadOnly(), vo.isInternal(), vo.isNameGenerated() });
  }

  /**
   * A view object's default row set is the view object itself on this side.
   */
  private SvcMsgResponseValues rsRef(RowSet rs)
  {
    boolean isDefault = rs instanceof ViewObject;
    int id = mRegistry.idFor(rs, KIND_RS, isDefault, null);
    ViewObject vo = rs.getViewObject();
    // The ints are the id and a constant 2. The view object's reference travels inside, so the
    // view object is registered too. The third flag is always false.
    return ref(REF_RS, new int[] { id, 2 }, new Object[] { rs.getName(), voRef(vo) },
               new boolean[] { isDefault, rs.isExecuted(), false, rs.isForwardOnly(),
                               rs.isAssociationConsistent() });
  }

  /**
   * The value of a getter the object's class has beyond the interface; null when it has none.
   */
  private static String stringValue(Object obj, String getter)
  {
    try
    {
      return (String)obj.getClass().getMethod(getter, new Class[0]).invoke(obj, new Object[0]);
    }
    catch (NoSuchMethodException e)
    {
      // A missing or inaccessible getter answers null; an exception thrown by the getter itself is
      // rethrown as a JboException.
      return null;
    }
    catch (IllegalAccessException e)
    {
      return null;
    }
    catch (InvocationTargetException e)
    {
      throw new JboException(e.getTargetException());
    }
  }

  private Object[] rsRefs(RowSet[] rowSets)
  {
    if (rowSets == null)
    {
      return null;
    }
    Object[] refs = new Object[rowSets.length];
    for (int i = 0; i < rowSets.length; i++)
    {
      refs[i] = rsRef(rowSets[i]);
    }
    return refs;
  }

  /**
   * A row set's default iterator is the row set itself on this side. The client is sent the
   * iterator's range as it is now; later changes come as piggyback entries.
   */
  private SvcMsgResponseValues rsiRef(RowSetIterator rsi, boolean isDefault)
  {
    RowSet rs = isDefault ? (RowSet)rsi : rsi.getRowSet();
    // The row set is stored with the entry, so forceRefresh can later find all iterators of a row
    // set.
    int id = mRegistry.idFor(rsi, KIND_RSI, isDefault, rs);
    Entry entry = mRegistry.get(id);
    IterState state = new IterState(rsi, rs, this);
    // The state sent now becomes the baseline, so the comparison at the end of the message sends
    // nothing for this iterator unless it changes after this point.
    entry.mLast = state;
    entry.mForceRefresh = false;
    // An unexecuted row set sends no rows, and IterState has set its range start and current index
    // to -1.
    Object[] initRows = state.mExecuted ? state.dataRows(id, this) : new Object[0];
    // ints: id, range start, range size, current index, slot; flags: default, always false, at
    // bottom, at top.
    return ref(REF_RSI, new int[] { id, state.mRangeStart, state.mRangeSize, state.mCurrIndex, state.mSlot },
               new Object[] { rsi.getName(), rsRef(rs), null, initRows },
               new boolean[] { isDefault, false, state.mAtBottom, state.mAtTop });
  }

  private SvcMsgResponseValues vlRef(ViewLink vl)
  {
    int id = mRegistry.idFor(vl, KIND_VL, false, null);
    String name = vl.getName();
    // The view link's name fills all four name slots, followed by the source and destination
    // references.
    return ref(REF_VL, new int[] { id },
               new Object[] { name, name, name, name, voRef(vl.getSource()), voRef(vl.getDestination()) },
               null);
  }

  private Object[] viewLinks(ViewObject vo)
  {
    // Scans every view link name of the module and keeps the links whose source or destination is
    // this very object.
    String[] names = mAM.getViewLinkNames(false, false);
    ArrayList refs = new ArrayList();
    for (int i = 0; names != null && i < names.length; i++)
    {
      ViewLink vl = mAM.findViewLink(names[i]);
      if (vl != null && (vl.getSource() == vo || vl.getDestination() == vo))
      {
        refs.add(vlRef(vl));
      }
    }
    return refs.toArray();
  }

  private Object[] attributeDefInfo(StructureDef def)
  {
    AttributeDef[] defs = def.getAttributeDefs();
    AttributeDefValue[] values = new AttributeDefValue[defs.length];
    for (int i = 0; i < defs.length; i++)
    {
      AttributeDef d = defs[i];
      Class elemType = d.getElemType();
      // One value per attribute, in definition order, so positions match attribute indices; the
      // ninth argument is always false.
      values[i] = new AttributeDefValue(d.getName(), d.getColumnName(), d.getColumnNameForQuery(),
                                        d.getJavaType().getName(), d.getSQLType(), d.getAttributeKind(),
                                        d.isSelected(), d.isQueriable(), false, d.getUpdateableFlag(),
                                        d.isPrimaryKey(), d.isMandatory(), d.getPrecision(), d.getScale(),
                                        (elemType == null) ? null : elemType.getName());
    }
    int[] keyIndices = null;
    // Key indices are sent only for view objects; for any other structure definition that slot is
    // null.
    if (def instanceof ViewObject)
    {
      AttributeDef[] keys = ((ViewObject)def).getKeyAttributeDefs();
      if (keys != null)
      {
        keyIndices = new int[keys.length];
        for (int i = 0; i < keys.length; i++)
        {
          keyIndices[i] = keys[i].getIndex();
        }
      }
    }
    return new Object[] { values, keyIndices };
  }

  private ViewCriteria viewCriteria(ViewObject vo, List rows, Integer mode)
  {
    ViewCriteria vc = vo.createViewCriteria();
    // The sent rows become the criteria's rows, and the mode is set after them.
    vc.addAll(rows);
    vc.setCriteriaMode(mode.intValue());
    return vc;
  }

  // ---------------------------------------------------------------------------------------------
  // Rows and iterators
  // ---------------------------------------------------------------------------------------------

  /**
   * The row goes to the client as a found row (operation 2) of the iterator.
   */
  private void addFoundRow(int rsiId, Row row)
  {
    // The row gets a handle the first time it is seen, so later requests can name it.
    int handle = mRegistry.handle(row);
    // Range start and row index are -1 because a found row is sent outside any range.
    mPiggyback.add(dataRow(2, rsiId, -1, -1, row, handle, structureOf(rsiId)));
  }

  private AttributeDef[] structureOf(int rsiId)
  {
    Object obj = object(rsiId);
    // The id may name a row set (a default iterator) or an iterator; either way, the view object's
    // attribute definitions give the layout.
    RowSet rs = (obj instanceof RowSet) ? (RowSet)obj : ((RowSetIterator)obj).getRowSet();
    return rs.getViewObject().getAttributeDefs();
  }

  SvcMsgDataRow dataRow(int oper, int rsiId, int rangeStart, int rowIndex, Row row, int handle,
                        AttributeDef[] defs)
  {
    // Every data row is sent with STATUS_UNMODIFIED and the iterator id in two places.
    SvcMsgDataRow dr = new SvcMsgDataRow(null, oper, rsiId, rangeStart, rowIndex, rowValues(row, defs), null,
                                         new Integer(handle), Row.STATUS_UNMODIFIED, null, null, rsiId);
    // Bit i is set when the row reports attribute i as updateable; e.g. with 3 attributes and only
    // attribute 1 read-only, bits 0 and 2 are set.
    BitSet flags = new BitSet(defs.length);
    for (int i = 0; i < defs.length; i++)
    {
      if (row.isAttributeUpdateable(i))
      {
        flags.set(i);
      }
    }
    dr.setAttributeUpdateableFlags(flags);
    return dr;
  }

  /**
   * The values of the row's attributes; accessor attributes are read only when asked for.
   */
  static Object[] rowValues(Row row, AttributeDef[] defs)
  {
    Object[] values = new Object[defs.length];
    for (int i = 0; i < defs.length; i++)
    {
      byte kind = defs[i].getAttributeKind();
      // Accessor slots stay null, so comparing value arrays never queries accessors.
      if (kind != AttributeDef.ATTR_ASSOCIATED_ROW && kind != AttributeDef.ATTR_ASSOCIATED_ROWITERATOR)
      {
        values[i] = row.getAttribute(i);
      }
    }
    return values;
  }

  /**
   * Navigates the iterator as the client asked; see ApplicationModuleImpl.syncIterator.
   */
  private int syncIterator(int id, int mode, int param, boolean prepareCacheInSync)
  {
    Entry entry = mRegistry.get(id);
    RowSetIterator rsi = (RowSetIterator)object(id);
    // Forcing makes the end-of-message comparison send the full range even when nothing changed.
    if (prepareCacheInSync && entry != null)
    {
      entry.mForceRefresh = true;
    }
    // Modes 9 to 12 go first, previous, next and last; 13 makes range index param current; 14
    // makes the row with handle param current; 17 and 18 answer the length of the next or previous
    // range set; 19 resets; other modes only report the position.
    switch (mode)
    {
    case 9:
      rsi.first();
      break;
    case 10:
      rsi.previous();
      break;
    case 11:
      rsi.next();
      break;
    case 12:
      rsi.last();
      break;
    case 13:
      rsi.setCurrentRowAtRangeIndex(param);
      break;
    case 14:
      if (!rsi.setCurrentRow(row(param)))
      {
        // -1 answers that the row could not be made current.
        return -1;
      }
      break;
    case 17:
      return lengthOf(rsi.getNextRangeSet());
    case 18:
      return lengthOf(rsi.getPreviousRangeSet());
    case 19:
      rsi.reset();
      break;
    default:
      break;
    }
    RowSet rs = (entry != null) ? entry.mRowSet : null;
    // An iterator on an unexecuted row set reports -1 instead of a current index.
    if (rs != null && !rs.isExecuted())
    {
      return -1;
    }
    return rsi.getCurrentRowIndex();
  }

  private static int lengthOf(Row[] rows)
  {
    return (rows == null) ? 0 : rows.length;
  }

  private void removeRow(Row row, int removeOper)
  {
    // Operations 1 and 2 match the client row's removeFromCollection and removeAndRetain; any
    // other value is a plain remove.
    switch (removeOper)
    {
    case 1:
      row.removeFromCollection();
      break;
    case 2:
      row.removeAndRetain();
      break;
    default:
      row.remove();
      break;
    }
  }

  /**
   * Applies the changed rows an iterator posts: 0 changed values, 1 an inserted row, 7 a created
   * row, 10 a removed row. A row the client made itself (a handle not known here) is created
   * here, and its new handle sent back with the old one.
   */
  private void post(RowSetIterator rsi, int rsiId, Object[] rows)
  {
    AttributeDef[] defs = structureOf(rsiId);
    for (int i = 0; i < rows.length; i++)
    {
      SvcMsgDataRow dr = (SvcMsgDataRow)rows[i];
      Object clientHandle = dr.getHandle();
      // Rows are looked up by their sent handle; a handle this registry has not issued, or one
      // that is not an Integer, leaves row null.
      Row row = (clientHandle instanceof Integer) ? mRegistry.row(((Integer)clientHandle).intValue()) : null;
      switch (dr.getOperation())
      {
      case 0:
        // A change needs a known row: an unknown handle throws InvalidObjAccessException.
        setValues(row(((Integer)clientHandle).intValue()), dr);
        break;
      case 1:
      case 7:
      {
        // For an insert (1) or a create (7), an unknown handle means the row was made on the
        // client, so a row is created here first.
        boolean isNew = (row == null);
        if (isNew)
        {
          row = rsi.createRow();
        }
        setValues(row, dr);
        // Only operation 1 inserts the row: at the sent range index when it is not negative,
        // otherwise through insertRow.
        if (dr.getOperation() == 1)
        {
          if (dr.getRowIndex() >= 0)
          {
            rsi.insertRowAtRangeIndex(dr.getRowIndex(), row);
          }
          else
          {
            rsi.insertRow(row);
          }
        }
        if (isNew)
        {
          int handle = mRegistry.handle(row);
          // The answer carries the row's absolute index, its range index plus the range start (0
          // when the start is negative); e.g. start 20 and range index 3 give 23.
          SvcMsgDataRow answer = dataRow(dr.getOperation(), rsiId, rsi.getRangeStart(),
                                         rsi.getRangeIndexOf(row) + Math.max(rsi.getRangeStart(), 0),
                                         row, handle, defs);
          // The old handle goes with the new one, so the client's row can be paired with its new
          // handle.
          answer.setOldHandle(clientHandle);
          mPiggyback.add(answer);
        }
        break;
      }
      case 10:
        // A removal of a row not known here is ignored.
        if (row != null)
        {
          removeRow(row, dr.getRemoveOper());
        }
        break;
      default:
        break;
      }
    }
  }

  private static void setValues(Row row, SvcMsgDataRow dr)
  {
    Object[] values = dr.getAttributes();
    int[] indices = dr.getAttributeIndices();
    // With indices, values[i] goes to attribute indices[i]; without them, value i goes to
    // attribute i.
    for (int i = 0; values != null && i < values.length; i++)
    {
      row.setAttribute((indices != null) ? indices[i] : i, values[i]);
    }
  }

  private Object[] masterRowSetIterators(RowSet rs, int masterId, int mode)
  {
    // Mode 1 adds the master iterator, 0 removes it, and any other mode lists the current masters
    // as references.
    if (mode == 1)
    {
      rs.setMasterRowSetIterator((RowSetIterator)object(masterId));
      return null;
    }
    if (mode == 0)
    {
      rs.removeMasterRowSetIterator((RowSetIterator)object(masterId));
      return null;
    }
    RowSetIterator[] masters = rs.getMasterRowSetIterators();
    if (masters == null)
    {
      return null;
    }
    Object[] refs = new Object[masters.length];
    for (int i = 0; i < masters.length; i++)
    {
      // A master that is itself a row set is referenced as that row set's default iterator.
      refs[i] = rsiRef(masters[i], masters[i] instanceof RowSet);
    }
    return refs;
  }

  private void removeObject(int id)
  {
    Entry entry = mRegistry.remove(id);
    // Unknown ids and alias entries are only unregistered, since an alias's object is also
    // registered under another kind.
    if (entry == null || entry.mAlias)
    {
      return;
    }
    // Module and view link entries are only unregistered.
    switch (entry.mKind)
    {
    case KIND_RSI:
      ((RowSetIterator)entry.mObject).closeRowSetIterator();
      break;
    case KIND_RS:
      ((RowSet)entry.mObject).closeRowSet();
      break;
    case KIND_VO:
      ((ViewObject)entry.mObject).remove();
      break;
    default:
      break;
    }
  }

  /**
   * The domain at the owner path of the row (attribute indexes separated by dots), with the
   * method called on it.
   */
  private Object invokeDomainMethod(Row row, String path, String methodName, String[] typeNames,
                                    Object[] args) throws Exception
  {
    Object owner = row;
    // Each dot-separated token is an attribute index; e.g. path "3.1" reads attribute 3 of the
    // row, then attribute 1 of that value, which must be an AttributeList. An empty path targets
    // the row itself.
    java.util.StringTokenizer st = new java.util.StringTokenizer(path, ".");
    while (st.hasMoreTokens())
    {
      owner = ((AttributeList)owner).getAttribute(Integer.parseInt(st.nextToken()));
    }
    return invokeMethod(owner, methodName, typeNames, args);
  }

  /**
   * The bytes written to a LOB attribute become its new value, made by the attribute type's
   * constructor that takes a byte array; discarded ones are dropped.
   */
  private void closeLob(int handle, String attrName, boolean discard) throws Exception
  {
    // The buffered bytes are taken out first, so they are released even when discarded.
    byte[] data = mRegistry.takeLob(handle, attrName);
    if (discard || data == null)
    {
      return;
    }
    Row row = row(handle);
    AttributeDef def = row.getStructureDef().findAttributeDef(attrName);
    // The attribute's Java type must have a public constructor that takes a byte array.
    Object value = def.getJavaType().getConstructor(new Class[] { byte[].class }).newInstance(new Object[] { data });
    row.setAttribute(def.getIndex(), value);
  }

  /**
   * 101 and 102 get by index or name, 131 gives the count, 132 the index of a name, 20 the
   * attribute definitions, 111 and 122 set by index or name, and 14 to 16 refresh in the three
   * modes shown.
   */
  private Object transPost(int oper, Row row, int index, String attrName, Object value)
  {
    switch (oper)
    {
    case 101:
      return row.getAttribute(index);
    case 102:
      return row.getAttribute(attrName);
    case 131:
      return new Integer(row.getAttributeCount());
    case 132:
      return new Integer(row.getAttributeIndexOf(attrName));
    case 20:
      return attributeDefInfo(row.getStructureDef())[0];
    case 111:
      row.setAttribute(index, value);
      return null;
    case 122:
      row.setAttribute(attrName, value);
      return null;
    case 14:
      row.refresh(Row.REFRESH_WITH_DB_FORGET_CHANGES);
      return null;
    case 15:
      row.refresh(Row.REFRESH_WITH_DB_ONLY_IF_UNCHANGED);
      return null;
    case 16:
      row.refresh(Row.REFRESH_UNDO_CHANGES);
      return null;
    default:
      throw new JboException("Unknown post operation " + oper);
    }
  }

  private Object[] variables(VariableManagerOwner owner)
  {
    VariableValueManager vm = owner.getVariableManager();
    if (vm == null)
    {
      return null;
    }
    // Values are read in the same order as the variables, so the two arrays pair by position.
    Variable[] vars = vm.getVariablesOfKind(null);
    Object[] values = new Object[vars.length];
    for (int i = 0; i < vars.length; i++)
    {
      values[i] = vm.getVariableValue(vars[i]);
    }
    return new Object[] { vars, values };
  }

  private void variableOpers(VariableManagerOwner owner, Object[] opers)
  {
    VariableValueManager vm = owner.ensureVariableManager();
    for (int i = 0; i < opers.length; i++)
    {
      SvcMsgVariable oper = (SvcMsgVariable)opers[i];
      switch (oper.getOperation())
      {
      case SvcMsgVariable.VARIABLE_ADD:
        // A name that already exists is not added again.
        if (vm.lookupVariable(oper.getName()) == null)
        {
          vm.addVariable(oper.getName());
        }
        break;
      case SvcMsgVariable.VARIABLE_REMOVE:
        vm.removeVariable(oper.getName());
        break;
      case SvcMsgVariable.VARIABLE_SET_VALUE:
      // Set and update both assign the value to the variable found by name.
      case SvcMsgVariable.VARIABLE_UPDATE:
        vm.setVariableValue(vm.findVariable(oper.getName()), oper.getValue());
        break;
      default:
        break;
      }
    }
  }

  /**
   * Compares every iterator the client knows with what it was last sent, and adds the changes
   * to the answer.
   */
  private void addIteratorChanges()
  {
    // Works on a copied array of iterator entries, so removing entries inside the loop does not
    // disturb the iteration.
    Object[] entries = mRegistry.iterators();
    for (int i = 0; i < entries.length; i++)
    {
      Entry entry = (Entry)entries[i];
      IterState state;
      try
      {
        state = new IterState((RowSetIterator)entry.mObject, entry.mRowSet, this);
      }
      catch (JboException e)
      {
        // The iterator can no longer be read (closed or removed): the client is told.
        mRegistry.remove(entry.mId);
        mPiggyback.add(new SvcMsgResponseEvent(4101, entry.mId, mRegistry.nextSeqId(), null));
        continue;
      }
      IterState last = entry.mLast;
      boolean force = entry.mForceRefresh;
      // The force flag is used up and the new state becomes the baseline before any decision, so
      // each change is sent once.
      entry.mForceRefresh = false;
      entry.mLast = state;
      if (!state.mExecuted)
      {
        // Event 4100 is sent once, when an executed row set stops being executed; nothing more is
        // sent while it stays unexecuted.
        if (last != null && last.mExecuted)
        {
          mPiggyback.add(new SvcMsgResponseEvent(4100, entry.mId, mRegistry.nextSeqId(), null));
        }
        continue;
      }
      // A full range goes out when forced, on first sight, or when the range start, size, edge
      // flags, handles or values differ.
      boolean rangeChanged = force || last == null || !state.sameRange(last);
      if (rangeChanged)
      {
        Object[] rows = state.dataRows(entry.mId, this);
        SvcMsgDataRow[] dataRows = new SvcMsgDataRow[rows.length];
        // Copied into a typed array because the event takes SvcMsgDataRow[].
        System.arraycopy(rows, 0, dataRows, 0, rows.length);
        mPiggyback.add(new SvcMsgResponseRowEvent(4097, entry.mId, mRegistry.nextSeqId(), state.mRangeStart, 0,
                                                  state.mRangeSize, rows.length, dataRows, state.mAtBottom,
                                                  state.mAtTop, true, force, null, null));
      }
      // Position is sent with every range refresh, and otherwise only when the index, slot or
      // current handle has moved.
      if (rangeChanged || !state.samePosition(last))
      {
        int rangeIndex = -1;
        // The current row's place in the range, found by handle; it stays -1 when there is no
        // current row (handle -1, never issued) or the row is outside the range.
        for (int r = 0; r < state.mHandles.length; r++)
        {
          if (state.mHandles[r] == state.mCurrHandle)
          {
            rangeIndex = r;
            break;
          }
        }
        mPiggyback.add(new SvcMsgResponseNavig(entry.mId, state.mCurrIndex, rangeIndex, state.mSlot, null));
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // State kept per client
  // ---------------------------------------------------------------------------------------------

  /**
   * An iterator's range as the client was (or is to be) sent it.
   */
  private static class IterState
  {
    boolean mExecuted;
    int mRangeStart;
    int mRangeSize;
    int mCurrIndex;
    int mSlot;
    int mCurrHandle;
    boolean mAtBottom;
    boolean mAtTop;
    Row[] mRows;
    int[] mHandles;
    Object[][] mValues;
    AttributeDef[] mDefs;

    /**
     * Reads the live iterator; rows in range are given handles here, so a comparison can register
     * new rows.
     */
    IterState(RowSetIterator rsi, RowSet rs, AppModuleRequestHandlerImpl handler)
    {
      mExecuted = rs.isExecuted();
      mRangeSize = rsi.getRangeSize();
      if (!mExecuted)
      {
        // An unexecuted row set reads no rows: range start and current index are -1, and the slot
        // is before-first.
        mRangeStart = -1;
        mCurrIndex = -1;
        mSlot = RowIterator.SLOT_BEFORE_FIRST;
        mCurrHandle = -1;
        mHandles = new int[0];
        return;
      }
      mDefs = rs.getViewObject().getAttributeDefs();
      mRows = rsi.getAllRowsInRange();
      mRangeStart = rsi.getRangeStart();
      mCurrIndex = rsi.getCurrentRowIndex();
      mSlot = rsi.getCurrentRowSlot();
      Row curr = rsi.getCurrentRow();
      mCurrHandle = (curr != null) ? handler.mRegistry.handle(curr) : -1;
      mAtBottom = rsi.isRangeAtBottom();
      mAtTop = rsi.isRangeAtTop();
      mHandles = new int[mRows.length];
      mValues = new Object[mRows.length][];
      for (int i = 0; i < mRows.length; i++)
      {
        mHandles[i] = handler.mRegistry.handle(mRows[i]);
        // Values are captured now, so a later state can tell that an attribute changed even when
        // the same row objects are still in range.
        mValues[i] = rowValues(mRows[i], mDefs);
      }
    }

    boolean sameRange(IterState other)
    {
      // Cheap checks run first; values are compared only when the handles match, which also means
      // both value arrays have the same length.
      if (other.mExecuted != mExecuted || other.mRangeStart != mRangeStart || other.mRangeSize != mRangeSize ||
          other.mAtBottom != mAtBottom || other.mAtTop != mAtTop ||
          !java.util.Arrays.equals(other.mHandles, mHandles))
      {
        return false;
      }
      for (int i = 0; i < mValues.length; i++)
      {
        // Values are compared with equals, so a new value equal to the old one counts as
        // unchanged.
        if (!java.util.Arrays.equals(other.mValues[i], mValues[i]))
        {
          return false;
        }
      }
      return true;
    }

    boolean samePosition(IterState other)
    {
      // A null previous state never counts as the same position.
      return other != null && other.mCurrIndex == mCurrIndex && other.mSlot == mSlot &&
             other.mCurrHandle == mCurrHandle;
    }

    Object[] dataRows(int rsiId, AppModuleRequestHandlerImpl handler)
    {
      Object[] rows = new Object[mRows.length];
      for (int i = 0; i < mRows.length; i++)
      {
        // Each row is sent as operation 5 with the range start and its range index i.
        rows[i] = handler.dataRow(5, rsiId, mRangeStart, i, mRows[i], mHandles[i], mDefs);
      }
      return rows;
    }
  }

  private static class Entry
  {
    int mId;
    Object mObject;
    int mKind;
    /** The object stands for another kind of object too: it is not closed when removed. */
    boolean mAlias;
    /**
     * The row set of an iterator entry; null for every other kind.
     */
    RowSet mRowSet;
    /**
     * What the client was last sent for an iterator; null until it is first sent.
     */
    IterState mLast;
    /**
     * When set, the next comparison sends a full range whatever changed, then clears the flag.
     */
    boolean mForceRefresh;
  }

  /**
   * The ids of the objects and the handles of the rows the client knows, shared by the handlers
   * of a root module and its nested modules.
   */
  private static class Registry
  {
    /**
     * Ids and handles start at 1 and only grow, so a removed id is never handed out again.
     */
    private int mNextId = 1;
    private int mNextHandle = 1;
    /**
     * Event sequence counter; the first number issued is 1.
     */
    private int mSeqId;
    private HashMap mEntries = new HashMap();
    /**
     * One identity map per kind, indexed by the kind constants, so distinct objects that are equal
     * still get separate ids.
     */
    private IdentityHashMap[] mIds = { new IdentityHashMap(), new IdentityHashMap(), new IdentityHashMap(),
                                       new IdentityHashMap(), new IdentityHashMap() };
    private HashMap mRows = new HashMap();
    /**
     * Row-to-handle by identity, paired with handle-to-row in mRows; handle() keeps the two in
     * step.
     */
    private IdentityHashMap mHandles = new IdentityHashMap();
    /**
     * Buffered LOB bytes under "handle.attribute" keys.
     */
    private HashMap mLobs = new HashMap();

    int idFor(Object obj, int kind, boolean alias, RowSet rowSet)
    {
      // An object already known under this kind keeps its id; its alias flag and row set stay as
      // first registered.
      Integer id = (Integer)mIds[kind].get(obj);
      if (id != null)
      {
        return id.intValue();
      }
      Entry entry = new Entry();
      entry.mId = mNextId++;
      entry.mObject = obj;
      entry.mKind = kind;
      entry.mAlias = alias;
      entry.mRowSet = rowSet;
      mEntries.put(new Integer(entry.mId), entry);
      mIds[kind].put(obj, new Integer(entry.mId));
      return entry.mId;
    }

    Entry get(int id)
    {
      return (Entry)mEntries.get(new Integer(id));
    }

    Entry remove(int id)
    {
      Entry entry = (Entry)mEntries.remove(new Integer(id));
      if (entry != null)
      {
        // Also drops the reverse mapping, so the object gets a new id if it is referenced again.
        mIds[entry.mKind].remove(entry.mObject);
      }
      return entry;
    }

    Object[] iterators()
    {
      ArrayList list = new ArrayList();
      for (Iterator it = mEntries.values().iterator(); it.hasNext(); )
      {
        Entry entry = (Entry)it.next();
        if (entry.mKind == KIND_RSI)
        {
          list.add(entry);
        }
      }
      return list.toArray();
    }

    void forceRefresh(RowSet rs)
    {
      for (Iterator it = mEntries.values().iterator(); it.hasNext(); )
      {
        Entry entry = (Entry)it.next();
        // Only iterator entries of the given row set are marked.
        if (entry.mKind == KIND_RSI && entry.mRowSet == rs)
        {
          entry.mForceRefresh = true;
        }
      }
    }

    void forceRefreshAll()
    {
      // Marks every entry, though only iterator entries read the flag.
      for (Iterator it = mEntries.values().iterator(); it.hasNext(); )
      {
        ((Entry)it.next()).mForceRefresh = true;
      }
    }

    int handle(Row row)
    {
      Integer handle = (Integer)mHandles.get(row);
      if (handle == null)
      {
        handle = new Integer(mNextHandle++);
        mHandles.put(row, handle);
        mRows.put(handle, row);
      }
      return handle.intValue();
    }

    Row row(int handle)
    {
      return (Row)mRows.get(new Integer(handle));
    }

    int nextSeqId()
    {
      return ++mSeqId;
    }

    void writeLob(int handle, String attrName, byte[] data)
    {
      // E.g. handle 7 and attribute Image give the key "7.Image"; pieces are appended in arrival
      // order.
      String key = handle + "." + attrName;
      ByteArrayOutputStream out = (ByteArrayOutputStream)mLobs.get(key);
      if (out == null)
      {
        out = new ByteArrayOutputStream();
        mLobs.put(key, out);
      }
      out.write(data, 0, data.length);
    }

    byte[] takeLob(int handle, String attrName)
    {
      ByteArrayOutputStream out = (ByteArrayOutputStream)mLobs.remove(handle + "." + attrName);
      // Removes the buffer; null when nothing was written under that key.
      return (out == null) ? null : out.toByteArray();
    }
  }
}
