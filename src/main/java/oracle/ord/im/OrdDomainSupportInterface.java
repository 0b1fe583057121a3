/*
 * Declares a settable handle that a client-tier image domain keeps for its passivated content.
 */
package oracle.ord.im;

/**
 * The handle under which a client-tier image domain keeps its passivated content.
 */
public interface OrdDomainSupportInterface
{
  void setCTPassivationHandle(Object handle);

  /**
   * The handle, null when the content is not passivated on the client tier.
   */
  Object getCTPassivationHandle();
}
