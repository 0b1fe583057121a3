/*
 * Runs against its own in-memory H2 database in Oracle mode, built from the sample schema with a
 * 10 second lock timeout, and gets its modules from ApplicationModuleImplTest.connect. A second
 * transaction trying to lock a row the first holds must fail quickly with DMLException 26080
 * instead of waiting for the timeout. A salary change under locking mode 3 must commit and leave
 * the other columns as read. The builder's savepoint methods are also called directly on a JDBC
 * connection. Each test rolls back or writes back what it changed.
 */
package oracle.jbo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.jbo.DMLException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.domain.Number;

import org.junit.Test;

/**
 * The H2 builder's lock trailer and savepoints, on a database made from the sample schema.
 */
public class SQL92SQLBuilderImplTest
{
  // A lock request that waits would wait 10 seconds here.
  private static final String URL = "jdbc:h2:mem:sqlbuildertest;MODE=Oracle;DB_CLOSE_DELAY=-1;" +
                                    "LOCK_TIMEOUT=10000;INIT=RUNSCRIPT FROM 'classpath:sample/schema.sql'";

  /**
   * Same lookup as in ApplicationModuleImplTest, but for any module passed in.
   */
  private static Row findEmp(ApplicationModuleImpl am, int id)
  {
    return am.findViewObject("Emps").findByKey(new Key(new Object[] { new Number(id) }), 1)[0];
  }

  @Test
  public void rowLockedByAnotherTransactionFailsAtOnce()
  {
    ApplicationModuleImpl first = ApplicationModuleImplTest.connect(URL);
    ApplicationModuleImpl second = ApplicationModuleImplTest.connect(URL);
    try
    {
      // pessimistic locking: the first change of a row locks it
      findEmp(first, 4).setAttribute("Name", "First");
      // Timing starts once the first lock is held; the second attempt must finish in under 5 s,
      // half the 10 s timeout, so a request that waited for the timeout would fail the check.
      long start = System.currentTimeMillis();
      try
      {
        findEmp(second, 4).setAttribute("Name", "Second");
        fail();
      }
      catch (DMLException ex)
      {
        assertEquals("26080", ex.getErrorCode());
      }
      assertTrue(System.currentTimeMillis() - start < 5000);
    }
    finally
    {
      // Both transactions are rolled back, which releases the first lock, before either module is
      // removed.
      first.getTransaction().rollback();
      second.getTransaction().rollback();
      first.remove();
      second.remove();
    }
  }

  @Test
  public void updateUnderOptUpdateLockingIsPosted() throws Exception
  {
    ApplicationModuleImpl am = ApplicationModuleImplTest.connect(URL);
    Connection c = DriverManager.getConnection(URL, "sample", "sample");
    try
    {
      // only the salary changes; the other read values are compared, not set
      ((DBTransactionImpl)am.getDBTransaction()).setLockingMode(3);
      findEmp(am, 2).setAttribute("Salary", new Number(2400));
      am.getTransaction().commit();
      ResultSet rs = c.createStatement().executeQuery("SELECT SALARY, NAME FROM EMP WHERE EMP_ID = 2");
      rs.next();
      assertEquals(2400, rs.getInt(1));
      // The name read back unchanged shows that the update set only the salary.
      assertEquals("Clark", rs.getString(2));
    }
    finally
    {
      // The commit is permanent in the shared database, so the salary is written back to 2450
      // before the connection closes.
      c.createStatement().executeUpdate("UPDATE EMP SET SALARY = 2450 WHERE EMP_ID = 2");
      c.close();
      am.remove();
    }
  }

  @Test
  public void rollbackToSavepointUndoesOnlyLaterWork() throws Exception
  {
    SQLBuilder builder = SQLBuilderFactory.create();
    Connection c = DriverManager.getConnection(URL, "sample", "sample");
    try
    {
      // Auto-commit is off so that both updates stay in one transaction that the savepoint can
      // split; with auto-commit on, each update would commit at once.
      c.setAutoCommit(false);
      Statement st = c.createStatement();
      st.executeUpdate("UPDATE DEPT SET LOC = 'Before' WHERE DEPT_ID = 10");
      builder.setSavepoint(c, "BO_SP");
      st.executeUpdate("UPDATE DEPT SET LOC = 'After' WHERE DEPT_ID = 10");
      // Rolling back to BO_SP undoes only the second update; the rollback in finally then discards
      // the first one too.
      builder.rollbackToSavepoint(c, "BO_SP");
      ResultSet rs = st.executeQuery("SELECT LOC FROM DEPT WHERE DEPT_ID = 10");
      rs.next();
      assertEquals("Before", rs.getString(1));
    }
    finally
    {
      c.rollback();
      c.close();
    }
  }
}
