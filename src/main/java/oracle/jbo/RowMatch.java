/*
 * Turns a where-clause string into a tree of nodes once, then evaluates that tree against each
 * row. The Parser first splits the text into tokens: words and operators stay strings, while
 * literals and bind variables are already nodes. A recursive descent over OR, AND, NOT and single
 * predicates then builds the tree. Evaluation uses three-valued logic, with TRUE, FALSE or null
 * for unknown, and only TRUE makes a row qualify.
 */
package oracle.jbo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A condition on rows written like a SQL WHERE clause over attribute names, evaluated on rows in
 * memory. It knows AND, OR, NOT, parentheses, the comparisons =, &lt;&gt;, !=, &lt;, &gt;,
 * &lt;=, &gt;=, [NOT] LIKE (with % and _), IS [NOT] NULL, [NOT] IN (...), [NOT] BETWEEN ... AND
 * ..., the functions UPPER and LOWER, numbers (also negative), 'quoted strings', NULL, and bind
 * variables (":name" or ":1") whose values come from the row's structure definition when it is a
 * RowMatchBindValueSupplier (as a view object is). A comparison with a null value is false.
 * Example: "Sal &gt; 1000 AND UPPER(Ename) LIKE 'S%'".
 */
public class RowMatch implements Serializable
{
  private String mWhereClause;
  /**
   * Not serialized; rowQualifies rebuilds it from mWhereClause when it is null.
   */
  private transient Node mExpr;

  public RowMatch(String whereClause)
  {
    mWhereClause = whereClause;
    // Parsing here makes a bad clause fail with InvalidParamException at construction rather than
    // at first use.
    mExpr = new Parser(whereClause).parse();
  }

  /**
   * Whether the row satisfies the condition.
   */
  public boolean rowQualifies(Row row)
  {
    // The field is null only after deserialization, since it is transient and the constructor
    // always sets it.
    if (mExpr == null)
    {
      mExpr = new Parser(mWhereClause).parse();
    }
    // The result is compared by identity with Boolean.TRUE, so a null (unknown) or FALSE result
    // rejects the row; for example 'Comm = 0' rejects a row whose Comm is null.
    return mExpr.eval(row) == Boolean.TRUE;
  }

  public boolean equals(Object other)
  {
    // Equality and hashing use the raw text, so 'A=1' and 'A = 1' are different keys even though
    // they match the same rows.
    return other instanceof RowMatch && mWhereClause.equals(((RowMatch)other).mWhereClause);
  }

  public int hashCode()
  {
    return mWhereClause.hashCode();
  }

  /*------------------------------------------------------------------------------------------
   * Expression tree. Conditions evaluate to Boolean.TRUE, Boolean.FALSE or null (unknown).
   *------------------------------------------------------------------------------------------*/

  private abstract static class Node
  {
    /**
     * Returns a Boolean or null for conditions, and any value or null for operands.
     */
    abstract Object eval(Row row);
  }

  private static class Literal extends Node
  {
    Object mValue;

    Literal(Object value)
    {
      mValue = value;
    }

    Object eval(Row row)
    {
      return mValue;
    }
  }

  private static class AttrRef extends Node
  {
    String mName;

    AttrRef(String name)
    {
      mName = name;
    }

    Object eval(Row row)
    {
      String name = mName;
      // Falls back to the part after the last dot when the full name is not an attribute, so
      // 'Emp.Sal' reads Sal; a name without a dot is used as it is.
      if (row.getAttributeIndexOf(name) < 0 && name.indexOf('.') >= 0)
      {
        name = name.substring(name.lastIndexOf('.') + 1);
      }
      return row.getAttribute(name);
    }
  }

  private static class Bind extends Node
  {
    String mName;

    Bind(String name)
    {
      mName = name;
    }

    Object eval(Row row)
    {
      StructureDef def = row.getStructureDef();
      // The row's structure definition must supply bind values; otherwise evaluation fails with
      // InvalidOperException.
      if (!(def instanceof RowMatchBindValueSupplier))
      {
        throw new InvalidOperException(CSMessageBundle.class, "25221",
                                       new Object[] { "RowMatch :" + mName });
      }
      return ((RowMatchBindValueSupplier)def).getRowMatchBindValue(row, mName);
    }
  }

  private static class Function extends Node
  {
    boolean mUpper;
    Node mArg;

    Function(boolean upper, Node arg)
    {
      mUpper = upper;
      mArg = arg;
    }

    Object eval(Row row)
    {
      Object v = mArg.eval(row);
      // Null stays null, so UPPER of a null attribute leaves the predicate unknown; a non-string
      // value goes through toString, so UPPER of the number 5 gives '5'.
      if (v == null)
      {
        return null;
      }
      return mUpper ? v.toString().toUpperCase() : v.toString().toLowerCase();
    }
  }

  private static class Logical extends Node
  {
    boolean mAnd;
    Node mLeft;
    Node mRight;

    Logical(boolean and, Node left, Node right)
    {
      mAnd = and;
      mLeft = left;
      mRight = right;
    }

    Object eval(Row row)
    {
      Object l = mLeft.eval(row);
      // Short-circuits: AND stops on a FALSE left side and OR stops on a TRUE one, so the right
      // side is not evaluated.
      if (mAnd && l == Boolean.FALSE)
      {
        return Boolean.FALSE;
      }
      if (!mAnd && l == Boolean.TRUE)
      {
        return Boolean.TRUE;
      }
      Object r = mRight.eval(row);
      // With one side unknown, a right side that decides the result still wins: null AND FALSE is
      // FALSE and null OR TRUE is TRUE, while everything else is unknown, for example TRUE AND
      // null is null.
      if (l == null || r == null)
      {
        return (mAnd ? r == Boolean.FALSE : r == Boolean.TRUE) ? r : null;
      }
      // Both sides are known and the left side did not decide, so the right side's value is the
      // result.
      return r;
    }
  }

  private static class Not extends Node
  {
    Node mArg;

    Not(Node arg)
    {
      mArg = arg;
    }

    Object eval(Row row)
    {
      Object v = mArg.eval(row);
      // NOT of unknown stays unknown.
      return (v == null) ? null : (v == Boolean.TRUE ? Boolean.FALSE : Boolean.TRUE);
    }
  }

  private static class Compare extends Node
  {
    String mOp;
    Node mLeft;
    Node mRight;

    Compare(String op, Node left, Node right)
    {
      mOp = op;
      mLeft = left;
      mRight = right;
    }

    Object eval(Row row)
    {
      Object l = mLeft.eval(row);
      Object r = mRight.eval(row);
      // Any null operand makes the comparison unknown, so 'Sal <> 0' is not true for a null Sal.
      if (l == null || r == null)
      {
        return null;
      }
      int c = compareValues(l, r);
      boolean result;
      // Anything not matched earlier is treated as >=; the parser only builds Compare with the
      // listed operators, or with >= and <= for BETWEEN.
      if (mOp.equals("="))
        result = c == 0;
      else if (mOp.equals("<>") || mOp.equals("!="))
        result = c != 0;
      else if (mOp.equals("<"))
        result = c < 0;
      else if (mOp.equals(">"))
        result = c > 0;
      else if (mOp.equals("<="))
        result = c <= 0;
      else
        result = c >= 0;
      return Boolean.valueOf(result);
    }
  }

  private static class Like extends Node
  {
    Node mLeft;
    Node mPattern;

    Like(Node left, Node pattern)
    {
      mLeft = left;
      mPattern = pattern;
    }

    Object eval(Row row)
    {
      Object l = mLeft.eval(row);
      Object p = mPattern.eval(row);
      if (l == null || p == null)
      {
        return null;
      }
      // Both sides are matched as their toString text, with case taken into account.
      return Boolean.valueOf(like(l.toString(), 0, p.toString(), 0));
    }

    private static boolean like(String s, int si, String p, int pi)
    {
      // Walks the pattern: '_' consumes any one character, other characters must equal the next
      // text character, and '%' tries every split of the text that remains. For example, 'SMITH'
      // LIKE 'S%' matches S, then the % recursion succeeds at k = 5, where the empty rest of the
      // pattern meets the end of the text.
      while (pi < p.length())
      {
        char c = p.charAt(pi);
        if (c == '%')
        {
          for (int k = si; k <= s.length(); k++)
          {
            if (like(s, k, p, pi + 1))
            {
              return true;
            }
          }
          return false;
        }
        if (si >= s.length() || (c != '_' && c != s.charAt(si)))
        {
          return false;
        }
        si++;
        pi++;
      }
      // Without a trailing %, any text left over means no match, so 'SMITHS' does not match
      // 'SMITH'.
      return si == s.length();
    }
  }

  private static class IsNull extends Node
  {
    Node mArg;

    IsNull(Node arg)
    {
      mArg = arg;
    }

    Object eval(Row row)
    {
      // IS NULL is never unknown: it yields TRUE or FALSE even when the value is null.
      return Boolean.valueOf(mArg.eval(row) == null);
    }
  }

  private static class In extends Node
  {
    Node mLeft;
    Node[] mList;

    In(Node left, Node[] list)
    {
      mLeft = left;
      mList = list;
    }

    Object eval(Row row)
    {
      Object l = mLeft.eval(row);
      if (l == null)
      {
        return null;
      }
      // A match wins even when other list entries are null; without a match, a null entry makes
      // the result unknown, so 'X NOT IN (1, NULL)' never accepts a row.
      boolean unknown = false;
      for (int i = 0; i < mList.length; i++)
      {
        Object v = mList[i].eval(row);
        if (v == null)
        {
          unknown = true;
        }
        else if (compareValues(l, v) == 0)
        {
          return Boolean.TRUE;
        }
      }
      return unknown ? null : Boolean.FALSE;
    }
  }

  /**
   * Compares two non-null values: as numbers when one is a number, else through Comparable.
   */
  private static int compareValues(Object l, Object r)
  {
    // If either side is a Number, both go through BigDecimal, which ignores scale: 1000 and
    // 1000.00 compare equal, and the string '42' against 42 compares as numbers.
    if (l instanceof Number || r instanceof Number)
    {
      return toDecimal(l).compareTo(toDecimal(r));
    }
    // Values of different classes where one is a String compare as text.
    if (l.getClass() != r.getClass() && (l instanceof String || r instanceof String))
    {
      return l.toString().compareTo(r.toString());
    }
    // Otherwise both values must be mutually Comparable.
    return ((Comparable)l).compareTo(r);
  }

  private static BigDecimal toDecimal(Object v)
  {
    // Values that are not already BigDecimal are parsed from their trimmed toString, so an Integer
    // 5 becomes 5.
    return (v instanceof BigDecimal) ? (BigDecimal)v : new BigDecimal(v.toString().trim());
  }

  /*------------------------------------------------------------------------------------------
   * Parser
   *------------------------------------------------------------------------------------------*/

  private static class Parser
  {
    private String mText;
    /**
     * Holds String tokens for words and operators and Node tokens for literals and binds; mPos
     * consumes them from left to right.
     */
    private ArrayList mTokens = new ArrayList();
    private int mPos;

    Parser(String text)
    {
      mText = text;
      // The whole text is tokenized first, so a bad character fails construction before any
      // parsing starts.
      tokenize();
    }

    Node parse()
    {
      Node n = parseOr();
      // Tokens left over after a full condition, as in 'A = 1 B', are a syntax error.
      if (mPos < mTokens.size())
      {
        throw syntaxError();
      }
      return n;
    }

    private RuntimeException syntaxError()
    {
      return new InvalidParamException("RowMatch", "whereClause", mText, "syntax");
    }

    private void tokenize()
    {
      int i = 0;
      int n = mText.length();
      while (i < n)
      {
        char c = mText.charAt(i);
        if (Character.isWhitespace(c))
        {
          i++;
        }
        else if (c == '\'')
        {
          StringBuffer sb = new StringBuffer();
          i++;
          while (true)
          {
            if (i >= n)
            {
              throw syntaxError();
            }
            char d = mText.charAt(i++);
            if (d == '\'')
            {
              // A doubled quote inside a string stands for one quote, so 'O''Brien' gives O'Brien;
              // reaching the end before the closing quote is a syntax error.
              if (i < n && mText.charAt(i) == '\'')
              {
                sb.append('\'');
                i++;
                continue;
              }
              break;
            }
            sb.append(d);
          }
          mTokens.add(new Literal(sb.toString()));
        }
        else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(mText.charAt(i + 1))))
        {
          // A number starts with a digit, or with a dot followed by a digit, and runs over digits
          // and dots, for example .5 or 12.75; a leading minus is a separate token.
          int start = i;
          while (i < n && (Character.isDigit(mText.charAt(i)) || mText.charAt(i) == '.'))
          {
            i++;
          }
          mTokens.add(new Literal(new BigDecimal(mText.substring(start, i))));
        }
        else if (c == ':')
        {
          // The bind name is the letters, digits and underscores after the colon, without the
          // colon itself.
          int start = ++i;
          while (i < n && (Character.isLetterOrDigit(mText.charAt(i)) || mText.charAt(i) == '_'))
          {
            i++;
          }
          mTokens.add(new Bind(mText.substring(start, i)));
        }
        else if (Character.isLetter(c) || c == '_' || c == '"')
        {
          int start = i;
          while (i < n && (Character.isLetterOrDigit(mText.charAt(i)) || mText.charAt(i) == '_'
                           || mText.charAt(i) == '.' || mText.charAt(i) == '$'
                           || mText.charAt(i) == '"'))
          {
            i++;
          }
          // Identifiers may contain dots, dollar signs and double quotes; the quotes are removed,
          // so a quoted name becomes the bare name.
          mTokens.add(mText.substring(start, i).replace("\"", ""));
        }
        else if ((c == '<' || c == '>' || c == '!') && i + 1 < n
                 && (mText.charAt(i + 1) == '=' || (c == '<' && mText.charAt(i + 1) == '>')))
        {
          // The two-character operators <=, >=, != and <> are taken before single characters, so
          // '<=' is not split into '<' and '='.
          mTokens.add(mText.substring(i, i + 2));
          i += 2;
        }
        else if ("=<>(),-".indexOf(c) >= 0)
        {
          // Single-character tokens; a lone '!' or any other character falls through to a syntax
          // error.
          mTokens.add(String.valueOf(c));
          i++;
        }
        else
        {
          throw syntaxError();
        }
      }
    }

    private Object peek()
    {
      return (mPos < mTokens.size()) ? mTokens.get(mPos) : null;
    }

    private boolean isWord(Object tok, String word)
    {
      // Keywords match without regard to case and only among String tokens, so a quoted 'AND'
      // literal is never taken as a keyword.
      return tok instanceof String && ((String)tok).equalsIgnoreCase(word);
    }

    private boolean accept(String word)
    {
      if (isWord(peek(), word))
      {
        mPos++;
        return true;
      }
      return false;
    }

    private void expect(String word)
    {
      if (!accept(word))
      {
        throw syntaxError();
      }
    }

    private Node parseOr()
    {
      // OR binds loosest and AND tighter, and both group from the left: 'A=1 OR B=2 AND C=3'
      // parses as A=1 OR (B=2 AND C=3).
      Node n = parseAnd();
      while (accept("OR"))
      {
        n = new Logical(false, n, parseAnd());
      }
      return n;
    }

    private Node parseAnd()
    {
      Node n = parseNot();
      while (accept("AND"))
      {
        n = new Logical(true, n, parseNot());
      }
      return n;
    }

    private Node parseNot()
    {
      if (accept("NOT"))
      {
        // NOT recurses, so stacked NOTs nest, and it binds tighter than AND.
        return new Not(parseNot());
      }
      return parsePredicate();
    }

    private Node parsePredicate()
    {
      // A leading parenthesis always opens a nested condition, never an operand.
      if (accept("("))
      {
        Node n = parseOr();
        expect(")");
        return n;
      }
      Node left = parseOperand();
      // A NOT after the operand negates LIKE, IN or BETWEEN; it is not accepted before IS or
      // before a comparison operator.
      boolean negate = accept("NOT");
      Node result;
      // Read before the keyword checks so that the comparison branch can inspect the operator
      // token.
      Object tok = peek();
      if (accept("LIKE"))
      {
        result = new Like(left, parseOperand());
      }
      else if (accept("IN"))
      {
        expect("(");
        ArrayList list = new ArrayList();
        do
        {
          list.add(parseOperand());
        }
        while (accept(","));
        expect(")");
        result = new In(left, (Node[])list.toArray(new Node[list.size()]));
      }
      else if (accept("BETWEEN"))
      {
        Node low = parseOperand();
        expect("AND");
        Node high = parseOperand();
        // BETWEEN includes both ends and becomes left >= low AND left <= high, so Sal BETWEEN 1000
        // AND 2000 accepts both 1000 and 2000; expect consumes the AND here, so it is not read as
        // a logical AND.
        result = new Logical(true, new Compare(">=", left, low), new Compare("<=", left, high));
      }
      else if (!negate && accept("IS"))
      {
        // IS NOT NULL is built as a Not around an IsNull.
        boolean not = accept("NOT");
        expect("NULL");
        result = new IsNull(left);
        if (not)
        {
          result = new Not(result);
        }
      }
      else if (!negate && tok instanceof String
               && "= <> != < > <= >=".indexOf((String)tok) >= 0 && ((String)tok).length() <= 2
               && !Character.isLetter(((String)tok).charAt(0)))
      {
        // The operator token is consumed only after the checks confirm it is one of the comparison
        // operators.
        mPos++;
        result = new Compare((String)tok, left, parseOperand());
      }
      else
      {
        throw syntaxError();
      }
      return negate ? new Not(result) : result;
    }

    private Node parseOperand()
    {
      Object tok = peek();
      if (tok == null)
      {
        throw syntaxError();
      }
      mPos++;
      if (tok instanceof Node)
      {
        // Literal and Bind tokens are already nodes and are returned as they are.
        return (Node)tok;
      }
      String word = (String)tok;
      if (word.equalsIgnoreCase("NULL"))
      {
        return new Literal(null);
      }
      if (word.equalsIgnoreCase("UPPER") || word.equalsIgnoreCase("LOWER"))
      {
        expect("(");
        Node arg = parseOperand();
        expect(")");
        return new Function(word.equalsIgnoreCase("UPPER"), arg);
      }
      // A minus directly before a number literal folds into a negative literal, so '- 5' gives -5;
      // a minus before anything else fails the check below.
      if (word.equals("-") && peek() instanceof Literal
          && ((Literal)peek()).mValue instanceof BigDecimal)
      {
        return new Literal(((BigDecimal)((Literal)mTokens.get(mPos++)).mValue).negate());
      }
      // Any remaining token that does not start with a letter or underscore, such as '(' or ',',
      // cannot be an operand.
      if (!Character.isLetter(word.charAt(0)) && word.charAt(0) != '_')
      {
        throw syntaxError();
      }
      // Any other word becomes an attribute reference, including a keyword found in operand
      // position.
      return new AttrRef(word);
    }
  }
}
