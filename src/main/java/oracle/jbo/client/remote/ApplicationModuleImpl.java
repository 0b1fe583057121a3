/*
 * Turns every call into a request addressed by remote id (-1 the module, -2 its transaction,
 * otherwise a registered proxy), either as a numbered operation or as a reflective method call
 * named by string. sendRequests runs under the tree's shared sync lock, puts released proxy ids
 * first, and returns results only after processServiceMessage has applied the piggyback entries to
 * their iterators. toProxy turns references in answers into proxies, reusing those in the mObjects
 * registry. Pending iterator changes are gathered by getServiceMessage, which clears their marks,
 * and reach the module through sync, commit, working-set batches, syncMarshaller or getPiggyback.
 */
package oracle.jbo.client.remote;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.ComponentObject;
import oracle.jbo.JboException;
import oracle.jbo.JboExceptionHandler;
import oracle.jbo.JboSyncLock;
import oracle.jbo.JboWarning;
import oracle.jbo.Key;
import oracle.jbo.LocaleContext;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowMatch;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.Session;
import oracle.jbo.SessionData;
import oracle.jbo.Transaction;
import oracle.jbo.TransactionStateEvent;
import oracle.jbo.TransactionStateListener;
import oracle.jbo.Variable;
import oracle.jbo.VariableManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.AppModuleRequestHandler;
import oracle.jbo.common.AppModuleRequestHandlerImpl;
import oracle.jbo.common.ClientDocument;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboServiceMessage;
import oracle.jbo.common.ObjectMarshaller;
import oracle.jbo.common.PiggybackInput;
import oracle.jbo.common.PiggybackObjectOutputStream;
import oracle.jbo.common.RepConversion;
import oracle.jbo.common.SvcMethodRequest;
import oracle.jbo.common.SvcMethodResponse;
import oracle.jbo.common.SvcMsgDataRow;
import oracle.jbo.common.SvcMsgIteratorState;
import oracle.jbo.common.SvcMsgRequestParams;
import oracle.jbo.common.SvcMsgResponseEvent;
import oracle.jbo.common.SvcMsgResponseException;
import oracle.jbo.common.SvcMsgResponseNavig;
import oracle.jbo.common.SvcMsgResponseRowEvent;
import oracle.jbo.common.SvcMsgVariable;
import oracle.jbo.common.WeakHashtable;
import oracle.jbo.common.ampool.SessionCookie;
import oracle.jbo.common.colo.ExceptionMarshaller;
import oracle.jbo.common.ws.WSApplicationModuleImpl;
import oracle.jbo.common.ws.WSApplicationModuleMarshaller;
import oracle.jbo.common.ws.WSObject;
import oracle.svcmsg.Request;
import oracle.svcmsg.RequestParams;
import oracle.svcmsg.ResponseValues;
import oracle.svcmsg.ServiceMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The client side of an application module that lives behind a request handler. Every call of
 * the module and of its view objects, row sets, iterators and rows (the client proxies, each
 * registered here under the id of its object on the module's side) is sent as a request of a
 * service message; the handler runs it on the module and answers with the result and with
 * piggyback entries that bring the proxies in step: range refreshes, new current positions,
 * rows and iterator events. The module's transaction is reached through this object too.
 */
public class ApplicationModuleImpl implements ApplicationModule, Transaction, WSApplicationModuleMarshaller
{
  /**
   * Set by the handler's constructor through setRequestHandler; every request fails while it is
   * null or removed.
   */
  private AbstractAppModuleRequestHandler mHandler;
  /**
   * The module's own remote id, used as the target of working-set batches.
   */
  private int mId;
  private String mName;
  private String mFullName;
  private String mDefName;
  private String mDefFullName;
  /**
   * Set only for nested modules, in nestedApplicationModule; the sync lock and root helper are
   * taken from the top of this chain.
   */
  private ApplicationModuleImpl mParent;
  /**
   * Created on first use and only on the root; it keeps the nested modules of the tree by full
   * name.
   */
  private RootAppModuleHelper mRootHelper;
  /**
   * Remote id to proxy; filled by registerObject, searched by findObject, and walked to find
   * iterators with changes and view objects to clear.
   */
  private Hashtable mObjects;
  /**
   * Row proxies keyed by row handle, filled by registerUnmarshalledRow and read when a removed
   * row's remove operation is copied into its post.
   */
  private WeakHashtable mRows;
  private JboSyncLock mSyncLock;
  /**
   * Starts at 1; sendWorkingSetRequests switches it to 5000 only while it gathers pending changes.
   */
  private int mSyncMode;
  private int mReleaseLevel;
  /**
   * Counts commits that returned normally through this proxy.
   */
  private int mCommitSeq;
  /**
   * Bumped once per processed answer, before any piggyback entry is applied, so entries of one
   * answer share one id.
   */
  private int mResponseEntriesId;
  /**
   * Cleared each time getServiceMessage gathers the changes.
   */
  private boolean mHasPendingDataPosts;
  private boolean mBoundToWorkingSet;
  /**
   * Ids of collected proxies waiting to be released on the module with the next message.
   */
  private java.util.ArrayList mFinalizedIds;
  /**
   * Listeners kept without duplicates, in the order they were added.
   */
  private java.util.ArrayList mTxnListeners;
  private Session mSession;
  private Hashtable mProperties;
  private JboExceptionHandler mExceptionHandler;

  /**
   * Setup of the collections and the starting sync mode, run before the constructor stores the
   * names.
   */
  private void initFields()
  {
    mObjects = new Hashtable(20);
    mRows = new WeakHashtable(50);
    mSyncMode = 1;
    mFinalizedIds = new java.util.ArrayList();
    mTxnListeners = new java.util.ArrayList(2);
  }

  /**
   * Package-private; createInstance is the public way to build one from a module reference.
   */
  ApplicationModuleImpl(int id, String name, String fullName, String defName, String defFullName)
  {
    initFields();
    mId = id;
    mName = name;
    mFullName = fullName;
    mDefName = defName;
    mDefFullName = defFullName;
  }

  /**
   * The client module for a module reference (operation 4328): int value 0 is the module's id,
   * the object values are its name, full name, definition name and full definition name.
   */
  public static ApplicationModuleImpl createInstance(ResponseValues amRef)
  {
    Object[] names = amRef.getObjectValues();
    return new ApplicationModuleImpl(amRef.getIntValues()[0], (String)names[0], (String)names[1],
                                     (String)names[2], (String)names[3]);
  }

  void setRequestHandler(AbstractAppModuleRequestHandler handler)
  {
    mHandler = handler;
  }

  /**
   * Walks up the parent chain so every module of one tree shares the root's helper.
   */
  private RootAppModuleHelper getRootHelper()
  {
    if (mParent != null)
    {
      return mParent.getRootHelper();
    }
    if (mRootHelper == null)
    {
      mRootHelper = new RootAppModuleHelper(null);
    }
    return mRootHelper;
  }

  // ---------------------------------------------------------------------------------------------
  // Sending requests
  // ---------------------------------------------------------------------------------------------

  /**
   * Sends the requests as one service message and applies what comes back. Returns the results
   * in the order of the requests.
   */
  private ArrayList sendRequests(Request[] requests)
  {
    // Nested modules return the root's lock, so one tree sends one message at a time.
    synchronized (getSyncLock())
    {
      // A module with no handler, or a removed one, fails before anything is built.
      if (mHandler == null || mHandler.isRemoved())
      {
        throw new JboException("The application module " + mName + " has been removed");
      }
      JboServiceMessage msg = new JboServiceMessage(mName, 1);
      // Released ids go ahead of the caller's requests in the same message; ids 12 and 15 become
      // one release request with int params {12, 15} and target -1.
      if (!mFinalizedIds.isEmpty())
      {
        int[] ids = new int[mFinalizedIds.size()];
        for (int i = 0; i < ids.length; i++)
        {
          ids[i] = ((Integer)mFinalizedIds.get(i)).intValue();
        }
        // Cleared as soon as copied, so each id goes out in only one message.
        mFinalizedIds.clear();
        msg.addRequest(new SvcMsgRequestParams(AppModuleRequestHandlerImpl.OP_RELEASE_IDS, -1, null)
                         .setIntParams(ids));
      }
      for (int i = 0; i < requests.length; i++)
      {
        msg.addRequest(requests[i]);
      }
      ServiceMessage response;
      try
      {
        // The handler runs the whole message; an error on the module's side comes back as an
        // ExceptionMarshaller.
        response = mHandler.doMessage(msg);
      }
      catch (ExceptionMarshaller em)
      {
        // The first piggyback entry of the marshalled stream carries the module's exception.
        Object[] entries = new PiggybackInput(em.getStreamData()).getPiggybackEntries();
        Exception ex = ((SvcMsgResponseException)entries[0]).getDetail();
        if (ex instanceof JboException)
        {
          // processJboException always throws, so the wrap below is reached only for exceptions
          // that aren't JboException.
          mHandler.processJboException((JboException)ex);
        }
        throw new JboException(ex);
      }
      // The results are returned only after the piggyback entries have been applied to the
      // proxies.
      return processServiceMessage(response);
    }
  }

  /**
   * The last result is the caller's even when release requests went ahead of it; an answer with no
   * results gives null.
   */
  private Object sendRequest(Request request)
  {
    ArrayList results = sendRequests(new Request[] { request });
    return results.isEmpty() ? null : results.get(results.size() - 1);
  }

  /**
   * Sends a request of the given operation on the object and returns its first object value.
   */
  private Object request(int oper, int targetId, int[] ints, boolean[] booleans, Object[] objects)
  {
    SvcMsgRequestParams req = new SvcMsgRequestParams(oper, targetId, null);
    req.setIntParams(ints);
    req.setBooleanParams(booleans);
    req.setObjectParams(objects);
    ResponseValues rv = (ResponseValues)sendRequest(req);
    // An answer with no object values gives null, so operations that return nothing can use this
    // helper too.
    return (rv == null || rv.getObjectValues() == null) ? null : rv.getObjectValues()[0];
  }

  /**
   * Reads the first int value of the answer; operations sent through it must answer with int
   * values.
   */
  private int requestInt(int oper, int targetId, int[] ints, boolean[] booleans, Object[] objects)
  {
    SvcMsgRequestParams req = new SvcMsgRequestParams(oper, targetId, null);
    req.setIntParams(ints);
    req.setBooleanParams(booleans);
    req.setObjectParams(objects);
    ResponseValues rv = (ResponseValues)sendRequest(req);
    return rv.getIntValues()[0];
  }

  /**
   * Calls the method of the given name on the module's object of the id (-1 the module itself,
   * -2 its transaction) and returns what it returned.
   */
  Object invoke(int id, String methodName, Class[] types, Object[] args)
  {
    // Parameter types go by class name so the module can pick the overload; Integer.TYPE becomes
    // "int", String.class "java.lang.String".
    String[] typeNames = new String[types.length];
    for (int i = 0; i < types.length; i++)
    {
      typeNames[i] = types[i].getName();
    }
    SvcMethodResponse rsp =
      (SvcMethodResponse)sendRequest(new SvcMethodRequest(new Integer(id), methodName, typeNames,
                                                          (args == null) ? new Object[0] : args));
    return rsp.getResponse();
  }

  private Object invoke(int id, String methodName)
  {
    return invoke(id, methodName, new Class[0], null);
  }

  /**
   * These unbox reflective results; a result of another type fails with ClassCastException.
   */
  private static boolean toBoolean(Object value)
  {
    return ((Boolean)value).booleanValue();
  }

  private static int toInt(Object value)
  {
    return ((Integer)value).intValue();
  }

  /**
   * Applies the piggyback entries of the answer to the proxies they are for, and returns the
   * results of the requests.
   */
  ArrayList processServiceMessage(ServiceMessage svcMsg)
  {
    ArrayList results = new ArrayList();
    ResponseValues mainResponse = null;
    List responses = svcMsg.getResponses();
    // First pass: each response that isn't a piggyback entry is a result, and the first
    // ResponseValues among them is kept as the main response handed to row events.
    for (int i = 0; i < responses.size(); i++)
    {
      Object rsp = responses.get(i);
      if (isPiggybackEntry(rsp))
      {
        continue;
      }
      if (mainResponse == null && rsp instanceof ResponseValues)
      {
        mainResponse = (ResponseValues)rsp;
      }
      results.add(rsp);
    }
    // Bumped before entries are applied, so every iterator touched by this answer sees the same
    // new id.
    mResponseEntriesId++;
    // A set, so an iterator with many entries in one answer is finished only once.
    java.util.HashSet touched = new java.util.HashSet();
    // Second pass applies the entries in the order the module sent them.
    for (int i = 0; i < responses.size(); i++)
    {
      Object rsp = responses.get(i);
      if (isPiggybackEntry(rsp))
      {
        RowSetIteratorImpl rsi = processPiggybackEntry(rsp, mainResponse);
        if (rsi != null)
        {
          touched.add(rsi);
        }
      }
    }
    // Finishing runs after all entries are applied, so each iterator has its whole batch before it
    // reacts.
    for (java.util.Iterator it = touched.iterator(); it.hasNext(); )
    {
      ((RowSetIteratorImpl)it.next()).finishedProcessingSvcMsg();
    }
    return results;
  }

  /**
   * The four entry classes that update proxies rather than answer a request.
   */
  private static boolean isPiggybackEntry(Object rsp)
  {
    return rsp instanceof SvcMsgResponseRowEvent || rsp instanceof SvcMsgResponseNavig ||
           rsp instanceof SvcMsgResponseEvent || rsp instanceof SvcMsgDataRow;
  }

  /**
   * Returns the iterator the entry changed, or null when the entry was dropped.
   */
  private RowSetIteratorImpl processPiggybackEntry(Object entry, ResponseValues mainResponse)
  {
    int targetId;
    if (entry instanceof SvcMsgResponseRowEvent)
    {
      targetId = ((SvcMsgResponseRowEvent)entry).getTargetId();
    }
    else if (entry instanceof SvcMsgResponseNavig)
    {
      targetId = ((SvcMsgResponseNavig)entry).getTargetId();
    }
    else if (entry instanceof SvcMsgResponseEvent)
    {
      targetId = ((SvcMsgResponseEvent)entry).getTargetId();
    }
    else
    {
      // Data rows name their iterator by RSI id rather than by a target id.
      targetId = ((SvcMsgDataRow)entry).getRSIId();
    }
    Object target = findObject(targetId);
    // Entries for ids not registered here, or registered to another kind of proxy, are dropped.
    if (!(target instanceof RowSetIteratorImpl))
    {
      return null;
    }
    RowSetIteratorImpl rsi = (RowSetIteratorImpl)target;
    // An iterator whose row set link is null takes no updates and is left out of finishing.
    if (rsi.rowSet == null)
    {
      return null;
    }
    if (entry instanceof SvcMsgResponseRowEvent)
    {
      rsi.updateRowEvent((SvcMsgResponseRowEvent)entry, mainResponse);
    }
    else if (entry instanceof SvcMsgResponseNavig)
    {
      rsi.updatePos((SvcMsgResponseNavig)entry);
    }
    else if (entry instanceof SvcMsgResponseEvent)
    {
      rsi.updateEvent((SvcMsgResponseEvent)entry);
      // The event itself can clear the row set link; the iterator is then left out of finishing.
      if (rsi.rowSet == null)
      {
        return null;
      }
    }
    else
    {
      rsi.updateRow((SvcMsgDataRow)entry);
    }
    return rsi;
  }

  /**
   * The pending changes of all iterators, as the requests that post them; null when there are
   * none.
   */
  ServiceMessage getServiceMessage()
  {
    // The message is made only when the first change is found, so no changes give null.
    JboServiceMessage msg = null;
    // A snapshot of the registry, walked without holding it.
    Object[] objs = mObjects.values().toArray();
    for (int i = 0; i < objs.length; i++)
    {
      if (objs[i] instanceof RowSetIteratorImpl)
      {
        RowSetIteratorImpl rsi = (RowSetIteratorImpl)objs[i];
        if (rsi.rowSet != null && rsi.hasChanged())
        {
          RequestParams req = rsi.getRequestPost();
          if (req != null)
          {
            // Removed rows in the post take their remove operation from their row proxy.
            setRemoveOpers(req);
            if (msg == null)
            {
              msg = new JboServiceMessage(mName, 1);
            }
            msg.addRequest(req);
          }
          // The change mark is cleared even when the iterator had no request to post.
          rsi.setChanged(null, false);
        }
      }
    }
    // The gathered changes now live only in the returned message, so a caller that drops it, as
    // rollback does, drops them.
    mHasPendingDataPosts = false;
    return msg;
  }

  private void setRemoveOpers(RequestParams req)
  {
    // Every object param of a post request is cast to SvcMsgDataRow, so a post carries data rows
    // only.
    Object[] rows = req.getObjectParams();
    for (int i = 0; i < rows.length; i++)
    {
      SvcMsgDataRow dataRow = (SvcMsgDataRow)rows[i];
      RowImpl row = (RowImpl)mRows.get(dataRow.getHandle());
      // Only data rows with operation 10 take the remove operation of their row proxy; a row whose
      // proxy is not in mRows keeps its own.
      if (row != null && dataRow.getOperation() == 10)
      {
        dataRow.setRemoveOper(row.getRemoveOper());
      }
    }
  }

  /**
   * The pending changes in their written form; null when there are none.
   */
  byte[] getPiggyback()
  {
    // Gathers the changes as sync does, but returns them written out instead of sending them.
    ServiceMessage msg = getServiceMessage();
    if (msg == null)
    {
      return null;
    }
    try
    {
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      // The stream gets the default locale and this module; getObjectMarshaller gives null here.
      PiggybackObjectOutputStream out =
        new PiggybackObjectOutputStream(bytes, Locale.getDefault(), this, getObjectMarshaller());
      out.writeObject(msg.getRequests().toArray());
      out.close();
      return bytes.toByteArray();
    }
    catch (java.io.IOException e)
    {
      // An I/O failure of the in-memory stream is rethrown unchecked.
      throw new JboException(e);
    }
  }

  /**
   * Applies piggyback entries that arrive in their written form.
   */
  void processPiggyback(byte[] data)
  {
    // The entries become responses of a fresh message so processServiceMessage applies them; any
    // item that isn't an entry lands in the result list, which is dropped.
    Object[] entries = new PiggybackInput(data).getPiggybackEntries();
    ServiceMessage msg = new ServiceMessage(mName);
    for (int i = 0; i < entries.length; i++)
    {
      msg.addResponse(entries[i]);
    }
    processServiceMessage(msg);
  }

  /**
   * No marshaller on this side.
   */
  public ObjectMarshaller getObjectMarshaller()
  {
    return null;
  }

  /**
   * Posts the pending changes of all iterators to the module. When the module refuses them, the
   * iterators are brought back to the module's rows before the error goes on.
   */
  void sync()
  {
    synchronized (getSyncLock())
    {
      // Nothing pending means no message and no round trip.
      ServiceMessage msg = getServiceMessage();
      if (msg == null)
      {
        return;
      }
      List reqs = msg.getRequests();
      try
      {
        sendRequests((Request[])reqs.toArray(new Request[reqs.size()]));
      }
      catch (JboException ex)
      {
        // Each request of the message was a post to one iterator, whose id is its target.
        for (int i = 0; i < reqs.size(); i++)
        {
          int rsiId = ((SvcMsgRequestParams)reqs.get(i)).getTargetId();
          if (findObject(rsiId) instanceof RowSetIteratorImpl)
          {
            // Mode 20 re-reads the range as it is on the module, with param -1 and no filter
            // values, replacing the refused client changes.
            syncIterator(rsiId, 20, -1, true, null, null);
          }
        }
        // The module's original error is rethrown after every iterator is resynced.
        throw ex;
      }
    }
  }

  void setHasPendingDataPosts(boolean pending)
  {
    mHasPendingDataPosts = pending;
  }

  public boolean hasPendingDataPosts()
  {
    // Set through setHasPendingDataPosts and cleared each time getServiceMessage gathers the
    // changes.
    return mHasPendingDataPosts;
  }

  int getResponseEntriesId()
  {
    return mResponseEntriesId;
  }

  int getCommitSeq()
  {
    return mCommitSeq;
  }

  int getSyncMode()
  {
    return mSyncMode;
  }

  public void setSyncMode(int syncMode)
  {
    mSyncMode = syncMode;
  }

  boolean isBoundToWorkingSet()
  {
    return mBoundToWorkingSet;
  }

  // ---------------------------------------------------------------------------------------------
  // The worker of a working set on a session cookie
  // ---------------------------------------------------------------------------------------------

  public void setBoundToWorkingSet(boolean bound)
  {
    mBoundToWorkingSet = bound;
  }

  /**
   * The working set's tree travels with each batch: nothing of it is kept here.
   */
  public void bindToWorkingSet(WSApplicationModuleImpl wsAM)
  {
  }

  /**
   * The proxies keep their rows and changes between the batches.
   */
  public void detach()
  {
  }

  /**
   * Sends a batch of the working set: the changes kept in the iterators (gathered as in sync mode
   * 5000, which sync mode 2 refuses), then a copy of the working set's tree with its requests,
   * which the module binds to its own objects and runs. The module's iterators come back as
   * range refreshes of the proxies; an error of an object marks the working set's object and the
   * first is raised.
   */
  public ServiceMessage sendWorkingSetRequests(String opName, WSApplicationModuleImpl wsAM,
                                               ServiceMessage message)
  {
    synchronized (getSyncLock())
    {
      ArrayList reqs = new ArrayList();
      // The caller's mode is restored in the finally block even when gathering throws.
      int mode = mSyncMode;
      mSyncMode = 5000;
      try
      {
        ServiceMessage posts = getServiceMessage();
        if (posts != null)
        {
          reqs.addAll(posts.getRequests());
        }
      }
      finally
      {
        mSyncMode = mode;
      }
      // A round trip through string serialization makes a deep copy of the tree and the message,
      // so binding them on the module's side can't touch the caller's objects.
      Object[] batch = (Object[])RepConversion.deserializeFromString(
        RepConversion.serializeToString(new Object[] { wsAM, message }));
      // The batch request goes last, after the posts, and carries the operation name as its third
      // argument.
      reqs.add(new SvcMsgRequestParams(AppModuleRequestHandlerImpl.OP_WORKING_SET, mId, opName)
                 .setObjectParams(batch));
      ArrayList results = sendRequests((Request[])reqs.toArray(new Request[reqs.size()]));
      // The batch's answer is the last result: a whole service message of per-object responses.
      ServiceMessage answer = (ServiceMessage)results.get(results.size() - 1);
      SvcMsgResponseException first = null;
      List responses = answer.getResponses();
      for (int i = 0; i < responses.size(); i++)
      {
        if (responses.get(i) instanceof SvcMsgResponseException)
        {
          SvcMsgResponseException rsp = (SvcMsgResponseException)responses.get(i);
          // Error ids are looked up in the working set's object table; ids it doesn't hold are
          // skipped, but still count as errors.
          WSObject obj = (WSObject)wsAM.getObjects().get(new Integer(rsp.getObjectId()));
          if (obj != null)
          {
            obj.markForError(rsp.getDetail(), rsp.isObjectBound());
          }
          // Every error marks its object, but only the first is thrown.
          first = (first == null) ? rsp : first;
        }
      }
      if (first != null)
      {
        // A cause that isn't a JboException is wrapped in one.
        throw (first.getDetail() instanceof JboException) ? (JboException)first.getDetail()
                                                          : new JboException(first.getDetail());
      }
      return answer;
    }
  }

  /*
   * What follows runs on the module's side of a working set only.
   */

  public String getResponseName()
  {
    throw new UnsupportedOperationException();
  }

  public int getRemoteObjectId(Object implObject)
  {
    throw new UnsupportedOperationException();
  }

  public Object marshal(Object implObject)
  {
    throw new UnsupportedOperationException();
  }

  public void setDataModelRefresh(boolean refresh)
  {
    throw new UnsupportedOperationException();
  }

  public void addResponse(java.io.Serializable response)
  {
    throw new UnsupportedOperationException();
  }

  public ApplicationModule createWorkerApplicationModule(SessionCookie cookie)
  {
    throw new UnsupportedOperationException();
  }

  public String getClientProxyInterfaceName()
  {
    throw new UnsupportedOperationException();
  }

  public Object invokeMethod(Object caller, String methodName, String[] arguments, Object[] types)
  {
    throw new UnsupportedOperationException();
  }

  public AppModuleRequestHandler getAppModuleRequestHandler()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * The iterator that fetched rows for another iterator; none outside a working set.
   */
  RowSetIteratorImpl getTheOtherRowSetIteratorImpl()
  {
    return null;
  }

  /**
   * After the module was activated again, its iterators number their events from the start.
   */
  public void afterActivation(int mode)
  {
    Object[] objs = mObjects.values().toArray();
    for (int i = 0; i < objs.length; i++)
    {
      // Iterators reset their event numbering; view object proxies are handed the activation mode.
      if (objs[i] instanceof RowSetIteratorImpl)
      {
        ((RowSetIteratorImpl)objs[i]).resetForActivation();
      }
      else if (objs[i] instanceof ViewUsageImpl)
      {
        ((ViewUsageImpl)objs[i]).afterActivation(mode);
      }
    }
  }

  /**
   * Puts the pending changes ahead of the requests of a message that is sent another way.
   */
  public void syncMarshaller(ServiceMessage message)
  {
    // Gathering clears the iterators' change marks, so the given message becomes the only carrier
    // of those changes.
    ServiceMessage pending = getServiceMessage();
    if (pending != null)
    {
      // Inserted at index 0 so the posts run before the message's own requests.
      message.getRequests().addAll(0, pending.getRequests());
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Registry of the proxies by remote id
  // ---------------------------------------------------------------------------------------------

  void registerObject(int id, Object obj)
  {
    // A second proxy for the same id replaces the first.
    mObjects.put(new Integer(id), obj);
  }

  void unregisterObject(int id, Object obj)
  {
    Integer key = new Integer(id);
    // Removes the entry only while the id still maps to this very proxy, so a replaced proxy can't
    // unregister its successor.
    if (mObjects.get(key) == obj)
    {
      mObjects.remove(key);
    }
  }

  /**
   * Removes the object on the module's side too.
   */
  void removeAndUnregisterObject(int id)
  {
    // Dropped here first; the module is told only while the handler is live.
    mObjects.remove(new Integer(id));
    if (mHandler != null && !mHandler.isRemoved())
    {
      request(AppModuleRequestHandlerImpl.OP_REMOVE_OBJECT, id, null, null, null);
    }
  }

  /**
   * A proxy was collected: its id is released with the next message.
   */
  void objectFinalized(int id)
  {
    // Locks only the id list, so it doesn't wait for a message in progress under the sync lock.
    synchronized (mFinalizedIds)
    {
      mFinalizedIds.add(new Integer(id));
    }
  }

  Object findObject(int id)
  {
    return mObjects.get(new Integer(id));
  }

  void registerUnmarshalledRow(RowImpl row)
  {
    // A later row with the same handle replaces the entry.
    mRows.put(row.getHandle(), row);
  }

  /**
   * The proxy for a reference to an object of the module: a view object (4301), row set (4302),
   * row set iterator (4303) or view link (4304). A proxy already registered is reused.
   */
  Object toProxy(Object ref)
  {
    // Values that aren't references pass through unchanged, so plain answers and null can go
    // through this too.
    if (!(ref instanceof ResponseValues))
    {
      return ref;
    }
    ResponseValues rv = (ResponseValues)ref;
    int[] ints = rv.getIntValues();
    Object[] objs = rv.getObjectValues();
    boolean[] flags = rv.getBooleanValues();
    // Int value 0 is the remote id in every kind of reference; a known id returns the registered
    // proxy without reading the rest.
    Object existing = findObject(ints[0]);
    if (existing != null)
    {
      return existing;
    }
    switch (rv.getOperation())
    {
    case AppModuleRequestHandlerImpl.REF_VO:
      // Object value 4 names the message bundle class; a name that can't be loaded gives null
      // rather than an error.
      return new ViewUsageImpl(this, ints[0], (String)objs[0], (String)objs[1], (String)objs[2],
                               (String)objs[3], loadBundleClass((String)objs[4]), flags[0],
                               flags[1], flags[2]);
    case AppModuleRequestHandlerImpl.REF_RS:
      // Object value 1 is the view object's reference, resolved first so the row set points at its
      // proxy.
      return new RowSetImpl(this, (ViewUsageImpl)toProxy(objs[1]), ints[0], (String)objs[0], flags[0],
                            flags[1], flags[2], flags[3], flags[4], ints[1]);
    case AppModuleRequestHandlerImpl.REF_RSI:
    {
      // The iterator's owner may come back as a view object reference; toRowSetImpl swaps it for
      // that view object's default row set.
      RowSetImpl rs = (RowSetImpl)toRowSetImpl(toProxy(objs[1]));
      return new RowSetIteratorImpl(rs, ints[0], (String)objs[0], ints[1], ints[2], ints[3],
                                    ints[4], flags[0], flags[1], flags[2], flags[3],
                                    (Object[])objs[2], (Object[])objs[3]);
    }
    case AppModuleRequestHandlerImpl.REF_VL:
      // Both ends are references themselves and are resolved recursively, reusing proxies already
      // registered.
      return new ViewLinkImpl(this, ints[0], (String)objs[0], (String)objs[1], (String)objs[2],
                              (String)objs[3], (ViewObject)toProxy(objs[4]),
                              (ViewObject)toProxy(objs[5]));
    default:
      // Any other operation code is a kind of reference this client can't build.
      throw new JboException("Unknown object reference " + rv.getOperation());
    }
  }

  private static Object toRowSetImpl(Object proxy)
  {
    if (proxy instanceof ViewUsageImpl)
    {
      return ((ViewUsageImpl)proxy).getDefaultRowSetImpl();
    }
    return proxy;
  }

  private static Class loadBundleClass(String name)
  {
    // A null name and an unloadable class both give null.
    if (name == null)
    {
      return null;
    }
    try
    {
      return JBOClass.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      return null;
    }
  }

  private Object[] toProxies(Object[] refs)
  {
    if (refs == null)
    {
      return null;
    }
    // Keeps order and length; null in gives null out.
    Object[] proxies = new Object[refs.length];
    for (int i = 0; i < refs.length; i++)
    {
      proxies[i] = toProxy(refs[i]);
    }
    return proxies;
  }

  // ---------------------------------------------------------------------------------------------
  // View objects
  // ---------------------------------------------------------------------------------------------

  public ViewObject findViewObject(String name)
  {
    // When the module finds nothing, request gives null and toProxy passes it through, so the
    // result is null.
    return (ViewObject)toProxy(request(AppModuleRequestHandlerImpl.OP_FIND_VO, -1, null, null,
                                       new Object[] { name }));
  }

  public ViewObject findViewObjectWithParameters(String name, VariableManager varMgr,
                                                 boolean clearOldParams)
  {
    // Same operation as findViewObject, told apart by the boolean and the second object parameter.
    return (ViewObject)toProxy(request(AppModuleRequestHandlerImpl.OP_FIND_VO, -1, null,
                                       new boolean[] { clearOldParams },
                                       new Object[] { name, varMgr }));
  }

  public ViewObject findViewObjectUsingEntity(ViewObject[] viewObjects, String entityName,
                                              String attrName)
  {
    // Runs on this side: one round trip per proxy, returning the first with a matching attribute;
    // an empty array gives null.
    for (int i = 0; i < viewObjects.length; i++)
    {
      if (viewObjects[i].getAttrIndicesForEntityAttr(entityName, attrName).length > 0)
      {
        return viewObjects[i];
      }
    }
    return null;
  }

  /**
   * The module picks, among the module's iterators these proxies stand for, the first over a view
   * object whose entities include the entity definition of this id.
   */
  public RowSetIterator findRSIForEntity(RowSetIterator[] iterators, int entityId)
  {
    // ids[0] is the entity id and ids[1..n] the iterators' remote ids; the answer indexes the
    // given array, so for iterators A and B an answer of 1 picks B and -1 gives null.
    int[] ids = new int[iterators.length + 1];
    ids[0] = entityId;
    for (int i = 0; i < iterators.length; i++)
    {
      ids[i + 1] = ViewUsageImpl.getImplObject(iterators[i]).getRemoteId();
    }
    int index = requestInt(AppModuleRequestHandlerImpl.OP_RSI_FOR_ENTITY, -1, ids, null, null);
    return (index < 0) ? null : iterators[index];
  }

  Object[] getAttributeDefInfo(int voId)
  {
    return (Object[])request(AppModuleRequestHandlerImpl.OP_ATTR_DEF_INFO, voId, null, null, null);
  }

  Object getAttributeProperty(int structId, String attrName, String propertyName)
  {
    return request(AppModuleRequestHandlerImpl.OP_ATTR_PROPERTY, structId, null, null,
                   new Object[] { attrName, propertyName });
  }

  int[] getAttrIndicesForEntityAttr(int voId, String entityName, String attrName)
  {
    return (int[])invoke(voId, "getAttrIndicesForEntityAttr", new Class[] { String.class, String.class },
                         new Object[] { entityName, attrName });
  }

  /**
   * This and the calls below forward one view object method each through invoke, so their names
   * and parameter types must match the module's methods exactly.
   */
  void setWhereClause(int voId, String whereClause)
  {
    invoke(voId, "setWhereClause", new Class[] { String.class }, new Object[] { whereClause });
  }

  String getWhereClause(int voId)
  {
    return (String)invoke(voId, "getWhereClause");
  }

  void setOrderByClause(int voId, String orderBy)
  {
    invoke(voId, "setOrderByClause", new Class[] { String.class }, new Object[] { orderBy });
  }

  String getOrderByClause(int voId)
  {
    return (String)invoke(voId, "getOrderByClause");
  }

  String getQuery(int voId)
  {
    return (String)invoke(voId, "getQuery");
  }

  void setRowMatch(int voId, RowMatch rowMatch)
  {
    invoke(voId, "setRowMatch", new Class[] { RowMatch.class }, new Object[] { rowMatch });
  }

  RowMatch getRowMatch(int voId)
  {
    return (RowMatch)invoke(voId, "getRowMatch");
  }

  void setSortBy(int voId, String sortBy)
  {
    invoke(voId, "setSortBy", new Class[] { String.class }, new Object[] { sortBy });
  }

  String getSortBy(int voId)
  {
    return (String)invoke(voId, "getSortBy");
  }

  /**
   * Sets the query mode, or adds it to the current modes.
   */
  void setQueryMode(int voId, int queryMode, boolean add)
  {
    // The flag picks the method: replace the mode, or add to it; both take a primitive int.
    invoke(voId, add ? "addQueryMode" : "setQueryMode", new Class[] { Integer.TYPE },
           new Object[] { new Integer(queryMode) });
  }

  int getQueryMode(int voId)
  {
    return toInt(invoke(voId, "getQueryMode"));
  }

  void setQueryOptimizerHint(int voId, String hint)
  {
    invoke(voId, "setQueryOptimizerHint", new Class[] { String.class }, new Object[] { hint });
  }

  String getQueryOptimizerHint(int voId)
  {
    return (String)invoke(voId, "getQueryOptimizerHint");
  }

  int getMaxFetchSize(int voId)
  {
    return toInt(invoke(voId, "getMaxFetchSize"));
  }

  void setMaxFetchSize(int voId, int maxFetchSize)
  {
    invoke(voId, "setMaxFetchSize", new Class[] { Integer.TYPE }, new Object[] { new Integer(maxFetchSize) });
  }

  int getQueryTimeOut(int voId)
  {
    return toInt(invoke(voId, "getQueryTimeOut"));
  }

  void setQueryTimeOut(int voId, int timeOut)
  {
    invoke(voId, "setQueryTimeOut", new Class[] { Integer.TYPE }, new Object[] { new Integer(timeOut) });
  }

  boolean cancelQuery(int id)
  {
    return toBoolean(invoke(id, "cancelQuery"));
  }

  Hashtable getVOProperties(int voId)
  {
    return (Hashtable)invoke(voId, "getProperties");
  }

  void setVOProperty(int voId, String name, Object value)
  {
    // A dedicated operation rather than reflection, unlike the property reads around it.
    request(AppModuleRequestHandlerImpl.OP_SET_PROPERTY, voId, null, null, new Object[] { name, value });
  }

  Object refreshVOProperty(int voId, String name)
  {
    return invoke(voId, "refreshProperty", new Class[] { String.class }, new Object[] { name });
  }

  void clearVOCache(int voId)
  {
    invoke(voId, "clearCache");
  }

  int addDynamicAttribute(int voId, String attrName)
  {
    return requestInt(AppModuleRequestHandlerImpl.OP_ADD_DYN_ATTR, voId, null, null, new Object[] { attrName });
  }

  int findViewLinkAccessor(int voId, int viewLinkId)
  {
    return requestInt(AppModuleRequestHandlerImpl.OP_FIND_VL_ACCESSOR, voId, new int[] { viewLinkId }, null, null);
  }

  ViewLink[] getViewLinks(int voId)
  {
    // The answer is an array of references, each made a proxy and copied into a typed array.
    Object[] refs = (Object[])request(AppModuleRequestHandlerImpl.OP_VIEW_LINKS, voId, null, null, null);
    Object[] proxies = toProxies(refs);
    ViewLink[] links = new ViewLink[proxies.length];
    System.arraycopy(proxies, 0, links, 0, links.length);
    return links;
  }

  void applyViewCriteria(int voId, ViewCriteria criteria)
  {
    // The rows go as a plain ArrayList copy plus the mode, so the transient view object link
    // doesn't travel; null criteria send two nulls.
    request(AppModuleRequestHandlerImpl.OP_APPLY_VC, voId, null, null,
            new Object[] { (criteria == null) ? null : new java.util.ArrayList(criteria),
                           (criteria == null) ? null : new Integer(criteria.getCriteriaMode()) });
  }

  ViewCriteria getViewCriteria(ViewUsageImpl vo)
  {
    Object[] rowsAndMode = (Object[])request(AppModuleRequestHandlerImpl.OP_GET_VC, vo.getRemoteId(),
                                             null, null, null);
    if (rowsAndMode == null)
    {
      return null;
    }
    // The criteria is rebuilt on this side from the rows and mode the module answers, tied to this
    // proxy.
    ViewCriteria criteria = new ViewCriteria(vo);
    criteria.addAll((java.util.List)rowsAndMode[0]);
    criteria.setCriteriaMode(((Integer)rowsAndMode[1]).intValue());
    return criteria;
  }

  void findAndReadRowXML(int voId, Element elem, int mode)
  {
    invoke(voId, "readRowXML", new Class[] { Element.class, Integer.TYPE }, new Object[] { elem, new Integer(mode) });
  }

  // ---------------------------------------------------------------------------------------------
  // Row sets
  // ---------------------------------------------------------------------------------------------

  RowSet getDefaultRowSet(ViewUsageImpl vo)
  {
    return (RowSet)toProxy(request(AppModuleRequestHandlerImpl.OP_DEFAULT_RS, vo.getRemoteId(), null, null, null));
  }

  RowSet createRowSet(ViewUsageImpl vo, String name)
  {
    // The answer is a row set reference; the proxy's getRowSet gives the RowSet handed out.
    return ((RowSetImpl)toProxy(request(AppModuleRequestHandlerImpl.OP_CREATE_RS, vo.getRemoteId(), null,
                                        null, new Object[] { name }))).getRowSet();
  }

  RowSet findRowSet(ViewUsageImpl vo, String name)
  {
    Object ref = request(AppModuleRequestHandlerImpl.OP_FIND_RS, vo.getRemoteId(), null, null, new Object[] { name });
    return (RowSet)toProxy(ref);
  }

  RowSet[] getRowSets(int voId)
  {
    Object[] proxies = toProxies((Object[])request(AppModuleRequestHandlerImpl.OP_GET_RS, voId, null, null, null));
    // A null answer gives null rather than an empty array.
    if (proxies == null)
    {
      return null;
    }
    RowSet[] rowSets = new RowSet[proxies.length];
    System.arraycopy(proxies, 0, rowSets, 0, rowSets.length);
    return rowSets;
  }

  boolean isFetchComplete(int rsId)
  {
    return toBoolean(invoke(rsId, "isFetchComplete"));
  }

  int getRowCount(int rsId)
  {
    return toInt(invoke(rsId, "getRowCount"));
  }

  long getEstimatedRowCount(int rsId)
  {
    // The estimate comes back boxed as a Long.
    return ((Long)invoke(rsId, "getEstimatedRowCount")).longValue();
  }

  void executeQuery(int rsId)
  {
    request(AppModuleRequestHandlerImpl.OP_EXECUTE, rsId, null, null, null);
  }

  void setWhereClauseParams(int rsId, Object[] params)
  {
    // The array is wrapped in another Object[] so invoke passes it as one argument instead of as
    // the argument list.
    invoke(rsId, "setWhereClauseParams", new Class[] { Object[].class }, new Object[] { params });
  }

  void setWhereClauseParam(int rsId, int index, Object value)
  {
    invoke(rsId, "setWhereClauseParam", new Class[] { Integer.TYPE, Object.class },
           new Object[] { new Integer(index), value });
  }

  void defineNamedWhereClauseParam(int rsId, String name, Object value, int[] indices)
  {
    invoke(rsId, "defineNamedWhereClauseParam", new Class[] { String.class, Object.class, int[].class },
           new Object[] { name, value, indices });
  }

  void removeNamedWhereClauseParam(int rsId, String name)
  {
    invoke(rsId, "removeNamedWhereClauseParam", new Class[] { String.class }, new Object[] { name });
  }

  Object getNamedWhereClauseParam(int rsId, String name)
  {
    return invoke(rsId, "getNamedWhereClauseParam", new Class[] { String.class }, new Object[] { name });
  }

  void setNamedWhereClauseParam(int rsId, String name, Object value)
  {
    invoke(rsId, "setNamedWhereClauseParam", new Class[] { String.class, Object.class },
           new Object[] { name, value });
  }

  void skipNamedWhereClauseParam(int rsId, String name)
  {
    invoke(rsId, "skipNamedWhereClauseParam", new Class[] { String.class }, new Object[] { name });
  }

  Object[] getWhereClauseParams(int rsId)
  {
    return (Object[])invoke(rsId, "getWhereClauseParams");
  }

  void setAccessMode(int rsId, byte accessMode)
  {
    // Byte.TYPE so the module finds the overload taking a primitive byte.
    invoke(rsId, "setAccessMode", new Class[] { Byte.TYPE }, new Object[] { new Byte(accessMode) });
  }

  void setForwardOnly(int rsId, boolean forwardOnly)
  {
    invoke(rsId, "setForwardOnly", new Class[] { Boolean.TYPE }, new Object[] { Boolean.valueOf(forwardOnly) });
  }

  void setAssociationConsistent(int rsId, boolean consistent)
  {
    invoke(rsId, "setAssociationConsistent", new Class[] { Boolean.TYPE }, new Object[] { Boolean.valueOf(consistent) });
  }

  void setMasterRowSetIterator(int rsId, int masterRSIId)
  {
    // One operation serves three actions, chosen by the second int: 1 adds the master, 0 removes
    // it, and 2 with id -1 lists them.
    request(AppModuleRequestHandlerImpl.OP_MASTER_RSI, rsId, new int[] { masterRSIId, 1 }, null, null);
  }

  void removeMasterRowSetIterator(int rsId, int masterRSIId)
  {
    request(AppModuleRequestHandlerImpl.OP_MASTER_RSI, rsId, new int[] { masterRSIId, 0 }, null, null);
  }

  RowSetIterator[] getMasterRowSetIterators(int rsId)
  {
    // Masters may come back as view object or row set references; each is turned into its iterator
    // proxy below.
    Object[] proxies = toProxies((Object[])request(AppModuleRequestHandlerImpl.OP_MASTER_RSI, rsId,
                                                   new int[] { -1, 2 }, null, null));
    if (proxies == null)
    {
      return null;
    }
    RowSetIterator[] rsis = new RowSetIterator[proxies.length];
    for (int i = 0; i < rsis.length; i++)
    {
      rsis[i] = (RowSetIterator)toRowSetIteratorImpl(proxies[i]);
    }
    return rsis;
  }

  private static Object toRowSetIteratorImpl(Object proxy)
  {
    if (proxy instanceof ViewUsageImpl || proxy instanceof RowSetImpl)
    {
      return ViewUsageImpl.getImplObject(proxy);
    }
    return proxy;
  }

  Node writeRowSetXMLWithMap(int rsId, long options, HashMap attrMap)
  {
    return (Node)invoke(rsId, "writeXML", new Class[] { Long.TYPE, HashMap.class },
                        new Object[] { new Long(options), attrMap });
  }

  Node writeRowSetXML(int rsId, int depth, long options)
  {
    return (Node)invoke(rsId, "writeXML", new Class[] { Integer.TYPE, Long.TYPE },
                        new Object[] { new Integer(depth), new Long(options) });
  }

  void readRowSetXML(int rsId, Element elem, int depth)
  {
    invoke(rsId, "readXML", new Class[] { Element.class, Integer.TYPE }, new Object[] { elem, new Integer(depth) });
  }

  // ---------------------------------------------------------------------------------------------
  // Iterators
  // ---------------------------------------------------------------------------------------------

  RowSetIterator getDefaultRowSetIterator(RowSetImpl rs)
  {
    return (RowSetIterator)toProxy(request(AppModuleRequestHandlerImpl.OP_DEFAULT_RSI, rs.getRemoteId(),
                                           null, null, null));
  }

  RowSetIterator createRowSetIterator(RowSetImpl rs, String name)
  {
    return (RowSetIterator)toProxy(request(AppModuleRequestHandlerImpl.OP_CREATE_RSI, rs.getRemoteId(),
                                           null, null, new Object[] { name }));
  }

  RowSetIterator findRowSetIterator(RowSetImpl rs, String name)
  {
    return (RowSetIterator)toProxy(request(AppModuleRequestHandlerImpl.OP_FIND_RSI, rs.getRemoteId(),
                                           null, null, new Object[] { name }));
  }

  RowSetIterator[] getRowSetIterators(int rsId)
  {
    Object[] proxies = toProxies((Object[])request(AppModuleRequestHandlerImpl.OP_GET_RSI, rsId, null, null, null));
    if (proxies == null)
    {
      return null;
    }
    RowSetIterator[] rsis = new RowSetIterator[proxies.length];
    System.arraycopy(proxies, 0, rsis, 0, rsis.length);
    return rsis;
  }

  /**
   * Brings the iterator's position and range in step with the module's iterator after the
   * navigation of the given mode (9 first, 10 previous, 11 next, 12 last, 13 row at range index,
   * 14 row by handle, 15 current row, 17 next range, 18 previous range, 19 reset, 20 and 21 the
   * range as it is). Returns the new current row index, or for 17 and 18 the number of rows in the
   * new range.
   */
  int syncIterator(int rsiId, int mode, int param, boolean prepareCacheInSync, Object[] rowFilterValues,
                   SvcMsgIteratorState iterState)
  {
    // Mode and param travel as the two ints, the prepare flag as the only boolean, filter values
    // and iterator state as objects; a resync after a refused post sends {20, -1}.
    return requestInt(AppModuleRequestHandlerImpl.OP_SYNC_ITERATOR, rsiId, new int[] { mode, param },
                      new boolean[] { prepareCacheInSync }, new Object[] { rowFilterValues, iterState });
  }

  boolean hasMore(int rsiId, boolean next)
  {
    // The flag picks hasNext or hasPrevious on the module's iterator.
    return toBoolean(invoke(rsiId, next ? "hasNext" : "hasPrevious"));
  }

  boolean isRangeAt(int rsiId, boolean bottom)
  {
    return toBoolean(invoke(rsiId, bottom ? "isRangeAtBottom" : "isRangeAtTop"));
  }

  int getFetchedRowCount(int rsiId)
  {
    return toInt(invoke(rsiId, "getFetchedRowCount"));
  }

  int getRowCountInRange(int rsiId)
  {
    return toInt(invoke(rsiId, "getRowCountInRange"));
  }

  /**
   * Returns the new range start.
   */
  int setRangeSize(int rsiId, int rangeSize)
  {
    // Two round trips: set the size, then read where the module put the range start.
    invoke(rsiId, "setRangeSize", new Class[] { Integer.TYPE }, new Object[] { new Integer(rangeSize) });
    return toInt(invoke(rsiId, "getRangeStart"));
  }

  /**
   * Scrolls the range by the offset, or when a row handle is given, so that the row shows at the
   * offset. Returns the new range start.
   */
  int scroll(int rsiId, int offset, int rowHandle)
  {
    return requestInt(AppModuleRequestHandlerImpl.OP_SCROLL, rsiId, new int[] { offset, rowHandle }, null, null);
  }

  int getIterMode(int rsiId)
  {
    return toInt(invoke(rsiId, "getIterMode"));
  }

  void setIterMode(int rsiId, int mode)
  {
    invoke(rsiId, "setIterMode", new Class[] { Integer.TYPE }, new Object[] { new Integer(mode) });
  }

  boolean isRowValidation(int rsiId)
  {
    return toBoolean(invoke(rsiId, "isRowValidation"));
  }

  void setRowValidation(int rsiId, boolean validate)
  {
    invoke(rsiId, "setRowValidation", new Class[] { Boolean.TYPE }, new Object[] { Boolean.valueOf(validate) });
  }

  /**
   * The new row comes back as a row entry for the iterator.
   */
  void createAndInitRow(int rsiId, AttributeList initValues)
  {
    request(AppModuleRequestHandlerImpl.OP_CREATE_ROW, rsiId, null, null, new Object[] { initValues });
  }

  void getRow(int rsiId, Key key)
  {
    request(AppModuleRequestHandlerImpl.OP_GET_ROW, rsiId, null, null, new Object[] { key });
  }

  /**
   * The rows found come back as row entries for the iterator; the array returned is empty.
   */
  Row[] findByKey(int rsiId, Key key, int maxRows)
  {
    request(AppModuleRequestHandlerImpl.OP_FIND_BY_KEY, rsiId, new int[] { maxRows }, null, new Object[] { key });
    return new Row[0];
  }

  Row[] findByEntity(int rsiId, int entityIndex, int maxRows)
  {
    // Same shape as findByKey: entity index and max rows are the two ints, and the array returned
    // is always empty.
    request(AppModuleRequestHandlerImpl.OP_FIND_BY_ENTITY, rsiId, new int[] { entityIndex, maxRows }, null, null);
    return new Row[0];
  }

  RowIterator findByViewCriteria(int voId, int rsiId, ViewCriteria criteria, int maxRows, int findFlags)
  {
    // The criteria travels as a row list copy with its mode; the answer may be a row set
    // reference, turned into its RowSet, or an iterator reference used as it is.
    Object ref = request(AppModuleRequestHandlerImpl.OP_FIND_BY_VC, rsiId, new int[] { maxRows, findFlags },
                         null, new Object[] { new java.util.ArrayList(criteria), new Integer(criteria.getCriteriaMode()) });
    Object proxy = toProxy(ref);
    return (proxy instanceof RowSetImpl) ? ((RowSetImpl)proxy).getRowSet() : (RowIterator)proxy;
  }

  void findAndSetCurrentRowByKey(int rsiId, Key key, int rangeIndex)
  {
    invoke(rsiId, "findAndSetCurrentRowByKey", new Class[] { Key.class, Integer.TYPE },
           new Object[] { key, new Integer(rangeIndex) });
  }

  void removeRow(int rsiId, RowImpl row, int removeOper)
  {
    // The row goes by its int handle within the iterator, with the remove operation alongside.
    request(AppModuleRequestHandlerImpl.OP_REMOVE_ROW, rsiId, new int[] { row.getHandleAsInt(), removeOper },
            null, null);
  }

  void validateRow(int rsiId, RowImpl row)
  {
    // Validation, locking and refreshing are addressed through the row's own iterator id and
    // handle, by invokeRowMethod.
    invokeRowMethod(row, "validate", new Class[0], null);
  }

  void lockRow(int rsiId, RowImpl row)
  {
    invokeRowMethod(row, "lock", new Class[0], null);
  }

  void refreshRow(int rsiId, RowImpl row, int refreshMode)
  {
    invokeRowMethod(row, "refresh", new Class[] { Integer.TYPE }, new Object[] { new Integer(refreshMode) });
  }

  /**
   * Calls a method of the module's row the proxy stands for.
   */
  Object invokeRowMethod(RowImpl row, String methodName, Class[] types, Object[] args)
  {
    // Type names as in invoke; the target is the row's iterator id and the only int is its handle.
    String[] typeNames = new String[types.length];
    for (int i = 0; i < types.length; i++)
    {
      typeNames[i] = types[i].getName();
    }
    return request(AppModuleRequestHandlerImpl.OP_ROW_METHOD, row.getRSIId(), new int[] { row.getHandleAsInt() },
                   null, new Object[] { methodName, typeNames, (args == null) ? new Object[0] : args });
  }

  /**
   * The value of an accessor attribute of the row: the proxy of the row set it returns.
   */
  Object getAccessorValue(RowImpl row, int index)
  {
    // The answer is a reference; a row set proxy gives its RowSet, and anything else passes
    // through.
    Object proxy = toProxy(request(AppModuleRequestHandlerImpl.OP_ACCESSOR, row.getRSIId(),
                                   new int[] { row.getHandleAsInt(), index }, null, null));
    return (proxy instanceof RowSetImpl) ? ((RowSetImpl)proxy).getRowSet() : proxy;
  }

  Object[] getDetailRowSets(int rsiId)
  {
    Object[] proxies = toProxies((Object[])request(AppModuleRequestHandlerImpl.OP_DETAIL_RS, rsiId, null, null, null));
    for (int i = 0; proxies != null && i < proxies.length; i++)
    {
      // A view object reference becomes its default row set, so every element is a row set proxy.
      proxies[i] = toRowSetImpl(proxies[i]);
    }
    return proxies;
  }

  RowSetIteratorImpl createDetailRowSet(int rsiId, String rowSetName, String accessorName)
  {
    RowSetImpl rs = (RowSetImpl)toRowSetImpl(toProxy(request(AppModuleRequestHandlerImpl.OP_CREATE_DETAIL_RS,
                                                             rsiId, null, null,
                                                             new Object[] { rowSetName, accessorName })));
    // The master must already be registered here under this id.
    RowSetIteratorImpl master = (RowSetIteratorImpl)findObject(rsiId);
    // The new row set is bound to the master proxy and added as its internal listener on this
    // side; its default iterator is what the caller gets.
    rs.setMasterRowSetIterators(new RowSetIterator[] { master.getRowSetIterator() });
    master.addInternalListener(rs);
    return rs.getDefaultRowSetIteratorImpl();
  }

  // ---------------------------------------------------------------------------------------------
  // Variables, domains, LOBs and rows during a transaction post
  // ---------------------------------------------------------------------------------------------

  Object[] getVariables(int ownerId)
  {
    return (Object[])request(AppModuleRequestHandlerImpl.OP_VARIABLES, ownerId, null, null, null);
  }

  void sendVariableOpers(int ownerId, SvcMsgVariable[] opers)
  {
    // The operations array is the object params itself, one element per variable operation.
    request(AppModuleRequestHandlerImpl.OP_VARIABLE_OPERS, ownerId, null, null, opers);
  }

  /**
   * A value of the given class made on the module's side from the arguments.
   */
  Object getDomainValue(String className, String[] argTypeNames, Object[] args)
  {
    return request(AppModuleRequestHandlerImpl.OP_DOMAIN_VALUE, -1, null, null,
                   new Object[] { className, argTypeNames, args });
  }

  /**
   * Calls, on the module's side, a method of the domain held by the row's attribute at the owner
   * path (attribute indexes separated by dots). Called by reflection from the image domains.
   */
  public Object invokeDomainMethod(Row row, String remoteIdString, boolean connect, String methodName,
                                   String[] argTypeNames, Object[] args)
  {
    // The row must be a RowImpl; its iterator id and handle address it on the module's side.
    RowImpl rowImpl = (RowImpl)row;
    return request(AppModuleRequestHandlerImpl.OP_INVOKE_DOMAIN, rowImpl.getRSIId(),
                   new int[] { rowImpl.getHandleAsInt() }, new boolean[] { connect },
                   new Object[] { remoteIdString, methodName, argTypeNames, args });
  }

  void writeLob(int rsiId, int rowHandle, String attrName, byte[] data)
  {
    request(AppModuleRequestHandlerImpl.OP_LOB_WRITE, rsiId, new int[] { rowHandle }, null,
            new Object[] { attrName, data });
  }

  void closeLob(int rsiId, int rowHandle, String attrName, boolean discard, boolean keep)
  {
    request(AppModuleRequestHandlerImpl.OP_LOB_CLOSE, rsiId, new int[] { rowHandle },
            new boolean[] { discard, keep }, new Object[] { attrName });
  }

  /**
   * Reads from an entity row being posted: 101 value by index, 102 by name, 131 attribute
   * count, 132 index of a name, 20 the attribute definitions.
   */
  Object transPostGetAttr(int oper, int rowHandle, int index, String attrName)
  {
    // Target -1 is the module; the ints are sub-operation, row handle and index, and the object
    // params always have two slots, the second null when reading.
    return request(AppModuleRequestHandlerImpl.OP_TRANS_POST, -1, new int[] { oper, rowHandle, index }, null,
                   new Object[] { attrName, null });
  }

  /**
   * Sets a value of an entity row being posted: 111 by index, 122 by name.
   */
  void transPostSetAttr(int oper, int rowHandle, int index, String attrName, Object value)
  {
    request(AppModuleRequestHandlerImpl.OP_TRANS_POST, -1, new int[] { oper, rowHandle, index }, null,
            new Object[] { attrName, value });
  }

  /**
   * Refreshes an entity row being posted: 14, 15 and 16 for the row refresh modes 0, 1 and 10.
   */
  void transPostRefresh(int oper, int rowHandle)
  {
    // Index -1 and two null objects keep the same request shape as reads and writes.
    request(AppModuleRequestHandlerImpl.OP_TRANS_POST, -1, new int[] { oper, rowHandle, -1 }, null,
            new Object[] { null, null });
  }

  // ---------------------------------------------------------------------------------------------
  // ApplicationModule
  // ---------------------------------------------------------------------------------------------

  public String getName()
  {
    return mName;
  }

  public String getFullName()
  {
    return mFullName;
  }

  public String getDefName()
  {
    return mDefName;
  }

  public String getDefFullName()
  {
    return mDefFullName;
  }

  public Hashtable getProperties()
  {
    // Fetched anew on every call; the table kept in mProperties is overwritten each time.
    mProperties = (Hashtable)invoke(-1, "getProperties");
    return mProperties;
  }

  public Object getProperty(String name)
  {
    return invoke(-1, "getProperty", new Class[] { String.class }, new Object[] { name });
  }

  public Object refreshProperty(String name)
  {
    return invoke(-1, "refreshProperty", new Class[] { String.class }, new Object[] { name });
  }

  /**
   * The module's session, seen from the client.
   */
  public Session getSession()
  {
    // Fetched once and wrapped; later calls return the same wrapper without a request.
    if (mSession == null)
    {
      mSession = new ClientSession((Session)invoke(-1, "getSession"));
    }
    return mSession;
  }

  public Transaction getTransaction()
  {
    return this;
  }

  public Object getSyncLock()
  {
    // Nested modules use the root's lock, so the whole tree shares one lock.
    if (mParent != null)
    {
      return mParent.getSyncLock();
    }
    // Created on first use, on the root only.
    if (mSyncLock == null)
    {
      mSyncLock = new JboSyncLock();
    }
    return mSyncLock;
  }

  public boolean isRoot()
  {
    return mParent == null;
  }

  /**
   * Removes the module on its side, clears the client proxies and releases the handler.
   */
  public void remove()
  {
    synchronized (getSyncLock())
    {
      // A second call, or a call before a handler is set, does nothing.
      if (mHandler == null || mHandler.isRemoved())
      {
        return;
      }
      // Only a nested module asks the module's side to remove itself and leaves the root's table;
      // for the root, mHandler.remove below is the only step that reaches the module's side.
      if (mParent != null)
      {
        invoke(-1, "remove");
        getRootHelper().removeAM(getFullName());
      }
      Object[] objs = mObjects.values().toArray();
      for (int i = 0; i < objs.length; i++)
      {
        // View object proxies clear their client state before the registry is emptied.
        if (objs[i] instanceof ViewUsageImpl)
        {
          ((ViewUsageImpl)objs[i]).clearClientSide(true);
        }
      }
      mObjects.clear();
      // Marks the handler removed, so every later request fails in sendRequests.
      mHandler.remove();
    }
  }

  public int getReleaseLevel()
  {
    return mReleaseLevel;
  }

  public void setReleaseLevel(int level)
  {
    // Kept on this side; no request is sent.
    mReleaseLevel = level;
  }

  public ViewLink findViewLink(String name)
  {
    return (ViewLink)toProxy(request(AppModuleRequestHandlerImpl.OP_FIND_VL, -1, null, null, new Object[] { name }));
  }

  public String[] getViewObjectNames(boolean fullNameFirst, boolean includeFactoryMaps)
  {
    return (String[])invoke(-1, "getViewObjectNames", new Class[] { Boolean.TYPE, Boolean.TYPE },
                            new Object[] { Boolean.valueOf(fullNameFirst), Boolean.valueOf(includeFactoryMaps) });
  }

  public String[] getViewLinkNames(boolean fullNameFirst, boolean includeFactoryMaps)
  {
    return (String[])invoke(-1, "getViewLinkNames", new Class[] { Boolean.TYPE, Boolean.TYPE },
                            new Object[] { Boolean.valueOf(fullNameFirst), Boolean.valueOf(includeFactoryMaps) });
  }

  public String[] getApplicationModuleNames(boolean fullNameFirst, boolean includeFactoryMaps)
  {
    return (String[])invoke(-1, "getApplicationModuleNames", new Class[] { Boolean.TYPE, Boolean.TYPE },
                            new Object[] { Boolean.valueOf(fullNameFirst), Boolean.valueOf(includeFactoryMaps) });
  }

  public ViewObject createViewObject(String name, String defFullName)
  {
    return createdViewObject(invoke(-1, "createViewObject", new Class[] { String.class, String.class },
                                    new Object[] { name, defFullName }));
  }

  public ViewObject createViewObjectFromQueryStmt(String name, String sqlStatement)
  {
    return createdViewObject(invoke(-1, "createViewObjectFromQueryStmt",
                                    new Class[] { String.class, String.class },
                                    new Object[] { name, sqlStatement }));
  }

  public ViewObject createViewObjectFromQueryClauses(String name, String eoName, String selectClause,
                                                     String fromClause, String whereClause,
                                                     String orderByClause)
  {
    Class s = String.class;
    return createdViewObject(invoke(-1, "createViewObjectFromQueryClauses",
                                    new Class[] { s, s, s, s, s, s },
                                    new Object[] { name, eoName, selectClause, fromClause, whereClause,
                                                   orderByClause }));
  }

  public ViewLink createViewLink(String name, String viewLinkDefName, ViewObject master, ViewObject detail)
  {
    return createdViewLink(invoke(-1, "createViewLink", new Class[] { String.class, String.class,
                                                                      ViewObject.class, ViewObject.class },
                                  new Object[] { name, viewLinkDefName, moduleObject(master),
                                                 moduleObject(detail) }));
  }

  public ViewLink createViewLinkFromEntityAssocName(String name, String entityAssocName,
                                                    ViewObject master, ViewObject detail)
  {
    return createdViewLink(invoke(-1, "createViewLinkFromEntityAssocName",
                                  new Class[] { String.class, String.class, ViewObject.class, ViewObject.class },
                                  new Object[] { name, entityAssocName, moduleObject(master),
                                                 moduleObject(detail) }));
  }

  public ViewLink createViewLinkBetweenViewObjects(String name, String accessorName, ViewObject master,
                                                   AttributeDef[] masterAttrs, ViewObject detail,
                                                   AttributeDef[] detailAttrs, String assocClause)
  {
    // Both ends are swapped for the module's own view objects first, since moduleAttrs needs them
    // to find the matching definitions.
    ViewObject moduleMaster = moduleObject(master);
    ViewObject moduleDetail = moduleObject(detail);
    return createdViewLink(invoke(-1, "createViewLinkBetweenViewObjects",
                                  new Class[] { String.class, String.class, ViewObject.class,
                                                AttributeDef[].class, ViewObject.class,
                                                AttributeDef[].class, String.class },
                                  new Object[] { name, accessorName, moduleMaster,
                                                 moduleAttrs(moduleMaster, masterAttrs), moduleDetail,
                                                 moduleAttrs(moduleDetail, detailAttrs), assocClause }));
  }

  /*
   * The module answers these calls with its own objects, and takes its own view objects and
   * attribute definitions as arguments: the client and the module share one process here.
   */

  private ViewObject createdViewObject(Object moduleVO)
  {
    // Looked up again by name, a second round trip, so the caller gets a registered proxy rather
    // than the module's object.
    return findViewObject(((ViewObject)moduleVO).getName());
  }

  private ViewLink createdViewLink(Object moduleVL)
  {
    return findViewLink(((ViewLink)moduleVL).getName());
  }

  private ViewObject moduleObject(ViewObject vo)
  {
    // Asks the module's object behind the proxy for itself, which gives the module's view object.
    return (ViewObject)invoke(((ViewUsageImpl)vo).getRemoteId(), "getViewObject");
  }

  private static AttributeDef[] moduleAttrs(ViewObject moduleVO, AttributeDef[] attrs)
  {
    // Definitions are matched by name in the same order; a name missing on the module throws from
    // findAttributeDef.
    AttributeDef[] defs = new AttributeDef[attrs.length];
    for (int i = 0; i < attrs.length; i++)
    {
      defs[i] = moduleVO.findAttributeDef(attrs[i].getName());
    }
    return defs;
  }

  public ComponentObject createComponentObject(String name, String defFullName)
  {
    // Component objects come back as the module returns them; no proxy is made.
    return (ComponentObject)invoke(-1, "createComponentObject", new Class[] { String.class, String.class },
                                   new Object[] { name, defFullName });
  }

  public ComponentObject findComponentObject(String name)
  {
    return (ComponentObject)invoke(-1, "findComponentObject", new Class[] { String.class },
                                   new Object[] { name });
  }

  public ApplicationModule createApplicationModule(String name, String defFullName)
  {
    return nestedApplicationModule(AppModuleRequestHandlerImpl.OP_CREATE_AM, new Object[] { name, defFullName });
  }

  public ApplicationModule findApplicationModule(String name)
  {
    return nestedApplicationModule(AppModuleRequestHandlerImpl.OP_FIND_AM, new Object[] { name });
  }

  private ApplicationModule nestedApplicationModule(int oper, Object[] args)
  {
    // Target -1: the parent module creates or finds the child.
    SvcMsgRequestParams req = new SvcMsgRequestParams(oper, -1, null);
    req.setObjectParams(args);
    ResponseValues rv = (ResponseValues)sendRequest(req);
    if (rv == null)
    {
      return null;
    }
    // Object value 1 of the full reference is the full name, the key of the root's table.
    String fullName = (String)mHandler.getAMFullRef(rv).getObjectValues()[1];
    // A proxy already made for this name anywhere in the tree is reused, so each nested module has
    // one client proxy.
    ApplicationModuleImpl am = getRootHelper().findAM(fullName);
    if (am == null)
    {
      am = mHandler.createNestedApplicationModule(rv);
      // The parent is set before registering, so the new proxy uses the root's lock and helper
      // from its first call.
      am.mParent = this;
      getRootHelper().registerAM(am);
    }
    return am;
  }

  public void clearVOCaches(String voName, boolean hasChanges)
  {
    // The module clears first; then the matching view object proxies drop their client caches, all
    // of them when voName is null.
    invoke(-1, "clearVOCaches", new Class[] { String.class, Boolean.TYPE },
           new Object[] { voName, Boolean.valueOf(hasChanges) });
    Object[] objs = mObjects.values().toArray();
    for (int i = 0; i < objs.length; i++)
    {
      if (objs[i] instanceof ViewUsageImpl && (voName == null || voName.equals(((ViewUsageImpl)objs[i]).getName())))
      {
        ((ViewUsageImpl)objs[i]).clearClientCache();
      }
    }
  }

  /**
   * The module renames the entity and its attribute in the parameters after the first of its
   * view objects these proxies stand for that shows them.
   */
  public Object[] transformExceptionParams(ViewObject[] viewObjects, String entityName, String attrName,
                                           Object[] params)
  {
    int[] ids = new int[viewObjects.length];
    for (int i = 0; i < ids.length; i++)
    {
      // Each view object must be a ViewUsageImpl proxy; the module gets their remote ids in the
      // same order.
      ids[i] = ((ViewUsageImpl)viewObjects[i]).getRemoteId();
    }
    return (Object[])request(AppModuleRequestHandlerImpl.OP_TRANSFORM_PARAMS, -1, ids, null,
                             new Object[] { entityName, attrName, params });
  }

  public JboExceptionHandler getExceptionHandler()
  {
    // Kept on this side; reading or setting it sends no request.
    return mExceptionHandler;
  }

  public void setExceptionHandler(JboExceptionHandler handler)
  {
    mExceptionHandler = handler;
  }

  public void addWarning(JboWarning warning)
  {
    invoke(-1, "addWarning", new Class[] { JboWarning.class }, new Object[] { warning });
  }

  public ClientDocument getStyles(String flag)
  {
    return (ClientDocument)invoke(-1, "getStyles", new Class[] { String.class }, new Object[] { flag });
  }

  public void setStyles(String flag, ClientDocument styles)
  {
    invoke(-1, "setStyles", new Class[] { String.class, ClientDocument.class }, new Object[] { flag, styles });
  }

  public int reserveSnapshotId(int userKey)
  {
    // This and the passivation calls below forward to the module and unbox its answers.
    return toInt(invoke(-1, "reserveSnapshotId", new Class[] { Integer.TYPE }, new Object[] { new Integer(userKey) }));
  }

  public int getMostRecentStackId()
  {
    return toInt(invoke(-1, "getMostRecentStackId"));
  }

  public int reservePassivationId()
  {
    return toInt(invoke(-1, "reservePassivationId"));
  }

  public int passivateState(byte[] snapshot)
  {
    return toInt(invoke(-1, "passivateState", new Class[] { byte[].class }, new Object[] { snapshot }));
  }

  public int passivateState(byte[] snapshot, int flags)
  {
    return toInt(invoke(-1, "passivateState", new Class[] { byte[].class, Integer.TYPE },
                        new Object[] { snapshot, new Integer(flags) }));
  }

  public int passivateState(int passivationId, byte[] snapshot)
  {
    return toInt(invoke(-1, "passivateState", new Class[] { Integer.TYPE, byte[].class },
                        new Object[] { new Integer(passivationId), snapshot }));
  }

  public int passivateState(int passivationId, byte[] snapshot, int flags)
  {
    return toInt(invoke(-1, "passivateState", new Class[] { Integer.TYPE, byte[].class, Integer.TYPE },
                        new Object[] { new Integer(passivationId), snapshot, new Integer(flags) }));
  }

  public String passivateStateForUndo(String undoId, byte[] snapshot, int level)
  {
    return (String)invoke(-1, "passivateStateForUndo", new Class[] { String.class, byte[].class, Integer.TYPE },
                          new Object[] { undoId, snapshot, new Integer(level) });
  }

  public byte[] activateState(int passivationId, boolean remove, SessionData sessionData)
  {
    byte[] ret = (byte[])invoke(-1, "activateState", new Class[] { Integer.TYPE, Boolean.TYPE, SessionData.class },
                                new Object[] { new Integer(passivationId), Boolean.valueOf(remove), sessionData });
    // Activation replaces the module's state, so the view object proxies drop what they cached.
    refreshAfterServerChange();
    return ret;
  }

  public byte[] activateStateForUndo(String undoId, int level)
  {
    byte[] ret = (byte[])invoke(-1, "activateStateForUndo", new Class[] { String.class, Integer.TYPE },
                                new Object[] { undoId, new Integer(level) });
    // Same cache drop as after activation.
    refreshAfterServerChange();
    return ret;
  }

  public boolean isValidIdForUndo(String undoId)
  {
    return toBoolean(invoke(-1, "isValidIdForUndo", new Class[] { String.class }, new Object[] { undoId }));
  }

  public void resetState(int level)
  {
    invoke(-1, "resetState", new Class[] { Integer.TYPE }, new Object[] { new Integer(level) });
    // A reset changes the module's state too, so the same cache drop follows.
    refreshAfterServerChange();
  }

  public void setStoreForPassiveState(byte store)
  {
    invoke(-1, "setStoreForPassiveState", new Class[] { Byte.TYPE }, new Object[] { new Byte(store) });
  }

  /**
   * The module's objects changed under the client: the proxies read their rows again.
   */
  private void refreshAfterServerChange()
  {
    // Walks a snapshot of the registry, so proxies added while clearing are not visited.
    Object[] objs = mObjects.values().toArray();
    for (int i = 0; i < objs.length; i++)
    {
      if (objs[i] instanceof ViewUsageImpl)
      {
        ((ViewUsageImpl)objs[i]).clearClientCache();
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Transaction
  // ---------------------------------------------------------------------------------------------

  public void connect(String url, Properties info)
  {
    // Target -2 is the module's transaction.
    invoke(-2, "connect", new Class[] { String.class, Properties.class }, new Object[] { url, info });
  }

  /**
   * Posts the pending changes, commits the module's transaction and tells the client's
   * transaction listeners.
   */
  public void commit()
  {
    synchronized (getSyncLock())
    {
      // Post listeners are told before the pending changes are gathered and posted.
      notifyClientPostListeners(true);
      // The changes go first, in their own message; a refused post throws from sync and the commit
      // request is never sent.
      sync();
      request(AppModuleRequestHandlerImpl.OP_COMMIT, -2, null, null, null);
      // Counted only after the commit request returned normally.
      mCommitSeq++;
      notifyClientPostListeners(false);
      Object[] objs = mObjects.values().toArray();
      for (int i = 0; i < objs.length; i++)
      {
        // Only iterators whose row set link is still set adjust their rows to the committed state.
        if (objs[i] instanceof RowSetIteratorImpl && ((RowSetIteratorImpl)objs[i]).rowSet != null)
        {
          ((RowSetIteratorImpl)objs[i]).adjustRowsAfterCommit();
        }
      }
      // Listeners hear last, with type 1 and cacheCleared false.
      fireTransactionEvent(true);
    }
  }

  public void rollback()
  {
    synchronized (getSyncLock())
    {
      // Gathering and dropping clears the iterators' change marks, so the rolled-back changes are
      // never posted later.
      getServiceMessage();
      request(AppModuleRequestHandlerImpl.OP_ROLLBACK, -2, null, null, null);
      // Each listener gets a type 0 event once the module has rolled back.
      fireTransactionEvent(false);
    }
  }

  public void addTransactionStateListener(TransactionStateListener listener)
  {
    // Duplicates are ignored, so a listener hears each event once.
    if (!mTxnListeners.contains(listener))
    {
      mTxnListeners.add(listener);
    }
  }

  public void removeTransactionStateListener(TransactionStateListener listener)
  {
    mTxnListeners.remove(listener);
  }

  private void fireTransactionEvent(boolean commit)
  {
    // A snapshot lets a listener add or remove listeners while events are going out.
    Object[] listeners = mTxnListeners.toArray();
    for (int i = 0; i < listeners.length; i++)
    {
      TransactionStateListener l = (TransactionStateListener)listeners[i];
      if (commit)
      {
        l.doneCommit(new TransactionStateEvent(this, 1, false));
      }
      else
      {
        l.doneRollback(new TransactionStateEvent(this, 0, false));
      }
    }
  }

  /**
   * Made on first add; null means nobody listens, and notifying then does nothing.
   */
  private java.util.ArrayList mClientPostListeners;

  void addClientPostListener(ClientPostListener listener)
  {
    if (mClientPostListeners == null)
    {
      mClientPostListeners = new java.util.ArrayList(2);
    }
    if (!mClientPostListeners.contains(listener))
    {
      mClientPostListeners.add(listener);
    }
  }

  void removeClientPostListener(ClientPostListener listener)
  {
    if (mClientPostListeners != null)
    {
      mClientPostListeners.remove(listener);
    }
  }

  private void notifyClientPostListeners(boolean before)
  {
    if (mClientPostListeners == null)
    {
      return;
    }
    // Snapshot as for transaction listeners; before picks the pre-post or post-post callback.
    Object[] listeners = mClientPostListeners.toArray();
    for (int i = 0; i < listeners.length; i++)
    {
      if (before)
      {
        ((ClientPostListener)listeners[i]).notifyClientPostBefore();
      }
      else
      {
        ((ClientPostListener)listeners[i]).notifyClientPostAfter();
      }
    }
  }

  /**
   * The module's session seen from the client tier: it answers as a client session and passes
   * everything else on to the module's session.
   */
  private static class ClientSession implements Session
  {
    /**
     * The module's session as invoke returned it.
     */
    private Session mSession;

    ClientSession(Session session)
    {
      mSession = session;
    }

    public Hashtable getEnvironment()
    {
      return mSession.getEnvironment();
    }

    public Hashtable getUserData()
    {
      return mSession.getUserData();
    }

    public String getVersion()
    {
      return mSession.getVersion();
    }

    public boolean isClient()
    {
      // The one answer not passed on: this wrapper always reports a client session.
      return true;
    }

    public Locale getLocale()
    {
      return mSession.getLocale();
    }

    public void setLocale(Locale locale)
    {
      mSession.setLocale(locale);
    }

    public LocaleContext getLocaleContext()
    {
      return mSession.getLocaleContext();
    }

    public String[] getUserRoles()
    {
      return mSession.getUserRoles();
    }

    public boolean isUserInRole(String role)
    {
      return mSession.isUserInRole(role);
    }

    public String[] getPackageNames()
    {
      return mSession.getPackageNames();
    }

    public void loadPackage(String packageName)
    {
      mSession.loadPackage(packageName);
    }

    public String[] getApplicationModuleDefNames(String packageName)
    {
      return mSession.getApplicationModuleDefNames(packageName);
    }

    public String[] getAllApplicationModuleDefNames()
    {
      return mSession.getAllApplicationModuleDefNames();
    }

    public String[] getViewDefNames(String packageName)
    {
      return mSession.getViewDefNames(packageName);
    }

    public String[] getAllViewDefNames()
    {
      return mSession.getAllViewDefNames();
    }

    public String[] getEntityDefNames(String packageName)
    {
      return mSession.getEntityDefNames(packageName);
    }

    public String[] getAllEntityDefNames()
    {
      return mSession.getAllEntityDefNames();
    }

    public String[] getEntityAssociationDefNames(String packageName)
    {
      return mSession.getEntityAssociationDefNames(packageName);
    }

    public String[] getAllEntityAssociationDefNames()
    {
      return mSession.getAllEntityAssociationDefNames();
    }

    public String[] getViewLinkDefNames(String packageName)
    {
      return mSession.getViewLinkDefNames(packageName);
    }

    public String[] getAllViewLinkDefNames()
    {
      return mSession.getAllViewLinkDefNames();
    }
  }
}
