/*
 * Contract for moving through rows and working on them: stepping the current row, paging a range
 * window, finding rows by key, criteria or attribute value, and creating, inserting or removing
 * rows. Range indexes count from the range start, so with range size 10 and range start 20, range
 * index 0 is row 20 and index 9 is row 29.
 */
package oracle.jbo;

import java.util.Enumeration;

/**
 * Iterates over the rows of a collection: a current row, a range (a window of rangeSize rows
 * starting at rangeStart) and row creation, insertion and removal.
 */
public interface RowIterator
{
  /**
   * Iteration modes (bit 1): with LAST_PAGE_PARTIAL the last range may hold fewer rows than the
   * range size; with LAST_PAGE_FULL the last range ends at the last row and is kept full.
   */
  int ITER_MODE_LAST_PAGE_PARTIAL = 0;
  /**
   * Example with 25 rows and range size 10: partial gives a last range of rows 20 to 24, five
   * rows, while full gives rows 15 to 24.
   */
  int ITER_MODE_LAST_PAGE_FULL = 1;

  /**
   * Where the current row slot is: on a row, on a removed row, before the first row or after the
   * last row.
   */
  int SLOT_VALID = 0;
  int SLOT_DELETED = 1;
  int SLOT_BEFORE_FIRST = 2;
  int SLOT_BEYOND_LAST = 3;

  Row next();

  Row previous();

  Row first();

  Row last();

  void reset();

  boolean hasNext();

  boolean hasPrevious();

  int getRowCount();

  int getFetchedRowCount();

  int getRowCountInRange();

  int getRangeSize();

  int setRangeSize(int size);

  int getRangeStart();

  int setRangeStart(int start);

  int scrollRange(int amount);

  int scrollRangeTo(Row row, int index);

  int getEstimatedRangePageCount();

  int scrollToRangePage(int pageIndex);

  boolean isRangeAtBottom();

  boolean isRangeAtTop();

  Row getRowAtRangeIndex(int index);

  int getRangeIndexOf(Row row);

  Row[] getAllRowsInRange();

  Row[] getNextRangeSet();

  Row[] getPreviousRangeSet();

  Enumeration enumerateRowsInRange();

  Row getCurrentRow();

  int getCurrentRowIndex();

  /**
   * Returns one of the SLOT_ constants, telling a valid current row apart from the removed,
   * before-first and beyond-last positions.
   */
  int getCurrentRowSlot();

  boolean setCurrentRow(Row row);

  boolean setCurrentRowAtRangeIndex(int index);

  Row getRow(Key key);

  Row createRow();

  Row createAndInitRow(AttributeList initValues);

  void insertRow(Row row);

  void insertRowAtRangeIndex(int index, Row row);

  void removeCurrentRow();

  void removeCurrentRowFromCollection();

  /**
   * Returns the removed row, while the other two removal methods return nothing.
   */
  Row removeCurrentRowAndRetain();

  int getIterMode();

  void setIterMode(int mode);

  boolean isRowValidation();

  void setRowValidation(boolean validate);

  Key createKey(AttributeList keyValues);

  Row[] findByKey(Key key, int maxRows);

  RowIterator findByViewCriteria(ViewCriteria criteria, int maxRows, int findFlags);

  Row[] findByEntity(int entityIndex, int maxRows);

  void findAndSetCurrentRowByKey(Key key, int rangeIndex);

  Row[] getFilteredRows(String attrName, Object value);

  Row[] getFilteredRowsInRange(String attrName, Object value);

  RowSet[] getDetailRowSets();

  RowSet createDetailRowSet(String rowSetName, String accessorName);
}
