/*
 * Runs the sample module through the client tier against an in-memory H2 database in Oracle mode.
 * The tests read, scroll, find by key, insert and commit through the client proxies, post SQL
 * expressions as values, and follow detail rows through a view link made on the server module.
 * They also find the iterator for an entity, and check that SQL errors and failed posts reach the
 * client as the same exceptions the local tier raises. One test checks that a client bound to a
 * pool session cookie keeps its query state after another session takes and changes the pooled
 * module. Tests check the database through their own JDBC connection and undo the rows they
 * change.
 */
package oracle.jbo.client.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Properties;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowSetIterator;
import oracle.jbo.SQLStmtException;
import oracle.jbo.ViewObject;
import oracle.jbo.client.Configuration;
import oracle.jbo.common.AppModuleRequestHandlerImpl;
import oracle.jbo.common.ampool.ApplicationPool;
import oracle.jbo.common.ampool.PoolMgr;
import oracle.jbo.common.ampool.SessionCookie;
import oracle.jbo.common.colo.ColoApplicationModuleImpl;
import oracle.jbo.common.ws.WSApplicationModuleMarshaller;
import oracle.jbo.domain.Number;
import oracle.svcmsg.ResponseValues;

import org.junit.Test;

/**
 * The sample module (example/sample) through the client tier: its COLO configuration hands out
 * the client module, whose proxies send each call through the in-process request handler.
 */
public class ClientTierTest
{
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
   * committed rows persist between tests; INIT runs the sample schema script when a connection
   * opens.
   */
  private static final String URL = "jdbc:h2:mem:sample;MODE=Oracle;DB_CLOSE_DELAY=-1;" +
                                    "INIT=RUNSCRIPT FROM 'classpath:sample/schema.sql'";

  /**
   * Returns the first column of the first row as text, or null when there are no rows, using a
   * connection of its own that it closes each time.
   */
  private static String query(String sql) throws Exception
  {
    Connection c = DriverManager.getConnection(URL, "sample", "sample");
    try
    {
      ResultSet rs = c.createStatement().executeQuery(sql);
      // A null column value comes back as the text null, not as a null result.
      return rs.next() ? String.valueOf(rs.getObject(1)) : null;
    }
    finally
    {
      c.close();
    }
  }

  private static ApplicationModule clientModule()
  {
    return Configuration.createRootApplicationModule("sample.SampleModule", "SampleModuleColo");
  }

  @Test
  public void viewObjectIsDrivenThroughClientProxies() throws Exception
  {
    ApplicationModule am = clientModule();
    try
    {
      // The configuration hands back this package's ApplicationModuleImpl, not the server one.
      assertTrue(am instanceof ApplicationModuleImpl);
      ViewObject emps = am.findViewObject("Emps");
      assertTrue(emps instanceof ViewUsageImpl);
      // With a range of two rows, scrollRange(2) moves the range to start at the third row.
      emps.setRangeSize(2);
      emps.executeQuery();
      // getRowCount counts all 5 rows, not only those in the range.
      assertEquals(5, emps.getRowCount());
      assertEquals("Clark", emps.getAllRowsInRange()[1].getAttribute("Name"));
      emps.scrollRange(2);
      // After scrolling by 2, the first row of the range is the third row, Jones.
      assertEquals("Jones", emps.getAllRowsInRange()[0].getAttribute("Name"));
      // Finds at most one row with EmpId 4; the key value is a Number, the same type used to set
      // attributes here.
      Row scott = emps.findByKey(new Key(new Object[] { new Number(4) }), 1)[0];
      assertEquals("Scott", scott.getAttribute("Name"));

      Row row = emps.createRow();
      row.setAttribute("EmpId", new Number(700));
      row.setAttribute("Name", "Client");
      emps.insertRow(row);
      scott.setAttribute("Salary", new Number(3100));
      // One commit posts both the new row and the salary change; a separate connection checks them
      // next.
      am.getTransaction().commit();
      assertEquals("Client", query("SELECT NAME FROM EMP WHERE EMP_ID = 700"));
      assertEquals("3100", query("SELECT SALARY FROM EMP WHERE EMP_ID = 4"));

      // Undoes both changes and commits again, so the database keeps the sample data for later
      // tests.
      row.remove();
      scott.setAttribute("Salary", new Number(3000));
      am.getTransaction().commit();
      assertEquals("0", query("SELECT COUNT(*) FROM EMP WHERE EMP_ID = 700"));
      assertEquals("3000", query("SELECT SALARY FROM EMP WHERE EMP_ID = 4"));
    }
    finally
    {
      Configuration.releaseRootApplicationModule(am, false);
    }
  }

  @Test
  public void sqlValuesArePostedAsSqlText() throws Exception
  {
    ApplicationModule am = clientModule();
    try
    {
      ViewObject emps = am.findViewObject("Emps");
      Row row = emps.createRow();
      row.setAttribute("EmpId", new Number(701));
      row.setAttribute("Name", "Sequenced");
      // The value is SQL text, so the database evaluates SYSDATE when the row is posted.
      row.setAttribute("Hired", new SQLValueImpl("SYSDATE", am));
      // The salary takes the next value of SAMPLE_SEQ at posting time.
      row.setAttribute("Salary", new SQLValueImpl("SAMPLE_SEQ.NEXTVAL", am));
      emps.insertRow(row);
      am.getTransaction().commit();
      // HIRED > SYSDATE - 1 holds only for a date within the last day, which shows SYSDATE was
      // evaluated at insert.
      assertEquals("1", query("SELECT COUNT(*) FROM EMP WHERE EMP_ID = 701 AND HIRED > SYSDATE - 1"));
      long salary = Long.parseLong(query("SELECT CAST(SALARY AS INT) FROM EMP WHERE EMP_ID = 701"));
      // If the posted salary was 12, NEXTVAL now gives 13, so the insert drew exactly one value
      // from the sequence.
      assertEquals(salary + 1, Long.parseLong(query("SELECT SAMPLE_SEQ.NEXTVAL FROM DUAL")));

      row.remove();
      am.getTransaction().commit();
      assertEquals("0", query("SELECT COUNT(*) FROM EMP WHERE EMP_ID = 701"));
    }
    finally
    {
      Configuration.releaseRootApplicationModule(am, false);
    }
  }

  @Test
  public void detailRowsFollowTheirMaster()
  {
    // the sample module has no view link: it is made on the module before the client sees it
    oracle.jbo.server.ApplicationModuleImpl server = (oracle.jbo.server.ApplicationModuleImpl)
      oracle.jbo.server.ApplicationModuleImpl.createRootApplicationModule("sample.SampleModule", new Hashtable());
    Properties info = new Properties();
    info.put("user", "sample");
    info.put("password", "sample");
    // The server module connects with the same URL and user as query, so both see the same
    // in-memory database.
    server.getTransaction().connect(URL, info);
    ViewObject masters = server.findViewObject("Depts");
    ViewObject details = server.findViewObject("Emps");
    // Links Depts to Emps on DeptId; the link name DeptEmps is also the accessor read from a Depts
    // row below.
    server.createViewLinkBetweenViewObjects("DeptEmps", "DeptEmps", masters,
      new AttributeDef[] { masters.findAttributeDef("DeptId") }, details,
      new AttributeDef[] { details.findAttributeDef("DeptId") }, null);
    // The client module sits over an in-process request handler around this server module, so it
    // sees the link made above.
    ApplicationModule am = ColoApplicationModuleImpl.createClientApplicationModule(
      new AppModuleRequestHandlerImpl(server, true)).getApplicationModule();
    try
    {
      ViewObject depts = am.findViewObject("Depts");
      ViewObject emps = am.findViewObject("Emps");
      depts.executeQuery();
      // With the master on its first row, the detail Emps shows only that department's 2 rows.
      depts.first();
      assertEquals(2, emps.getRowCount());
      // Moving the master to its next row makes the detail follow, so its first row is now Jones.
      Row research = depts.next();
      assertEquals("Jones", emps.first().getAttribute("Name"));
      // The DeptEmps accessor on a master row returns that row's details as a RowIterator, 2 rows
      // again.
      assertEquals(2, ((RowIterator)research.getAttribute("DeptEmps")).getRowCount());
    }
    finally
    {
      // This module was not made from a Configuration, so it is removed directly instead of being
      // released.
      am.remove();
    }
  }

  @Test
  public void moduleFindsTheIteratorOverAnEntity() throws Exception
  {
    // The entity definition id is read by reflection, with access checks turned off.
    java.lang.reflect.Method entityDefId = oracle.jbo.server.EntityDefImpl.class.getDeclaredMethod("getEntityDefId");
    entityDefId.setAccessible(true);
    int empId = ((Integer)entityDefId.invoke(oracle.jbo.server.EntityDefImpl.findDefObject("sample.Emp"))).intValue();
    ApplicationModule am = clientModule();
    try
    {
      ViewObject emps = am.findViewObject("Emps");
      // Given Depts and Emps, the module has to pick Emps, the iterator whose rows come from the
      // Emp entity.
      assertSame(emps, am.findRSIForEntity(new RowSetIterator[] { am.findViewObject("Depts"), emps }, empId));
    }
    finally
    {
      Configuration.releaseRootApplicationModule(am, false);
    }
  }

  @Test
  public void badWhereClauseRaisesSqlErrorOnClient()
  {
    ApplicationModule am = clientModule();
    try
    {
      ViewObject emps = am.findViewObject("Emps");
      // The bad clause only reaches the database when the query runs on the server.
      emps.setWhereClause("NO_SUCH_COLUMN = 1");
      emps.executeQuery();
      fail();
    }
    catch (SQLStmtException ex)
    {
      assertEquals("27122", ex.getErrorCode());
      // The client receives the SQL error with its code and a message quoting the clause as the
      // query wrapped it.
      assertTrue(ex.getMessage().contains("WHERE (NO_SUCH_COLUMN = 1)"));
    }
    finally
    {
      Configuration.releaseRootApplicationModule(am, false);
    }
  }

  @Test
  public void clientOnSessionCookieKeepsItsStateWhenPoolRecyclesModule()
  {
    Properties props = new Properties();
    // A pool with at most one module, so the second session below has to get the very module the
    // first one released.
    props.put("jbo.ampool.maxpoolsize", "1");
    ApplicationPool pool = PoolMgr.getInstance().findPool("sample.PooledClient", "sample", "SampleModuleLocal", props);
    SessionCookie cookie = pool.createSessionCookie("app", "client", null);
    ApplicationModule module = cookie.useApplicationModule();
    // Module info is taken while the cookie holds the module; the client tier is built from it
    // after release.
    ResponseValues ref =
      ((WSApplicationModuleMarshaller)module).getAppModuleRequestHandler().riGetApplicationModuleInfo();
    cookie.releaseApplicationModule(3);
    // The client works through the cookie, which takes the pooled module for each call and gives
    // it back afterwards, as the reserved check below shows.
    ApplicationModule am = PooledRequestHandler.createInstance(ref, cookie).getApplicationModule();
    ViewObject emps = am.findViewObject("Emps");
    emps.setWhereClause("Emp.SALARY > 2900");
    emps.executeQuery();
    // Moves to the first matching row, so there is a current row to restore later.
    emps.next();
    assertFalse(cookie.isApplicationModuleReserved());

    // another session takes the only module of the pool and changes it
    SessionCookie other = pool.createSessionCookie("app", "other", null);
    // The pool's only module goes to the other session.
    assertSame(module, other.useApplicationModule());
    // Clears the where clause that the first session relies on.
    module.findViewObject("Emps").setWhereClause(null);
    other.releaseApplicationModule(1);

    // The next client call activates the first session's state on the module again, and 3
    // employees earn over 2900.
    assertEquals(3, emps.getRowCount());
    assertTrue(cookie.wasActivated());
    assertEquals("Emp.SALARY > 2900", module.findViewObject("Emps").getWhereClause());
    // The row after the restored current row is Jones, so the current row came back as well as the
    // where clause.
    assertEquals("Jones", emps.next().getAttribute("Name"));
  }

  @Test
  public void failedPostKeepsItsErrorAndEntityRowOnClient()
  {
    // The same module under the local configuration, to get the exception a direct commit raises.
    ApplicationModule local = Configuration.createRootApplicationModule("sample.SampleModule", "SampleModuleLocal");
    ApplicationModule am = clientModule();
    try
    {
      // Both commits insert a second row with EmpId 4, a key the sample data already holds, so
      // both fail when posting.
      oracle.jbo.JboException expected = commitTakenEmpId(local);
      oracle.jbo.JboException ex = commitTakenEmpId(am);
      assertEquals(oracle.jbo.DMLException.class, expected.getClass());
      // The client has to raise the same exception class, with the same error code and parameters
      // as the local tier.
      assertEquals(expected.getClass(), ex.getClass());
      assertEquals("26040", ex.getErrorCode());
      assertEquals(java.util.Arrays.toString(expected.getErrorParameters()),
                   java.util.Arrays.toString(ex.getErrorParameters()));
      // The failed row travels with the exception as a client-side TransPostEntityRow, holding the
      // key that clashed.
      Row entity = ((oracle.jbo.DMLException)ex).getEntityRow();
      assertTrue(entity instanceof TransPostEntityRow);
      assertEquals(new Number(4), entity.getAttribute("EmpId"));
    }
    finally
    {
      // Rollback drops the pending Twin rows before either module is released.
      local.getTransaction().rollback();
      am.getTransaction().rollback();
      Configuration.releaseRootApplicationModule(local, false);
      Configuration.releaseRootApplicationModule(am, false);
    }
  }

  /**
   * Inserts a second employee with EmpId 4 and commits, returning the exception raised, or null if
   * the commit went through, so the two tiers can be compared.
   */
  private static oracle.jbo.JboException commitTakenEmpId(ApplicationModule am)
  {
    ViewObject emps = am.findViewObject("Emps");
    Row row = emps.createRow();
    row.setAttribute("EmpId", new Number(4));
    row.setAttribute("Name", "Twin");
    emps.insertRow(row);
    try
    {
      am.getTransaction().commit();
      return null;
    }
    catch (oracle.jbo.JboException ex)
    {
      return ex;
    }
  }
}
