package oracle.jbo.domain;

import oracle.jbo.Transaction;

/**
 * A domain: an attribute value type that wraps the data it stores in the database.
 */
public interface DomainInterface
{
  /**
   * Returns the value that is stored in the database for this domain.
   */
  Object getData();

  /**
   * Called when the domain becomes the value of an attribute: owner is the row (null while none
   * exists yet), and context is the attribute's context map, whose key "0" holds the attribute
   * index.
   */
  void setContext(DomainOwnerInterface owner, Transaction transaction, Object context);
}
