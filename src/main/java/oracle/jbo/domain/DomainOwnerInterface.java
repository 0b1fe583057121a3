package oracle.jbo.domain;

/**
 * The owner of domain values, normally a row.
 */
public interface DomainOwnerInterface
{
  /**
   * Notification that the domain, a value held by this owner, is about to be changed in place.
   */
  void domainToBeModified(DomainInterface domain);
}
