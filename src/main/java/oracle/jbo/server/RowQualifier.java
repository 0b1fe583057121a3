/*
 * Adds nothing to RowMatch; the where clause goes straight to its constructor.
 */
package oracle.jbo.server;

import oracle.jbo.RowMatch;

/**
 * A row match that a view object or row set uses to filter the rows it holds in memory.
 */
public class RowQualifier extends RowMatch
{
  public RowQualifier(String whereClause)
  {
    super(whereClause);
  }
}
