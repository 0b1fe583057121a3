/*
 * Adds to the posting hooks of BlobDomainInterface what a LOB needs to stay paired across tiers:
 * its place in its owner, from which the remote id is built, and one sync method for each tier.
 */
package oracle.jbo.domain;

import java.sql.SQLException;

import oracle.jbo.Transaction;

/**
 * A LOB domain: knows its owner and the owner's attribute index, and takes the content of a copy
 * that arrives from the other tier.
 */
public interface LobInterface extends BlobDomainInterface
{
  DomainOwnerInterface getOwner();

  /**
   * BlobDomain and BFileDomain return -1 until setContext gives an index.
   */
  int getOwnerAttributeIndex();

  /**
   * The dotted path of owner attribute indexes, outermost first, that locates this domain on the
   * other tier.
   */
  String getRemoteIdString();

  /**
   * On the server: takes what the client changed in arrivingObject.
   */
  void syncServerLob(LobInterface arrivingObject);

  /**
   * On the client: takes the state of arrivingObject, the server's copy.
   */
  void syncClientLob(LobInterface arrivingObject);

  /**
   * The content length in bytes.
   */
  long getSize();

  void saveToDatabase(Transaction transaction) throws SQLException;

  void loadFromDatabase(Transaction transaction) throws Exception;
}
