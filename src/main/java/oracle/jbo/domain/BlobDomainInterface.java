package oracle.jbo.domain;

import java.io.IOException;
import java.sql.SQLException;

import oracle.jbo.Transaction;

/**
 * A LOB attribute value that takes part in posting its row: prepared before the row's DML and
 * saved after the row has been read again.
 */
public interface BlobDomainInterface extends DomainInterface
{
  /**
   * Called before the row's INSERT or UPDATE with the JDBC connection.
   */
  void prepareForDML(Object connection);

  /**
   * Called after the row's DML with the value read back from the database for this attribute.
   */
  void saveToDatabase(Transaction transaction, Object fetchedValue) throws SQLException, IOException;
}
