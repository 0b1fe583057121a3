package oracle.adf.model.connection.webservice.api;

import oracle.j2ee.ws.reliability.interceptor.ReliabilityClientPortConfig;
import oracle.security.wss.config.SecurityConfigType;

/**
 * The policies of a web-service port.
 */
public interface WebServicePortPolicy extends WebServicePolicies
{
  /**
   * @deprecated Use {@link #getPolicy}("security") instead.
   */
  SecurityConfigType getSecurityConfig(boolean create);

  /**
   * @deprecated Use {@link #setPolicy}("security",Element) instead.
   */
  void setSecurityConfig(SecurityConfigType secConf);

  /**
   * @deprecated Use {@link #getPolicy}("reliability") instead.
   */
  ReliabilityClientPortConfig getReliabilityConfig(boolean create);

  /**
   * @deprecated Use {@link #setPolicy}("reliability",Element) instead.
   */
  void setReliabilityConfig(ReliabilityClientPortConfig config);
}
