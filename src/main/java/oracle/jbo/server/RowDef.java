/*
 * Subclasses supply the two name lookups, and getAttributeIndexOf builds on the lenient one. The
 * alias, the binding style and the discriminator columns are plain settable fields.
 * findDefForDiscrValues matches a row's discriminator values against each definition's attribute
 * defaults, checking this definition before descending into the ones that extend it.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;

import oracle.jbo.AttributeDef;

/**
 * Base of the row definitions (view and entity definitions): attribute lookup by name, the alias
 * their attributes are qualified with in SQL, the style of their bind variables (0 JDBC "?",
 * 1 ":n" by position, 2 ":name" by name), and the discriminator columns whose values tell which
 * extending definition a row belongs to.
 */
public abstract class RowDef extends DefObject
{
  private String mAliasName;
  private AttributeDefImpl[] mDiscrColumns;
  /**
   * Stays 0, the JDBC style, until setBindingStyle is called.
   */
  private int mBindingStyle;

  /**
   * The attribute of the given name; an unknown name throws NoDefException.
   */
  public abstract AttributeDef findAttributeDef(String name);

  /**
   * The attribute of the given name, or null.
   */
  public abstract AttributeDef lookupAttributeDef(String name);

  /**
   * The index of the attribute of the given name, or -1.
   */
  public int getAttributeIndexOf(String name)
  {
    AttributeDef def = lookupAttributeDef(name);
    return (def != null) ? def.getIndex() : -1;
  }

  public int getBindingStyle()
  {
    return mBindingStyle;
  }

  public void setBindingStyle(int style)
  {
    mBindingStyle = style;
  }

  public String getAliasName()
  {
    return mAliasName;
  }

  public void setAliasName(String aliasName)
  {
    mAliasName = aliasName;
  }

  AttributeDefImpl[] getDiscrColumns()
  {
    return mDiscrColumns;
  }

  void setDiscrColumns(AttributeDefImpl[] discrColumns)
  {
    mDiscrColumns = discrColumns;
  }

  /**
   * Returns the definition whose discriminator values (the default values of its discriminator
   * attributes) equal the given values: this one, or with searchSubDefs one of the definitions
   * extending it, searched in depth. Null when none matches.
   */
  RowDef findDefForDiscrValues(Object[] discrVals, boolean searchSubDefs)
  {
    AttributeDefImpl[] cols = getDiscrColumns();
    // A definition without discriminator columns, or with a different number of them, never
    // matches itself, but the definitions extending it are still searched.
    if (cols != null && cols.length == discrVals.length)
    {
      boolean match = true;
      for (int i = 0; i < cols.length && match; i++)
      {
        Object defVal = cols[i].getDefaultValue();
        // Null matches only null; otherwise equals on the default decides. For example, defaults
        // {"M"} match the values {"M"} but not {null} or {"F"}.
        match = (defVal == null) ? discrVals[i] == null : defVal.equals(discrVals[i]);
      }
      if (match)
        return this;
    }
    if (searchSubDefs)
    {
      // Depth-first: the first sub-definition whose subtree matches wins, so the order of
      // getExtendedDefObjects decides between two matching siblings.
      ArrayList subDefs = getExtendedDefObjects();
      for (int i = 0; subDefs != null && i < subDefs.size(); i++)
      {
        RowDef def = ((RowDef)subDefs.get(i)).findDefForDiscrValues(discrVals, true);
        if (def != null)
          return def;
      }
    }
    return null;
  }
}
