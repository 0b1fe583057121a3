/*
 * Contract for a view object, which is at once its own default row set and a row structure. It
 * exposes the SQL parts of its query, query mode bits, timeout and fetch limits, view criteria,
 * dynamic attributes, view link accessors and further named row sets. The client module forwards
 * each of these to the module's view object by its remote id.
 */
package oracle.jbo;

import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Element;

/**
 * A query with its attribute structure: the SQL clauses that build it, its row sets (the default
 * one is the view object itself), its view criteria and its dynamic attributes.
 */
public interface ViewObject extends RowSet, StructureDef
{
  /**
   * Query mode bits: look at the rows already in the view (1), at the entity cache (2), and query
   * the database (4).
   */
  int QUERY_MODE_SCAN_VIEW_ROWS = 1;
  int QUERY_MODE_SCAN_ENTITY_ROWS = 2;
  /**
   * The values are bits that combine: 5 (1 plus 4) scans the rows already in the view and queries
   * the database.
   */
  int QUERY_MODE_SCAN_DATABASE_TABLES = 4;

  Object getSyncLock();

  String getQuery();

  String getWhereClause();

  void setWhereClause(String whereClause);

  String getOrderByClause();

  void setOrderByClause(String orderByClause);

  String getSortBy();

  void setSortBy(String sortBy);

  String getQueryOptimizerHint();

  void setQueryOptimizerHint(String hint);

  int getQueryMode();

  void setQueryMode(int mode);

  void addQueryMode(int mode);

  int getQueryTimeOut();

  void setQueryTimeOut(int timeOut);

  int getMaxFetchSize();

  void setMaxFetchSize(int maxFetchSize);

  RowMatch getRowMatch();

  void setRowMatch(RowMatch rowMatch);

  ViewCriteria createViewCriteria();

  void applyViewCriteria(ViewCriteria criteria);

  ViewCriteria getViewCriteria();

  AttributeDef[] getKeyAttributeDefs();

  AttributeDef[] getAttrDefsForEntityAttr(String entityName, String attrName);

  int[] getAttrIndicesForEntityAttr(String entityName, String attrName);

  AttributeDef addDynamicAttribute(String attrName);

  AttributeDef findViewLinkAccessor(ViewLink viewLink);

  String[] getViewLinkNames();

  RowSet createRowSet(String name);

  RowSet[] getRowSets();

  RowSet findRowSet(String name);

  void clearCache();

  boolean isReadOnly();

  boolean isInternal();

  boolean isNameGenerated();

  void readRowXML(Element elem, int options);

  void readRowXML(Element elem, int options, XSLStylesheet stylesheet);

  void remove();
}
