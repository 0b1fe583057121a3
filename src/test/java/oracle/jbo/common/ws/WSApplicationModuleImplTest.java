/*
 * Checks the working-set module, which records what is done to its view objects and replays it on
 * the real module when it syncs. Changes stay local until a sync, then reach the module and, after
 * a commit, the database. Other tests cover refused operations, a view object the module lacks,
 * restoring a serialized working set, and a refresh that keeps the current row. Each test gets a
 * fresh root module and working set, and tearDown undoes the database rows that commits could
 * leave.
 */
package oracle.jbo.common.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import oracle.jbo.ApplicationModule;
import oracle.jbo.InvalidOperException;
import oracle.jbo.Key;
import oracle.jbo.NoObjException;
import oracle.jbo.Row;
import oracle.jbo.ViewObject;
import oracle.jbo.client.Configuration;
import oracle.jbo.common.RepConversion;
import oracle.jbo.common.ampool.SessionCookie;
import oracle.jbo.domain.Number;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A working set over the sample module (example/sample) that the sample configuration's pool hands
 * out: it keeps what is done to its objects and replays it on the module with the next sync.
 */
public class WSApplicationModuleImplTest
{
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the test's direct
   * JDBC connections see what the module committed.
   */
  private static final String URL = "jdbc:h2:mem:sample;MODE=Oracle;DB_CLOSE_DELAY=-1;" +
                                    "INIT=RUNSCRIPT FROM 'classpath:sample/schema.sql'";

  private ApplicationModule mRoot;
  private WSApplicationModuleImpl mWS;

  @Before
  public void setUp()
  {
    mRoot = Configuration.createRootApplicationModule("sample.SampleModule", "SampleModuleLocal");
    SessionCookie cookie =
      (SessionCookie)mRoot.getSession().getEnvironment().get(Configuration.JBO_SESSION_COOKIE);
    mWS = new WSApplicationModuleImpl(cookie);
  }

  @After
  public void tearDown() throws Exception
  {
    Configuration.releaseRootApplicationModule(mRoot, false);
    // Emp 90 is deleted and emp 2's salary is set back to 2450, the value the first test expects
    // before its sync, so the tests do not depend on their order.
    Connection c = DriverManager.getConnection(URL, "sample", "sample");
    try
    {
      c.createStatement().executeUpdate("DELETE FROM EMP WHERE EMP_ID = 90");
      c.createStatement().executeUpdate("UPDATE EMP SET SALARY = 2450 WHERE EMP_ID = 2");
    }
    finally
    {
      c.close();
    }
  }

  private static String query(String sql) throws Exception
  {
    Connection c = DriverManager.getConnection(URL, "sample", "sample");
    try
    {
      ResultSet rs = c.createStatement().executeQuery(sql);
      // Returns the first column of the first row as a string, or null when there are no rows.
      return rs.next() ? String.valueOf(rs.getObject(1)) : null;
    }
    finally
    {
      c.close();
    }
  }

  private static Row findEmp(ViewObject vo, int id)
  {
    // Fetches at most one row; indexing [0] assumes the key exists.
    return vo.findByKey(new Key(new Object[] { new Number(id) }), 1)[0];
  }

  @Test
  public void rowsChangedAndInsertedThroughTheWorkingSetReachModuleAndDatabase() throws Exception
  {
    ViewObject emps = mWS.findViewObject("Emps");
    emps.executeQuery();
    // The first sync fetches the rows and takes the module's range size.
    mWS.sync();
    ViewObject moduleEmps = mRoot.findViewObject("Emps");
    assertEquals(moduleEmps.getRangeSize(), emps.getRangeSize());
    StringBuffer names = new StringBuffer();
    while (emps.hasNext())
      names.append(names.length() > 0 ? "," : "").append(emps.next().getAttribute("Name"));
    assertEquals("King,Clark,Jones,Scott,Allen", names.toString());

    findEmp(emps, 2).setAttribute("Salary", new Number(2600));
    Row ward = emps.createRow();
    ward.setAttribute("EmpId", new Number(90));
    ward.setAttribute("Name", "Ward");
    ward.setAttribute("Salary", new Number(1250));
    ward.setAttribute("DeptId", new Number(30));
    emps.insertRow(ward);
    assertTrue(mWS.isSyncNeeded());
    // Before the sync, the module still shows the old salary and has no row 90.
    assertEquals("2450", findEmp(moduleEmps, 2).getAttribute("Salary").toString());
    assertEquals(0, moduleEmps.findByKey(new Key(new Object[] { new Number(90) }), 1).length);
    mWS.sync();

    assertEquals("2600", findEmp(moduleEmps, 2).getAttribute("Salary").toString());
    assertEquals("Ward", findEmp(moduleEmps, 90).getAttribute("Name"));
    // The commit goes through the working set and writes both changes to the database.
    mWS.getTransaction().commit();
    assertEquals("2600", query("SELECT SALARY FROM EMP WHERE EMP_ID = 2"));
    assertEquals("Ward", query("SELECT NAME FROM EMP WHERE EMP_ID = 90"));
  }

  @Test
  public void queryChangesWaitForTheSync()
  {
    ViewObject emps = mWS.findViewObject("Emps");
    mWS.sync();
    ViewObject moduleEmps = mRoot.findViewObject("Emps");
    emps.setWhereClause("Emp.SALARY > 2500");
    emps.setRangeSize(2);
    emps.executeQuery();
    // The where clause and the range size are only recorded locally until the sync.
    assertTrue(mWS.isSyncNeeded());
    assertEquals("Emp.SALARY > 2500", emps.getWhereClause());
    assertNull(moduleEmps.getWhereClause());

    mWS.sync();
    assertFalse(mWS.isSyncNeeded());
    assertEquals("Emp.SALARY > 2500", moduleEmps.getWhereClause());
    assertEquals(2, moduleEmps.getRangeSize());
    // Three employees earn more than 2500; with a range size of 2, the range holds the first two.
    assertEquals(3, emps.getRowCount());
    Row[] range = emps.getAllRowsInRange();
    assertEquals("King", range[0].getAttribute("Name"));
    assertEquals("Jones", range[1].getAttribute("Name"));
  }

  @Test
  public void refusedOperationsRaiseInvalidOperException()
  {
    ViewObject emps = mWS.findViewObject("Emps");
    try
    {
      // Before any sync the view object has no rows, so navigation is refused with 25063.
      emps.first();
      fail();
    }
    catch (InvalidOperException ex)
    {
      assertEquals("25063", ex.getErrorCode());
    }
    mWS.sync();
    // Clearing BATCH_ALLOW_INFO from the default mode makes calls that ask the module for
    // information fail with 25048.
    mWS.setBatchCommMode(WSApplicationModuleImpl.BATCH_DEFAULT & ~WSApplicationModuleImpl.BATCH_ALLOW_INFO);
    try
    {
      mWS.getViewObjectNames();
      fail();
    }
    catch (InvalidOperException ex)
    {
      assertEquals("25048", ex.getErrorCode());
    }
  }

  @Test
  public void objectTheModuleLacksFailsTheSyncAndLeavesTheWorkingSet()
  {
    // findViewObject records the name locally without asking the module.
    mWS.findViewObject("NoSuchView");
    try
    {
      mWS.sync();
      fail();
    }
    catch (NoObjException ex)
    {
      // The failed sync also drops the unknown object from the working set.
      assertNull(mWS.findWSViewObject("NoSuchView"));
    }
  }

  @Test
  public void restoredWorkingSetFindsItsViewObjects()
  {
    mWS.findViewObject("Emps").executeQuery();
    mWS.sync();
    // The round trip through a string gives a detached copy, which resolve then links to the live
    // module.
    WSApplicationModuleImpl restored = (WSApplicationModuleImpl)
      RepConversion.deserializeFromString(RepConversion.serializeToString(mWS));
    restored.resolve(mWS.getApplicationModuleImpl());
    assertEquals("Emps", restored.findViewObject("Emps").getName());
  }

  @Test
  public void refreshWithoutResetKeepsTheCurrentRowOnTheModule()
  {
    // This working set is built on the module itself rather than on a session cookie; detach in
    // the finally block ends that link.
    WSApplicationModuleImpl ws = new WSApplicationModuleImpl(mRoot);
    try
    {
      ViewObject emps = ws.findViewObject("Emps");
      emps.executeQuery();
      // Two calls to next make Clark, the second row, current.
      emps.next();
      emps.next();
      ((WSViewObjectImpl)emps).executeQuery2(false, false);
      assertEquals("Clark", emps.getCurrentRow().getAttribute("Name"));
    }
    finally
    {
      ws.detach();
    }
  }
}
