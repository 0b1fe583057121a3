package oracle.jbo;

import java.io.Serializable;

/**
 * A message between an application pool and an application module.
 */
public interface ApplicationPoolSvcMsgContext extends Serializable
{
}
