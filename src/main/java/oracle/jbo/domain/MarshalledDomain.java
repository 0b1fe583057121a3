/*
 * Produces the ResponseValues form in which the domain crosses tiers.
 */
package oracle.jbo.domain;

import oracle.svcmsg.ResponseValues;

/**
 * A domain that marshals itself for transport between the tiers.
 */
public interface MarshalledDomain
{
  ResponseValues marshal();
}
