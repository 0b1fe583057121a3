/*
 * Runs a JboPrecisionScaleValidator through RulesBeanUtils.validate against dynamic proxies for
 * the row and the attribute. Numbers must fit the precision in total digits and the scale in
 * fraction digits, and strings must fit the precision in characters. With firstFailure false, a
 * failure comes back as a returned AttrValException carrying the row key and the nested errors.
 * With true, the single error is thrown as it is.
 */
package oracle.jbo.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Collections;

import oracle.jbo.AttrValException;
import oracle.jbo.AttributeDef;
import oracle.jbo.Key;
import oracle.jbo.Row;

import org.junit.Test;

public class JboPrecisionScaleValidatorTest
{
  /**
   * Every Row method returns null except getKey, which returns a key holding K1; the string test
   * expects that key on the returned exception.
   */
  private static final Row ROW = (Row)Proxy.newProxyInstance(
    Row.class.getClassLoader(), new Class[] { Row.class },
    (p, m, a) -> m.getName().equals("getKey") ? new Key(new Object[] { "K1" }) : null);
  /**
   * Only getName answers, with Sal; every other AttributeDef method returns null.
   */
  private static final AttributeDef SAL = (AttributeDef)Proxy.newProxyInstance(
    AttributeDef.class.getClassLoader(), new Class[] { AttributeDef.class },
    (p, m, a) -> m.getName().equals("getName") ? "Sal" : null);

  /**
   * Builds one validator with the given limits, puts the value into a context for attribute Sal on
   * entity pkg.Emp, and returns what validate gives, which is null when the value passes.
   */
  private static AttrValException check(int precision, int scale, Object value, boolean firstFailure)
  {
    JboPrecisionScaleValidator v = new JboPrecisionScaleValidator();
    v.setPrecision(precision);
    v.setScale(scale);
    JboValidatorContext ctx = new JboValidatorContext(121, ROW, "pkg.Emp", SAL, null, value);
    return RulesBeanUtils.validate(Collections.singletonList(v).iterator(), ROW, ctx, firstFailure);
  }

  @Test
  public void numbersMustFitPrecisionAndScale()
  {
    assertNull(check(5, 2, new BigDecimal("123.45"), false));
    // trailing zeros after the point are not digits of the value
    assertNull(check(5, 2, new BigDecimal("123.450"), false));
    assertNull(check(5, 2, new BigDecimal("0.00"), false));
    // 1234.5 has four integer digits where precision 5 minus scale 2 leaves room for three, and
    // 1.234 has three fraction digits against scale 2; both fail with 27025.
    assertEquals("27025", check(5, 2, new BigDecimal("1234.5"), false).getErrorCode());
    assertEquals("27025", check(5, 2, new BigDecimal("1.234"), false).getErrorCode());
  }

  @Test
  public void stringsMustFitPrecision()
  {
    // For strings only the precision counts: five characters pass and six fail.
    assertNull(check(5, 0, "abcde", false));
    AttrValException ex = check(5, 0, "abcdef", false);
    assertEquals(new Key(new Object[] { "K1" }), ex.getEntityKey());
    // The returned exception wraps the attribute error, so code 27010 is read from its first
    // nested exception.
    assertEquals("27010", ((AttrValException)ex.getExceptions()[0]).getErrorCode());
  }

  @Test
  public void firstFailureIsThrownAsItIs()
  {
    try
    {
      // 1000 has four digits against precision 3; with firstFailure true the 27010 error is thrown
      // directly instead of being wrapped and returned.
      check(3, 0, new BigDecimal("1000"), true);
      fail();
    }
    catch (AttrValException e)
    {
      assertEquals("27010", e.getErrorCode());
    }
  }
}
