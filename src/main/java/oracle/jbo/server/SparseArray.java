/*
 * Keeps two parallel arrays of the same length, one of values and one of populated flags, so that
 * a stored null can be told apart from an index never set. set grows both arrays together and
 * clear resets both. The copy and the dump read them side by side.
 */
package oracle.jbo.server;

/**
 * Attribute values by index, each index either populated (with a value, possibly null) or not.
 * The array grows when an index past its end is set.
 */
public class SparseArray implements SparseArrayInterface
{
  private Object[] mValues;
  private boolean[] mPopulated;

  public SparseArray(int size)
  {
    mValues = new Object[size];
    mPopulated = new boolean[size];
  }

  /**
   * Returns the value at index, or null if it is not populated.
   */
  public Object get(int index)
  {
    // An index past the end reads as null instead of throwing. A cleared index also reads null,
    // because clear nulls the value.
    return (index < mValues.length) ? mValues[index] : null;
  }

  public void set(int index, Object value)
  {
    if (index >= mValues.length)
    {
      // Grows to at least double the length. With length 4, set(5) gives length 8 and set(20)
      // gives 21; from length 0, the size becomes index+1.
      int size = Math.max(index + 1, mValues.length * 2);
      Object[] values = new Object[size];
      boolean[] populated = new boolean[size];
      System.arraycopy(mValues, 0, values, 0, mValues.length);
      System.arraycopy(mPopulated, 0, populated, 0, mPopulated.length);
      mValues = values;
      mPopulated = populated;
    }
    mValues[index] = value;
    mPopulated[index] = true;
  }

  public boolean isPopulated(int index)
  {
    return index < mPopulated.length && mPopulated[index];
  }

  public void clear(int index)
  {
    if (index < mValues.length)
    {
      mValues[index] = null;
      mPopulated[index] = false;
    }
  }

  /**
   * Returns true when no index is populated.
   */
  public boolean isEmpty()
  {
    for (int i = 0; i < mPopulated.length; i++)
    {
      if (mPopulated[i])
        return false;
    }
    return true;
  }

  public SparseArray toSparseArray()
  {
    // Copies both arrays into a new instance, so later sets on either instance do not affect the
    // other; the value objects themselves are shared.
    SparseArray copy = new SparseArray(mValues.length);
    System.arraycopy(mValues, 0, copy.mValues, 0, mValues.length);
    System.arraycopy(mPopulated, 0, copy.mPopulated, 0, mPopulated.length);
    return copy;
  }

  /**
   * Lists the populated indexes with their values, as "{0=a, 2=null}". The options of a dump
   * give no other form.
   */
  public String toString(int options)
  {
    StringBuffer sb = new StringBuffer("{");
    for (int i = 0; i < mPopulated.length; i++)
    {
      if (mPopulated[i])
      {
        // The separator is added only after the first entry, because until then the buffer holds
        // just the opening brace.
        if (sb.length() > 1)
          sb.append(", ");
        sb.append(i).append('=').append(mValues[i]);
      }
    }
    return sb.append('}').toString();
  }
}
