/*
 * Wraps an interned string so that two instances compare by reference; hashCode matches the
 * String's, and a null string fails at construction.
 */
package oracle.jbo.common;

/**
 * A string kept in its interned form, equal to an equal string or InternedString.
 */
public class InternedString
{
  private final String mString;

  public InternedString(String s)
  {
    mString = s.intern();
  }

  public boolean equals(Object o)
  {
    if (o instanceof InternedString)
    {
      return mString == ((InternedString)o).mString;
    }
    return mString.equals(o);
  }

  public int hashCode()
  {
    return mString.hashCode();
  }

  public String toString()
  {
    return mString;
  }
}
