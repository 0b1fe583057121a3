/*
 * Declares the operations a client uses on an application module. These cover naming and
 * properties, its session and transaction, and finding or creating view objects, view links,
 * component objects and nested modules. They also cover saving and restoring state. The sample
 * program shows the usual path: findViewObject by name, query the rows, then commit through
 * getTransaction. Find methods take a name. Create methods take a new name plus a definition name,
 * SQL text or query clauses. The name-listing methods take the same two boolean switches.
 */
package oracle.jbo;

import java.util.Hashtable;

import oracle.jbo.common.ClientDocument;

/**
 * A unit of work holding one database transaction: its view objects and nested application
 * modules, its session, and the passivation and activation of its state.
 */
public interface ApplicationModule
{
  String getName();

  String getFullName();

  String getDefName();

  String getDefFullName();

  Hashtable getProperties();

  Object getProperty(String name);

  Object refreshProperty(String name);

  Session getSession();

  /**
   * The sample commits through the returned Transaction after editing a row.
   */
  Transaction getTransaction();

  Object getSyncLock();

  boolean isRoot();

  void remove();

  void setSyncMode(int syncMode);

  int getReleaseLevel();

  void setReleaseLevel(int level);

  /**
   * The sample reaches Depts and Emps through this by their instance names, and printRows then
   * calls executeQuery on the result.
   */
  ViewObject findViewObject(String name);

  ViewLink findViewLink(String name);

  ViewObject findViewObjectWithParameters(String name, VariableManager varMgr,
                                          boolean clearOldParams);

  ViewObject findViewObjectUsingEntity(ViewObject[] viewObjects, String entityName,
                                       String attrName);

  RowSetIterator findRSIForEntity(RowSetIterator[] iterators, int entityId);

  String[] getViewObjectNames(boolean fullNameFirst, boolean includeFactoryMaps);

  String[] getViewLinkNames(boolean fullNameFirst, boolean includeFactoryMaps);

  ViewObject createViewObject(String name, String defFullName);

  ViewObject createViewObjectFromQueryStmt(String name, String sqlStatement);

  ViewObject createViewObjectFromQueryClauses(String name, String eoName, String selectClause,
                                              String fromClause, String whereClause,
                                              String orderByClause);

  ViewLink createViewLink(String name, String viewLinkDefName, ViewObject master, ViewObject detail);

  ViewLink createViewLinkFromEntityAssocName(String name, String entityAssocName,
                                             ViewObject master, ViewObject detail);

  ViewLink createViewLinkBetweenViewObjects(String name, String accessorName, ViewObject master,
                                            AttributeDef[] masterAttrs, ViewObject detail,
                                            AttributeDef[] detailAttrs, String assocClause);

  ComponentObject createComponentObject(String name, String defFullName);

  ComponentObject findComponentObject(String name);

  ApplicationModule createApplicationModule(String name, String defFullName);

  ApplicationModule findApplicationModule(String name);

  String[] getApplicationModuleNames(boolean fullNameFirst, boolean includeFactoryMaps);

  void clearVOCaches(String voName, boolean hasChanges);

  Object[] transformExceptionParams(ViewObject[] viewObjects, String entityName,
                                    String attrName, Object[] params);

  JboExceptionHandler getExceptionHandler();

  void setExceptionHandler(JboExceptionHandler handler);

  void addWarning(JboWarning warning);

  ClientDocument getStyles(String flag);

  void setStyles(String flag, ClientDocument styles);

  int reserveSnapshotId(int userKey);

  int getMostRecentStackId();

  int reservePassivationId();

  /**
   * The four overloads differ only in whether a passivation id and flags are passed. All take the
   * snapshot as bytes and return an int, and activateState takes an int passivation id and returns
   * bytes.
   */
  int passivateState(byte[] snapshot);

  int passivateState(byte[] snapshot, int flags);

  int passivateState(int passivationId, byte[] snapshot);

  int passivateState(int passivationId, byte[] snapshot, int flags);

  /**
   * The undo variants key snapshots by a String id and an int level, and isValidIdForUndo checks
   * such an id, instead of the int ids used by the passivation methods.
   */
  String passivateStateForUndo(String undoId, byte[] snapshot, int level);

  byte[] activateState(int passivationId, boolean remove, SessionData sessionData);

  byte[] activateStateForUndo(String undoId, int level);

  boolean isValidIdForUndo(String undoId);

  void resetState(int level);

  void setStoreForPassiveState(byte store);
}
