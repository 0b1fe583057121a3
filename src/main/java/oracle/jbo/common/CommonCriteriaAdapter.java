/*
 * Builds a SQL WHERE fragment from view criteria. getCriteriaClause walks each criteria row and
 * pairs its values with the attribute definitions by index. For each non-blank value it asks the
 * LHS hook for the column side and convertValueToWhereFragment for the operator and operand. The
 * overloads of each hook narrow to the most general one, which takes the view object and the
 * criteria, so a subclass that overrides that one changes every path. Rows are nested in
 * parentheses so that each row's conjunction joins it to everything before it.
 */
package oracle.jbo.common;

import java.math.BigDecimal;

import oracle.jbo.AttributeDef;
import oracle.jbo.JboException;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaRow;
import oracle.jbo.ViewObject;

/**
 * Turns a view criteria into a WHERE fragment. Each non-empty condition of a criteria row gives
 * "column operator value"; the conditions of a row are joined with AND, the rows with their
 * conjunctions. A condition starts with its operator (=, &lt;&gt;, !=, &lt;, &gt;, &lt;=,
 * &gt;=, LIKE, NOT LIKE, IS NULL, IS NOT NULL); without one it compares with "=", or with LIKE
 * when a character value holds a "%". Subclasses format the two sides through the hooks below.
 */
public abstract class CommonCriteriaAdapter
{
  /**
   * Matched as prefixes in this order, so longer operators are tried before their own prefixes:
   * "<= 5" takes "<=" rather than "<", and "IS NOT NULL" is found before "IS NULL".
   */
  private static final String[] OPERATORS =
    { "IS NOT NULL", "IS NULL", "NOT LIKE", "LIKE", "<>", "!=", ">=", "<=", "=", ">", "<" };

  /**
   * The WHERE fragment for the criteria over the given attributes, or null when the criteria
   * holds no condition. Example: "((ENAME LIKE 'S%' AND SAL &gt; 1000) OR (EMPNO = 7369))".
   */
  protected String getCriteriaClause(AttributeDef[] attrDefs, ViewCriteria vc)
  {
    // vc must not be null here, since both this line and the LHS hook call its getViewObject.
    ViewObject vo = vc.getViewObject();
    StringBuffer clause = new StringBuffer();
    int rowCount = 0;
    for (int r = 0; r < vc.size(); r++)
    {
      ViewCriteriaRow row = (ViewCriteriaRow)vc.elementAt(r);
      StringBuffer rowClause = new StringBuffer();
      // Value i is paired with attrDefs[i]; values past the end of either one are ignored.
      for (int i = 0; i < row.getAttributeCount() && i < attrDefs.length; i++)
      {
        Object value = row.getAttribute(i);
        AttributeDef ad = attrDefs[i];
        String colName = ad.getColumnNameForQuery() != null ? ad.getColumnNameForQuery()
                                                            : ad.getColumnName();
        // Null and blank values set no condition, so a row whose values are all blank adds nothing
        // to the clause.
        if (value == null || value.toString().trim().length() == 0)
        {
          continue;
        }
        String text = value.toString().trim();
        // Upper-casing happens before the operator is parsed, so the operand reaches the RHS hook
        // already upper-cased; only character columns get this and the UPPER wrapping.
        boolean upper = row.isUpperColumns() && JboTypeMap.isCharType(ad.getSQLType());
        if (upper)
        {
          text = text.toUpperCase();
        }
        String lhs = getFormattedLHSCompareFragment(vc, ad, ad.getSQLType(), colName, text);
        if (lhs == null)
        {
          // an attribute without a column has no place in the query
          continue;
        }
        if (upper)
        {
          lhs = "UPPER(" + lhs + ")";
        }
        if (rowClause.length() > 0)
        {
          rowClause.append(" AND ");
        }
        rowClause.append(lhs).append(' ')
                 .append(convertValueToWhereFragment(vo, vc, ad, text));
      }
      if (rowClause.length() == 0)
      {
        continue;
      }
      // Nesting trace for rows A, B and C, with B joined by OR and C by AND: "(A)", then "((A) OR
      // (B))", then "(((A) OR (B)) AND (C))". The first row's conjunction is never read.
      if (rowCount > 0)
      {
        // a row joins all the rows before it
        clause.insert(0, '(');
        clause.append(row.getConjunction() == ViewCriteriaRow.VCROW_CONJ_AND ? " AND " : " OR ");
      }
      clause.append('(').append(rowClause).append(')');
      if (rowCount > 0)
      {
        clause.append(')');
      }
      rowCount++;
    }
    return (rowCount > 0) ? clause.toString() : null;
  }

  /**
   * The operator and right-hand side for one condition.
   */
  protected Object convertValueToWhereFragment(ViewObject vo, ViewCriteria vc, AttributeDef ad,
                                               String value)
  {
    return convertValueToWhereFragment(vc, ad, value);
  }

  /**
   * Splits the condition into operator and operand, and formats the operand: a numeric operand
   * must be a number; a character operand may be given in quotes.
   */
  protected Object convertValueToWhereFragment(ViewCriteria vc, AttributeDef ad, String value)
  {
    // Trace for "<= '007'" on a numeric attribute: the operator "<=" leaves "'007'", the quotes
    // are removed to give "007", BigDecimal turns that into "7", and the result is "<= 7".
    String text = value.trim();
    String op = null;
    String upperText = text.toUpperCase();
    for (int i = 0; i < OPERATORS.length && op == null; i++)
    {
      if (upperText.startsWith(OPERATORS[i]))
      {
        op = OPERATORS[i];
      }
    }
    if (op != null)
    {
      text = text.substring(op.length()).trim();
      // IS NULL and IS NOT NULL take no operand, so any text after them is dropped.
      if (op.startsWith("IS "))
      {
        return op;
      }
    }
    int sqlType = ad.getSQLType();
    // A quoted operand loses its outer quotes and has its doubled quotes undone, so 'O''Brien'
    // becomes O'Brien; the RHS hook doubles them again for a character column.
    if (text.length() >= 2 && text.charAt(0) == '\'' && text.charAt(text.length() - 1) == '\'')
    {
      text = text.substring(1, text.length() - 1).replace("''", "'");
    }
    if (isNumericType(sqlType))
    {
      try
      {
        // Normalizes the number and rejects text that is not one by wrapping the error in a
        // JboException; an empty operand, as after a bare "=", also fails here.
        text = new BigDecimal(text).toString();
      }
      catch (NumberFormatException e)
      {
        throw new JboException(e);
      }
    }
    if (op == null)
    {
      // Only a non-numeric operand that holds % defaults to LIKE, so "S%" gives "LIKE 'S%'"; a
      // numeric operand always gets "=".
      op = (!isNumericType(sqlType) && text.indexOf('%') >= 0) ? "LIKE" : "=";
    }
    String rhs;
    // With criteria, the operand first passes through formatAttributeValue and is turned back into
    // text; without criteria, it goes straight to the three-argument hook, which passes a null
    // view object and criteria.
    if (vc != null)
    {
      Object formatted = formatAttributeValue(vc, ad, text);
      rhs = getFormattedRHSCompareFragment(vc, ad, sqlType, String.valueOf(formatted));
    }
    else
    {
      rhs = getFormattedRHSCompareFragment(ad, sqlType, text);
    }
    return op + " " + rhs;
  }

  /**
   * Converts an operand given in the display format to the value compared; here, unchanged.
   */
  protected Object formatAttributeValue(ViewCriteria vc, AttributeDef ad, String compareFrag)
  {
    return compareFrag;
  }

  protected String getFormattedRHSCompareFragment(AttributeDef ad, int varType,
                                                  String compareFrag)
  {
    return getFormattedRHSCompareFragment(null, null, ad, varType, compareFrag);
  }

  protected String getFormattedRHSCompareFragment(ViewCriteria vc, AttributeDef ad, int varType,
                                                  String compareFrag)
  {
    return getFormattedRHSCompareFragment(vc.getViewObject(), vc, ad, varType, compareFrag);
  }

  /**
   * A numeric operand as is; any other as a quoted literal with its quotes doubled.
   */
  protected String getFormattedRHSCompareFragment(ViewObject vo, ViewCriteria vc,
                                                  AttributeDef ad, int varType,
                                                  String compareFrag)
  {
    if (isNumericType(varType))
    {
      return compareFrag;
    }
    // Every non-numeric type, dates included, is written as a quoted string literal.
    return "'" + compareFrag.replace("'", "''") + "'";
  }

  protected String getFormattedLHSCompareFragment(ViewCriteria vc, AttributeDef ad, int varType,
                                                  String colName, Object valToPass)
  {
    return getFormattedLHSCompareFragment(vc.getViewObject(), vc, ad, varType, colName,
                                          valToPass);
  }

  /**
   * The left-hand side of a condition; here, the column name. A condition whose left-hand side
   * is null is left out.
   */
  protected String getFormattedLHSCompareFragment(ViewObject vo, ViewCriteria vc,
                                                  AttributeDef ad, int varType, String colName,
                                                  Object valToPass)
  {
    return colName;
  }

  protected boolean isNumericType(int sqlType)
  {
    return JboTypeMap.isNumericType(sqlType);
  }
}
