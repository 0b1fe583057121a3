/*
 * Single call that hands a listener to its manager; nothing is returned.
 */
package oracle.jbo.server;

/**
 * Keeps the objects waiting to be validated: the transaction, or a parent entity for its
 * composed children.
 */
public interface ValidationManager
{
  void addToValidationListeners(ValidationListener listener);
}
