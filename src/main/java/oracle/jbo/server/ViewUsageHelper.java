/*
 * Adds view attributes from the metadata of a prepared query: the user-defined query when one is
 * set, otherwise the definition's own. The statement is always closed afterwards. Database
 * failures become a SQLStmtException that carries the query, and a column class that cannot be
 * loaded becomes a JboException.
 */
package oracle.jbo.server;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.JboException;
import oracle.jbo.RowSet;
import oracle.jbo.SQLStmtException;
import oracle.jbo.common.JBOClass;

/**
 * Gives a view definition of a query without declared attributes one attribute per column the
 * query selects, described by the database (the column DEPT_NO becomes the attribute DeptNo of
 * the type the driver reads the column as).
 */
class ViewUsageHelper
{
  static void createViewAttributeDefImpls(RowSet rs)
  {
    ViewObjectImpl vo = (ViewObjectImpl)rs.getViewObject();
    ViewDefImpl def = vo.getViewDef();
    String query = (vo.getUserDefinedQuery() != null) ? vo.getUserDefinedQuery() : def.getQuery();
    PreparedStatement stmt = vo.getDBTransactionImpl().createPreparedStatement(query, 1);
    try
    {
      ResultSetMetaData md = stmt.getMetaData();
      // JDBC numbers columns from 1, so the loop runs from 1 through getColumnCount inclusive.
      for (int i = 1; i <= md.getColumnCount(); i++)
      {
        String column = md.getColumnLabel(i);
        AttributeDefImpl attr = def.addViewAttribute(attributeName(column), column,
                                                     JBOClass.forName(md.getColumnClassName(i)));
        attr.setSQLType(md.getColumnType(i));
      }
    }
    catch (SQLException ex)
    {
      throw new SQLStmtException(CSMessageBundle.class, "27122", query, ex);
    }
    catch (ClassNotFoundException ex)
    {
      throw new JboException(ex);
    }
    finally
    {
      try
      {
        // A failure while closing is ignored so that it cannot replace an exception already thrown
        // from the try block.
        stmt.close();
      }
      catch (SQLException ex)
      {
      }
    }
    // Reached only when every column was added, because any exception above leaves the method
    // first.
    def.resolveDefObject();
  }

  private static String attributeName(String column)
  {
    StringBuffer name = new StringBuffer(column.length());
    // Empty pieces from leading or doubled underscores add nothing, so "_A__B_" splits to "", "A",
    // "", "B" and becomes "AB"; a column with no underscore, such as "EMPNO", gives "Empno".
    String[] parts = column.split("_");
    for (int i = 0; i < parts.length; i++)
    {
      if (parts[i].length() > 0)
        name.append(Character.toUpperCase(parts[i].charAt(0)))
            .append(parts[i].substring(1).toLowerCase());
    }
    return name.toString();
  }
}
