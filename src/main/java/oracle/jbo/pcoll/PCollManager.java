/*
 * Keeps a name, an open flag and an id counter for one transaction's collections. Each collection
 * it creates keeps a reference back to it and reads its name when printing. close and reopen only
 * flip the open flag, and reopen may also rename the manager. The id counter is never reset by
 * close or reopen, so ids stay unique for as long as the manager lives.
 */
package oracle.jbo.pcoll;

import java.sql.Connection;

/**
 * Creates the row collections of one transaction and hands out the ids of their elements.
 * The collections keep all their elements in memory: whatever persist manager class is named,
 * nothing is written to the database, so this manager never holds a connection.
 */
public class PCollManager
{
  private String mName;
  private boolean mIsOpen;
  private long mNextObjId;

  /**
   * @param helper the owner of this manager
   * @param name the name of the application module the collections belong to
   * @param pmClassName the persist manager class named for this database, or "None"
   */
  public PCollManager(PCollManagerHelper helper, String name, String pmClassName)
  {
    mName = name;
    mIsOpen = true;
    // Ids start at 1, so an element that was never given one (0) matches no id.
    mNextObjId = 1;
  }

  public PCollection createCollection(String name, int maxRowsPerNode, int maxActiveNodes)
  {
    return new PCollection(this, name, maxRowsPerNode, maxActiveNodes);
  }

  /**
   * Returns a new id, unique among the elements of all collections of this manager.
   */
  public synchronized long getNextObjId()
  {
    // The post-increment returns the current value and then advances it: the first call gives 1
    // and the next gives 2. synchronized keeps two threads from getting the same id.
    return mNextObjId++;
  }

  public boolean isOpen()
  {
    return mIsOpen;
  }

  /**
   * @param closeMode 1 when the transaction disconnects keeping its state, 0 otherwise; the
   *        in-memory store has no persisted data to keep or drop, so both close the same way
   */
  public void close(int closeMode)
  {
    mIsOpen = false;
  }

  public void reopen(String name)
  {
    mName = name;
    mIsOpen = true;
  }

  public void setName(String name)
  {
    mName = name;
  }

  /**
   * Returns the connection the persistent store uses; null, as the in-memory store uses none.
   */
  public Connection getConnection()
  {
    return null;
  }

  String getName()
  {
    return mName;
  }
}
