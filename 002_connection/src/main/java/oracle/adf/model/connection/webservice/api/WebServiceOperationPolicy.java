package oracle.adf.model.connection.webservice.api;

import oracle.j2ee.ws.reliability.interceptor.ReliabilityClientOperationConfig;
import oracle.security.wss.config.SecurityOperationConfigType;

/**
 * The policies of a web-service operation.
 */
public interface WebServiceOperationPolicy extends WebServicePolicies
{
  /**
   * @deprecated Use {@link #getPolicy}("security") instead.
   */
  SecurityOperationConfigType getSecurityConfig(boolean create);

  /**
   * @deprecated Use {@link #setPolicy}("security",Element) instead.
   */
  void setSecurityConfig(SecurityOperationConfigType secConf);

  /**
   * @deprecated Use {@link #getPolicy}("reliability") instead.
   */
  ReliabilityClientOperationConfig getReliabilityConfig(boolean create);

  /**
   * @deprecated Use {@link #setPolicy}("reliability",Element) instead.
   */
  void setReliabilityConfig(ReliabilityClientOperationConfig config);
}
