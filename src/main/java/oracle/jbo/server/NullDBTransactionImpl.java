/*
 * Collects four kinds of listener in separate lists until connect runs. The add methods skip
 * duplicates, except the NoCheck variants, and the remove methods drop one matching entry. connect
 * builds the real transaction under the module's lock, replays each list into it in registration
 * order, then empties the lists so nothing is handed over twice. All database work throws
 * NotConnectedException instead.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;

import java.sql.PreparedStatement;
import java.util.Properties;

import oracle.jbo.NotConnectedException;
import oracle.jbo.TransactionStateListener;

/**
 * The transaction of a root application module that has not connected yet. It keeps the
 * listeners (and the entities waiting for validation) registered meanwhile; connect creates the DBTransactionImpl, attaches it to the module
 * and hands the listeners over to it. Everything that needs the database throws
 * NotConnectedException.
 */
public class NullDBTransactionImpl implements DBTransaction
{
  private ApplicationModuleImpl mAppModule;
  private ArrayList mTxnListeners = new ArrayList();
  private ArrayList mPostListeners = new ArrayList();
  private ArrayList mStateListeners = new ArrayList();
  private ArrayList mValidationListeners = new ArrayList();

  NullDBTransactionImpl(ApplicationModuleImpl appModule)
  {
    mAppModule = appModule;
  }

  /**
   * The user and password travel in the JDBC properties ("user", "password").
   */
  public void connect(String url, Properties info)
  {
    // Holds the module's sync lock for the whole create, attach and replay sequence, so other work
    // synchronized on that lock sees either the unconnected state or the fully connected one.
    synchronized (mAppModule.getSyncLock())
    {
      // User and password are passed as null, so the factory receives them only through info.
      DBTransactionImpl txn = DatabaseTransactionFactory.getFactory().create(url, null, null, info);
      // The transaction is attached before the listeners are replayed, so they register on the
      // transaction the module now uses.
      DBTransactionImpl.initTxn(mAppModule, txn, null);
      // Replays in list order; a listener added twice through a NoCheck method is passed on twice.
      for (int i = 0; i < mTxnListeners.size(); i++)
        txn.addTransactionListener((TransactionListener)mTxnListeners.get(i));
      for (int i = 0; i < mPostListeners.size(); i++)
        txn.addTransactionPostListener((TransactionPostListener)mPostListeners.get(i));
      for (int i = 0; i < mStateListeners.size(); i++)
        txn.addTransactionStateListener((TransactionStateListener)mStateListeners.get(i));
      for (int i = 0; i < mValidationListeners.size(); i++)
        txn.addToValidationListeners((ValidationListener)mValidationListeners.get(i));
      // Cleared only after all four lists are replayed; if create or a replay throws, the lists
      // stay intact for another connect.
      mTxnListeners.clear();
      mPostListeners.clear();
      mStateListeners.clear();
      mValidationListeners.clear();
    }
  }

  public void addTransactionListener(TransactionListener listener)
  {
    if (!mTxnListeners.contains(listener))
      mTxnListeners.add(listener);
  }

  /**
   * Adds even when the listener is already present, so connect replays it once per add.
   */
  public void addTransactionListenerNoCheck(TransactionListener listener)
  {
    mTxnListeners.add(listener);
  }

  public void removeTransactionListener(TransactionListener listener)
  {
    // ArrayList.remove drops only the first equal entry, so a listener added twice through the
    // NoCheck method needs two calls.
    mTxnListeners.remove(listener);
  }

  public void addTransactionPostListener(TransactionPostListener listener)
  {
    if (!mPostListeners.contains(listener))
      mPostListeners.add(listener);
  }

  public void addTransactionPostListenerNoCheck(TransactionPostListener listener)
  {
    mPostListeners.add(listener);
  }

  public void removeTransactionPostListener(TransactionPostListener listener)
  {
    mPostListeners.remove(listener);
  }

  public void addTransactionStateListener(TransactionStateListener listener)
  {
    if (!mStateListeners.contains(listener))
      mStateListeners.add(listener);
  }

  public void removeTransactionStateListener(TransactionStateListener listener)
  {
    mStateListeners.remove(listener);
  }

  public void addToValidationListeners(ValidationListener listener)
  {
    if (!mValidationListeners.contains(listener))
      mValidationListeners.add(listener);
  }

  /**
   * This object never holds a connection, so these methods throw even after connect has run.
   */
  public void commit()
  {
    throw new NotConnectedException();
  }

  public void rollback()
  {
    throw new NotConnectedException();
  }

  public void postChanges()
  {
    throw new NotConnectedException();
  }

  public PreparedStatement createPreparedStatement(String str, int noRowsPrefetch)
  {
    throw new NotConnectedException();
  }

  public SQLBuilder getSQLBuilder()
  {
    throw new NotConnectedException();
  }

  public int getLockingMode()
  {
    throw new NotConnectedException();
  }

  public int getValidationThreshold()
  {
    throw new NotConnectedException();
  }

  public boolean isBundledExceptionMode()
  {
    throw new NotConnectedException();
  }

  public boolean isTrackNewAndModifiedRowsOnly()
  {
    throw new NotConnectedException();
  }
}
