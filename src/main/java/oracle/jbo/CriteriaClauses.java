package oracle.jbo;

/**
 * The clauses built from a view criteria.
 */
public interface CriteriaClauses
{
  /**
   * The clause that RowMatch evaluates on the rows in memory, or null when the criteria has none.
   */
  String getClauseForCache();
}
