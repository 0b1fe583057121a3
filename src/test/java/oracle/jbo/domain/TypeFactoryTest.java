/*
 * Checks that TypeFactory.getInstance turns strings, BigDecimals, Doubles and Number domain values
 * into the requested attribute class. The type map is loaded once for the whole class before any
 * conversion runs. An empty string yields null, and text that does not fit the target class ends
 * in a DataCreationException with error code 25009.
 */
package oracle.jbo.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

import oracle.jbo.common.JboTypeMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class TypeFactoryTest
{
  /**
   * Runs once before all tests, so every conversion below works against the same populated
   * JboTypeMap.
   */
  @BeforeClass
  public static void loadTypeMap()
  {
    JboTypeMap.populateEntries("oracle.jbo.common.JboTypeMapEntries");
  }

  @Test
  public void convertsStringsAndBigDecimalsToAttributeTypes()
  {
    assertEquals(new Integer(42), TypeFactory.getInstance(Integer.class, "42"));
    assertEquals(new BigDecimal("12.50"), TypeFactory.getInstance(BigDecimal.class, "12.50"));
    assertEquals(Timestamp.valueOf("2000-01-31 10:20:30"),
                 TypeFactory.getInstance(Timestamp.class, "2000-01-31 10:20:30"));
    // A date-only string is also accepted for Timestamp and must equal midnight of that day, built
    // here from Date.valueOf through its millisecond value.
    assertEquals(new Timestamp(Date.valueOf("2000-01-31").getTime()),
                 TypeFactory.getInstance(Timestamp.class, "2000-01-31"));
    assertEquals(Date.valueOf("2000-01-31"), TypeFactory.getInstance(Date.class, "2000-01-31"));
    // Empty text is not an error: it converts to null.
    assertNull(TypeFactory.getInstance(Integer.class, ""));

    // BigDecimal 2.9 must give Integer 2, so the fraction is dropped rather than rounded.
    assertEquals(new Integer(2), TypeFactory.getInstance(Integer.class, new BigDecimal("2.9")));
    assertEquals(new Double(2.5), TypeFactory.getInstance(Double.class, new BigDecimal("2.5")));
    assertEquals(Boolean.FALSE, TypeFactory.getInstance(Boolean.class, new BigDecimal("0.5")));
    // A plain new BigDecimal(0.1) would carry the binary value with many more digits and would not
    // equal BigDecimal("0.1"), so the expected result is the short decimal form of the double.
    assertEquals(new BigDecimal("0.1"), TypeFactory.getInstance(BigDecimal.class, new Double(0.1)));
    assertEquals(new Number("2.9"), TypeFactory.getInstance(Number.class, new BigDecimal("2.90")));
    assertEquals(new Integer(7), TypeFactory.getInstance(Integer.class, new Number("7")));
  }

  @Test
  public void badStringRaisesDataCreationException()
  {
    try
    {
      // Unlike BigDecimal 2.9 above, the string "1.5" is refused for Integer instead of being cut
      // to 1.
      TypeFactory.getInstance(Integer.class, "1.5");
      fail();
    }
    catch (DataCreationException e)
    {
      assertEquals("25009", e.getErrorCode());
    }
    try
    {
      // A date in day.month.year order is not read as a Timestamp.
      TypeFactory.getInstance(Timestamp.class, "31.01.2000");
      fail();
    }
    catch (DataCreationException e)
    {
      assertEquals("25009", e.getErrorCode());
    }
  }

  @Test
  public void convertsBetweenNumberTypesWithoutARegisteredConverter()
  {
    assertEquals(new Long(41), TypeFactory.getInstance(Long.class, new Integer(41)));
    assertEquals(new Integer(42), TypeFactory.getInstance(Integer.class, new Long(42)));
  }
}
