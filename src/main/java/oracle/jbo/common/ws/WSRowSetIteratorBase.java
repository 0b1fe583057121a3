/*
 * Shared base of the working set's row sets and iterators. It keeps change flags that mark what
 * the client altered and that also raise the module's sync-needed flag. Variable operations are
 * copied from the client impl before sending and replayed on the module's variables. Listeners are
 * held locally and attached to each newly bound impl iterator. Every row call needs the impl
 * iterator from getRowSetIterator and throws through invalidOperation while the object is unbound.
 */
package oracle.jbo.common.ws;

import java.util.ArrayList;
import java.util.Enumeration;

import oracle.jbo.AttributeList;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowSetIterator;
import oracle.jbo.RowSetManagementListener;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteria;
import oracle.jbo.common.SvcMsgVariable;
import oracle.jbo.common.VariableValueManagerImpl;

/**
 * What the working set's view objects, row sets and iterators share: a name, the flags of what
 * changed on the client since the last sync, the variable operations carried to the module, the
 * listeners, and the row calls, which go to the bound impl iterator.
 */
public abstract class WSRowSetIteratorBase extends WSObject implements RowSetIterator
{
  protected String mName;

  /**
   * Allocated on the first setChangeFlag, sized by the subclass's getNumChangeFlags; a null array
   * means nothing changed.
   */
  private boolean[] mChangeFlags;
  /**
   * Not transient: this is the copy of the client's variable operations that travels with the
   * object to the module.
   */
  private ArrayList mVariableOpers;

  private transient VariableValueManager mVariableManager;
  /**
   * Transient, so listeners stay on the side where they were added and are not sent.
   */
  private transient ArrayList mListeners;
  /** the impl the listeners were last added to */
  private transient RowSetIterator mListenersOn;

  WSRowSetIteratorBase(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }

  /**
   * The impl iterator the row calls go to; null while this object is not bound.
   */
  public abstract RowSetIterator getRowSetIterator();

  abstract int getNumChangeFlags();

  boolean getChangeFlag(int flag)
  {
    // Reads false when no flag was ever set or after clearChangeFlags has dropped the array.
    return mChangeFlags != null && mChangeFlags[flag];
  }

  /**
   * A change made on the client waits for the next sync.
   */
  void setChangeFlag(int flag, boolean value)
  {
    if (mChangeFlags == null)
      mChangeFlags = new boolean[getNumChangeFlags()];

    mChangeFlags[flag] = value;
    // Only setting a flag raises the module's sync-needed flag; clearing one flag leaves it as it
    // is.
    if (value)
      getWSApplicationModule().setIsSyncNeeded(true);
  }

  void clearChangeFlags()
  {
    mChangeFlags = null;
  }

  /**
   * Takes the variable operations kept by the client impl, to be sent with this object.
   */
  ArrayList getVariableOpers()
  {
    Object impl = getImplObject();
    if (impl instanceof WSVariableValueManagerMarshaller)
    {
      ArrayList opers = ((WSVariableValueManagerMarshaller)impl).getVariableOpers();
      // A copy is taken so resetVariableOpers can clear the impl's list after sending without
      // emptying what was captured. When the impl is not a marshaller, as on the module's side,
      // the list already held (the one deserialized) is returned unchanged.
      mVariableOpers = (opers != null) ? new ArrayList(opers) : null;
    }
    return mVariableOpers;
  }

  /**
   * Runs the variable operations sent from the client on the impl's variables. Returns true if
   * there were any.
   */
  boolean applyVariableOpers()
  {
    if (mVariableOpers == null || mVariableOpers.isEmpty())
      return false;

    VariableValueManager vvm = ensureVariableManager();
    for (int i = 0; i < mVariableOpers.size(); i++)
    {
      SvcMsgVariable oper = (SvcMsgVariable)mVariableOpers.get(i);
      // Operations are replayed in the order sent. For example, ADD "x" then SET_VALUE "x"=5 first
      // creates x and then sets it. A repeated ADD of an existing name is ignored, SET_VALUE and
      // UPDATE are handled alike, and unknown operations are skipped.
      switch (oper.getOperation())
      {
      case SvcMsgVariable.VARIABLE_ADD:
        if (vvm.lookupVariable(oper.getName()) == null)
          vvm.addVariable(oper.getName());
        break;
      case SvcMsgVariable.VARIABLE_REMOVE:
        vvm.removeVariable(oper.getName());
        break;
      case SvcMsgVariable.VARIABLE_SET_VALUE:
      case SvcMsgVariable.VARIABLE_UPDATE:
        vvm.setVariableValue(vvm.findVariable(oper.getName()), oper.getValue());
        break;
      default:
        break;
      }
    }
    return true;
  }

  void resetVariableOpers()
  {
    mVariableOpers = null;
    // Clears both the sent copy and the client impl's own list, so the same operations are not
    // sent twice.
    Object impl = getImplObject();
    if (impl instanceof WSVariableValueManagerMarshaller)
      ((WSVariableValueManagerMarshaller)impl).resetVariableOpers();
  }

  /**
   * The impl's variables once bound; before that, variables of this object that chain to its
   * parent's.
   */
  public VariableValueManager ensureVariableManager()
  {
    Object impl = getImplObject();
    if (impl != null)
      return ((VariableManagerOwner)impl).ensureVariableManager();

    if (mVariableManager == null)
    {
      WSObject parent = getParent();
      VariableValueManager[] parents = null;
      // Only a row set or iterator parent is chained to; under a module parent the local manager
      // is built with no parents.
      if (parent instanceof WSRowSetIteratorBase)
        parents = new VariableValueManager[] { ((WSRowSetIteratorBase)parent).ensureVariableManager() };

      mVariableManager = new VariableValueManagerImpl(this, parents);
    }
    return mVariableManager;
  }

  public VariableValueManager getVariableManager()
  {
    Object impl = getImplObject();
    if (impl != null)
      return ((VariableManagerOwner)impl).getVariableManager();

    // Before binding this stays null until ensureVariableManager has been called, so hasVariables
    // reports false.
    return mVariableManager;
  }

  public boolean hasVariables()
  {
    return getVariableManager() != null;
  }

  /**
   * Listeners are kept here and added to the impl once it is bound (once per impl, though the
   * impl is bound again with every sync).
   */
  public void addListener(Object listener)
  {
    if (mListeners == null)
      mListeners = new ArrayList(2);

    mListeners.add(listener);
    RowSetIterator rsi = getRowSetIterator();
    // If the listeners are already on this impl, only the new one is added. Otherwise
    // registerWSListeners adds the whole list, the new one included, to the newly bound impl, or
    // does nothing while unbound.
    if (rsi != null && rsi == mListenersOn)
      rsi.addListener(listener);
    else
      registerWSListeners();
  }

  public void removeListener(Object listener)
  {
    // Removed from the local list and, when bound, from the impl as well.
    if (mListeners != null)
      mListeners.remove(listener);

    RowSetIterator rsi = getRowSetIterator();
    if (rsi != null)
      rsi.removeListener(listener);
  }

  void registerWSListeners()
  {
    RowSetIterator rsi = getRowSetIterator();
    // Comparing with mListenersOn keeps the same listeners from being added twice when the object
    // is bound again to the same impl.
    if (rsi == null || mListeners == null || rsi == mListenersOn)
      return;

    for (int i = 0; i < mListeners.size(); i++)
      rsi.addListener(mListeners.get(i));
    mListenersOn = rsi;
  }

  public void addManagementListener(RowSetManagementListener listener)
  {
    // Management listeners are not kept locally: they go straight to the impl, and the call throws
    // while unbound.
    boundIterator("addManagementListener").addManagementListener(listener);
  }

  public void removeManagementListener(RowSetManagementListener listener)
  {
    boundIterator("removeManagementListener").removeManagementListener(listener);
  }

  private RowSetIterator boundIterator(String opName)
  {
    RowSetIterator rsi = getRowSetIterator();
    // invalidOperation always throws, so this method never returns null.
    if (rsi == null)
      invalidOperation(opName);

    return rsi;
  }

  /*
   * The rows are read and changed on the bound impl iterator.
   */

  public Row next()
  {
    // Row navigation and edits run at once on the impl iterator and set no change flag, so they
    // are not deferred to the next sync.
    return boundIterator("next").next();
  }

  public Row previous()
  {
    return boundIterator("previous").previous();
  }

  public Row first()
  {
    return boundIterator("first").first();
  }

  public Row last()
  {
    return boundIterator("last").last();
  }

  public void reset()
  {
    boundIterator("reset").reset();
  }

  public boolean hasNext()
  {
    return boundIterator("hasNext").hasNext();
  }

  public boolean hasPrevious()
  {
    return boundIterator("hasPrevious").hasPrevious();
  }

  public int getRowCount()
  {
    return boundIterator("getRowCount").getRowCount();
  }

  public int getFetchedRowCount()
  {
    return boundIterator("getFetchedRowCount").getFetchedRowCount();
  }

  public int getRowCountInRange()
  {
    return boundIterator("getRowCountInRange").getRowCountInRange();
  }

  public int getEstimatedRangePageCount()
  {
    // The batch-mode bit is tested before binding. For example, with BATCH_ALLOW_RANGE clear a
    // bound object still throws, with the batch-mode message.
    if ((getBatchCommMode() & WSApplicationModuleImpl.BATCH_ALLOW_RANGE) == 0)
      invalidOperation("getEstimatedRangePageCount");

    return boundIterator("getEstimatedRangePageCount").getEstimatedRangePageCount();
  }

  public int scrollToRangePage(int pageIndex)
  {
    // Moving the range page needs the separate BATCH_ALLOW_RANGE_SET bit, not just
    // BATCH_ALLOW_RANGE.
    if ((getBatchCommMode() & WSApplicationModuleImpl.BATCH_ALLOW_RANGE_SET) == 0)
      invalidOperation("scrollToRangePage");

    return boundIterator("scrollToRangePage").scrollToRangePage(pageIndex);
  }

  public boolean isRangeAtBottom()
  {
    return boundIterator("isRangeAtBottom").isRangeAtBottom();
  }

  public boolean isRangeAtTop()
  {
    return boundIterator("isRangeAtTop").isRangeAtTop();
  }

  public Row getRowAtRangeIndex(int index)
  {
    return boundIterator("getRowAtRangeIndex").getRowAtRangeIndex(index);
  }

  public int getRangeIndexOf(Row row)
  {
    return boundIterator("getRangeIndexOf").getRangeIndexOf(row);
  }

  public Row[] getAllRowsInRange()
  {
    return boundIterator("getAllRowsInRange").getAllRowsInRange();
  }

  public Row[] getNextRangeSet()
  {
    return boundIterator("getNextRangeSet").getNextRangeSet();
  }

  public Row[] getPreviousRangeSet()
  {
    return boundIterator("getPreviousRangeSet").getPreviousRangeSet();
  }

  public Enumeration enumerateRowsInRange()
  {
    return boundIterator("enumerateRowsInRange").enumerateRowsInRange();
  }

  public Row getCurrentRow()
  {
    return boundIterator("getCurrentRow").getCurrentRow();
  }

  public int getCurrentRowIndex()
  {
    return boundIterator("getCurrentRowIndex").getCurrentRowIndex();
  }

  public int getCurrentRowSlot()
  {
    return boundIterator("getCurrentRowSlot").getCurrentRowSlot();
  }

  public boolean setCurrentRow(Row row)
  {
    return boundIterator("setCurrentRow").setCurrentRow(row);
  }

  public boolean setCurrentRowAtRangeIndex(int index)
  {
    return boundIterator("setCurrentRowAtRangeIndex").setCurrentRowAtRangeIndex(index);
  }

  public Row getRow(Key key)
  {
    return boundIterator("getRow").getRow(key);
  }

  public Row createRow()
  {
    // The row comes from the impl iterator as is and is not wrapped in a working set object.
    return boundIterator("createRow").createRow();
  }

  public Row createAndInitRow(AttributeList initValues)
  {
    return boundIterator("createAndInitRow").createAndInitRow(initValues);
  }

  public void insertRow(Row row)
  {
    boundIterator("insertRow").insertRow(row);
  }

  public void insertRowAtRangeIndex(int index, Row row)
  {
    boundIterator("insertRowAtRangeIndex").insertRowAtRangeIndex(index, row);
  }

  public void removeCurrentRow()
  {
    boundIterator("removeCurrentRow").removeCurrentRow();
  }

  public void removeCurrentRowFromCollection()
  {
    boundIterator("removeCurrentRowFromCollection").removeCurrentRowFromCollection();
  }

  public Row removeCurrentRowAndRetain()
  {
    return boundIterator("removeCurrentRowAndRetain").removeCurrentRowAndRetain();
  }

  public Key createKey(AttributeList keyValues)
  {
    return boundIterator("createKey").createKey(keyValues);
  }

  public Row[] findByKey(Key key, int maxRows)
  {
    return boundIterator("findByKey").findByKey(key, maxRows);
  }

  public RowIterator findByViewCriteria(ViewCriteria criteria, int maxRows, int findFlags)
  {
    // The iterator returned is the impl's result, not a working set object.
    return boundIterator("findByViewCriteria").findByViewCriteria(criteria, maxRows, findFlags);
  }

  public Row[] findByEntity(int entityIndex, int maxRows)
  {
    return boundIterator("findByEntity").findByEntity(entityIndex, maxRows);
  }

  public void findAndSetCurrentRowByKey(Key key, int rangeIndex)
  {
    boundIterator("findAndSetCurrentRowByKey").findAndSetCurrentRowByKey(key, rangeIndex);
  }

  public Row[] getFilteredRows(String attrName, Object value)
  {
    return boundIterator("getFilteredRows").getFilteredRows(attrName, value);
  }

  public Row[] getFilteredRowsInRange(String attrName, Object value)
  {
    // Unlike getFilteredRows, this looks only at rows in the current range, as the impl applies
    // it.
    return boundIterator("getFilteredRowsInRange").getFilteredRowsInRange(attrName, value);
  }
}
