/*
 * Checks that a working-set row set sends back, with each master row, the detail rows of every
 * accessor named in its traversal paths. Two view links join the same department and employee view
 * objects on DeptId under the accessor names Staff and Crew. The test syncs the working set once
 * and reads the raw response list. The finally block removes the links and view objects and
 * releases the root module, so later tests see none of them.
 */
package oracle.jbo.common;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.ViewObject;
import oracle.jbo.client.Configuration;
import oracle.jbo.common.ampool.SessionCookie;
import oracle.jbo.common.ws.WSApplicationModuleImpl;
import oracle.jbo.common.ws.WSRowSetImpl;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.ViewLinkImpl;

import org.junit.Test;

/**
 * Accessor traversal by name paths: a working-set row set names the accessors whose rows the
 * module sends back with its own rows (example/sample).
 */
public class AccessorTraversalTest
{
  @Test
  public void rowsOfTheNamedAccessorComeBackWithTheMasterRows()
  {
    ApplicationModule root = Configuration.createRootApplicationModule("sample.SampleModule", "SampleModuleLocal");
    ViewObject depts = root.createViewObject("TravDepts", "sample.DeptView");
    // Both links below use the same source and destination attributes, so Staff and Crew must
    // yield the same detail rows for each department.
    ViewObject emps = root.createViewObject("TravEmps", "sample.EmpView");
    ((ApplicationModuleImpl)root).createViewLinkBetweenViewObjects("TravLink", "Staff", depts,
      new AttributeDef[] { depts.findAttributeDef("DeptId") }, emps,
      new AttributeDef[] { emps.findAttributeDef("DeptId") }, null);
    ((ApplicationModuleImpl)root).createViewLinkBetweenViewObjects("TravLink2", "Crew", depts,
      new AttributeDef[] { depts.findAttributeDef("DeptId") }, emps,
      new AttributeDef[] { emps.findAttributeDef("DeptId") }, null);
    try
    {
      SessionCookie cookie =
        (SessionCookie)root.getSession().getEnvironment().get(Configuration.JBO_SESSION_COOKIE);
      // The working set is built on the session cookie that the root module's session environment
      // holds, so it works against this same module.
      WSApplicationModuleImpl ws = new WSApplicationModuleImpl(cookie);
      WSRowSetImpl rs = (WSRowSetImpl)ws.findViewObject("TravDepts").createRowSet("Trav");
      // The paths must be set before executeQuery, so that the traversal is part of the request
      // the sync sends.
      rs.setAccessorTraversalByNamePaths(new String[] { "Staff", "Crew" });
      rs.executeQuery();

      // Of the responses, the loop keeps the last one that is a List; the assertions take it to be
      // the row data.
      List responses = ws.sendRequests("syncWorkingSet", ws.createSyncMessage()).getResponses();
      List rows = null;
      for (int i = 0; i < responses.size(); i++)
        if (responses.get(i) instanceof List)
          rows = (List)responses.get(i);
      // Each row arrives as an Object[]: index 1 holds the attribute values, where index 1 is the
      // department name, and index 2 maps each accessor name to its list of detail rows.
      Object[] accounting = (Object[])rows.get(0);
      assertEquals("Accounting", ((Object[])accounting[1])[1]);
      // Accounting has two employees, so each accessor's list has size 2.
      assertEquals(2, ((List)((Map)accounting[2]).get("Staff")).size());
      assertEquals(2, ((List)((Map)accounting[2]).get("Crew")).size());
    }
    finally
    {
      ((ViewLinkImpl)((ApplicationModuleImpl)root).findViewLink("TravLink")).remove();
      ((ViewLinkImpl)((ApplicationModuleImpl)root).findViewLink("TravLink2")).remove();
      // The view objects go after the links that refer to them.
      depts.remove();
      emps.remove();
      Configuration.releaseRootApplicationModule(root, false);
    }
  }
}
