package oracle.jbo.server;

/**
 * An entity row as the transaction and its parent entity see it: it is validated, posted and
 * told of commit and rollback, and it manages the validation and posting of the entities composed
 * in it.
 */
public interface Entity
  extends ValidationListener, ValidationManager, TransactionListener, TransactionPostListener,
          TransactionManager
{
  /**
   * -1 initialized, 0 new, 1 unmodified, 2 modified, 3 deleted, 4 dead.
   */
  byte getPostState();
}
