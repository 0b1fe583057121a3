/*
 * Holds the iterator settings read back from passivated state. Each field starts at a default that
 * means nothing was saved, so requiresIteratorCreation only has to compare each field with its
 * default, and getCurrentRowKey rebuilds the key from its saved string form.
 */
package oracle.jbo.server;

import oracle.jbo.AttributeDef;
import oracle.jbo.Key;

/**
 * Saved state of a row set iterator (current row key, range and iteration mode) that
 * activateIteratorState reapplies.
 */
class IteratorStateHolder
{
  String mCurrentRowKeyStr;
  // 1 is the range size that passivation does not write
  int mRangeSize = 1;
  /**
   * -1 means no range start was saved; 0 or more counts as saved state, e.g. a range starting at 0
   * still needs the iterator.
   */
  int mRangeStart = -1;
  int mIterMode = 0;
  String mMasterViewName;

  /**
   * Returns the saved current row key, parsed with the types of the key attributes, or null.
   */
  Key getCurrentRowKey(AttributeDef[] keyDefs)
  {
    return (mCurrentRowKeyStr != null) ? new Key(mCurrentRowKeyStr, keyDefs) : null;
  }

  /**
   * True when iterator state (current row, range or mode) was saved, so the iterator must be
   * activated.
   */
  boolean requiresIteratorCreation()
  {
    return mCurrentRowKeyStr != null || mRangeStart > -1 || mRangeSize != 1 || mIterMode != 0;
  }
}
