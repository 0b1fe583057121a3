/*
 * Checks how CommonCriteriaAdapter turns criteria rows into a SQL where fragment. Two attribute
 * definitions and a proxy view object stand in for a real view, so no database is involved. One
 * test traces the nesting, quoting and operators; the other checks that a numeric attribute
 * refuses a condition that is not a number.
 */
package oracle.jbo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Types;

import oracle.jbo.AttributeDef;
import oracle.jbo.JboException;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaRow;
import oracle.jbo.ViewObject;

import org.junit.Test;

public class CommonCriteriaAdapterTest
{
  /**
   * The second argument is the column name the fragment uses, which is why the expected clauses
   * show EMPNO and ENAME. The empty anonymous body gives a concrete subclass of
   * AttributeDefHelper.
   */
  private static AttributeDef def(String name, int index, String javaType, int sqlType)
  {
    return new AttributeDefHelper(name, name.toUpperCase(), null, index, javaType, sqlType,
                                  (byte)0, true, true, false, (byte)2, false, false, 0, 0, null) { };
  }

  private static final AttributeDef[] DEFS =
    { def("Empno", 0, "java.lang.Integer", Types.NUMERIC),
      def("Ename", 1, "java.lang.String", Types.VARCHAR) };

  /** A view object that only knows its attributes. */
  private static ViewObject viewObject()
  {
    // The handler answers only the attribute count and the definitions and returns null for every
    // other call, so any method with a primitive return type that reaches it throws
    // NullPointerException on unboxing.
    return (ViewObject)Proxy.newProxyInstance(ViewObject.class.getClassLoader(),
                                              new Class[] { ViewObject.class },
                                              new InvocationHandler()
    {
      public Object invoke(Object proxy, Method m, Object[] args)
      {
        if (m.getName().equals("getAttributeCount"))
          return new Integer(DEFS.length);
        return (m.getName().equals("getAttributeDefs")) ? DEFS : null;
      }
    });
  }

  @Test
  public void criteriaRowsBecomeAWhereFragment()
  {
    ViewCriteria vc = new ViewCriteria(viewObject());
    ViewCriteriaRow r1 = vc.createViewCriteriaRow();
    // Within a row, conditions are joined with AND in attribute-index order, so Empno comes first
    // even though it is set second.
    r1.setAttribute("Ename", "S%");
    r1.setAttribute("Empno", "> 7000");
    vc.addElement(r1);
    ViewCriteriaRow r2 = vc.createViewCriteriaRow();
    r2.setAttribute("Ename", "O'Brien");
    vc.addElement(r2);
    ViewCriteriaRow r3 = vc.createViewCriteriaRow();
    r3.setAttribute("Empno", "IS NOT NULL");
    r3.setConjunction(ViewCriteriaRow.VCROW_CONJ_AND);
    vc.addElement(r3);

    // Trace: r1 gives EMPNO > 7000 AND ENAME LIKE 'S%', where the % turns equality into LIKE; r2
    // joins with OR and doubles the quote in O'Brien; r3's AND conjunction wraps everything before
    // it in one more pair of parentheses.
    assertEquals("(((EMPNO > 7000 AND ENAME LIKE 'S%') OR (ENAME = 'O''Brien'))"
                 + " AND (EMPNO IS NOT NULL))",
                 new CommonCriteriaAdapter() { }.getCriteriaClause(DEFS, vc));
  }

  @Test
  public void numericConditionMustBeANumber()
  {
    ViewCriteria vc = new ViewCriteria(viewObject());
    ViewCriteriaRow row = vc.createViewCriteriaRow();
    // A condition that is not a number must raise JboException rather than being copied into the
    // clause.
    row.setAttribute("Empno", "1 OR 1=1");
    vc.addElement(row);
    try
    {
      new CommonCriteriaAdapter() { }.getCriteriaClause(DEFS, vc);
      fail();
    }
    catch (JboException e)
    {
    }
  }
}
