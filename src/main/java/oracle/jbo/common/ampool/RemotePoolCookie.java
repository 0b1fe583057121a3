/*
 * Declares how a cookie supplies a worker application module for its session.
 */
package oracle.jbo.common.ampool;

import oracle.jbo.ApplicationModule;

/**
 * A session cookie whose application modules are created through the
 * connection strategy of its pool.
 */
public interface RemotePoolCookie
{
  public ApplicationModule createWorkerApplicationModule();
}
