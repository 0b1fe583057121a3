/*
 * Tests an attribute's new value against a precision and scale that the two setters supply. Both
 * bounds start at zero, so a validator left unset rejects every non-empty string and every
 * non-zero number. validate lets null through and passes anything else to fits, which measures
 * strings by their length and all other values through the BigDecimal form of their text.
 */
package oracle.jbo.rules;

import java.math.BigDecimal;

import oracle.jbo.AttrValException;
import oracle.jbo.CSMessageBundle;

/**
 * Checks that a new value fits the attribute's precision and scale: a string may hold at most
 * precision characters; a number at most scale digits after the point and precision - scale
 * digits before it. Values that are neither, and null, pass.
 */
public class JboPrecisionScaleValidator implements JboValidatorInterface
{
  private int mPrecision;
  private int mScale;

  public void setPrecision(int precision)
  {
    mPrecision = precision;
  }

  public void setScale(int scale)
  {
    mScale = scale;
  }

  /**
   * Throws AttrValException 27010 for a value that does not fit.
   */
  public void validate(JboValidatorContext ctx)
  {
    Object value = ctx.getNewValue();
    if (value == null || fits(value))
      return;
    throw new AttrValException(CSMessageBundle.class, "27010", ctx.getSourceFullName(),
                               ctx.getAttributeDef().getName(), value, null, false);
  }

  private boolean fits(Object value)
  {
    if (value instanceof String)
      return ((String)value).length() <= mPrecision;

    BigDecimal num;
    try
    {
      // numbers and number domains give their decimal text
      num = new BigDecimal(value.toString());
    }
    catch (NumberFormatException e)
    {
      // Values whose text is not a decimal number are not measured by this rule and pass.
      return true;
    }
    // Zero fits any bounds, so the digit counts below are skipped for it.
    if (num.signum() == 0)
      return true;
    // Trailing zeros after the point count for nothing: 1.50 has scale 1.
    num = num.stripTrailingZeros();
    if (num.scale() > mScale)
      return false;
    // Precision minus scale counts the digits before the point. For example, 123.45 has precision
    // 5 and scale 2, so it has 3 integer digits: it fits precision 5, scale 2 (limit 3) but not
    // precision 4, scale 2. Stripping 1200 gives 1.2E+3, with precision 2 and scale -2, which
    // counts 4 integer digits.
    return num.precision() - num.scale() <= mPrecision - mScale;
  }
}
