/*
 * Declares what a queried row set offers: running, cancelling and tracking its query and fetch,
 * giving out extra named iterators, binding master iterators, holding positional and named
 * where-clause parameters, choosing an access mode, and writing or reading its rows as XML.
 * Because it extends RowSetIterator, a row set can be walked directly as well as through the
 * iterators it creates. The client module keeps per-id forms of many of these calls, each
 * forwarding to the module's row set by its remote id.
 */
package oracle.jbo;

import com.sun.java.util.collections.HashMap;

import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The rows of a query with its own where-clause parameters. A row set is also its own default
 * iterator, and it can make more iterators over the same rows.
 */
public interface RowSet extends RowSetIterator
{
  /**
   * Access modes: scroll freely over fetched rows, read forward only, or page the query by range
   * (with or without posting changes before a new page is read).
   */
  byte SCROLLABLE = 0;
  byte FORWARD_ONLY = 1;
  byte RANGE_PAGING = 2;
  byte RANGE_PAGING_AUTO_POST = 3;

  ViewObject getViewObject();

  ApplicationModule getApplicationModule();

  void executeQuery();

  boolean isExecuted();

  boolean cancelQuery();

  long getEstimatedRowCount();

  boolean isFetchComplete();

  boolean isMaxFetchSizeExceeded();

  void closeRowSet();

  RowSetIterator createRowSetIterator(String name);

  RowSetIterator[] getRowSetIterators();

  RowSetIterator findRowSetIterator(String name);

  RowSetIterator[] getMasterRowSetIterators();

  boolean setMasterRowSetIterator(RowSetIterator master);

  boolean removeMasterRowSetIterator(RowSetIterator master);

  Object[] getWhereClauseParams();

  void setWhereClauseParams(Object[] values);

  void setWhereClauseParam(int index, Object value);

  /**
   * The indices are the positions of the positional parameters this named parameter fills; a
   * "where" variable keeps them as its extended data.
   */
  void defineNamedWhereClauseParam(String name, Object defaultValue, int[] indices);

  void removeNamedWhereClauseParam(String name);

  Object getNamedWhereClauseParam(String name);

  void setNamedWhereClauseParam(String name, Object value);

  void skipNamedWhereClauseParam(String name);

  boolean isForwardOnly();

  void setForwardOnly(boolean forwardOnly);

  byte getAccessMode();

  /**
   * Takes one of the four byte constants above.
   */
  void setAccessMode(byte accessMode);

  /**
   * A property of the row set's view object.
   */
  Object getProperty(String name);

  /**
   * Reads a property of the row set's view object again.
   */
  Object refreshProperty(String name);

  boolean isAssociationConsistent();

  void setAssociationConsistent(boolean consistent);

  Node writeXML(long options, HashMap attrMap);

  Node writeXML(long options, HashMap attrMap, XSLStylesheet stylesheet);

  Node writeXML(int depth, long options);

  Node writeXML(int depth, long options, XSLStylesheet stylesheet);

  void readXML(Element elem, int depth);

  void readXML(Element elem, int depth, XSLStylesheet stylesheet);
}
