/*
 * Keeps its elements in one list, in collection order. Leaf nodes exist only as arithmetic:
 * positions are divided by maxRowsPerNode. An optional id index, built by enableIdAccess, is kept
 * in step by every add, insert, set and remove. elementWithId uses that index when it exists and
 * scans the list otherwise. The persistence hooks (commit threshold, listener, key lookup) accept
 * their calls and do nothing. Positions are long in the API but are cast to int for the list.
 */
package oracle.jbo.pcoll;

import java.io.PrintWriter;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.jbo.Key;

/**
 * An ordered collection of elements, divided into leaf nodes of at most maxRowsPerNode elements.
 * This store keeps every node in memory: no element is ever passivated, so the listener is never
 * called and no element is looked up from a persisted key.
 */
public class PCollection
{
  private PCollManager mManager;
  private String mName;
  private int mMaxRowsPerNode;
  private int mMaxActiveNodes;
  private ArrayList mElements = new ArrayList();
  // id -> element, kept once enableIdAccess has been called
  private HashMap mIdIndex;

  PCollection(PCollManager manager, String name, int maxRowsPerNode, int maxActiveNodes)
  {
    mManager = manager;
    mName = name;
    mMaxRowsPerNode = maxRowsPerNode;
    mMaxActiveNodes = maxActiveNodes;
  }

  public PCollManager getManager()
  {
    return mManager;
  }

  /**
   * Sets how many changes are gathered before they are written to the persistent store; the
   * in-memory store writes nothing.
   */
  public void setCommitThreshhold(int threshhold)
  {
  }

  /**
   * Sets the listener told when elements are passivated or activated; elements of this store
   * stay in memory, so it is never told.
   */
  public void setListener(PCollListener listener)
  {
  }

  /**
   * Keeps an index by id, so elementWithId finds elements without a scan.
   */
  public void enableIdAccess()
  {
    if (mIdIndex == null)
    {
      // The index is built from the elements already present, so enabling it late still finds
      // them; a second call leaves the index as it is.
      mIdIndex = new HashMap();
      for (int i = 0; i < mElements.size(); i++)
        index((PCollPersistable)mElements.get(i));
    }
  }

  public long size()
  {
    return mElements.size();
  }

  public PCollPersistable elementAt(long index)
  {
    // The long is narrowed to int, and ArrayList throws IndexOutOfBoundsException outside
    // 0..size-1.
    return (PCollPersistable)mElements.get((int)index);
  }

  public long indexOf(PCollPersistable element)
  {
    // Returns -1 when the element is absent; elements are matched with equals.
    return mElements.indexOf(element);
  }

  /**
   * Returns the element with the given id, or null if none has it.
   */
  public PCollPersistable elementWithId(long id)
  {
    // With the index, the lookup is a hash get; without it, a linear scan returns the first
    // element whose id matches.
    if (mIdIndex != null)
      return (PCollPersistable)mIdIndex.get(Long.valueOf(id));

    for (int i = 0; i < mElements.size(); i++)
    {
      PCollPersistable element = (PCollPersistable)mElements.get(i);
      if (element.getObjId() == id)
        return element;
    }
    return null;
  }

  /**
   * Returns the ids of passivated elements that were stored with the given entity key. Only
   * passivated elements are indexed by key, and this store passivates none.
   */
  public long[] idsWithKey(int entityDefId, Key key)
  {
    // The result is an empty array, never null, so callers can loop over it directly.
    return new long[0];
  }

  public void addElement(PCollPersistable element)
  {
    mElements.add(element);
    index(element);
  }

  public void insertElementAt(PCollPersistable element, long index)
  {
    // Elements at and after index move up by one; an index equal to size appends.
    mElements.add((int)index, element);
    index(element);
  }

  public void setElementAt(PCollPersistable element, long index)
  {
    // set returns the replaced element, and its id is dropped from the index before the new
    // element is added. If both elements share an id, the new entry is kept because the put
    // follows the remove.
    unindex((PCollPersistable)mElements.set((int)index, element));
    index(element);
  }

  public void removeElementAt(long index)
  {
    // remove returns the element it took out, so that element's id can be dropped from the index.
    unindex((PCollPersistable)mElements.remove((int)index));
  }

  public void removeAllElements()
  {
    mElements.clear();
    if (mIdIndex != null)
      mIdIndex.clear();
  }

  /**
   * Releases the elements; the collection is not used after this.
   */
  public void close()
  {
    removeAllElements();
  }

  /**
   * Returns the number of leaf nodes in memory, which is every node of this store.
   */
  public int getNumActiveLeafNodes()
  {
    // This is ceiling division: 25 elements at 10 per node give (25 + 9) / 10 = 3 nodes, and an
    // empty collection gives 0.
    return (mElements.size() + mMaxRowsPerNode - 1) / mMaxRowsPerNode;
  }

  /**
   * Returns the configured most leaf nodes in memory (-1: no limit).
   */
  public int getMaxActiveLeafNodes()
  {
    return mMaxActiveNodes;
  }

  /**
   * Prints a table of the elements in memory: position, id and element.
   */
  public void printActiveObjsTab(PrintWriter pw)
  {
    pw.println("Index\tId\tElement");
    for (int i = 0; i < mElements.size(); i++)
    {
      PCollPersistable element = (PCollPersistable)mElements.get(i);
      pw.println(i + "\t" + element.getObjId() + "\t" + element);
    }
    pw.flush();
  }

  /**
   * Prints the chain of leaf nodes in memory, in use order; all nodes stay in memory, in
   * collection order.
   */
  public void printRUChain(PrintWriter pw)
  {
    int nodes = getNumActiveLeafNodes();
    for (int n = 0; n < nodes; n++)
    {
      int first = n * mMaxRowsPerNode;
      // The last node may be short: with 25 elements at 10 per node, node 2 covers elements
      // 20..24.
      int last = Math.min(first + mMaxRowsPerNode, mElements.size()) - 1;
      pw.println("Node " + n + ": elements " + first + ".." + last);
    }
    pw.flush();
  }

  /**
   * Prints the collection's sizes and, for numDeepToList greater than 0, the ids held in each
   * leaf node.
   */
  public void printColl(PrintWriter pw, int numDeepToList)
  {
    pw.println("PCollection " + mName + " of " + mManager.getName() + ": " + mElements.size() +
               " elements in " + getNumActiveLeafNodes() + " nodes of " + mMaxRowsPerNode);
    if (numDeepToList > 0)
    {
      for (int i = 0; i < mElements.size(); i++)
      {
        // A node label starts each group of mMaxRowsPerNode ids, on a new line after the first
        // group.
        if (i % mMaxRowsPerNode == 0)
          pw.print((i == 0 ? "" : "\n") + "  Node " + (i / mMaxRowsPerNode) + ":");
        pw.print(" " + ((PCollPersistable)mElements.get(i)).getObjId());
      }
      pw.println();
    }
    pw.flush();
  }

  private void index(PCollPersistable element)
  {
    // Nothing is done for a null element or while the index is off. Of two elements with the same
    // id, only the later one stays in the index.
    if (mIdIndex != null && element != null)
      mIdIndex.put(Long.valueOf(element.getObjId()), element);
  }

  private void unindex(PCollPersistable element)
  {
    if (mIdIndex != null && element != null)
      mIdIndex.remove(Long.valueOf(element.getObjId()));
  }
}
