/*
 * Keeps attribute values in mAttrs, records local edits in the mChanged bit set and a post state,
 * and has the owning RowSetIteratorImpl queue changed rows through setChanged. Plain attributes
 * are read from the local array. Accessor attributes, XML and row methods go to the module through
 * ApplicationModuleImpl. Post state goes from 1 to 2 on a set and to 3 on a remove.
 * finishedProcessingChanges turns it back to 1, or to 5 after a remove. The row must be
 * initialized with an iterator before most methods, since the view usage and the module are
 * reached through it.
 */
package oracle.jbo.client.remote;

import com.sun.java.util.collections.HashMap;

import java.util.BitSet;

import oracle.jbo.AttributeDef;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowSetIterator;
import oracle.jbo.StructureDef;
import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.DomainOwnerInterface;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Client proxy of a row of a view object, known to the application module by its handle. It keeps
 * the attribute values it was sent; changes are kept as changed attributes and posted through its
 * iterator: at once, or in batch mode with the next batch.
 *
 * Post states: -1 created here and not yet posted, 0 inserted into an iterator and not yet
 * posted, 1 in step with the module, 2 changed, 3 removed and not yet posted, 5 no longer in the
 * client's cache.
 */
public class RowImpl implements Row, DomainOwnerInterface
{
  private RowSetIteratorImpl mRSI;
  private Object[] mAttrs;
  private Object mHandle;
  /**
   * Row status byte as the module reports it, compared with the Row STATUS constants.
   */
  private byte mNewRowState;
  /**
   * One of the post states listed in the class comment.
   */
  private int mPostState;
  /**
   * The removal that was asked for (0 remove, 1 removeFromCollection, 2 removeAndRetain), read
   * back through getRemoveOper.
   */
  private int mRemoveOper;
  /**
   * Bit i set means attribute i was changed here and has not yet been put into a post.
   */
  private BitSet mChanged;
  /**
   * Per-attribute updateable flags sent by the module; while null, isAttributeUpdateable falls
   * back to the attribute definitions.
   */
  private BitSet mUpdateableFlags;
  private int mRowIndex;
  private int mRangeStart;
  private DetailSet mDetailSet;
  /**
   * The module's commit sequence when the row was initialized or last adjusted after a commit.
   */
  private int mCommitSeq;

  private void initFields()
  {
    mChanged = new BitSet();
    // Row index and range start stay -1 until the row is placed in a range.
    mRowIndex = -1;
    mRangeStart = -1;
  }

  public RowImpl()
  {
    initFields();
  }

  /**
   * cacheState 1 is a row sent by the module, -1 a row created on the client.
   */
  void initialize(int cacheState, Object[] attributes, RowSetIteratorImpl rsi, Object handle,
                  byte newRowState, int numUnmarshalledAttrs, int viewDefId)
  {
    mPostState = cacheState;
    mRSI = rsi;
    mHandle = handle;
    mNewRowState = newRowState;
    // The array is sized by the view usage's attribute count, so extra sent values are dropped and
    // missing ones stay null; e.g. 5 attributes and 3 values leave indices 3 and 4 null.
    int count = getViewUsage().getAttributeCount();
    mAttrs = new Object[count];
    if (attributes != null)
    {
      System.arraycopy(attributes, 0, mAttrs, 0, Math.min(count, attributes.length));
    }
    // Records the module's commit sequence at creation, later read through getCommitSeq.
    mCommitSeq = getAM().getCommitSeq();
  }

  /**
   * Needs mRSI set: both this helper and getAM reach their object through the iterator's row set.
   */
  private ViewUsageImpl getViewUsage()
  {
    return mRSI.rowSet.getViewObjectImpl();
  }

  private ApplicationModuleImpl getAM()
  {
    return mRSI.rowSet.am;
  }

  /**
   * Sets the flags of the given attributes, or all flags when no indices are given.
   */
  void setAttributeUpdateableFlags(int[] indices, BitSet flags)
  {
    // With no indices, or no flags yet to merge into, the given set replaces the whole table, even
    // when the given set is null.
    if (indices == null || mUpdateableFlags == null)
    {
      mUpdateableFlags = flags;
    }
    else if (flags != null)
    {
      // Otherwise only the listed bits are copied; e.g. indices {2} copy bit 2 of flags and leave
      // every other bit as it was.
      for (int i = 0; i < indices.length; i++)
      {
        mUpdateableFlags.set(indices[i], flags.get(indices[i]));
      }
    }
  }

  /**
   * Takes in values sent by the module: all attributes, or those whose indices are given.
   */
  void update(byte newRowState, Object[] attributes, int[] indices, BitSet updateableFlags,
              int numUnmarshalledAttrs)
  {
    mNewRowState = newRowState;
    if (attributes != null)
    {
      // Without indices the values fill from index 0, and values past the local array's length are
      // ignored.
      if (indices == null)
      {
        for (int i = 0; i < attributes.length && i < mAttrs.length; i++)
        {
          mAttrs[i] = attributes[i];
        }
      }
      else
      {
        for (int i = 0; i < indices.length; i++)
        {
          // With indices, values[i] belongs to attribute indices[i], and the array grows first
          // because an index may lie past its current length.
          ensureAttrs(indices[i]);
          mAttrs[indices[i]] = attributes[i];
        }
      }
    }
    setAttributeUpdateableFlags(indices, updateableFlags);
    // A row that had dropped out of the cache (5) and is sent again is in step (1).
    if (mPostState == 5)
    {
      mPostState = 1;
    }
  }

  private void ensureAttrs(int index)
  {
    if (index >= mAttrs.length)
    {
      // Grows to at least the view usage's attribute count, so an attribute added later fits;
      // existing values are copied over.
      Object[] attrs = new Object[Math.max(index + 1, getViewUsage().getAttributeCount())];
      System.arraycopy(mAttrs, 0, attrs, 0, mAttrs.length);
      mAttrs = attrs;
    }
  }

  public Object getHandle()
  {
    return mHandle;
  }

  int getHandleAsInt()
  {
    // Only valid for an Integer handle; any other handle throws ClassCastException.
    return ((Integer)mHandle).intValue();
  }

  void setHandle(Object handle)
  {
    mHandle = handle;
  }

  int getRSIId()
  {
    return mRSI.getRemoteId();
  }

  public RowSetIterator getRowSetIterator()
  {
    return mRSI;
  }

  boolean belongsTo(RowSetIteratorImpl rsi)
  {
    // A row belongs to the iterator it points at, or to one whose handle table maps its handle to
    // this very object.
    return mRSI == rsi || rsi.getRowHandles().get(mHandle) == this;
  }

  byte getNewRowState()
  {
    return mNewRowState;
  }

  int _getPostState()
  {
    return mPostState;
  }

  void _setState(int postState, RowSetIteratorImpl rsi)
  {
    mPostState = postState;
    mRSI = rsi;
  }

  /**
   * Marks the row inserted into the iterator, to be posted. Returns true when it was taken in.
   */
  boolean _add(RowSetIteratorImpl rsi)
  {
    // A removed or dropped row cannot be inserted again.
    if (mPostState == 3 || mPostState == 5)
    {
      return false;
    }
    mRSI = rsi;
    mPostState = 0;
    // setChanged queues the row on the iterator, so the insert goes out with the next post.
    rsi.setChanged(this, true);
    return true;
  }

  /**
   * Marks the row removed (0), removed from the collection (1) or removed and retained (2). A row
   * the module has never seen is simply dropped. Returns true when there is a removal to post.
   */
  boolean _remove(int removeOper)
  {
    if (mPostState == 3 || mPostState == 5)
    {
      return false;
    }
    // The iterator is told first, even when the removal then needs no post.
    mRSI.rowRemoved(this);
    // State -1, or state 0 with a negative integer handle, counts as a row the module has not
    // seen: it becomes 5 and nothing is posted.
    if (mPostState == -1 || (mPostState == 0 && mHandle instanceof Integer && getHandleAsInt() < 0))
    {
      mPostState = 5;
      return false;
    }
    mRemoveOper = removeOper;
    mPostState = 3;
    mRSI.setChanged(this, true);
    return true;
  }

  int getRemoveOper()
  {
    return mRemoveOper;
  }

  int getRowIndex()
  {
    return mRowIndex;
  }

  void setRowIndex(int rowIndex)
  {
    mRowIndex = rowIndex;
  }

  int getRangeStart()
  {
    return mRangeStart;
  }

  void setRangeStart(int rangeStart)
  {
    mRangeStart = rangeStart;
  }

  DetailSet getDetailSet()
  {
    return mDetailSet;
  }

  void setDetailSet(DetailSet detailSet)
  {
    mDetailSet = detailSet;
  }

  Object[] getRowFilterValues()
  {
    return (mDetailSet != null) ? mDetailSet.getRowFilterValues() : null;
  }

  Object getMasterRowHandles()
  {
    return (mDetailSet != null) ? mDetailSet.getMasterRowHandles() : null;
  }

  Object getServerRowKey()
  {
    return getKey();
  }

  int getCommitSeq()
  {
    return mCommitSeq;
  }

  /**
   * After a commit a new or changed row is an unchanged row of the database.
   */
  void adjustAfterCommit()
  {
    // Rows with any other status keep it; the commit sequence is refreshed either way.
    if (mNewRowState == STATUS_NEW || mNewRowState == STATUS_MODIFIED)
    {
      mNewRowState = STATUS_UNMODIFIED;
    }
    mCommitSeq = getAM().getCommitSeq();
  }

  /**
   * Accessor values are read from the module each time; nothing is kept to resolve.
   */
  void resolveAccessors()
  {
    // Values left in accessor slots are cleared; getAttribute never reads these slots.
    for (int i = 0; i < mAttrs.length; i++)
    {
      if (isAccessor(i))
      {
        mAttrs[i] = null;
      }
    }
  }

  int getAttributeChangedCount()
  {
    return mChanged.cardinality();
  }

  boolean hasChanged(int index)
  {
    return mChanged.get(index);
  }

  /**
   * Called once the row's changes have been put into a post: the row is in step again.
   */
  void finishedProcessingChanges()
  {
    // Change bits are cleared in every state: a removed row (3) becomes dropped (5), a dropped row
    // stays dropped, and any other row becomes 1.
    mChanged.clear();
    if (mPostState == 3)
    {
      mPostState = 5;
    }
    else if (mPostState != 5)
    {
      mPostState = 1;
    }
  }

  private boolean isAccessor(int index)
  {
    AttributeDef def = getViewUsage().getAttributeDef(index);
    byte kind = def.getAttributeKind();
    // Accessor kinds are a single associated row or an associated row iterator.
    return kind == AttributeDef.ATTR_ASSOCIATED_ROW || kind == AttributeDef.ATTR_ASSOCIATED_ROWITERATOR;
  }

  public Key getKey()
  {
    // The key is built from the current local values of the key attributes, null where a key index
    // lies past the array, and carries the handle along.
    AttributeDef[] keyDefs = getViewUsage().getKeyAttributeDefs();
    Object[] values = new Object[keyDefs.length];
    for (int i = 0; i < keyDefs.length; i++)
    {
      int index = keyDefs[i].getIndex();
      values[i] = (index < mAttrs.length) ? mAttrs[index] : null;
    }
    return new Key(values, getViewUsage().getSignature(), mHandle);
  }

  public StructureDef getStructureDef()
  {
    return getViewUsage().getSubclassDef(null);
  }

  public boolean isAttributeUpdateable(int index)
  {
    // Module-sent flags take precedence over the definition; without them, any flag other than
    // READONLY counts as updateable.
    if (mUpdateableFlags != null)
    {
      return mUpdateableFlags.get(index);
    }
    return getViewUsage().getAttributeDef(index).getUpdateableFlag() != AttributeDef.READONLY;
  }

  public void validate()
  {
    mRSI.validateRow(this);
  }

  public void lock()
  {
    mRSI.lockRow(this);
  }

  public void refresh(int refreshMode)
  {
    mRSI.refreshRow(this, refreshMode);
  }

  /**
   * The three remove variants pass removal operations 0, 1 and 2 to the iterator.
   */
  public void remove()
  {
    mRSI.removeRow(this, 0);
  }

  public void removeFromCollection()
  {
    mRSI.removeRow(this, 1);
  }

  public void removeAndRetain()
  {
    mRSI.removeRow(this, 2);
  }

  public boolean isDead()
  {
    // Dead when dropped from the client cache, or when the module's status is STATUS_DEAD.
    return mPostState == 5 || mNewRowState == STATUS_DEAD;
  }

  public void setNewRowState(byte state)
  {
    // The module is called first, so the local status changes only if that call returns without
    // throwing.
    getAM().invokeRowMethod(this, "setNewRowState", new Class[] { Byte.TYPE },
                            new Object[] { new Byte(state) });
    mNewRowState = state;
  }

  public Object getAttribute(int index)
  {
    // Accessor values are never taken from mAttrs; every read is a call to the module.
    if (isAccessor(index))
    {
      return getAM().getAccessorValue(this, index);
    }
    // Indices past the local array read as null.
    return (index < mAttrs.length) ? mAttrs[index] : null;
  }

  public Object getAttribute(String name)
  {
    return getAttribute(getViewUsage().findAttributeDef(name).getIndex());
  }

  /**
   * Keeps the value as a change of the row; outside batch mode the change is posted at once.
   */
  public void setAttribute(int index, Object value)
  {
    // The local change, the queueing and any immediate sync happen together under the iterator's
    // sync lock.
    synchronized (mRSI.getSyncLock())
    {
      ensureAttrs(index);
      mAttrs[index] = value;
      mChanged.set(index);
      // Only an in-step row becomes changed; rows in states -1 and 0 keep their state.
      if (mPostState == 1)
      {
        mPostState = 2;
      }
      mRSI.setChanged(this, true);
      // Outside batch mode every set costs a sync with the module; in batch mode changes wait for
      // the next batch.
      if (!mRSI.isBatchMode())
      {
        getAM().sync();
      }
    }
  }

  public void setAttribute(String name, Object value)
  {
    setAttribute(getViewUsage().findAttributeDef(name).getIndex(), value);
  }

  public int getAttributeCount()
  {
    return getViewUsage().getAttributeCount();
  }

  public int getAttributeIndexOf(String name)
  {
    return getViewUsage().getAttributeIndexOf(name);
  }

  public String[] getAttributeNames()
  {
    AttributeDef[] defs = getViewUsage().getAttributeDefs();
    String[] names = new String[defs.length];
    for (int i = 0; i < defs.length; i++)
    {
      names[i] = defs[i].getName();
    }
    return names;
  }

  public Object[] getAttributeValues()
  {
    // Goes through getAttribute, so each accessor attribute costs a call to the module.
    Object[] values = new Object[getAttributeCount()];
    for (int i = 0; i < values.length; i++)
    {
      values[i] = getAttribute(i);
    }
    return values;
  }

  public Node writeXML(long options, HashMap attrMap)
  {
    // Every writeXML and readXML variant runs on the module through invokeRowMethod, with the
    // method name, parameter types and boxed arguments.
    return (Node)getAM().invokeRowMethod(this, "writeXML", new Class[] { Long.TYPE, HashMap.class },
                                         new Object[] { new Long(options), attrMap });
  }

  public Node writeXML(long options, HashMap attrMap, XSLStylesheet stylesheet)
  {
    return (Node)getAM().invokeRowMethod(this, "writeXML",
                                         new Class[] { Long.TYPE, HashMap.class, XSLStylesheet.class },
                                         new Object[] { new Long(options), attrMap, stylesheet });
  }

  public Node writeXML(int depth, long options)
  {
    return (Node)getAM().invokeRowMethod(this, "writeXML", new Class[] { Integer.TYPE, Long.TYPE },
                                         new Object[] { new Integer(depth), new Long(options) });
  }

  public Node writeXML(int depth, long options, XSLStylesheet stylesheet)
  {
    return (Node)getAM().invokeRowMethod(this, "writeXML",
                                         new Class[] { Integer.TYPE, Long.TYPE, XSLStylesheet.class },
                                         new Object[] { new Integer(depth), new Long(options), stylesheet });
  }

  public void readXML(Element elem, int depth)
  {
    getAM().invokeRowMethod(this, "readXML", new Class[] { Element.class, Integer.TYPE },
                            new Object[] { elem, new Integer(depth) });
  }

  public void readXML(Element elem, int depth, XSLStylesheet stylesheet)
  {
    getAM().invokeRowMethod(this, "readXML",
                            new Class[] { Element.class, Integer.TYPE, XSLStylesheet.class },
                            new Object[] { elem, new Integer(depth), stylesheet });
  }

  /**
   * A domain held by the row is about to change: the row keeps it as a changed attribute, posted
   * when the domain is set back into the row.
   */
  public void domainToBeModified(DomainInterface domain)
  {
    // Matches by identity, so only the very domain object held in the row is marked; the first
    // match wins, and nothing is queued or posted here.
    for (int i = 0; i < mAttrs.length; i++)
    {
      if (mAttrs[i] == domain)
      {
        mChanged.set(i);
        return;
      }
    }
  }

  public String toString()
  {
    // getKey reads the view usage, so toString also needs the iterator set.
    return "RowImpl handle=" + mHandle + " key=" + getKey();
  }
}
