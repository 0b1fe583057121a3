/*
 * One criteria row holding a value slot for each attribute of its criteria's view object, sized
 * once when the row is built. Names are mapped to slots by scanning the view object's attribute
 * definitions on every call. The upper-case flag and the conjunction are stored for whatever
 * builds the condition from the row.
 */
package oracle.jbo;

import java.io.Serializable;

/**
 * One row of a view criteria: a condition per attribute of the view object (null for none).
 */
public class ViewCriteriaRow implements AttributeList, Serializable
{
  /**
   * How the row joins the rows before it.
   */
  public static final int VCROW_CONJ_AND = 0;
  public static final int VCROW_CONJ_OR = 1;

  private ViewCriteria mCriteria;
  private Object[] mValues;
  private boolean mUpperColumns;
  /**
   * A new row joins the rows before it with OR until setConjunction says otherwise.
   */
  private int mConjunction = VCROW_CONJ_OR;

  public ViewCriteriaRow(ViewCriteria criteria)
  {
    mCriteria = criteria;
    ViewObject vo = criteria.getViewObject();
    // The slot count is fixed here: a criteria with no view object gives zero slots, and
    // attributes added to the view object later get no slot in an existing row.
    mValues = new Object[(vo != null) ? vo.getAttributeCount() : 0];
  }

  private AttributeDef[] getAttributeDefs()
  {
    return mCriteria.getViewObject().getAttributeDefs();
  }

  public Object getAttribute(int index)
  {
    return mValues[index];
  }

  public Object getAttribute(String name)
  {
    return mValues[indexOf(name)];
  }

  public void setAttribute(int index, Object value)
  {
    mValues[index] = value;
  }

  public void setAttribute(String name, Object value)
  {
    mValues[indexOf(name)] = value;
  }

  public int getAttributeCount()
  {
    return mValues.length;
  }

  public int getAttributeIndexOf(String name)
  {
    AttributeDef[] defs = getAttributeDefs();
    // The scan stops at the smaller of the definition count and the slot count, so a name past the
    // row's last slot reads as missing.
    for (int i = 0; i < defs.length && i < mValues.length; i++)
    {
      if (defs[i].getName().equals(name))
      {
        return i;
      }
    }
    return -1;
  }

  private int indexOf(String name)
  {
    // Unlike getAttributeIndexOf, a missing name throws NoDefException rather than giving -1, so
    // getAttribute and setAttribute by name never index with -1.
    int index = getAttributeIndexOf(name);
    if (index < 0)
    {
      throw new NoDefException(131, name, mCriteria.getViewObject().getName());
    }
    return index;
  }

  public String[] getAttributeNames()
  {
    AttributeDef[] defs = getAttributeDefs();
    String[] names = new String[mValues.length];
    for (int i = 0; i < names.length; i++)
    {
      names[i] = defs[i].getName();
    }
    return names;
  }

  public Object[] getAttributeValues()
  {
    // A copy of the slot array, so callers can't replace slots through it; the values in it are
    // the same objects.
    return mValues.clone();
  }

  /**
   * Whether the conditions compare upper-cased column values.
   */
  public boolean isUpperColumns()
  {
    return mUpperColumns;
  }

  public void setUpperColumns(boolean upperColumns)
  {
    mUpperColumns = upperColumns;
  }

  public int getConjunction()
  {
    return mConjunction;
  }

  public void setConjunction(int conjunction)
  {
    mConjunction = conjunction;
  }
}
