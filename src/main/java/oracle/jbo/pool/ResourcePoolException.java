/*
 * Passes a message bundle class, an error code and parameters straight to JboException and adds
 * nothing else.
 */
package oracle.jbo.pool;

import oracle.jbo.JboException;

/**
 * Raised by a ResourcePool when a resource can not be handed out or is not
 * known to the pool.
 */
public class ResourcePoolException extends JboException
{
  public ResourcePoolException(Class bundleClass, String errorCode, Object[] params)
  {
    super(bundleClass, errorCode, params);
  }
}
