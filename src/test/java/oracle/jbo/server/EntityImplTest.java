/*
 * Checks that reverting a changed primary key puts the old value back and leaves the entity
 * findable under its original key, for a table whose key column is not its first. The test creates
 * the table in a database of its own and then works through the sample module's transaction.
 */
package oracle.jbo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.sql.Connection;
import java.sql.DriverManager;

import oracle.jbo.Key;
import oracle.jbo.domain.Number;

import org.junit.Test;

/**
 * Entities of a table whose key is not its first column.
 */
public class EntityImplTest
{
  /**
   * A database name apart from the other test class, so the extra table stays out of that
   * database.
   */
  private static final String URL = "jdbc:h2:mem:entitytest;MODE=Oracle;DB_CLOSE_DELAY=-1;" +
                                    "INIT=RUNSCRIPT FROM 'classpath:sample/schema.sql'";

  @Test
  public void revertOfKeyChangeKeepsTheEntityUnderItsKey() throws Exception
  {
    Connection c = DriverManager.getConnection(URL, "sample", "sample");
    // ID comes second, after NAME, and gets employee 1's row among the copied values.
    c.createStatement().executeUpdate("CREATE TABLE NAMED AS SELECT NAME, EMP_ID ID FROM EMP");
    c.close();
    ApplicationModuleImpl am = ApplicationModuleImplTest.connect(URL);
    try
    {
      DBTransactionImpl txn = (DBTransactionImpl)am.getDBTransaction();
      EntityDefImpl def = EntityDefImpl.findDefObject("oracle.jbo.server.testdefs.Named");
      Key key = new Key(new Object[] { new Number(1) });
      EntityImpl king = def.findByPrimaryKey(txn, key);
      // Key goes from 1 to 99; after revert, assertSame checks the cache returns the same instance
      // for key 1.
      king.setAttribute("Id", new Number(99));
      king.revert();
      assertEquals(new Number(1), king.getAttribute("Id"));
      assertSame(king, def.findByPrimaryKey(txn, key));
    }
    finally
    {
      am.getTransaction().rollback();
      am.remove();
    }
  }
}
