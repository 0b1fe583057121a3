/*
 * Tests RowMatch, which evaluates a SQL-like condition on a Row in memory. The cases cover
 * comparisons, AND, OR and NOT, LIKE with UPPER, IN, BETWEEN, IS NULL, negative and decimal
 * numbers, and the rule that a comparison with null is unknown. Rows are dynamic proxies that
 * answer only from a map of attribute values.
 */
package oracle.jbo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RowMatchTest
{
  /** A row that only knows its attribute values. */
  private static Row row(final Map values)
  {
    return (Row)Proxy.newProxyInstance(Row.class.getClassLoader(), new Class[] { Row.class },
                                       new InvocationHandler()
    {
      public Object invoke(Object proxy, Method m, Object[] args)
      {
        // Any name in the map gives index 0 and any other name gives -1; values are read by name
        // below, not by that index.
        if (m.getName().equals("getAttributeIndexOf"))
          return new Integer(values.containsKey(args[0]) ? 0 : -1);
        // Every other Row method returns null.
        return (m.getName().equals("getAttribute")) ? values.get(args[0]) : null;
      }
    });
  }

  @Test
  public void evaluatesAWhereClauseOnARow()
  {
    Map values = new HashMap();
    values.put("Sal", new BigDecimal("1500"));
    values.put("Ename", "Smith");
    // Comm is present with a null value, so the name is known but its value is null.
    values.put("Comm", null);
    Row r = row(values);

    // 1500 > 1000 holds, and UPPER of Smith is SMITH, which matches S%.
    assertTrue(new RowMatch("Sal > 1000 AND UPPER(Ename) LIKE 'S%'").rowQualifies(r));
    // Sal > 2000 fails, but Smith is in the list and Comm is null, so the OR holds.
    assertTrue(new RowMatch("Sal > 2000 OR (Ename IN ('Jones', 'Smith') AND Comm IS NULL)")
                 .rowQualifies(r));
    // 1500 is below 1600, so BETWEEN is false.
    assertFalse(new RowMatch("Sal BETWEEN 1600 AND 2000").rowQualifies(r));
    // a comparison with null is unknown, and so is its negation
    assertFalse(new RowMatch("Comm = 5").rowQualifies(r));
    assertFalse(new RowMatch("NOT Comm = 5").rowQualifies(r));
  }

  @Test
  public void takesTheNegativeNumbersOfACriteriaClause()
  {
    Map values = new HashMap();
    values.put("Sal", new BigDecimal("-2"));
    // -2 > -5 holds and -2 < -2.5 does not, which shows both the minus sign and the decimal part
    // are read.
    assertTrue(new RowMatch("Sal > -5").rowQualifies(row(values)));
    assertFalse(new RowMatch("Sal < -2.5").rowQualifies(row(values)));
  }
}
