/*
 * Immutable pair of statement text and bind count, both final fields that package code reads
 * directly.
 */
package oracle.jbo.server;

/**
 * A SQL statement or clause together with the number of bind variables counted so far.
 */
class StmtWithBindVars
{
  final String mStmt;
  final int mNoBindVars;

  StmtWithBindVars(String stmt, int noBindVars)
  {
    mStmt = stmt;
    mNoBindVars = noBindVars;
  }
}
