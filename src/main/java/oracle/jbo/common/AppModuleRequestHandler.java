/*
 * Entry point for client-tier calls on an application module: doMessage runs one service message
 * and returns its answer, riGetApplicationModuleInfo gives the module's reference, and riRemove
 * releases the module.
 */
package oracle.jbo.common;

import oracle.svcmsg.ResponseValues;
import oracle.svcmsg.ServiceMessage;

/**
 * Runs the service messages of the client tier on an application module and answers them. Errors
 * leave it as an ExceptionMarshaller that carries the exception in its written form.
 */
public interface AppModuleRequestHandler
{
  /**
   * True when the module runs in the same process as the client (deploy platforms LOCAL, COLO).
   */
  boolean isLocal();

  /**
   * The reference to the application module (operation 4328): its id and names.
   */
  ResponseValues riGetApplicationModuleInfo();

  /**
   * Runs every request of the message and returns one answer message that holds their responses.
   */
  ServiceMessage doMessage(ServiceMessage message);

  /**
   * Releases the application module behind this handler.
   */
  void riRemove();
}
