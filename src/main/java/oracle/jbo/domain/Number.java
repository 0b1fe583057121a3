/*
 * Wraps a BigDecimal both as a domain, stored through getData, and as a java.lang.Number, read
 * through the numeric methods; equals and hashCode ignore scale.
 */
package oracle.jbo.domain;

import java.io.Serializable;
import java.math.BigDecimal;

import oracle.jbo.Transaction;

/**
 * A SQL NUMBER value, held as a BigDecimal. Two Numbers are equal when their values are, whatever
 * their scale: 2.0 equals 2.
 */
public class Number extends java.lang.Number implements DomainInterface, Serializable
{
  static final long serialVersionUID = -3871637451840826514L;

  private BigDecimal mValue;

  /**
   * Takes a java.lang.Number, another Number or the text of a number.
   */
  public Number(Object value)
  {
    if (value instanceof Number)
    {
      // The BigDecimal is shared with the other Number; BigDecimal is immutable.
      mValue = ((Number)value).mValue;
    }
    else if (value instanceof BigDecimal)
    {
      mValue = (BigDecimal)value;
    }
    else if (value instanceof java.lang.Number || value instanceof String)
    {
      // Goes through text, so a Double 0.1 becomes exactly 0.1 rather than its binary expansion;
      // text that is not a number throws NumberFormatException.
      mValue = new BigDecimal(value.toString());
    }
    else
    {
      throw new IllegalArgumentException("Not a number: " + value);
    }
  }

  public Object getData()
  {
    return mValue;
  }

  public void setContext(DomainOwnerInterface owner, Transaction transaction, Object context)
  {
  }

  public int intValue()
  {
    // Any fraction is dropped, as BigDecimal.intValue does.
    return mValue.intValue();
  }

  public long longValue()
  {
    return mValue.longValue();
  }

  public float floatValue()
  {
    return mValue.floatValue();
  }

  public double doubleValue()
  {
    return mValue.doubleValue();
  }

  public boolean equals(Object other)
  {
    return (other instanceof Number) && mValue.compareTo(((Number)other).mValue) == 0;
  }

  public int hashCode()
  {
    // Stripping trailing zeros makes 2.0 and 2 hash alike; zero of any scale is mapped straight to
    // 0.
    return (mValue.signum() == 0) ? 0 : mValue.stripTrailingZeros().hashCode();
  }

  public String toString()
  {
    return mValue.toString();
  }
}
