/*
 * Builds row keys from values, from either string form, or from values plus a signature and row
 * handle. Keys compare by value, falling back to the handle for keys without values.
 * toStringFormat and the string constructor are inverses, so the escape characters in both must
 * stay in step; split undoes exactly what the plain form escapes.
 */
package oracle.jbo;

import java.io.Serializable;

import java.util.ArrayList;

import oracle.jbo.common.RepConversion;
import oracle.jbo.domain.TypeFactory;

/**
 * The key of a row: the values of its key attributes. A row that has no key values yet (a new
 * row) is found through its row handle, valid for views with the key's signature.
 * <p>
 * Two keys are equal when their values are equal; two keys without values that both carry a row
 * handle are equal when the handles are.
 * <p>
 * The string form (toStringFormat) lists the values as text, separated by commas, with "~" for
 * null and "\" escaping ",", "~", "#" and "\" inside a value; new Key(String, AttributeDef[])
 * parses it back into values of the attribute types. The serialized string form ("#" followed by
 * hex digits) also keeps the signature and the row handle.
 */
public class Key implements Serializable
{
  private static final char SEP = ',';
  private static final char NULL_MARK = '~';
  private static final char ESC = '\\';
  /**
   * Escaped inside values as well, so a plain string can never start with it and be taken for the
   * serialized form.
   */
  private static final char SERIALIZED_MARK = '#';

  private Object[] mValues;
  private long mSignature;
  private Object mRowHandle;

  public Key(Object[] values)
  {
    mValues = values;
  }

  public Key(Object[] values, long signature, Object rowHandle)
  {
    mValues = values;
    mSignature = signature;
    mRowHandle = rowHandle;
  }

  /**
   * Parses a string made by toStringFormat. Each value is converted to the Java type of the
   * attribute definition at its position; with no definitions, values stay strings.
   */
  public Key(String stringFormat, AttributeDef[] keyDefs)
  {
    if (stringFormat.length() > 0 && stringFormat.charAt(0) == SERIALIZED_MARK)
    {
      // The array order, values then signature as a Long then handle, must match what
      // toStringFormat(true) writes.
      Object[] state = (Object[])RepConversion.deserializeFromString(stringFormat.substring(1));
      mValues = (Object[])state[0];
      mSignature = ((Long)state[1]).longValue();
      mRowHandle = state[2];
      return;
    }
    String[] texts = split(stringFormat);
    mValues = new Object[texts.length];
    for (int i = 0; i < texts.length; i++)
    {
      // Values stay strings when they are null, when they lie beyond the given definitions, or
      // when the attribute type is String; all others are converted through TypeFactory.
      if (texts[i] != null && keyDefs != null && i < keyDefs.length
          && keyDefs[i].getJavaType() != String.class)
      {
        mValues[i] = TypeFactory.getInstance(keyDefs[i].getJavaType(), texts[i]);
      }
      else
      {
        mValues[i] = texts[i];
      }
    }
  }

  public Object[] getKeyValues()
  {
    return mValues;
  }

  public Object getAttribute(int index)
  {
    return mValues[index];
  }

  public int getAttributeCount()
  {
    return (mValues != null) ? mValues.length : 0;
  }

  public long getSignature()
  {
    return mSignature;
  }

  public Object getRowHandle()
  {
    return mRowHandle;
  }

  /**
   * True when the key has no values, or all of them are null.
   */
  public boolean isNull()
  {
    if (mValues != null)
    {
      for (int i = 0; i < mValues.length; i++)
      {
        if (mValues[i] != null)
        {
          return false;
        }
      }
    }
    // Having no values counts as null, so a key with zero values is both isNull and isAnyNull.
    return true;
  }

  /**
   * True when the key has no values, or any of them is null.
   */
  public boolean isAnyNull()
  {
    // Values {1, null} make this true while isNull is false.
    if (mValues == null)
    {
      return true;
    }
    for (int i = 0; i < mValues.length; i++)
    {
      if (mValues[i] == null)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Renders the key as a string that new Key(String, AttributeDef[]) parses back. With serialize
   * set, the string also keeps the signature and the row handle, so a key without values still
   * identifies its row.
   */
  public String toStringFormat(boolean serialize)
  {
    if (serialize)
    {
      return SERIALIZED_MARK
        + RepConversion.serializeToString(new Object[] { mValues, new Long(mSignature), mRowHandle });
    }
    StringBuffer sb = new StringBuffer();
    int count = getAttributeCount();
    for (int i = 0; i < count; i++)
    {
      if (i > 0)
      {
        sb.append(SEP);
      }
      // Null becomes the unescaped mark, which split reads back as null; a literal ~ inside a
      // value is escaped and so stays text.
      if (mValues[i] == null)
      {
        sb.append(NULL_MARK);
        continue;
      }
      String text = mValues[i].toString();
      for (int j = 0; j < text.length(); j++)
      {
        char c = text.charAt(j);
        // Values {"A,B", null, 7} render as A\,B,~,7.
        if (c == SEP || c == NULL_MARK || c == ESC || c == SERIALIZED_MARK)
        {
          sb.append(ESC);
        }
        sb.append(c);
      }
    }
    return sb.toString();
  }

  public boolean equals(Object other)
  {
    if (other == this)
    {
      return true;
    }
    if (!(other instanceof Key))
    {
      return false;
    }
    Key key = (Key)other;
    // Handles decide only when both keys have handles and no non-null value; keys with values
    // compare value by value even if their handles differ.
    if (mRowHandle != null && key.mRowHandle != null && isNull() && key.isNull())
    {
      return mRowHandle.equals(key.mRowHandle);
    }
    int count = getAttributeCount();
    if (count != key.getAttributeCount())
    {
      return false;
    }
    for (int i = 0; i < count; i++)
    {
      Object v1 = mValues[i];
      Object v2 = key.mValues[i];
      if (v1 == null ? v2 != null : !v1.equals(v2))
      {
        return false;
      }
    }
    return true;
  }

  public int hashCode()
  {
    int hash = 0;
    int count = getAttributeCount();
    for (int i = 0; i < count; i++)
    {
      // Values {1, 2} hash to 1*31+2 = 33. Keys whose values are all null hash to 0, which keeps
      // handle-equal keys on the same hash.
      hash = hash * 31 + ((mValues[i] != null) ? mValues[i].hashCode() : 0);
    }
    return hash;
  }

  public String toString()
  {
    return toStringFormat(false);
  }

  /**
   * Splits the plain string form into its value texts (null for the null mark).
   */
  private static String[] split(String text)
  {
    ArrayList parts = new ArrayList();
    StringBuffer cur = new StringBuffer();
    boolean isNull = false;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      // A backslash makes the next character literal; a backslash at the very end is kept as
      // itself.
      if (c == ESC && i + 1 < text.length())
      {
        cur.append(text.charAt(++i));
      }
      else if (c == NULL_MARK)
      {
        // An unescaped ~ anywhere marks the whole value null, and any other characters collected
        // with it are dropped.
        isNull = true;
      }
      else if (c == SEP)
      {
        parts.add(isNull ? null : cur.toString());
        cur.setLength(0);
        isNull = false;
      }
      else
      {
        cur.append(c);
      }
    }
    // The text after the last separator is the final value; empty text gives a key with no values.
    if (text.length() > 0)
    {
      parts.add(isNull ? null : cur.toString());
    }
    return (String[])parts.toArray(new String[parts.size()]);
  }
}
