/*
 * Carries one row's change between tiers as a serializable value object. The constructor fixes the
 * operation, position, values, handle, new-row state, filter values and server key. The old
 * handle, updateable flags, current-row flag and remove operation are filled in afterwards through
 * setters.
 */
package oracle.jbo.common;

import java.io.Serializable;

import java.util.BitSet;

import oracle.svcmsg.DataRow;

/**
 * One row carried between the tiers: what happened to it (the operation), where it sits (row set
 * iterator id, range start and row index), its handle and values. Values are either all the
 * attribute values, or only those whose indices are given.
 */
public class SvcMsgDataRow implements DataRow, Serializable
{
  private int mOperation;
  private int mRSIId;
  private int mRangeStart;
  private int mRowIndex;
  /**
   * When mAttributeIndices is not null, this array runs parallel to it: with indices {2, 5}, entry
   * 0 holds attribute 2 and entry 1 holds attribute 5.
   */
  private Object[] mAttributes;
  private int[] mAttributeIndices;
  /**
   * The handle and the other Object fields are written with the row when it is serialized, so they
   * must be serializable themselves.
   */
  private Object mHandle;
  /**
   * This is set only after construction, through setOldHandle, and is null until then.
   */
  private Object mOldHandle;
  private byte mNewRowState;
  private Object mRowFilterValues;
  private Object mServerRowKey;
  private BitSet mAttributeUpdateableFlags;
  private int mNumUnmarshalledAttrs;
  private int mViewDefId = -1;
  private boolean mRowCurrent;
  private int mRemoveOper;

  public SvcMsgDataRow(String name, int operation, int rsiId, int rangeStart, int rowIndex,
                       Object[] attributes, int[] attributeIndices, Object handle,
                       byte newRowState, Object rowFilterValues, Object serverRowKey,
                       int postRSIId)
  {
    mOperation = operation;
    mRSIId = rsiId;
    mRangeStart = rangeStart;
    mRowIndex = rowIndex;
    // The arrays are kept as given, not copied, so later changes by the caller show through the
    // getters.
    mAttributes = attributes;
    mAttributeIndices = attributeIndices;
    mHandle = handle;
    mNewRowState = newRowState;
    mRowFilterValues = rowFilterValues;
    mServerRowKey = serverRowKey;
  }

  public int getOperation()
  {
    return mOperation;
  }

  public int getRSIId()
  {
    return mRSIId;
  }

  public int getRangeStart()
  {
    return mRangeStart;
  }

  public int getRowIndex()
  {
    return mRowIndex;
  }

  public Object[] getAttributes()
  {
    return mAttributes;
  }

  /**
   * The indices of the values in getAttributes, or null when they are all the attributes.
   */
  public int[] getAttributeIndices()
  {
    return mAttributeIndices;
  }

  public Object getHandle()
  {
    return mHandle;
  }

  public Object getOldHandle()
  {
    return mOldHandle;
  }

  public void setOldHandle(Object oldHandle)
  {
    mOldHandle = oldHandle;
  }

  public byte getNewRowState()
  {
    return mNewRowState;
  }

  public Object getRowFilterValues()
  {
    return mRowFilterValues;
  }

  public Object getServerRowKey()
  {
    return mServerRowKey;
  }

  public BitSet getAttributeUpdateableFlags()
  {
    return mAttributeUpdateableFlags;
  }

  /**
   * The BitSet is kept by reference as well.
   */
  public void setAttributeUpdateableFlags(BitSet flags)
  {
    mAttributeUpdateableFlags = flags;
  }

  public int getNumUnmarshalledAttrs()
  {
    return mNumUnmarshalledAttrs;
  }

  public int getViewDefId()
  {
    return mViewDefId;
  }

  /*
   * The state of the range a row was removed from comes with removed-row entries (operations 10,
   * 13 and 14) alone; the handler sends none (a removal reaches the client as a range refresh),
   * so no row carries it.
   */

  public boolean isRowSetExecuted()
  {
    return false;
  }

  public boolean isRangeAtBottom()
  {
    return false;
  }

  public boolean isRangeAtTop()
  {
    return false;
  }

  public boolean isRowCurrent()
  {
    return mRowCurrent;
  }

  /**
   * This is false until the sender sets it.
   */
  public void setRowCurrent(boolean rowCurrent)
  {
    mRowCurrent = rowCurrent;
  }

  /**
   * For a removed row: removed (0), removed from the collection only (1), or removed and
   * retained (2).
   */
  public int getRemoveOper()
  {
    return mRemoveOper;
  }

  /**
   * The value is stored as given, with no check against the three codes.
   */
  public void setRemoveOper(int removeOper)
  {
    mRemoveOper = removeOper;
  }
}
