/*
 * Tests the application module runtime against an in-memory H2 database in Oracle mode, built by a
 * schema script named in the connection URL. setUp gives each test a fresh root module connected
 * to that database, along with its Emps view. tearDown rolls back and removes the module. The
 * database outlives each test, so tests that commit, or that write through a plain JDBC
 * connection, put the rows back in finally blocks. The query and update helpers use connections of
 * their own: they see only committed data and can change rows behind the module's back.
 */
package oracle.jbo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttrValException;
import oracle.jbo.AttributeDef;
import oracle.jbo.ConfigException;
import oracle.jbo.DMLException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowInconsistentException;
import oracle.jbo.RowIterator;
import oracle.jbo.RowSet;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.client.Configuration;
import oracle.jbo.domain.Number;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.w3c.dom.Element;

/**
 * The sample module (example/sample) connected to a database of its own, made from the sample
 * schema.
 */
public class ApplicationModuleImplTest
{
  /**
   * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its connections close, so
   * committed changes persist across tests in this class; MODE=Oracle lets H2 accept the
   * Oracle-style SQL used here.
   */
  private static final String URL = "jdbc:h2:mem:amtest;MODE=Oracle;DB_CLOSE_DELAY=-1;" +
                                    "INIT=RUNSCRIPT FROM 'classpath:sample/schema.sql'";

  /**
   * Replaced in every setUp, so no test sees another test's module or view state.
   */
  private ApplicationModuleImpl mAM;
  private ViewObject mEmps;

  /**
   * The sample module connected as the sample user to the database of this URL.
   */
  static ApplicationModuleImpl connect(String url)
  {
    // Uses an empty environment and then connects the transaction explicitly; EntityImplTest
    // reuses this with its own URL, and each caller must remove the module it gets.
    ApplicationModuleImpl am = (ApplicationModuleImpl)
      ApplicationModuleImpl.createRootApplicationModule("sample.SampleModule", new Hashtable());
    Properties info = new Properties();
    info.put("user", "sample");
    info.put("password", "sample");
    am.getTransaction().connect(url, info);
    return am;
  }

  /**
   * Returns the first column of the first row as text, or null when there is no row; COUNT(*) on
   * no matches gives "0", and numbers come back in their string form, such as "2400".
   */
  private static String query(String sql) throws Exception
  {
    Connection c = DriverManager.getConnection(URL, "sample", "sample");
    try
    {
      ResultSet rs = c.createStatement().executeQuery(sql);
      // Closing the connection in finally also closes this statement and result set.
      return rs.next() ? String.valueOf(rs.getObject(1)) : null;
    }
    finally
    {
      c.close();
    }
  }

  /**
   * A fresh JDBC connection is in auto-commit mode by default, so the change is committed at once,
   * outside the module's transaction.
   */
  private static void update(String sql) throws Exception
  {
    Connection c = DriverManager.getConnection(URL, "sample", "sample");
    try
    {
      Statement st = c.createStatement();
      st.executeUpdate(sql);
    }
    finally
    {
      c.close();
    }
  }

  private Row findEmp(int id)
  {
    // Asks for at most one row; if no employee has the id, indexing [0] throws
    // ArrayIndexOutOfBoundsException instead of returning null.
    return mEmps.findByKey(new Key(new Object[] { new Number(id) }), 1)[0];
  }

  @Before
  public void setUp()
  {
    mAM = connect(URL);
    mEmps = mAM.findViewObject("Emps");
  }

  @After
  public void tearDown()
  {
    // Discards anything the test left pending, so uncommitted edits never reach the shared
    // database.
    mAM.getTransaction().rollback();
    mAM.remove();
  }

  @Test
  public void configurationStartsConnectedModuleAndTakesItBack()
  {
    // The named configuration supplies the connection itself, so this module needs no call to
    // connect.
    ApplicationModule am = Configuration.createRootApplicationModule("sample.SampleModule", "SampleModuleLocal");
    try
    {
      assertEquals("sample.SampleModule", am.getDefFullName());
      assertEquals(3, am.findViewObject("Depts").getRowCount());
    }
    finally
    {
      Configuration.releaseRootApplicationModule(am, false);
    }
    try
    {
      // An unknown configuration name must raise ConfigException; reaching fail() means it did
      // not.
      Configuration.createRootApplicationModule("sample.SampleModule", "NoSuchConfig");
      fail();
    }
    catch (ConfigException ex)
    {
    }
  }

  @Test
  public void createdChangedAndRemovedRowsAreCommitted() throws Exception
  {
    // The key comes from the sequence so the new row cannot collide with the existing employee
    // ids.
    Number id = new SequenceImpl("SAMPLE_SEQ", mAM.getDBTransaction()).getSequenceNumber();
    Row row = mEmps.createRow();
    row.setAttribute("EmpId", id);
    row.setAttribute("Name", "Miller");
    mEmps.insertRow(row);
    findEmp(2).setAttribute("Salary", new Number(2400));
    mAM.getTransaction().commit();
    assertEquals("Miller", query("SELECT NAME FROM EMP WHERE EMP_ID = " + id));
    assertEquals("2400", query("SELECT SALARY FROM EMP WHERE EMP_ID = 2"));

    // The row inserted above is found again by its sequence id, and its removal is committed
    // separately.
    findEmp(id.intValue()).remove();
    mAM.getTransaction().commit();
    assertEquals("0", query("SELECT COUNT(*) FROM EMP WHERE EMP_ID = " + id));
  }

  @Test
  public void rollbackUndoesPostedChange() throws Exception
  {
    findEmp(3).setAttribute("Name", "Changed");
    // postChanges writes the change inside the open transaction without committing, so the
    // rollback must undo it in the database itself.
    mAM.getDBTransaction().postChanges();
    mAM.getTransaction().rollback();
    assertEquals("Jones", query("SELECT NAME FROM EMP WHERE EMP_ID = 3"));
  }

  /**
   * A changed and a removed row are posted, then a department fails to post: both stay pending,
   * and the next commit writes them.
   */
  @Test
  public void changesPostedBeforeALaterRowFailedAreKept() throws Exception
  {
    findEmp(4).setAttribute("Salary", new Number(3100));
    findEmp(5).remove();
    // Reaches department 10's entity through the Dept association of employee 1's entity.
    EntityImpl accounting = (EntityImpl)((ViewRowImpl)findEmp(1)).getEntity(0).getAttribute("Dept");
    // Too long for the LOC column, so posting this row fails partway through the commit.
    accounting.setAttribute("Loc", "A place whose name is too long for the column");
    try
    {
      mAM.getTransaction().commit();
      fail();
    }
    catch (DMLException ex)
    {
    }
    DBTransactionImpl txn = (DBTransactionImpl)mAM.getDBTransaction();
    // The two employee changes (salary of 4, removal of 5) still count as modified after the
    // failed commit.
    assertEquals(2, txn.findEntityCache(EntityDefImpl.findDefObject("sample.Emp")).getModifiedRows().size());
    // With a valid value the next commit succeeds and writes the kept employee changes as well.
    accounting.setAttribute("Loc", "New York");
    mAM.getTransaction().commit();
    try
    {
      assertEquals("3100", query("SELECT SALARY FROM EMP WHERE EMP_ID = 4"));
      assertEquals("0", query("SELECT COUNT(*) FROM EMP WHERE EMP_ID = 5"));
    }
    finally
    {
      update("UPDATE EMP SET SALARY = 3000 WHERE EMP_ID = 4");
      // MERGE with KEY (EMP_ID) re-inserts employee 5 with its original values, whether or not the
      // row exists.
      update("MERGE INTO EMP (EMP_ID, NAME, SALARY, DEPT_ID) KEY (EMP_ID) VALUES (5, 'Allen', 1600, 30)");
    }
  }

  @Test
  public void missingMandatoryAttributeFailsValidation()
  {
    Row row = mEmps.createRow();
    // Only the key is set, so validation at commit rejects the row and reports error code 27014.
    row.setAttribute("EmpId", new Number(901));
    mEmps.insertRow(row);
    try
    {
      mAM.getTransaction().commit();
      fail();
    }
    catch (AttrValException ex)
    {
      assertEquals("27014", ex.getErrorCode());
    }
  }

  @Test
  public void rowChangedInDatabaseFailsToLock() throws Exception
  {
    Row row = findEmp(4);
    // The row is changed on another connection after the module fetched it, so setting an
    // attribute on the stale row must throw RowInconsistentException.
    update("UPDATE EMP SET NAME = 'Other' WHERE EMP_ID = 4");
    try
    {
      row.setAttribute("Name", "Mine");
      fail();
    }
    catch (RowInconsistentException ex)
    {
    }
    finally
    {
      // The module's transaction is rolled back before the other connection restores the original
      // name.
      mAM.getTransaction().rollback();
      update("UPDATE EMP SET NAME = 'Scott' WHERE EMP_ID = 4");
    }
  }

  @Test
  public void refreshReadsDatabaseValue() throws Exception
  {
    Row row = findEmp(5);
    assertEquals(new Number(1600), row.getAttribute("Salary"));
    update("UPDATE EMP SET SALARY = 1700 WHERE EMP_ID = 5");
    try
    {
      // Drops cached values and re-reads the row, so salary moves from 1600 to the committed 1700.
      row.refresh(Row.REFRESH_WITH_DB_FORGET_CHANGES);
      assertEquals(new Number(1700), row.getAttribute("Salary"));
    }
    finally
    {
      update("UPDATE EMP SET SALARY = 1600 WHERE EMP_ID = 5");
    }
  }

  @Test
  public void detailRowsFollowTheMasterThroughViewLink() throws Exception
  {
    // Sales (department 30) is reached through employee 5's association, for the
    // association-accessor case below.
    EntityImpl sales = (EntityImpl)((ViewRowImpl)findEmp(5)).getEntity(0).getAttribute("Dept");
    ViewObject depts = mAM.findViewObject("Depts");
    // Makes Emps a detail of Depts; after the master's first row is current, Emps holds only that
    // department's 2 employees.
    mAM.createViewLink("DeptEmps", "sample.DeptEmpLink", depts, mEmps);
    depts.executeQuery();
    depts.first();
    assertEquals(2, mEmps.getRowCount());
    // Moving the master to its second row re-filters Emps, whose first row becomes Jones.
    Row research = depts.next();
    assertEquals("Jones", mEmps.first().getAttribute("Name"));
    assertEquals(2, ((RowIterator)research.getAttribute("Emps")).getRowCount());

    // rows made through the view link's and the association's accessors get their master's key
    // and show only in their master's accessor, before and after commit
    RowSet accounting = (RowSet)depts.first().getAttribute("Emps");
    RowSet[] accessors = { (RowSet)research.getAttribute("Emps"), (RowSet)sales.getAttribute("Emps") };
    try
    {
      // New employees 903 and 904 get no DeptId; each must take it from the accessor's master.
      for (int i = 0; i < accessors.length; i++)
      {
        Row row = accessors[i].createRow();
        row.setAttribute("EmpId", new Number(903 + i));
        row.setAttribute("Name", "New" + i);
        accessors[i].insertRow(row);
      }
      // Research grows from 2 to 3 rows and sales shows 2, while accounting keeps its 2 rows.
      assertEquals(3, accessors[0].getRowCount());
      assertEquals(2, accessors[1].getRowCount());
      assertEquals(2, accounting.getRowCount());
      mAM.getTransaction().commit();
      // After commit the database confirms the inherited keys: 903 went to department 20 and 904
      // to department 30.
      assertEquals("20", query("SELECT DEPT_ID FROM EMP WHERE EMP_ID = 903"));
      assertEquals("30", query("SELECT DEPT_ID FROM EMP WHERE EMP_ID = 904"));
      // A requery still shows 2 rows for accounting, so neither new row was filed under it.
      accounting.executeQuery();
      assertEquals(2, accounting.getRowCount());
    }
    finally
    {
      update("DELETE FROM EMP WHERE EMP_ID IN (903, 904)");
    }
  }

  @Test
  public void viewLinkBetweenViewsOfANestedModule()
  {
    // The nested module holds the sample module under the name Sample, so the link's ends are
    // found by qualified names.
    ApplicationModuleImpl am = (ApplicationModuleImpl)
      ApplicationModuleImpl.createRootApplicationModule("oracle.jbo.server.testdefs.NestedModule", new Hashtable());
    try
    {
      ViewLink link = am.findViewLink("DeptEmps");
      assertSame(am.findViewObject("Sample.Depts"), link.getSource());
      assertSame(am.findViewObject("Sample.Emps"), link.getDestination());
    }
    finally
    {
      am.remove();
    }
  }

  @Test
  public void viewLinkAccessorFoundByNameBeforeFirstUse()
  {
    // A definition loaded fresh from XML must resolve the Emps accessor by name before it is ever
    // used, giving it index 3 and a total attribute count of 4.
    ViewDefImpl def = ViewDefImpl.loadFromXML(MetaObjectManager.loadBaseElement("sample.DeptView"));
    AttributeDef emps = def.lookupAttributeDef("Emps");
    assertEquals(3, emps.getIndex());
    assertEquals(4, def.getAttributeCount());
    assertSame(emps, def.getAttributeDef(3));
  }

  @Test
  public void masterWithoutLinkToThisViewIsRefused()
  {
    ViewObject depts = mAM.findViewObject("Depts");
    // The link joins Depts to Emps only, so a second instance of the same view definition has no
    // link to that master.
    mAM.createViewLink("DeptEmps", "sample.DeptEmpLink", depts, mEmps);
    ViewObject other = mAM.createViewObject("OtherEmps", "sample.EmpView");
    // The refused master leaves OtherEmps unfiltered, so it returns all 5 employees.
    assertFalse(other.setMasterRowSetIterator(depts));
    other.executeQuery();
    assertEquals(5, other.getRowCount());
  }

  @Test
  public void entityAssociationAccessorsReturnRelatedRows()
  {
    EntityImpl king = ((ViewRowImpl)findEmp(1)).getEntity(0);
    EntityImpl dept = (EntityImpl)king.getAttribute("Dept");
    assertEquals("Accounting", dept.getAttribute("Name"));
    assertEquals(2, ((RowIterator)dept.getAttribute("Emps")).getRowCount());
  }

  @Test
  public void passivatedStateIsActivatedIntoAnotherModule()
  {
    // A where clause with a bind parameter, so activation must restore both the clause and its
    // value.
    mEmps.setWhereClause("Emp.SALARY > ?");
    mEmps.setWhereClauseParams(new Object[] { new Number(2500) });
    mEmps.executeQuery();
    Row row = mEmps.createRow();
    row.setAttribute("EmpId", new Number(902));
    row.setAttribute("Name", "Passive");
    mEmps.insertRow(row);
    // Passing null takes a new snapshot; the returned id is what activateState needs.
    int id = mAM.passivateState(null);

    ApplicationModuleImpl other = connect(URL);
    try
    {
      // The new row was never posted, so it can come only from the snapshot; it is restored as the
      // current row.
      other.activateState(id, true, null);
      ViewObject emps = other.findViewObject("Emps");
      assertEquals("Emp.SALARY > ?", emps.getWhereClause());
      assertEquals("Passive", emps.getCurrentRow().getAttribute("Name"));
      assertEquals(4, emps.getRowCount());
    }
    finally
    {
      // Rolls back so the activated pending row is never written.
      other.getTransaction().rollback();
      other.remove();
    }
  }

  @Test
  public void rowsWrittenAsXmlAreReadIntoAnotherModule()
  {
    mEmps.executeQuery();
    // Depth 0 writes only the Emps rows; the second EmpViewRow is employee 2, whose name is then
    // edited.
    Element xml = (Element)mEmps.writeXML(0, 0);
    Element name = (Element)((Element)xml.getElementsByTagName("EmpViewRow").item(1))
                     .getElementsByTagName("Name").item(0);
    name.getFirstChild().setNodeValue("Clark2");
    // the departments with their employees nested: a changed employee and a new one without DeptId
    Element depts = (Element)mAM.findViewObject("Depts").writeXML(1, 0);
    Element jones = (Element)depts.getElementsByTagName("EmpViewRow").item(2);
    jones.getElementsByTagName("Name").item(0).getFirstChild().setNodeValue("Jones2");
    // The clone becomes new employee 905 with DeptId removed, appended beside Jones under
    // department 20.
    Element added = (Element)jones.cloneNode(true);
    added.getElementsByTagName("EmpId").item(0).getFirstChild().setNodeValue("905");
    added.removeChild(added.getElementsByTagName("DeptId").item(0));
    jones.getParentNode().appendChild(added);

    ApplicationModuleImpl other = connect(URL);
    try
    {
      ViewObject emps = other.findViewObject("Emps");
      emps.readXML(xml, 0);
      assertEquals("Clark2", emps.findByKey(new Key(new Object[] { new Number(2) }), 1)[0].getAttribute("Name"));
      ViewObject otherDepts = other.findViewObject("Depts");
      otherDepts.addDynamicAttribute("Note"); // a read-only view takes no XML; a dynamic attribute lifts that
      // Read at depth 0, only the department level is applied, so the nested edit to Jones is
      // ignored.
      otherDepts.readXML(depts, 0);
      assertEquals("Jones", emps.findByKey(new Key(new Object[] { new Number(3) }), 1)[0].getAttribute("Name"));
      // Read at depth 1, the nested rows are applied: Jones2 is set, and 905 is created with
      // DeptId 20 taken from its parent department.
      otherDepts.readXML(depts, 1);
      assertEquals("Jones2", emps.findByKey(new Key(new Object[] { new Number(3) }), 1)[0].getAttribute("Name"));
      assertEquals(new Number(20), emps.findByKey(new Key(new Object[] { new Number(905) }), 1)[0].getAttribute("DeptId"));
    }
    finally
    {
      other.getTransaction().rollback();
      other.remove();
    }
  }
}
