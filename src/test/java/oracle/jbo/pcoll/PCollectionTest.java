/*
 * Exercises a PCollection made by a PCollManager. The id index that elementWithId uses must follow
 * replacements, removals and insertions once it has been enabled. The count of active leaf nodes
 * must follow the number of elements. Elem is the smallest PCollPersistable, taking its id from
 * the manager.
 */
package oracle.jbo.pcoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PCollectionTest
{
  /**
   * Each Elem takes the next id from the manager in its constructor, so the ids in one test all
   * come from the same counter.
   */
  static class Elem implements PCollPersistable
  {
    final long mId;

    Elem(PCollManager mgr)
    {
      mId = mgr.getNextObjId();
    }

    public long getObjId()
    {
      return mId;
    }
  }

  @Test
  public void idIndexFollowsReplaceRemoveAndInsert()
  {
    PCollManager mgr = new PCollManager(null, "AM", "None");
    PCollection coll = mgr.createCollection("QC", 5, 2);
    Elem a = new Elem(mgr), b = new Elem(mgr), c = new Elem(mgr), d = new Elem(mgr);
    coll.addElement(a);
    coll.addElement(b);
    // the index is built from the elements already there
    coll.enableIdAccess();

    // Replacing index 0 must drop a's id from the index and add c's.
    coll.setElementAt(c, 0);
    assertNull(coll.elementWithId(a.getObjId()));
    assertSame(c, coll.elementWithId(c.getObjId()));

    coll.removeElementAt(1);
    assertNull(coll.elementWithId(b.getObjId()));

    // After b was removed, inserting d at the front shifts c from index 0 to 1.
    coll.insertElementAt(d, 0);
    assertEquals(1, coll.indexOf(c));
    assertSame(d, coll.elementAt(0));
    assertEquals(2, coll.size());
  }

  @Test
  public void leafNodesHoldMaxRowsPerNode()
  {
    PCollManager mgr = new PCollManager(null, "AM", "None");
    PCollection coll = mgr.createCollection("QC", 5, 2);
    for (int i = 0; i < 11; i++)
      coll.addElement(new Elem(mgr));
    // With the 5 passed to createCollection as the rows per leaf, 11 elements fill leaves of 5, 5
    // and 1; removing the last element empties the third leaf, leaving 2 active.
    assertEquals(3, coll.getNumActiveLeafNodes());
    coll.removeElementAt(10);
    assertEquals(2, coll.getNumActiveLeafNodes());
  }
}
