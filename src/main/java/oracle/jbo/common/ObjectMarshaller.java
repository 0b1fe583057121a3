package oracle.jbo.common;

import oracle.jbo.RowSet;

/**
 * Marshals the objects of requests and responses between the client and the application module.
 */
public interface ObjectMarshaller
{
  /**
   * The data collector of the row set, made on first use.
   */
  DataCollector findOrCreateDataCollector(RowSet rowSet);
}
