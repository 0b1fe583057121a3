/*
 * Wraps the row set fixed at construction and has no setter, so every accessor call that reads
 * this value gets that same row set.
 */
package oracle.jbo.server;

import oracle.jbo.RowSet;

/**
 * The value of the attribute in which a view row keeps the row set its view link accessor
 * returned, when the view object retains accessor results (ViewObjectImpl
 * .isViewLinkAccessorRetained); the next call of the accessor returns the same row set.
 */
public class RetainAccessorDomain
{
  private RowSet mRowSet;

  RetainAccessorDomain(RowSet rowSet)
  {
    mRowSet = rowSet;
  }

  RowSet getRowSet()
  {
    return mRowSet;
  }
}
