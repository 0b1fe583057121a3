/*
 * Indexes the rows of one query collection by each entity they reference, so rows affected by an
 * entity change can be found. A row that references no entity is filed under its key instead. A
 * row appears once in the list of every entity it uses, and lists that become empty are dropped
 * from the map. Entity replacement, removal, passivation and activation keep the index in step.
 * Readers get copies or index arrays, never the live lists.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;

import java.io.IOException;
import java.io.Writer;

import oracle.jbo.JboException;
import oracle.jbo.Key;

/**
 * Finds the rows of a query collection by entity: each entity maps to the view rows that
 * reference it. A row without entities is found under its key.
 */
class ViewRowCache
{
  private QueryCollection mQC;
  // EntityImpl or Key -> ArrayList of ViewRowImpl
  private HashMap mRows = new HashMap();

  ViewRowCache(QueryCollection qc)
  {
    mQC = qc;
  }

  private static boolean hasEntities(ViewRowImpl vr)
  {
    EntityImpl[] ents = vr.getEntities();
    // A null array and an array of only null slots both count as no entities.
    for (int i = 0; ents != null && i < ents.length; i++)
    {
      if (ents[i] != null)
        return true;
    }
    return false;
  }

  private void addRow(Object source, ViewRowImpl vr)
  {
    ArrayList al = (ArrayList)mRows.get(source);
    if (al == null)
    {
      al = new ArrayList(2);
      mRows.put(source, al);
    }
    // The same row is never listed twice under one source.
    if (!al.contains(vr))
      al.add(vr);
  }

  private void removeRow(Object source, ViewRowImpl vr)
  {
    ArrayList al = (ArrayList)mRows.get(source);
    if (al != null)
    {
      al.remove(vr);
      // Empty lists are dropped, so a later lookup finds null rather than an empty list.
      if (al.size() == 0)
        mRows.remove(source);
    }
  }

  void add(ViewRowImpl vr)
  {
    if (!hasEntities(vr))
    {
      Key key = vr.getKey();
      // A row with neither entities nor a key is not indexed at all.
      if (key != null)
        addRow(key, vr);
      return;
    }
    EntityImpl[] ents = vr.getEntities();
    for (int i = 0; i < ents.length; i++)
    {
      if (ents[i] != null)
        addRow(ents[i], vr);
    }
  }

  /**
   * Adds the row of an activated storage, unless it is already filed.
   */
  void addWithCheck(ViewRowStorage vrs, boolean passivateMode)
  {
    ViewRowImpl vr = vrs.getRowImpl();
    EntityImpl[] ents = vr.getEntities();
    // The check looks only under the first entity, or under the key when that slot is empty; add
    // then files the row under all its entities.
    Object source = (ents != null && ents.length > 0 && ents[0] != null) ? (Object)ents[0] : vr.getKey();
    ArrayList al = (ArrayList)mRows.get(source);
    if (al == null || !al.contains(vr))
      add(vr);
  }

  /**
   * Takes the row out of the cache under every entity (or key) it is filed under.
   */
  void removeReference(ViewRowImpl vr)
  {
    // Keys are copied first because removeRow may delete map entries while the loop runs.
    Iterator it = new ArrayList(mRows.keySet()).iterator();
    while (it.hasNext())
      removeRow(it.next(), vr);
  }

  void removeReference(ViewRowImpl vr, EntityImpl entity)
  {
    removeRow(entity, vr);
  }

  /**
   * Takes the row out from under the removed entity. Returns true when the entity was the row's
   * primary (first) entity, so the row itself leaves the collection.
   */
  boolean remove(ViewRowImpl vr, EntityImpl entity)
  {
    removeRow(entity, vr);
    // Compared by identity with slot 0, so removing a joined second entity only unlinks it and
    // returns false.
    boolean primary = vr.getEntity(0) == entity;
    if (primary)
      removeReference(vr);
    return primary;
  }

  void updateReference(ViewRowImpl vr, EntityImpl newEntity, EntityImpl oldEntity)
  {
    // Either side may be null, giving only a removal or only an addition.
    if (oldEntity != null)
      removeRow(oldEntity, vr);
    if (newEntity != null)
      addRow(newEntity, vr);
  }

  /**
   * The rows filed under the entity or key, or null.
   */
  ArrayList getRows(Object source)
  {
    ArrayList al = (ArrayList)mRows.get(source);
    // A clone is returned, so callers may change it without touching the index; an empty list also
    // gives null.
    return (al != null && al.size() > 0) ? (ArrayList)al.clone() : null;
  }

  /**
   * The indexes in the collection of the rows that reference the entity.
   */
  int[] getViewRowIndexes(EntityImpl entity)
  {
    ArrayList al = (ArrayList)mRows.get(entity);
    if (al == null)
      return new int[0];
    int[] indexes = new int[al.size()];
    for (int i = 0; i < indexes.length; i++)
      indexes[i] = mQC.indexOf(al.get(i));
    return indexes;
  }

  void putRowsIntoRowCache(Object source, ArrayList al)
  {
    // Replaces any list already stored under the source; the given list itself is stored, not
    // copied.
    mRows.put(source, al);
  }

  /**
   * Adds the row whose storage has the given id to the list of rows filed under one source.
   */
  void addToRowIds(ArrayList al, long rowId, boolean passivateMode)
  {
    ViewRowStorage vrs = mQC.getRowStorageFromId(rowId);
    // An id with no storage is skipped, as is a row already in the list.
    if (vrs != null && !al.contains(vrs.getRowImpl()))
      al.add(vrs.getRowImpl());
  }

  /**
   * The row's storage left memory: it is no longer found under its entity.
   */
  void viewRowPassivated(ViewRowStorage vrs, EntityImpl eref, Key key)
  {
    // Only the entity entry is touched; a row filed under its key stays filed.
    if (eref != null)
      removeRow(eref, vrs.getRowImpl());
  }

  void viewRowActivated(ViewRowStorage vrs, EntityImpl eref, Key key)
  {
    if (eref != null)
      addRow(eref, vrs.getRowImpl());
  }

  void dump(Writer wr)
  {
    try
    {
      Iterator it = mRows.keySet().iterator();
      while (it.hasNext())
      {
        Object source = it.next();
        // Writes one line per source with the string form of its row list.
        wr.write(source + " -> " + mRows.get(source) + "\n");
      }
      wr.flush();
    }
    catch (IOException e)
    {
      throw new JboException(e);
    }
  }
}
