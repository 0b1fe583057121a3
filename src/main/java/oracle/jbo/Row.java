/*
 * Declares what callers can do with a single row: read its key and structure, check whether an
 * attribute can be updated, validate, lock, refresh, remove it in three ways, set its new-row
 * state, and write it to or read it from XML, optionally through a stylesheet.
 */
package oracle.jbo;

import com.sun.java.util.collections.HashMap;

import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A row of a row set: its attribute values, its key and its life cycle.
 */
public interface Row extends AttributeList
{
  /**
   * Row states, as the post state of an entity row and the state given to setNewRowState.
   */
  byte STATUS_INITIALIZED = -1;
  /**
   * STATUS_INITIALIZED is -1, so the states that follow count up from 0.
   */
  byte STATUS_NEW = 0;
  byte STATUS_UNMODIFIED = 1;
  byte STATUS_MODIFIED = 2;
  byte STATUS_DELETED = 3;
  byte STATUS_DEAD = 4;

  /**
   * Refresh modes: re-read the row from the database dropping its changes (0), re-read it only
   * when it is unchanged (1), undo the changes of the transaction (10). The flags below are OR-ed
   * into a mode.
   */
  int REFRESH_WITH_DB_FORGET_CHANGES = 0;
  int REFRESH_WITH_DB_ONLY_IF_UNCHANGED = 1;
  int REFRESH_UNDO_CHANGES = 10;
  /**
   * Each flag is its own bit above the base modes 0, 1 and 10, so flags combine with a mode; for
   * example REFRESH_UNDO_CHANGES | REFRESH_REMOVE_NEW_ROWS is 10 + 0x4000 = 16394.
   */
  int REFRESH_FORGET_NEW_ROWS = 0x2000;
  int REFRESH_REMOVE_NEW_ROWS = 0x4000;
  int REFRESH_CONTAINEES = 0x8000;

  Key getKey();

  StructureDef getStructureDef();

  boolean isAttributeUpdateable(int index);

  void validate();

  void lock();

  void refresh(int refreshMode);

  void remove();

  void removeFromCollection();

  void removeAndRetain();

  boolean isDead();

  void setNewRowState(byte state);

  Node writeXML(long options, HashMap attrMap);

  Node writeXML(long options, HashMap attrMap, XSLStylesheet stylesheet);

  Node writeXML(int depth, long options);

  Node writeXML(int depth, long options, XSLStylesheet stylesheet);

  void readXML(Element elem, int depth);

  void readXML(Element elem, int depth, XSLStylesheet stylesheet);
}
