/*
 * Runs queries, key lookups, in-memory scans, inserts, passivation and a sequence against the Emps
 * and Depts view objects of a module that setUp creates for each test. Tests change the shared
 * Emps view object's clauses, range, query mode or binding style, and tearDown puts each one back
 * and rolls back before releasing the module. The assertions rely on five employees, read by
 * default in the order King, Clark, Jones, Scott, Allen, of whom only Jones and Scott are in
 * department 20.
 */
package oracle.jbo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import oracle.jbo.ApplicationModule;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowMatch;
import oracle.jbo.SQLStmtException;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaRow;
import oracle.jbo.ViewObject;
import oracle.jbo.client.Configuration;
import oracle.jbo.domain.Number;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Queries of the sample module's view objects (example/sample) on its H2 database.
 */
public class ViewObjectImplTest
{
  private ApplicationModule mAM;
  private ViewObject mEmps;

  @Before
  public void setUp()
  {
    mAM = Configuration.createRootApplicationModule("sample.SampleModule", "SampleModuleLocal");
    mEmps = mAM.findViewObject("Emps");
  }

  @After
  public void tearDown()
  {
    // The module is released without removal, so a later test may get this same module and view
    // object; every setting a test can change is reset here so none carries over. A range size of
    // -1 puts all rows in the range.
    mEmps.applyViewCriteria(null);
    mEmps.setWhereClause(null);
    mEmps.setWhereClauseParams(null);
    mEmps.setOrderByClause(null);
    mEmps.setRangeSize(-1);
    mEmps.setAssociationConsistent(false);
    mEmps.setQueryMode(ViewObject.QUERY_MODE_SCAN_DATABASE_TABLES);
    mEmps.setRowMatch(null);
    ((ViewObjectImpl)mEmps).setBindingStyle(-1);
    // Discards the rows inserted and the attributes changed by the tests before the module goes
    // back.
    mAM.getTransaction().rollback();
    Configuration.releaseRootApplicationModule(mAM, false);
  }

  /**
   * Joins the rows' Name attributes with commas, putting a comma only before the second and later
   * names.
   */
  private static String names(Row[] rows)
  {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < rows.length; i++)
      s.append(i > 0 ? "," : "").append(rows[i].getAttribute("Name"));
    return s.toString();
  }

  private String queryNames()
  {
    // Executing again resets the iterator to before the first row, so the loop below always reads
    // the whole result from the start.
    mEmps.executeQuery();
    StringBuffer s = new StringBuffer();
    while (mEmps.hasNext())
      s.append(s.length() > 0 ? "," : "").append(mEmps.next().getAttribute("Name"));
    return s.toString();
  }

  @Test
  public void whereClauseWithBindParameterAndOrderBy()
  {
    // Only King, Scott and Jones earn more than 2500; the single parameter fills the ?, and the
    // order-by clause lists them from the highest salary down.
    mEmps.setWhereClause("Emp.SALARY > ?");
    mEmps.setWhereClauseParams(new Object[] { new Number(2500) });
    mEmps.setOrderByClause("Emp.SALARY DESC");
    assertEquals("King,Scott,Jones", queryNames());
    assertEquals(3, mEmps.getRowCount());
  }

  @Test
  public void rangeScrollsOverTheRows()
  {
    // With two rows per range, first and next stay at indexes 0 and 1; scrollRange(2) moves the
    // range start from 0 to 2, so the range holds rows 2 and 3, Jones and Scott.
    mEmps.setRangeSize(2);
    mEmps.executeQuery();
    assertEquals("King", mEmps.first().getAttribute("Name"));
    assertEquals("Clark", mEmps.next().getAttribute("Name"));
    mEmps.scrollRange(2);
    assertEquals("Jones,Scott", names(mEmps.getAllRowsInRange()));
    assertEquals("Allen", mEmps.last().getAttribute("Name"));
  }

  @Test
  public void findByKeyOnReadOnlyAndEntityViews()
  {
    // The key holds the one primary-key value, and the second argument caps the result at one row.
    Row[] emps = mEmps.findByKey(new Key(new Object[] { new Number(3) }), 1);
    assertEquals("Jones", names(emps));
    Row[] depts = mAM.findViewObject("Depts").findByKey(new Key(new Object[] { new Number(20) }), 1);
    assertEquals("Research", names(depts));
  }

  @Test
  public void findByKeyOnReadOnlyViewAfterAllRowsRead()
  {
    ViewObject depts = mAM.findViewObject("Depts");
    depts.executeQuery();
    // All rows are fetched first, so both lookups below must find rows already read: the last row
    // by its own key, and an earlier one by a key built by hand.
    Row last = null;
    while (depts.hasNext())
      last = depts.next();
    assertEquals("Sales", names(depts.findByKey(last.getKey(), 1)));
    assertEquals("Research", names(depts.findByKey(new Key(new Object[] { new Number(20) }), 1)));
  }

  @Test
  public void oracleStyleBindsInWhereClause()
  {
    ((ViewObjectImpl)mEmps).setBindingStyle(1);
    // With binding style 1, :1 takes the first where-clause parameter while ':2' inside the quoted
    // literal stays plain text, so one parameter is enough and the three rows above 2500 come back
    // in default order.
    mEmps.setWhereClause("Emp.SALARY > :1 AND Emp.NAME <> 'x:2'");
    mEmps.setWhereClauseParams(new Object[] { new Number(2500) });
    assertEquals("King,Jones,Scott", queryNames());
  }

  @Test
  public void newRowStaysInAssociationConsistentViewWhenQueriedAgain()
  {
    // Association consistency makes the unposted new row appear in query results, ahead of the
    // five database rows.
    mEmps.setAssociationConsistent(true);
    Row row = mEmps.createRow();
    row.setAttribute("EmpId", new Number(903));
    row.setAttribute("Name", "Fresh");
    row.setAttribute("DeptId", new Number(20));
    mEmps.insertRow(row);
    assertEquals("Fresh,King,Clark,Jones,Scott,Allen", queryNames());
    // Scanning entity rows in memory for department 20 finds Jones and Scott from the database
    // plus the new row Fresh, hence three names.
    mEmps.setQueryMode(ViewObject.QUERY_MODE_SCAN_ENTITY_ROWS);
    mEmps.setRowMatch(new RowMatch("DeptId = 20"));
    assertEquals(3, queryNames().split(",").length);
  }

  @Test
  public void scanOfViewRowsFiltersTheRowsRead()
  {
    // The query runs first so the scan of view rows has the five fetched rows to filter.
    mEmps.executeQuery();
    assertEquals(5, mEmps.getRowCount());
    mEmps.setQueryMode(ViewObject.QUERY_MODE_SCAN_VIEW_ROWS);
    mEmps.setRowMatch(new RowMatch("DeptId = 20"));
    assertEquals("Jones,Scott", queryNames());
  }

  @Test
  public void rowInsertedBeforeTheFirstQueryIsCountedOnce()
  {
    mEmps.setAssociationConsistent(true);
    // The row is inserted before any query; the count must be the five database rows plus this
    // one, 6, with the new row counted only once.
    mEmps.setRangeSize(1);
    Row row = mEmps.createRow();
    row.setAttribute("EmpId", new Number(904));
    row.setAttribute("Name", "New");
    mEmps.insertRow(row);
    assertEquals(6, mEmps.getRowCount());
  }

  @Test
  public void viewCriteriaRowAndInMemoryFilter()
  {
    ViewCriteria vc = mEmps.createViewCriteria();
    ViewCriteriaRow vcr = vc.createViewCriteriaRow();
    // The criteria value carries its operator with the operand, limiting the query to department
    // 20.
    vcr.setAttribute("DeptId", "= 20");
    vc.add(vcr);
    mEmps.applyViewCriteria(vc);
    assertEquals("Jones,Scott", queryNames());
    // getFilteredRows picks, from the rows already fetched, those whose Name matches, without
    // running a new query.
    assertEquals("Scott", names(mEmps.getFilteredRows("Name", "Scott")));
  }

  @Test
  public void badColumnRaisesSQLErrorWithTheStatement()
  {
    // The clause names a column that does not exist; fail() is reached only if executeQuery
    // returns normally.
    mEmps.setWhereClause("NO_SUCH_COL = 1");
    try
    {
      mEmps.executeQuery();
      fail();
    }
    catch (SQLStmtException ex)
    {
      // The message must contain the generated statement, with the where clause wrapped in
      // parentheses after WHERE.
      assertTrue(ex.getMessage(), ex.getMessage().indexOf("WHERE (NO_SUCH_COL = 1)") > 0);
    }
  }

  @Test
  public void changedRowAndRangeAreActivatedIntoAnotherModule()
  {
    // After scrolling to start 2, range index 0 is Jones and index 1 is Scott.
    mEmps.setRangeSize(2);
    mEmps.executeQuery();
    mEmps.scrollRange(2);
    mEmps.getRowAtRangeIndex(0).setAttribute("Salary", new Number(3100));
    mEmps.setCurrentRow(mEmps.getRowAtRangeIndex(1));
    // The snapshot takes Jones's pending salary, the range start and the current row; rolling back
    // right after shows the snapshot keeps the change even once this transaction drops it.
    int id = ((ApplicationModuleImpl)mAM).passivateState(null);
    mAM.getTransaction().rollback();

    ApplicationModule other = Configuration.createRootApplicationModule("sample.SampleModule", "SampleModuleLocal");
    ViewObject emps = other.findViewObject("Emps");
    try
    {
      ((ApplicationModuleImpl)other).activateState(id, true, null);
      assertEquals(2, emps.getRangeStart());
      assertEquals("Scott", emps.getCurrentRow().getAttribute("Name"));
      assertEquals(new Number(3100), emps.getRowAtRangeIndex(0).getAttribute("Salary"));
    }
    finally
    {
      // The second module is cleaned up as tearDown cleans up the first, even when an assertion
      // fails.
      other.getTransaction().rollback();
      emps.setRangeSize(-1);
      Configuration.releaseRootApplicationModule(other, false);
    }
  }

  @Test
  public void sequenceGivesSuccessiveValues()
  {
    DBTransaction txn = ((ApplicationModuleImpl)mAM).getDBTransaction();
    // Two sequence objects on one transaction each draw a value, and the second must be exactly
    // one more than the first.
    long first = new SequenceImpl("SAMPLE_SEQ", txn).getSequenceNumber().longValue();
    assertEquals(first + 1, new SequenceImpl("SAMPLE_SEQ", txn).getSequenceNumber().longValue());
  }
}
