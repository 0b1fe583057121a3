/*
 * Holds one SQL text string and gives it back unchanged from toString, which is how callers read
 * it.
 */
package oracle.jbo.server;

/**
 * An attribute value that is SQL text: the entity is posted with the text in its INSERT or
 * UPDATE in place of a bound value (for example SYSDATE or a sequence's NEXTVAL).
 */
public class SQLValueImpl
{
  private String mSQLString;

  public SQLValueImpl(String sqlString)
  {
    mSQLString = sqlString;
  }

  public String toString()
  {
    return mSQLString;
  }
}
