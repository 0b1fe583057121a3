/*
 * Declares what a working set needs from the module behind it. This covers binding to the working
 * set, naming and adding responses for the request in progress, and mapping server objects to
 * client ids and marshalled descriptions. It also covers sending pending row changes ahead of
 * batched requests and invoking custom methods. Callers use only this interface, whichever of the
 * three kinds of module stands behind it.
 */
package oracle.jbo.common.ws;

import java.io.Serializable;

import oracle.jbo.ApplicationModule;
import oracle.jbo.common.AppModuleRequestHandler;
import oracle.jbo.common.ObjectMarshaller;
import oracle.jbo.common.ampool.SessionCookie;
import oracle.svcmsg.ServiceMessage;

/**
 * The application module a working set (WSApplicationModuleImpl) is reached through: the
 * module itself, a pooled module's worker or a remote cookie's worker. It runs the working set's
 * batched requests and collects the responses that go back with them.
 */
public interface WSApplicationModuleMarshaller
{
  void setBoundToWorkingSet(boolean bound);

  /**
   * Binds the module to the working set that wraps it.
   */
  void bindToWorkingSet(WSApplicationModuleImpl wsAM);

  /**
   * The name under which responses are added for the request being run.
   */
  String getResponseName();

  /**
   * The id the client knows the given object by; -1 if it has none.
   */
  int getRemoteObjectId(Object implObject);

  /**
   * The response describing the given object (row set, iterator) for the client.
   */
  Object marshal(Object implObject);

  /**
   * While set, row data sent down refreshes the client's data model.
   */
  void setDataModelRefresh(boolean refresh);

  /**
   * Adds a response under the name that getResponseName gives for the request being run.
   */
  void addResponse(Serializable response);

  ObjectMarshaller getObjectMarshaller();

  void detach();

  /**
   * True while row changes are waiting to be sent to the module.
   */
  boolean hasPendingDataPosts();

  /**
   * Puts the changes waiting on the client ahead of the requests of the message.
   */
  void syncMarshaller(ServiceMessage message);

  /**
   * Runs the working set's requests and returns the answer.
   */
  ServiceMessage sendWorkingSetRequests(String opName, WSApplicationModuleImpl wsAM,
                                        ServiceMessage message);

  /**
   * The module a working set on the given cookie works with.
   */
  ApplicationModule createWorkerApplicationModule(SessionCookie cookie);

  void afterActivation(int mode);

  /**
   * The client interface of the module's custom methods, or null.
   */
  String getClientProxyInterfaceName();

  Object invokeMethod(Object caller, String methodName, String[] arguments, Object[] types);

  AppModuleRequestHandler getAppModuleRequestHandler();
}
