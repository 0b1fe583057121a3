/*
 * Runs the sample against one root application module: it prints both view objects, changes one
 * row, commits through the module's transaction and prints the employees again. The module is
 * released in the finally block, so it is given back even when a query or the commit throws.
 */
import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.Row;
import oracle.jbo.ViewObject;
import oracle.jbo.client.Configuration;
import oracle.jbo.domain.Number;

/**
 * Takes the sample application module from its configuration (sample/common/bc4j.xcfg), prints
 * the departments and the employees, raises the first employee's salary, commits and releases
 * the module.
 */
public class SampleMain
{
  public static void main(String[] args)
  {
    ApplicationModule am =
      Configuration.createRootApplicationModule("sample.SampleModule", "SampleModuleLocal");
    try
    {
      printRows(am.findViewObject("Depts"));
      ViewObject emps = am.findViewObject("Emps");
      printRows(emps);

      Row row = emps.first();
      Number salary = (Number)row.getAttribute("Salary");
      // A salary of 1500 is written back as 1600.
      row.setAttribute("Salary", new Number(salary.intValue() + 100));
      am.getTransaction().commit();
      System.out.println("Raised the salary of " + row.getAttribute("Name") + " and committed.");
      // printRows runs the query again, so this listing reads the rows after the commit.
      printRows(emps);
    }
    finally
    {
      Configuration.releaseRootApplicationModule(am, false);
    }
  }

  private static void printRows(ViewObject vo)
  {
    vo.executeQuery();
    System.out.println(vo.getName() + ":");
    while (vo.hasNext())
    {
      Row row = vo.next();
      // Each row line starts with one space and each value adds another, so the values print
      // indented and separated by single spaces.
      StringBuffer line = new StringBuffer(" ");
      for (int i = 0; i < row.getAttributeCount(); i++)
        // accessors (the departments' Emps) give row sets, not values
        if (vo.getAttributeDef(i).getAttributeKind() != AttributeDef.ATTR_ASSOCIATED_ROWITERATOR)
          line.append(' ').append(row.getAttribute(i));
      System.out.println(line);
    }
  }
}
