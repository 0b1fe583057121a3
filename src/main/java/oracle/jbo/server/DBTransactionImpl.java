/*
 * Binds one unit of business-object work to a JDBC connection. Credentials come from the
 * constructors, and the connection is opened directly through DriverManager, through a DataSource
 * or through the pool manager. Validation, posting, commit and rollback then run by calling
 * registered validation, post and transaction listeners in fixed phases. Entity caches keyed by
 * entity full name, the open-statement lists and the listener lists are shared state that these
 * phases read and change. A transaction is either private to one application module or shared, in
 * which case per-session data lives in a map keyed by the current session context and events meant
 * for other sessions are queued. Methods that change listeners or run validation, commit or
 * rollback take the module's sync lock first and this object's monitor second, and posting relies
 * on one temporary savepoint owned by whichever caller set it first.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.Collections;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;
import com.sun.java.util.collections.List;

import java.io.PrintWriter;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jbo.AfterCommitException;
import oracle.jbo.AfterPostException;
import oracle.jbo.AfterRollbackException;
import oracle.jbo.AlreadyConnectedException;
import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.BatchDMLException;
import oracle.jbo.ConnectionMetadata;
import oracle.jbo.DMLException;
import oracle.jbo.InvalidObjAccessException;
import oracle.jbo.InvalidObjNameException;
import oracle.jbo.InvalidOperException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.JboException;
import oracle.jbo.JboWarning;
import oracle.jbo.Key;
import oracle.jbo.NotConnectedException;
import oracle.jbo.Row;
import oracle.jbo.SQLStmtException;
import oracle.jbo.Session;
import oracle.jbo.TransactionStateEvent;
import oracle.jbo.TransactionStateListener;
import oracle.jbo.TxnValException;
import oracle.jbo.ValidationException;
import oracle.jbo.ViewClearCacheEvent;
import oracle.jbo.ViewClearCacheListener;
import oracle.jbo.ViewLink;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.EventGroup;
import oracle.jbo.common.InstrumentedEvent;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.MOMProperties;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.common.StringManager;
import oracle.jbo.domain.DataCreationException;
import oracle.jbo.mom.LongRunningStatementHandle;
import oracle.jbo.pcoll.PCollManager;
import oracle.jbo.pcoll.PCollManagerHelper;
import oracle.sql.REF;
import oracle.sql.StructDescriptor;
import oracle.xml.parser.v2.XMLDocument;

public class DBTransactionImpl implements PCollManagerHelper, DBTransaction {
   /**
    * Shared by every instance in the JVM. It stays -1 until the first processProperties call reads
    * jbo.max.cursors, after which each transaction copies it into mMaxCursors.
    */
   private static int mDefaultMaxCursors = -1;

   public static final int MAX_CURSORS_UNINITIALIZED = -1;
   static final String MTH_executeCommand = "DBTransactionImpl.executeCommand";
   static final String MTH_dumpQueryResult = "DBTransactionImpl.dumpQueryResult";

   private static final String JDBC_URL_PREFIX = "jdbc:";

   /**
    * closeStatement swallows statement-close failures that carry this SQL state or the vendor
    * error code below, instead of turning them into a DMLException.
    */
   static final String SQLSTATE_72000 = "72000";
   static final int ERRORCODE_17002 = 17002;


   /**
    * Credentials for the separate internal connection. They stay null until getInternalConnection
    * first needs them and are then reused for every later internal connection.
    */
   protected ConnectionCredentials mInternalCredentials;
   /**
    * Full names of the entity definitions put in batch mode. It stays null until
    * setBatchModeForEntity first enables one, and postChanges reads it in list order to pick the
    * caches whose batched statements run.
    */
   private ArrayList mBatchStmtOwners;
   boolean mUseCallableStmt;
   protected ConnectionCredentials mConnectionCredentials;
   protected SQLBuilder mSQLBuilder;

   /**
    * Handles of long-running DML statements, kept in a synchronized list. The remove and cancel
    * methods also hold the list's own lock while iterating over it.
    */
   protected List mLongRunningDMLOperationHandles;
   /**
    * -1 unless setDMLOperationTimeOut stores another value.
    */
   protected int mDMLOperationTimeOut;

   // Transaction post listener list
   ArrayList mTransPostListeners;
   protected ArrayList mTxnListeners;

   /**
    * Maps an entity definition's full name to its EntityCache. findEntityCache creates entries
    * lazily, and commit, rollback and every statement-closing pass walk its values.
    */
   private HashMap mRowCache;
   /**
    * Maps an Integer post handle to the transient post listener that owns it.
    * setNextTransactionPostHandle fills it and getTransPostListener reads it.
    */
   private HashMap mTransPostListenerHash;
   /**
    * Each pending validation listener is stored as both key and value, so the map works as a set.
    * validate removes a listener once it reports valid, and rollback replaces the whole map.
    */
   HashMap mValidationListeners;
   /**
    * DOM passivation of the root application module taken by saveTmpPostState. restoreTmpPostState
    * reactivates from it when posting fails.
    */
   private XMLDocument mTmpTxnSnapshot;
   ArrayList mTransListeners;
   private ArrayList mTmpTxnPostListeners;
   /**
    * createReUsePreparedStatement files each prepared statement in this list or the multi-use
    * list. The sum of the two sizes is the open-cursor count compared with mMaxCursors.
    */
   private ArrayList mSingleUseStmts;
   private ArrayList mMultiUseStmts;
   private Connection mjdbcConnection;
   private PCollManager mPCollMgr;
   private ConnectionMetadata mjdbcConnectionMetadata;
   private TransactionHandler mTxnHandler;
   // The ApplicationModuleImpl, or for a shared transaction a map of session context to SessionTransInfo
   private Object mCallback;
   /**
    * Holds an ArrayList of listeners when the transaction is not shared, or a HashMap from session
    * context to ArrayList when it is. Null means no listeners, as produced by addListenerInternal
    * and removeListenerInternal.
    */
   private Object mTxnStateListeners;
   private Object mViewClearCacheListeners;
   /**
    * Pool key of the main connection as written by establishNewConnection. closeConnectionInternal
    * uses it to return the connection to the pool or remove it.
    */
   private String mConnectionPoolKey;
   private String mInternalConnectionPoolKey;
   /**
    * True while the temporary savepoint exists on the connection. The savepoint helpers test it,
    * so the savepoint is set, rolled back to or released at most once.
    */
   private boolean mTmpSavepointExists;
   private boolean mTmpPostStateSaved;
   /**
    * Set by the first getCurrentDbTime call, so the database clock is queried only once per
    * transaction object.
    */
   private boolean mInitDbTime;
   /**
    * Re-entry guard for processPendingEvents.
    */
   private boolean mIsProcPendingEvents;
   private boolean mIsShared;
   /**
    * When true, validate collects the exceptions of every listener into one TxnValException
    * instead of stopping at the first.
    */
   boolean mDeferValidation;
   private boolean mPCollUsePMgr;
   private boolean mApplyValidationThreshold;
   private boolean mIsConnected;
   private boolean mIsDirty; // dirty while transient transaction listeners are registered
   private boolean mTrackNewAndModified;

   /**
    * Count of transient listeners in mTransListeners. mIsDirty goes false when this count falls to
    * 0.
    */
   private int mNumTransientTransListeners;
   /**
    * Holds one of the STATE_ constants; the starting value is STATE_CLOSED.
    */
   private int mTransactionState;
   /**
    * Next post handle to hand out. It grows by one per transient post listener and is never reset
    * after construction.
    */
   private int mTransPostHdl;
   /**
    * Upper bound on post rounds in commitInternal; setPostThreshold forces it to be at least 1.
    */
   private int mPostThreshold;
   /**
    * Number of collected post exceptions at which a post pass stops early; 0 means no early stop.
    */
   private int mBatchPostThreshold;


   /**
    * Holds one of the POST_ constants, set through setPostChangesFlag. It decides whether posting
    * stops at the first exception and whether a savepoint is used.
    */
   private int mPostAll;
   /**
    * Maximum number of validate rounds per post round in commitInternal.
    */
   private int mValidationThreshold;
   /**
    * Locking mode from 0 to 3; setLockingMode rejects any other value.
    */
   private int mLockingMode;
   /**
    * Tri-state for this field and the next one: -1 defers to the application module definition,
    * while 1 and 0 are explicit settings written by the setters.
    */
   private int mClearCacheOnCommit;
   private int mClearCacheOnRollback;
   /**
    * Per-transaction copy of mDefaultMaxCursors. createReUsePreparedStatement keeps 10 cursors in
    * reserve below this limit.
    */
   private int mMaxCursors;

   /**
    * Milliseconds by which the database clock is ahead of the JVM clock, negative when it is
    * behind. getCurrentDbTime adds it to the JVM time.
    */
   private long mDbTimeDelta;
   // Count unique bind variables
   int mBindVarNum;

 
   /**
    * Returns an unique identifier for binding against a statement
    *
    */
   int getNextBindVarNum() {
       // Uses post-increment. initialize sets the counter to 1, so the first call returns 1 and
       // the second returns 2, and a number is never handed out twice for the life of the object.
       return mBindVarNum++;
   }
   
   
   
    /**
     * Closes the prepared statements held by every entity cache, then those of every non-transient
     * ViewObjectImpl listener. closeTransaction calls it before the connection is released.
     */
    private void closeStatements() {
        synchronized (this) {
            // Remove all entities prepared statements
            Iterator iterList = mRowCache.values().iterator();
            while (iterList.hasNext()) {
                EntityCache cache = (EntityCache) iterList.next();
                cache.closeStatements();
            }
            // Then all view objects ...
            TransactionListener listeners[] = (TransactionListener[]) mTransListeners.toArray( new TransactionListener[ mTransListeners.size() ] );
            for (int i = 0; i < listeners.length; i++) {
                // All ViewObjectImpl, no transient
                if ( !listeners[i].isTransientTransactionListener() && listeners[i] instanceof ViewObjectImpl ) {
                    ((ViewObjectImpl) listeners[i]).closeStatements();
                }
            }

        } // synchronized
    }

        
           
            
    /**
     * Looks the key up first in the credentials' jdbcInfo, then in the session environment, then
     * in the metadata default. A value found in jdbcInfo is removed from that Properties object,
     * so a second call for the same key, or anything later reading those Properties, no longer
     * finds it there. The environment lookup goes through getSession, so an application module
     * must be attached.
     */
    String getConnProperty( String pKey, PropertyMetadata pMetaData ) {
        Properties props = null;
        String propVal = null;

        props = mConnectionCredentials.mjdbcInfo;

        if ( props != null ) {
            propVal = props.getProperty( pKey );
            if ( propVal != null )   { props.remove( pKey ); }
        } // props != null

        if ( propVal == null )   { propVal = (String)getSession().getEnvironment().get( pKey ); }
        if ( propVal == null )   { propVal = pMetaData.getProperty(); }

        return propVal;
    }


    /**
     * Runs on every processProperties call. The two node limits are written into static
     * ViewObjectImpl fields, so they apply to every view object in the JVM, not only to this
     * transaction.
     */
    private void processConnProperties() {

        // user wants to manage persistent data himself?
        String propVal = getConnProperty( "jbo.use.pers.coll", PropertyMetadata.ENV_USE_PERS_COLL);
        // Only the exact lowercase text false turns the manager off; any other value leaves
        // mPCollUsePMgr as it was.
        if ( (propVal != null) && propVal.equals( "false" ) )    { mPCollUsePMgr = false; }

        // jbo.pers.max.rows.per.node (env param)
        String envKey = "jbo.pers.max.rows.per.node";
        String maxRowsNodes = getConnProperty( envKey, PropertyMetadata.ENV_PERS_MAX_ROWS_PER_NODE);
        // An empty string counts as unset, and a non-numeric value makes new Integer throw
        // NumberFormatException. Example: a value of 3 is below the minimum of 5, so 5 is stored.
        if (maxRowsNodes != null && maxRowsNodes.length()>0) {
            int minVal = 5;
            int newVal = new Integer(maxRowsNodes).intValue();
            if (newVal < minVal) {
                if (Diagnostic.isOn())
                Diagnostic.println("Specified "+envKey+" "+newVal+" too small.  Defaulting to minimum of "+minVal);
                newVal = minVal;
            }
            ViewObjectImpl.mDefaultMaxRowsPerNode = newVal;
        }

        // jbo.pers.max.active.nodes (env param)
        envKey = "jbo.pers.max.active.nodes";
        String maxActiveNodes = getConnProperty( envKey, PropertyMetadata.ENV_PERS_MAX_ACTIVE_NODES);
        if (maxActiveNodes != null && maxActiveNodes.length()>0) {
            int minVal = 2;
            int newVal = new Integer(maxActiveNodes).intValue();
            // Example: 1 and 0 are both raised to 2, while -1 passes unchanged because the test
            // excludes it.
            if (newVal != -1 && newVal<minVal) {         // -1 is allowed
                if (Diagnostic.isOn())
                Diagnostic.println("Specified "+envKey+" "+newVal+" too small.  Defaulting to minimum of "+minVal);
                newVal = minVal;
            }
            ViewObjectImpl.mDefaultMaxActiveNodes = newVal;
        }

        if ( Diagnostic.isOn() ) {
            Diagnostic.println( "mPCollUsePMgr is "+mPCollUsePMgr );
            Diagnostic.println( "ViewObjectImpl.mDefaultMaxRowsPerNode is "+ViewObjectImpl.mDefaultMaxRowsPerNode );
            Diagnostic.println( "ViewObjectImpl.mDefaultMaxActiveNodes is "+ViewObjectImpl.mDefaultMaxActiveNodes );
        } // Diagnostic.isOn()

    } // processConnProperties()



    public static String diagCleanURL( String jdbcURL ) {
        String cleanURL = "null";

        if ( jdbcURL != null) {
            cleanURL    = jdbcURL;
            // search for '/'
            int firstSlash = jdbcURL.indexOf( '/' );
            int atSymbol = jdbcURL.indexOf( '@' );         

            if ( (firstSlash >= 0) && (atSymbol < 0) )   { cleanURL = jdbcURL.substring(0,firstSlash+1) + "*****"; }
            else if ( (firstSlash >= 0) && (atSymbol > firstSlash) ) { cleanURL = jdbcURL.substring(0,firstSlash+1) + "*****" + jdbcURL.substring(atSymbol); }
        }

        return cleanURL;
    } // diagCleanURL()



    /**
     * @param1: in, credentials
     * @param2: out, poolString, if we employ a connection pool
     */
    Connection establishNewConnection( ConnectionCredentials jdbcCreds, StringBuffer poolString ) {
        // Opens a connection for the given credentials and writes the pool key into poolString.
        // Each credential shape has exactly one path: a DataSource with or without user and
        // password, a URL alone, a URL with Properties, or a URL with user and password. Each URL
        // path uses the pool manager when its maximum pool size is above 0, asking for an
        // internal-use connection when the credentials are marked internal, and uses DriverManager
        // otherwise. A combination that matches no path, such as URL plus Properties plus user,
        // returns null.
        Connection jdbcConn = null;
        String poolKey = null;

        // Drivers are registered only for URL-based credentials. When registration fails, the
        // cause is wrapped in DMLException 26060.
        if (jdbcCreds.mDataSource == null) {
            try {
                mSQLBuilder.doRegisterDefaultDriver( jdbcCreds.mjdbcURL );
            }
            catch ( Exception ex ) {
                if ( Diagnostic.isOn() ) {
                    Diagnostic.println( "Error in DriverManager.registerDriver" );
                    Diagnostic.printStackTrace( ex );
                } 
                // The message-bundle class is loaded once and cached in a static field. The same
                // idiom repeats at every error site in this class.
                Class cls = csMessageBundleClass;
                if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
                throw new DMLException( cls, "26060", null, ex );
            }
        }

        // evtId stays 0 when instrumentation is off, and diagnose then only prints.
        int evtId =0;  if ( InstrumentedEvent.isActive ) evtId= InstrumentedEvent.startEvent(EventGroup.JDBC_CONNECT);

        try {

            if ( jdbcCreds.mDataSource != null ) {
                if ( Diagnostic.isOn() ) {
                    diagnose( evtId, "Trying connection: DataSource='" + jdbcCreds.mDataSource + "'..." );
                } 
                if ( jdbcCreds.mjdbcUser != null )   { jdbcConn = jdbcCreds.mDataSource.getConnection( jdbcCreds.mjdbcUser, jdbcCreds.mjdbcPassword ); }
                else                           { jdbcConn = jdbcCreds.mDataSource.getConnection(); }
            }

            // ++++++++++++++++++++++++   1 ++++++++++++++++++++++++++++++
            if ( (jdbcCreds.mDataSource == null) && (jdbcCreds.mjdbcURL != null) 
              && (jdbcCreds.mjdbcInfo == null) && (jdbcCreds.mjdbcUser == null) && (jdbcCreds.mjdbcPassword == null) ) {
                
                // need to get the connection from the pool manager if connection pooling is on. 
                ConnectionPoolManager pm = ConnectionPoolManagerFactory.getConnectionPoolManager(MOMProperties.getProperties());

                // A maximum pool size of 0 or less means no pooling, and the pool key then stays
                // null.
                if (pm.getMaxPoolSize() > 0) {            
                    poolKey = pm.generatePoolKey(jdbcCreds.mjdbcURL, null);

                    // Ask for a specific type of connection.
                    if (jdbcCreds.mDefinesInternalConnection) {
                        jdbcConn = pm.getConnectionForInternalUse(poolKey, jdbcCreds.mjdbcURL, null, null, null);
                    }
                    else {
                        jdbcConn = pm.getConnection(poolKey, jdbcCreds.mjdbcURL, null, null, null);
                    }
                }
                else {
                    // do regular connection setup
                    if ( Diagnostic.isOn() ) {
                        diagnose( evtId, "Trying connection/1: url='" + jdbcCreds.mjdbcURL + "'..." );
                    }
                    jdbcConn = DriverManager.getConnection( jdbcCreds.mjdbcURL );		 
                }
                if (JDBCInteract.mDoTrace)   { JDBCInteract.connect(jdbcCreds.mjdbcURL); }
            } // connected to new JDBC connection/1

            // ++++++++++++++++++++++++   2 ++++++++++++++++++++++++++++++
            if ( (jdbcCreds.mDataSource == null) && (jdbcCreds.mjdbcURL != null) && (jdbcCreds.mjdbcInfo != null) 
              && (jdbcCreds.mjdbcUser == null) && (jdbcCreds.mjdbcPassword == null)   ) {

                // need to get the connection from the pool manager if connection pooling is on. 
                ConnectionPoolManager pm = ConnectionPoolManagerFactory.getConnectionPoolManager(MOMProperties.getProperties());

                if (pm.getMaxPoolSize() > 0) {
                    // Passes the Properties and the session environment to the SQL builder before
                    // the pool key is generated from those same Properties.
                    getSQLBuilder().jdbcClientSideSecurity(jdbcCreds.mjdbcInfo, getSession().getEnvironment());
                    poolKey = pm.generatePoolKey(jdbcCreds.mjdbcURL, jdbcCreds.mjdbcInfo); 

                    // Ask for a specific type of connection.
                    if (jdbcCreds.mDefinesInternalConnection) {
                        jdbcConn = pm.getConnectionForInternalUse(poolKey, jdbcCreds.mjdbcURL, jdbcCreds.mjdbcInfo, null, null);
                    }
                    else {
                        jdbcConn = pm.getConnection(poolKey, jdbcCreds.mjdbcURL, jdbcCreds.mjdbcInfo, null, null);
                    }
                }
                else {

                    // do regular connection setup
                    if ( Diagnostic.isOn() ) {
                            diagnose( evtId, "Trying connection/2: url='" + jdbcCreds.mjdbcURL + "' ..." );
                    } 
                    jdbcConn = DriverManager.getConnection( jdbcCreds.mjdbcURL, jdbcCreds.mjdbcInfo );
                } 
                if ( JDBCInteract.mDoTrace )   { JDBCInteract.connect( jdbcCreds.mjdbcURL, jdbcCreds.mjdbcInfo );}
            } // connected to new JDBC connection/2

            // ++++++++++++++++++++++++++++++++++++   3 ++++++++++++++++++++++++++++++++++++++++++
            if ( (jdbcCreds.mDataSource == null) && (jdbcCreds.mjdbcURL != null) && (jdbcCreds.mjdbcInfo == null)
              && (jdbcCreds.mjdbcUser != null) && (jdbcCreds.mjdbcPassword != null) ) {
          
                // need to get the connection from the pool manager if connection pooling is on. 
                ConnectionPoolManager pm = ConnectionPoolManagerFactory.getConnectionPoolManager(MOMProperties.getProperties());
          
                if (pm.getMaxPoolSize() > 0) {
                    poolKey = pm.generatePoolKey(jdbcCreds.mjdbcURL, jdbcCreds.mjdbcUser, jdbcCreds.mjdbcPassword);

                    // Ask for a specific type of connection.
                    if (jdbcCreds.mDefinesInternalConnection) {
                        jdbcConn = pm.getConnectionForInternalUse(poolKey, jdbcCreds.mjdbcURL, null, jdbcCreds.mjdbcUser, jdbcCreds.mjdbcPassword);
                    }
                    else {
                        jdbcConn = pm.getConnection(poolKey, jdbcCreds.mjdbcURL, null, jdbcCreds.mjdbcUser, jdbcCreds.mjdbcPassword);
                    }
                }
                else {

                    // do regular connection setup
                    if ( Diagnostic.isOn() ) {
                        diagnose( evtId, "Trying connection/3: url='" + jdbcCreds.mjdbcURL + "' user='" + jdbcCreds.mjdbcUser + "' password='*****' ..."  );
                    }
                    jdbcConn = DriverManager.getConnection( jdbcCreds.mjdbcURL, jdbcCreds.mjdbcUser, jdbcCreds.mjdbcPassword );
                } 
                if ( JDBCInteract.mDoTrace )   { JDBCInteract.connect( jdbcCreds.mjdbcURL, jdbcCreds.mjdbcUser, "*****" ); }
            } // connected/3

            // When no pool was used, poolKey is still null, and StringBuffer.append writes the
            // four letters null for it, so callers receive that text rather than an empty string.
            poolString.append( poolKey );

        } catch ( SQLException ex ) {
            // Any SQLException from the DataSource, the pool or the driver is rethrown as
            // DMLException 26061 with the original exception as its cause.
            if ( Diagnostic.isOn() || InstrumentedEvent.isActive) { diagnose(evtId,"DBTransactionImpl.initTransaction: Login failed" );}
            if ( Diagnostic.isOn() )   {
                Diagnostic.printStackTrace( ex );
            }

            Class cls = csMessageBundleClass;
            if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
            throw new DMLException( cls, "26061", null, ex );
        }

        if (InstrumentedEvent.isActive) InstrumentedEvent.endEvent(evtId);
        return jdbcConn;
    } // establishNewConnection()




    /**
     * Sends one message to the diagnostic log and, when instrumentation is active, attaches it as
     * a comment to event evtId.
     */
    private static void diagnose(int evtId, String msgText) {
        if (Diagnostic.isOn())  { Diagnostic.println(msgText); }
        if (InstrumentedEvent.isActive) InstrumentedEvent.addComment(evtId,msgText);
    }



    /**
     * Because the lookup goes through getConnProperty, a value supplied in jdbcInfo is taken from,
     * and removed from, those Properties before the SQL builder and the fixed fallback are
     * consulted.
     */
    String getPersistManagerClassName() {
        // Check if the persistence manager name was provided by a property.
        String pmclass = getConnProperty( "jbo.pcoll.mgr", PropertyMetadata.ENV_PCOLL_MGR);

        if (pmclass == null) {
            // OK, no class specified.  Get one from our sqlbuilder, if one has
            // been set.
            if (mSQLBuilder != null) {
                pmclass = mSQLBuilder.getPersistManagerClassName();
            }
            if (pmclass == null) {
                // OK, still haven't found one.  Fall back to the Oracle persist manager.
                pmclass = "oracle.jbo.pcoll.OraclePersistManager"; 
            }
        }
        return pmclass;
    } // getPersistManagerClassName()




    /**
     * Called from setTxnApplicationModuleImpl when a module is attached. The cursor limit is read
     * from the environment only once per JVM, because the static mDefaultMaxCursors leaves -1
     * after the first call, so later changes to jbo.max.cursors are not seen.
     */
    void processProperties() {
        int ml = 1;
        // handle max cursor property.
        String val;
        processConnProperties();
        if (mDefaultMaxCursors == -1) {
            // first time through, init the global max cursor value (shared by all txns)
            val = JboEnvUtil.getProperty( "jbo.max.cursors" );
            if (val == null) {
                // With jbo.max.cursors unset the limit is 50; a non-numeric value throws
                // NumberFormatException.
                mDefaultMaxCursors = new Integer( "50" ).intValue();
            }
            else {
                mDefaultMaxCursors = new Integer( val ).intValue();
            }
            if (Diagnostic.isOn())
                    Diagnostic.println("DBTransactionImpl Max Cursors is "+mDefaultMaxCursors);
        }
        // use the global max cursor value for this txn.
        mMaxCursors = mDefaultMaxCursors;

        // Mapping is pessimistic 1, optimistic 2, optupdate 3 and none 0, ignoring case. Any other
        // value falls back to 0 after a warning; unset, the mode is pessimistic.
        val = JboEnvUtil.getProperty( "jbo.locking.mode", "pessimistic" );
        if ( val.equalsIgnoreCase( "pessimistic" ) ) {
            ml = 1;
        } else if ( val.equalsIgnoreCase( "optimistic" ) ) {
            ml = 2;
        } else if ( val.equalsIgnoreCase( "optupdate" ) ) {
            ml = 3;
        } else if ( val.equalsIgnoreCase( "none" ) ) {
            ml = 0;
        } else {
            Diagnostic.println( "WARNING: bad lockingmode specified: " + val + " (using NONE)" );
            ml = 0;
        }

        // setLockingMode is called only when the mode differs from the current one, so the change
        // message appears only then. A bad value has already fallen back to 0 above, so
        // setLockingMode never receives an out-of-range value from here.
        if ( ml != mLockingMode ) {
            setLockingMode( ml );
            Diagnostic.println( "Default locking mode changed to: " + val );
        }
    } // processProperties()



    /**
     * Modes 2 and 3 count as optimistic; modes 0 and 1 do not.
     */
    public boolean isLockOptimistic() {
        return ( (mLockingMode == 2) || (mLockingMode == 3) );
    }


    /**
     * Every method that takes both locks takes this one before this object's monitor. Without an
     * attached application module there is no lock, and InvalidObjAccessException is thrown.
     */
    public final Object getSyncLock() {
        if (getTxnApplicationModuleImpl() == null) {
            throw new InvalidObjAccessException( 172, getClass().getName() );
        }
        return getTxnApplicationModuleImpl().getSyncLock();
    }



    /**
     * Returns null when no application module is attached, unlike getSession, which requires one.
     */
    private Hashtable getEnvironment() {
        ApplicationModule am = getTxnApplicationModuleImpl();
        if ( am != null)   { return am.getSession().getEnvironment(); }
        else               { return null; }
    }



    /**
     * Creates the persistence-collection manager once, named after the module, and passes the
     * class name None when persistence management is off. Later calls only reopen it if it was
     * closed. beginTransaction calls this when leaving STATE_CLOSED.
     */
    void initPCollManager() {
        ApplicationModuleImpl amImpl = getTxnApplicationModuleImpl();
        String amName = (amImpl == null) ? null : amImpl.getName();

        if (mPCollMgr == null) {
            String pmClassName;
            if (!mPCollUsePMgr)   { pmClassName = "None"; }
            else                  { pmClassName = getPersistManagerClassName(); }

            mPCollMgr = new PCollManager(this, amName, pmClassName);
        } else {
            if (!mPCollMgr.isOpen()) {
                mPCollMgr.reopen( amName );
            }
        }
    }



   /**
    * Opens the main connection only if none is held, so a connection passed to the constructor is
    * used as it is. The transaction handler must already be set, because handleOpen is called on
    * the new connection. The product version read afterwards is used only for diagnostic output,
    * but a metadata failure still raises DMLException 26061.
    */
   void initTransaction() {
    if ( mjdbcConnection == null ) {

        Connection jdbcConn = null;
        {
            StringBuffer poolString = new StringBuffer();
            
            jdbcConn = establishNewConnection( mConnectionCredentials, poolString ); 
            
            // The key is stored before handleOpen, so closeConnectionInternal can find the pooled
            // connection if handleOpen fails.
            mConnectionPoolKey = poolString.toString();
            try {
                getTransactionHandler().handleOpen( jdbcConn );
            }

            catch ( RuntimeException ex ) {
               // Without a pool, or when a DataSource is used, closeConnectionInternal closes the
               // connection through the handler instead.
               closeConnectionInternal( jdbcConn, true );
               // flag=true means remove connection from pool.
               throw ex;
            } // open transaction handler failed

            // The connection is stored and marked connected only after handleOpen has succeeded.
            mIsConnected = true;
            mjdbcConnection = jdbcConn;

            refreshConnectionMetadata();

            if ( mjdbcConnection != null ) {
               if ( Diagnostic.isOn() )   { Diagnostic.println( "Successfully logged in" ); }
               // Records that these credentials have worked once. reconnect() requires this flag
               // and throws NotConnectedException without it.
               mConnectionCredentials.mCredentialsOK = true;
            } else {
               Diagnostic.ASSERT( false, "Unexpected error.  Connection should have been established" );
            }

        } // jdbc Connection

      } // conn == null

      // Also runs for a connection passed to the constructor, since only the connection field is
      // tested here.
      if ( mjdbcConnection != null ) {

          try {

              DatabaseMetaData dbmd = mjdbcConnection.getMetaData();
              String tmp;
              if ( Diagnostic.isOn() ) {
                  Diagnostic.println( "JDBCDriverVersion: " + dbmd.getDriverVersion() );
                  Diagnostic.println( "DatabaseProductName: " + dbmd.getDatabaseProductName());
              } 

              tmp = dbmd.getDatabaseProductVersion();

              if ( Diagnostic.isOn() ) {
                  Diagnostic.println( "DatabaseProductVersion: " + tmp.replace( '\n', ' ' ) );
              } 

          } catch ( SQLException ex ) {
              if ( Diagnostic.isOn() )   {
                  Diagnostic.println( "DBTransactionImpl.initTransaction: Initial connection problems" );
                  Diagnostic.printStackTrace( ex );
              } 

              Class cls = csMessageBundleClass;
              if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }

              throw new DMLException( cls, "26061", null, ex );
          }
            
      }

   } // initTransaction()





    /**
     * Returns the product name cut at its first slash, so Name/Variant gives Name.
     * getInternalConnection compares the result with Oracle and DB2. Throws IllegalStateException
     * without a connection and wraps any SQLException in JboException.
     */
    String getDatabaseProductName() {
        String dbName = null;
        if ( mjdbcConnection == null ) { throw new IllegalStateException(); }

        try {
            dbName = mjdbcConnection.getMetaData().getDatabaseProductName();
            int truncInd = dbName.indexOf( '/' ); 
            if ( truncInd >= 0 ) { dbName = dbName.substring( 0, truncInd ); }
        } catch (SQLException ex) { throw new JboException( ex ); }

        return dbName;
    } // getDatabaseProductName()



    PCollManager getPCollManager() { 
        return mPCollMgr; 
    }


  // :::::::::::::::::  DBTransactionImpl.Getting Internal Connection method  :::::::::::::
    void releaseInternalConnection( Connection conn, boolean trueAsNull ) {
        // When trueAsNull is false, the connection is released only if no persistence-collection
        // manager holds a connection; closePCollManager passes true to release unconditionally.
        // Pooled internal connections go back under mInternalConnectionPoolKey, while
        // DataSource-based or unpooled ones are closed with close errors ignored.
        if ( conn != null ) {

            boolean checkp = true;
            if ( trueAsNull == false ) { checkp = ( (mPCollMgr == null) || (mPCollMgr.getConnection() == null) ); }
            if ( checkp ) {
                ConnectionPoolManager pm = ConnectionPoolManagerFactory.getConnectionPoolManager(MOMProperties.getProperties());

                if ((mInternalCredentials.mDataSource == null) && (pm.getMaxPoolSize() > 0)) {
                    pm.returnConnectionForInternalUse(mInternalConnectionPoolKey, conn, mInternalCredentials.mjdbcInfo);
                }
                else { try { conn.close(); } catch (SQLException ex) {} }
            }
        }
    } // this is an internal connection created for this transaction.



    /**
     * Public entry for the persistence manager. It does not force a connection, so it can return
     * null.
     */
    public Connection getPersistManagerConnection() {
        return getInternalConnection( false );
    }



    /**
     * Returns, in order: the manager's own connection; when no internal parameters are configured,
     * either null or the main connection when JboEnvUtil.inJServer is true, or else a new
     * connection with the main credentials for Oracle and DB2 only; otherwise a new connection
     * from the configured URL or DataSource name. The internal credentials are built once and
     * cached, but each call that reaches the end opens another connection and overwrites
     * mInternalConnectionPoolKey.
     */
    Connection getInternalConnection( boolean forceConnect ) {

        Connection conn = null;

        // 1. From your persistent manager

        if ( mPCollMgr != null )   { conn = mPCollMgr.getConnection(); }

        if ( conn == null ) {
            if ( Diagnostic.isOn() )   { Diagnostic.println( "Getting a connection for internal use..." ); }
            // preconfigure
            if ( mInternalCredentials == null ) {

                Hashtable env = getSession().getEnvironment();
                String internalDS = PropertyMetadata.INTERNAL_CONNECTION_PARAMS.getProperty( env );
                String jdbcDbname= null;

                if ( internalDS == null ) {
                    // no internal connection parameters configured
                    if ( JboEnvUtil.inJServer() ) {
                        if ( forceConnect == false ) {
                          if ( Diagnostic.isOn() )   { Diagnostic.println( "   No internal conn for running inside JServer, force=" + forceConnect ); }
                          return null;
                        }

                        // running from JServer, but need to do something, let's use same connection as internal connection
                        if ( Diagnostic.isOn() )   {  Diagnostic.println( "   Using main conn as internal conn for running inside JServer, force=" + forceConnect );
                        }
                        // The main connection itself is returned, so the caller shares it with the
                        // transaction rather than getting a separate one.
                        return mjdbcConnection;

                    } else {


                        // A JTA-based transaction without explicit internal parameters fails here
                        // with JboException 27203 instead of opening a second connection with the
                        // main credentials.
                        if ( mTxnHandler instanceof JTATransactionHandler ) {
                            // JTA based transactions need explicit internal connection parameters.
                            Class cls = csMessageBundleClass;
                            if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
                            throw new JboException( cls, "27203", null );
                        }

                        // for other DBTYPE's, let's try a different connection
                        // the credentials should be the same as the main connection
                        jdbcDbname = getDatabaseProductName();

                        if ( !( jdbcDbname.equalsIgnoreCase( "Oracle" ) || jdbcDbname.equalsIgnoreCase( "DB2" ) ) ) {
                          if ( Diagnostic.isOn() )   { Diagnostic.println( "   No internal conn for dbtype " + jdbcDbname ); }
                          return null;
                        }

                        mInternalCredentials = (ConnectionCredentials) mConnectionCredentials.clone();
                    }


                } else {

                    mInternalCredentials = new ConnectionCredentials();

                    // Either a JDBC URL or the name of a DataSource
                    if ( internalDS.startsWith( "jdbc:" ) )   { mInternalCredentials.mjdbcURL = internalDS; }
                    else     { mInternalCredentials.mDataSource = lookupDataSource( null, internalDS ); }
                }

                // This flag makes establishNewConnection ask the pool for an internal-use
                // connection.
                mInternalCredentials.mDefinesInternalConnection = true;

            }


            StringBuffer poolString = new StringBuffer();
            if ( Diagnostic.isOn() )   { Diagnostic.println( "   Creating internal connection..." ); }
            conn = establishNewConnection( mInternalCredentials, poolString );
            mInternalConnectionPoolKey = poolString.toString();

        } // conn == null

        return conn;
    } // getInternalConnection()



    /**
     * Uses the default InitialContext when envParams is null. A NamingException becomes
     * DMLException 27200, carrying message 01309 and the name that was looked up.
     */
    static DataSource lookupDataSource( Hashtable envParams, String ds ) {

    try {
        Context ictx;
        if ( envParams != null ) { ictx = new InitialContext( envParams ); }
        else                      { ictx = new InitialContext(); }

        return (DataSource)ictx.lookup( ds );

    } catch ( NamingException exc ) {
        if ( Diagnostic.isOn() ) {
            Diagnostic.println( "DBTransactionImpl.lookupDataSource() failed" );
            Diagnostic.printStackTrace( exc );
        } 
        Class cls = csMessageBundleClass;
        if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
        String exceptionStr = StringManager.getString( cls.getName(), "01309", null, null );

        cls = csMessageBundleClass;
        if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
        throw new DMLException( cls, "27200", 
                               new String[] { exceptionStr, ds }, exc );
    }
    } // lookupDataSource()



    /** Returns a connection to the pool, removes it from the pool, or closes it through the transaction handler. */

    private void closeConnectionInternal( Connection jdbcConn, boolean die ) {
    // The pool is used only with a positive pool size, a stored pool key and no DataSource.
    // Otherwise the handler's handleClose closes the connection and its exceptions are dropped.
    // With die true the pool discards the connection; otherwise it takes it back for reuse.
    boolean useManager = false;

    ConnectionPoolManager poolMgr = ConnectionPoolManagerFactory.getConnectionPoolManager(MOMProperties.getProperties());
    if ((poolMgr.getMaxPoolSize() > 0) && (mConnectionPoolKey != null) && (mConnectionCredentials.mDataSource == null)) {
        useManager = true;
    } 

    if ( useManager ) {
        if ( die ) { poolMgr.removeConnection(mConnectionPoolKey, jdbcConn); }
        else       { poolMgr.returnConnection( mConnectionPoolKey, jdbcConn, mConnectionCredentials.mjdbcInfo ); }
    }
    else {
        try { mTxnHandler.handleClose( jdbcConn ); } catch ( Exception e ) {}
    }
    } // closeConnectionInternal()




    /**
     * The order matters: the state moves to closing and pending work is rolled back while the
     * connection is still open, statements are closed before the connection leaves, and the fields
     * are reset so that isConnected reports false. The cleanup in finally runs even when rollback
     * or the disconnect callback fails. The persistence-collection manager is closed even when no
     * connection was held.
     */
    public void closeTransaction() {
        if ( Diagnostic.isOn() )   { Diagnostic.println( "*** closing jdbc connection now **** (" + mjdbcConnection + ")" );}

        if ( mjdbcConnection != null ) {

            try {
                transitionToState( STATE_CLOSING );
                doRollback();
                ApplicationModuleImpl amImpl = getTxnApplicationModuleImpl();
                if ( amImpl != null )   { amImpl.callBeforeDisconnect(); }

            } catch ( Exception ex ) {
                // No exception is passed on to the client.
            }

            finally {
                closeStatements();
                closeConnectionInternal( mjdbcConnection, false );  // "die" false===> return conn to pool
                mjdbcConnection = null;
                mIsConnected = false;
                mConnectionPoolKey = null;
                transitionToState( STATE_CLOSED );
                refreshConnectionMetadata();
            }
        }

        closePCollManager();
    } // closeTransaction()



    void closePCollManager() { closePCollManager( 0 ); }



    /**
     * Bit 1 of closeMode selects the manager's close mode: 1 or 3 gives close(1), while 0 or 2
     * gives close(0). The manager's connection is read before closing and then released
     * unconditionally, and every exception is swallowed.
     */
    void closePCollManager( int closeMode ) {
        try {
            if ( mPCollMgr != null ) {
                Connection persistConn = mPCollMgr.getConnection();
                if ( (closeMode & 1) > 0 )   { mPCollMgr.close( 1 ); }
                else                         { mPCollMgr.close( 0 ); }

                if ( persistConn != null ) { releaseInternalConnection( persistConn, true ); } // true == always release
            }
        } catch ( Exception ex ) { }

    } // closePCollManager()



    public void setBundledExceptionMode( boolean deferValidation ) {
        mDeferValidation = deferValidation;
    }



    public final boolean isBundledExceptionMode() {
        return mDeferValidation;
    }



    public SQLBuilder getSQLBuilder() {
        return mSQLBuilder;
    }



    /**
     * -1 means there is no explicit setting, so the module definition decides, and with no module
     * attached the result is false. After setClearCacheOnCommit, the stored 1 or 0 wins.
     */
    public boolean isClearCacheOnCommit() {
        boolean clearCache = false;
        if ( mClearCacheOnCommit == -1 ) {
            ApplicationModuleImpl amImpl = getTxnApplicationModuleImpl();
            if ( amImpl != null )   { clearCache = amImpl.getApplicationModuleDef().isClearCacheOnCommit(); }
        } else {
            clearCache = (mClearCacheOnCommit == 1);
        }
        return clearCache;
    }



    public void setClearCacheOnCommit( boolean clearCache ) {
        mClearCacheOnCommit = clearCache ? 1 : 0;
    }



    /**
     * Follows the same tri-state rule as commit, but with no module attached the default is true.
     */
    public boolean isClearCacheOnRollback() {
        boolean clearCache = true;
        if ( mClearCacheOnRollback == -1 ) {
            ApplicationModuleImpl amImpl = getTxnApplicationModuleImpl();
            if ( amImpl != null )   { clearCache = amImpl.getApplicationModuleDef().isClearCacheOnRollback(); }
        } else {
            clearCache = (mClearCacheOnRollback == 1);
        }
        return clearCache;
    }



    public void setClearCacheOnRollback( boolean clearCache ) {
        mClearCacheOnRollback = clearCache ? 1 : 0;
    }



    /**
     * Package constructor for a transaction whose credentials are filled in later.
     */
    DBTransactionImpl() { initialize(); }



    /**
     * Wraps an existing connection. No credentials are stored, so initTransaction never opens
     * another connection, and the metadata carries no user or URL.
     */
    public DBTransactionImpl( Connection jdbcConn ) {
        initialize();

        mjdbcConnection = jdbcConn;
        mIsConnected = true;
        refreshConnectionMetadata();
    }



    /**
     * This and the following constructors only store credentials; initTransaction opens the
     * connection later.
     */
    public DBTransactionImpl( DataSource dataSource ) { 
        initialize();
        mConnectionCredentials.mDataSource = dataSource; 
    }



    public DBTransactionImpl( DataSource dataSource, String jdbcUser, String jdbcPassword ) {
        initialize();

        mConnectionCredentials.mDataSource = dataSource;
        mConnectionCredentials.mjdbcUser = jdbcUser;
        mConnectionCredentials.mjdbcPassword = jdbcPassword;
    }

    
    public DBTransactionImpl( String jdbcURL ) {
        initialize();
        mConnectionCredentials.mjdbcURL = jdbcURL;
    }



    public DBTransactionImpl( String jdbcURL, String jdbcUser, String jdbcPassword ) {
        initialize();
        mConnectionCredentials.mjdbcURL = jdbcURL;
        mConnectionCredentials.mjdbcUser = jdbcUser;
        mConnectionCredentials.mjdbcPassword = jdbcPassword;
    }


    public DBTransactionImpl( String jdbcURL, Properties jdbcInfo ) {
        initialize();
        mConnectionCredentials.mjdbcURL = jdbcURL;
        mConnectionCredentials.mjdbcInfo = jdbcInfo;
    }



    public DBTransactionImpl( String jdbcURL, String jdbcUser, String jdbcPassword, Properties jdbcInfo ) {
        initialize();
        mConnectionCredentials.mjdbcURL = jdbcURL;
        mConnectionCredentials.mjdbcUser = jdbcUser;
        mConnectionCredentials.mjdbcPassword = jdbcPassword;
        mConnectionCredentials.mjdbcInfo = jdbcInfo;
    }



    /**
     * Resets every field to its starting value, and each constructor calls it before storing
     * credentials. Notable defaults are pessimistic locking (1), validation and post thresholds of
     * 10, clear-cache flags at -1 so the module definition decides, posting that aborts at the
     * first exception, and bind numbering that starts at 1.
     */
    private void initialize () {

        // The SQL builder chosen here is used later for driver registration, row prefetch,
        // savepoints, connection pings and database time.
        mSQLBuilder = SQLBuilderFactory.create();
        mjdbcConnection = null;
        mjdbcConnectionMetadata = null;
        mConnectionPoolKey = null;
        mInternalConnectionPoolKey = null;
        mConnectionCredentials = new ConnectionCredentials();
        mInternalCredentials = null;

        mRowCache = new HashMap();
        mIsDirty = false;
        
        mTransListeners = new ArrayList(20);
        mNumTransientTransListeners = 0;
        
        mTransPostHdl = 0;
        mTransPostListeners = new ArrayList(20);
        mTransPostListenerHash = new HashMap(20);
        mLockingMode = 1;
        
        mValidationListeners = new HashMap();
        mApplyValidationThreshold = false;
        mValidationThreshold = 10;
        mPostThreshold = 10;
        mBatchPostThreshold = 0;
        
        mSingleUseStmts = new ArrayList(10);
        mMultiUseStmts = new ArrayList(10);
        mCallback = null;
        mIsProcPendingEvents = false;
        mIsShared = false;
        mTxnHandler = null;
        mPCollMgr = null;
        mClearCacheOnCommit = -1;
        mClearCacheOnRollback = -1;
        mPCollUsePMgr = true;
        mTransactionState = STATE_CLOSED;

        mBatchStmtOwners = null;
        mBindVarNum = 1;
        mUseCallableStmt = false;
        mDeferValidation = false;
        mIsConnected = false;

        mDbTimeDelta = 0;
        mInitDbTime = false;

        mTrackNewAndModified = false;
        mTxnListeners = null;

        mTxnStateListeners = null;
        mViewClearCacheListeners = null;

        mTmpTxnPostListeners = null;
        mTmpTxnSnapshot = null;
        mTmpSavepointExists = false;
        mTmpPostStateSaved = false;

        mPostAll = POST_ABORT_ON_FIRST_EXCEPTION;

        mDMLOperationTimeOut = -1;
        mLongRunningDMLOperationHandles = Collections.synchronizedList(new ArrayList());
        
    }

    protected Connection getJdbcConnection () { return mjdbcConnection; }


    /**
     * Builds an Oracle REF for the given type name and key bytes on the main connection. Any
     * failure is rethrown as DataCreationException naming the REF class.
     */
    public Object createRef (String refTypeName, byte[] pk) {

        try {
            return new REF (new StructDescriptor(refTypeName, mjdbcConnection), mjdbcConnection, pk);

        } catch (Exception ex) {
            Class cls = refClass;
            if ( cls == null )   { cls = loadClass( "oracle.sql.REF" ); refClass = cls; }
            throw new DataCreationException( cls.getName(), ex );
        }
    }



    public final void setPostChangesFlag (int postFlag) { mPostAll = postFlag; }



    public final int getPostChangesFlag () { return mPostAll; }



    /**
     * Only a JTA handler registers this transaction for synchronization; other handlers are left
     * untouched.
     */
    private void registerSynchronization() {
        if (mTxnHandler instanceof JTATransactionHandler) {
            ((JTATransactionHandler)mTxnHandler).registerSynchronization(this);
        }
    }



    /**
     * Because the name is fixed, there is only ever one temporary savepoint, which
     * mTmpSavepointExists tracks.
     */
    private String getSavepointId () { return "BO_SP"; }


    /**** START OF EVENT SUPPORT *****/

    private Object addListenerInternal (Object list, Object listener) {
        // Returns the container the caller must store back, creating it on first use. It is an
        // ArrayList when not shared, or a HashMap from the current session context to that
        // session's ArrayList when shared. Adding a listener that is already present does nothing.
        ArrayList l = null;
        if ( list == null ) { if ( isShared() == false )  { list = new ArrayList(4); } else { list = new HashMap(4); } }

        Object ctx = null;
        if ( isShared() == false ) { l = (ArrayList)list; }
        else {
            ctx = getCurrentSessionContext();
            l = (ArrayList)((HashMap)list).get(ctx);
            if (l == null) {
                l = new ArrayList(4);
                ((HashMap)list).put(ctx, l);
            }
        }
        if (l.contains(listener) == false) {
            l.add( listener );
        }
        return list;
    }



    /**
     * Returns the container the caller must store back, or null once it is empty. An emptied list
     * becomes null; in shared mode an emptied session entry is removed, and an emptied map becomes
     * null. An unknown listener or a null container leaves things as they are, and callers rely on
     * null meaning no listeners.
     */
    private Object removeListenerInternal (Object list, Object listener) {

        if ( list == null ) {
            return null;
        }

        Object ctx = null;
        ArrayList l = null;
        if ( isShared() == false ) {
            l = (ArrayList)list;
        } else {
            ctx = getCurrentSessionContext();
            l = (ArrayList)((HashMap)list).get( ctx );
        }

        if ( l != null && l.contains( listener ) ) {

            l.remove( listener );
            if (l.size() == 0) {
                if ( isShared() == false ) {
                    list = null;
                } else {
                    ((HashMap)list).remove( ctx );
                    if ( ((HashMap)list).isEmpty() ) {
                        list = null;
                    }
                }
            }
        }
        return list;
    }



    /**
     * This and the three methods below take the sync lock, then the monitor, and replace the field
     * with the container the helper returns.
     */
    public void addTransactionStateListener ( TransactionStateListener listener ) {
        synchronized ( getSyncLock() ) {
            synchronized ( this ) {
                mTxnStateListeners = addListenerInternal( mTxnStateListeners, listener );
            }
        }
    } // addTransactionStateListener()



    public void removeTransactionStateListener( TransactionStateListener listener ) {
        synchronized ( getSyncLock() ) {
            synchronized ( this ) {
                mTxnStateListeners = removeListenerInternal( mTxnStateListeners, listener );
            }
        }
    } // removeTransactionStateListener



    public void addViewClearCacheListener( ViewClearCacheListener listener ) {
        synchronized ( getSyncLock() ) {
            synchronized ( this ) {
                mViewClearCacheListeners = addListenerInternal( mViewClearCacheListeners, listener );
            }
        }
    } // addViewClearCacheListener



    public void removeViewClearCacheListener(ViewClearCacheListener listener) {
        synchronized ( getSyncLock() ) {
            synchronized ( this ) {
                mViewClearCacheListeners = removeListenerInternal( mViewClearCacheListeners, listener );
            }
        }
    } // removeViewClearCacheListener



  // Note list must be already synchronized.
    void sendEvent( ArrayList list, EventObject e ) {
        // Event type 1 is delivered as doneCommit and every other type as doneRollback;
        // commitInternal fires 1 and rollback fires 0. Listeners are called in list order on the
        // calling thread.
        if ( e instanceof TransactionStateEvent ) {
            TransactionStateEvent te = (TransactionStateEvent)e;
            if ( te.getEventType() == 1 ) {
                for ( int i = 0; i < list.size(); i++ ) {
                    ((TransactionStateListener)list.get( i ) ).doneCommit( te );
                }
            } else {
                for ( int i = 0; i < list.size(); i++ ) {
                    ((TransactionStateListener)list.get( i ) ).doneRollback( te );
                }
            }
        } else if ( e instanceof ViewClearCacheEvent ) {
            ViewClearCacheEvent vce = (ViewClearCacheEvent)e;
            for ( int i = 0; i < list.size(); i++ ) {
                ((ViewClearCacheListener)list.get( i ) ).cacheCleared( vce );
            }
        }
    }

  // Note list must be already synchronized.
    void sendEventForSharedTrans(HashMap list, Object ctx, EventObject e) {
        // Delivers the event only to the listeners registered by session ctx.
        sendEvent((ArrayList)list.get( ctx ), e);
    } 



  // Note list must be already synchronized.
  // Events for other sessions are queued until those sessions process them.
    void sendOrQueueEventForSharedTrans(HashMap list, EventObject e) {
        // Contexts are compared by identity. The current session gets the event now, and every
        // other session has it queued on its SessionTransInfo until that session calls
        // processPendingEvents.
        Iterator iter = list.keySet().iterator();
        Object currCtx = getCurrentSessionContext();
        Object ctx;
        while (iter.hasNext()) {
            ctx = iter.next();
            if (ctx == currCtx) {
                sendEventForSharedTrans(list, ctx, e);
            } else {
                addPendingEvent(ctx, e);
            }
        } // while
    } 



    /**
     * When the cache was cleared, the view clear-cache listeners hear about it first: in shared
     * mode every session gets an entity clear-cache event, queued for the others. Then the
     * transaction state listeners get the commit or rollback event. With no state listeners the
     * method returns after the cache part.
     */
    void fireTransactionStateEvent (int eventType, boolean didClearCache) {
        synchronized ( this ) {
            if ( didClearCache ) {
                if ( isShared() ) {
                    sendOrQueueEventForSharedTrans((HashMap)mViewClearCacheListeners, new EntityClearCacheEvent( this, null ));
                }
                fireViewClearCacheEvent( null );
            }

            if ( mTxnStateListeners == null) { return; } // no listeners
            // didClearCache travels in the event, so listeners can tell whether cached rows were
            // dropped.
            TransactionStateEvent e = new TransactionStateEvent( this, eventType, didClearCache );

            if (isShared() == false) {
                sendEvent( (ArrayList)mTxnStateListeners, e );
            } else {
                sendOrQueueEventForSharedTrans( (HashMap)mTxnStateListeners, e );
            }
        }
    } // fireTransactionStateEvent()




    /**
     * In shared mode only the current session's listeners are called; nothing is queued for other
     * sessions here.
     */
    void fireViewClearCacheEvent (ViewObject[] clearedAffectedVOArray) {
        synchronized ( this ) {
            if (mViewClearCacheListeners == null) { return; } // no listeners
            ViewClearCacheEvent e = new ViewClearCacheEvent( this, clearedAffectedVOArray );
            if ( isShared() == false ) { sendEvent   ( (ArrayList)mViewClearCacheListeners     , e ); }
            else              { sendEventForSharedTrans( (HashMap)mViewClearCacheListeners, getCurrentSessionContext(), e ); }
        }
    } // fireViewClearCacheEvent()

    /**** END OF EVENT SUPPORT *****/

    void transitionToState (int newState) {
        // A closed transaction is not moved to the end-of-transaction state.
        if ( (mTransactionState==newState) || ((mTransactionState==STATE_CLOSED) && (newState==STATE_ENDTRANSACTION)) ) {
            return;
        }
        // Entering STATE_INTRANSACTION or STATE_ACTIVE creates the transaction handler on demand,
        // JTA-based or plain according to the credentials, so begin and later commit or rollback
        // have one to call. Only STATE_INTRANSACTION starts a handler transaction with begin;
        // STATE_ACTIVE just records the state.
        if (newState == STATE_INTRANSACTION || newState == STATE_ACTIVE) {
            if ( getTransactionHandler() == null ) {
                ApplicationModuleImpl amImpl = getTxnApplicationModuleImpl();
                TransactionHandler txnH = null;
                if ( mConnectionCredentials.mIsJTABased )   { txnH = createJTATransactionHandler( amImpl ); }
                else                                        { txnH = createTransactionHandler( amImpl ); }
                setTransactionHandler( txnH );
            }

            if ( newState == STATE_INTRANSACTION )   { getTransactionHandler().begin(); }
        }
        setTransactionState( newState );
    } // transitionToState()




    /**
     * Rebuilt after every connect and close: null without a connection, and otherwise user, URL
     * and DataSource id. The user comes from the user field, or from the user key of the
     * Properties when that field is null or empty. The DataSource id is the DataSource's hashCode
     * as text.
     */
    void refreshConnectionMetadata() {
        if (mjdbcConnection == null) {
            mjdbcConnectionMetadata = null;
        }
        else {
            String dsID = null;
            if (mConnectionCredentials.mDataSource != null)  { dsID = String.valueOf(mConnectionCredentials.mDataSource.hashCode()); }

            String jdbcUser = mConnectionCredentials.mjdbcUser;
            if ((jdbcUser == null) || (jdbcUser.length() <= 0)) {
                if (mConnectionCredentials.mjdbcInfo != null)  { jdbcUser = (String)mConnectionCredentials.mjdbcInfo.get("user"); }
            }

            mjdbcConnectionMetadata = new ConnectionMetadata(jdbcUser, mConnectionCredentials.mjdbcURL, dsID);
        }
    } // refreshConnectionMetadata()



    public ConnectionMetadata getConnectionMetadata() { return mjdbcConnectionMetadata; }



    /**
     * Beyond the stored flag, the SQL builder pings the database unless the session environment
     * sets the failover property to the text false. A failed ping clears mIsConnected, so later
     * cheap checks through isConnected(false) also report false.
     */
    public boolean isConnected() {
        boolean isOK = ((mjdbcConnection != null) && mIsConnected);

        if (isOK) {
            Object failoverProp = getTxnApplicationModuleImpl().getSession().getEnvironment().get( PropertyMetadata.ENV_BC4J_CONNECT_FAILOVER.pName );
            if (!"false".equals(failoverProp)) {
                // ok, the connection's good.  Can the database see us?
                isOK = getSQLBuilder().isConnectionAlive(mjdbcConnection);
                mIsConnected = isOK;
            }
        }
        return isOK;
    }



    /**
     * With retainState false the transaction is closed for good: the module forgets it and has its
     * state reset. With retainState true, open query result sets are detached first, or the call
     * fails; then connection state is passivated, the persistence manager is closed in mode 1 and
     * the connection is closed, leaving the credentials in place for reconnect.
     */
    public void disconnect( boolean retainState ) {
        synchronized ( getSyncLock() ) {

            synchronized ( this ) {

                if ( retainState == false ) {
                    ApplicationModuleImpl ampImpl = getTxnApplicationModuleImpl();
                    try {
                        // closeTransaction runs inside try, so txnRemoved is called on the module
                        // even if closing throws.
                        closeTransaction();
                    } finally {
                        getTxnApplicationModuleImpl().txnRemoved( this );
                    }
            
                    // The state is read after closeTransaction has run. The pending bit, 1 when
                    // that state is active or in-transaction, is OR-ed with 0x10 before being
                    // passed to resetState.
                    boolean pending = false;
                    int txnState = getTransactionState();
                    if ( txnState == STATE_ACTIVE || txnState == STATE_INTRANSACTION ) {
                       pending = true;
                    }
                    ampImpl.resetState( 0x10 | (pending ? 1 : 0) );
                } else {

                    TransactionListener listeners[] = (TransactionListener[])mTransListeners.toArray( new TransactionListener[mTransListeners.size()] );


                    for ( int i = 0; i < listeners.length; i++ ) {
                        // All ViewObjectImpl, no transient
                        if ( !listeners[i].isTransientTransactionListener() && listeners[i] instanceof ViewObjectImpl ) {

                            Enumeration e = ((ViewObjectImpl)listeners[i]).getAllCachedQueryCollections();
                            QueryCollection qc;
                            while (e.hasMoreElements()) {
                                qc = (QueryCollection)e.nextElement();
                                if (qc.hasResultSet()) {

                                    // An open result set is only disconnected if the
                                    // disconnect level allows it, otherwise this fails.
                                    String deConnectPolicy = JboEnvUtil.getProperty(PropertyMetadata.ENV_DISCONNECT_LEVEL.pName,PropertyMetadata.ENV_DISCONNECT_LEVEL.pDefault);
                                    // The level comes from the global environment, or from its
                                    // metadata default when unset. An odd value such as 1 or 3
                                    // lets result sets be detached, while an even value such as 0
                                    // or 2 fails with JboException 25224 at the first open result
                                    // set found.
                                    int policyVal = new Integer(deConnectPolicy).intValue();

                                    if ((policyVal & 1) > 0) {
                                        qc.disconnect();
                                    }
                                    else {
                                        Class cls = csMessageBundleClass;
                                        if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
                                        throw new JboException( cls, "25224", null );
                                    }
                                }
                            }
                        }
                    }

                    // Passivation runs while the connection is still open. closePCollManager(1)
                    // then runs before closeTransaction, whose own closePCollManager call follows
                    // with mode 0.
                    getTxnApplicationModuleImpl().passivateConnectionState( null );
                    closePCollManager( 1 );
                    closeTransaction();
                }
            } // synchronized( this )
        } // getSyncLock()
    } // disconnect()




    /**
     * Does nothing when already connected. Otherwise a leftover connection is dropped with
     * disconnect(true), a fresh handler is set, and the transaction is restarted in the same order
     * as initTxn, followed by re-registration, the after-connect callback and reactivation of the
     * passivated state. Credentials that never connected successfully give NotConnectedException.
     */
    public void reconnect() {
        synchronized ( getSyncLock() ) {

            synchronized ( this ) {

                if ( mIsConnected == false ) {
                    // 1. Close connections, discard transactions, jdbc connections
                    if ( mjdbcConnection != null )   { disconnect( true ); }

                    // 2. open new transactions, open new jdbc connection.
                    if ( mConnectionCredentials.mCredentialsOK ) {
                        ApplicationModuleImpl amImpl = getTxnApplicationModuleImpl();
                        if ( amImpl.isLoaded() == false )   { amImpl.resetState( 18 ); }

                        TransactionHandler txnHandler = null;
                        if ( mConnectionCredentials.mIsJTABased )   { txnHandler = createJTATransactionHandler( amImpl ); }
                        else                                        { txnHandler = createTransactionHandler( amImpl ); }
                        setTransactionHandler( txnHandler );
                        beginTransaction();
                        initTransaction();
                        registerSynchronization();
                        amImpl.callAfterConnect();
                        amImpl.activateConnectionState();
                    } else {
                        throw new NotConnectedException();
                    }
                } // mIsConnected
            } // synchronized this
        } // getSyncLock()
    } // reconnect()



    /**
     * Unlike reconnect(), this builds a brand-new transaction through DatabaseTransactionFactory
     * from the stored URL, user, password and Properties, gives it the current handler and
     * attaches it to the module with initTxn. This object is closed and stays closed. With force
     * true it runs even while connected.
     */
    public void reconnect( boolean force ) {
        synchronized ( getSyncLock() ) {
            synchronized ( this ) {
                if ( force || mIsConnected == false ) {
                    ApplicationModuleImpl amImpl = getTxnApplicationModuleImpl();
                    amImpl.resetState( 18 );
                    closeTransaction();
                    initTxn( amImpl,
                             DatabaseTransactionFactory.getFactory().create( mConnectionCredentials.mjdbcURL, mConnectionCredentials.mjdbcUser,
                                                                             mConnectionCredentials.mjdbcPassword, mConnectionCredentials.mjdbcInfo ),
                             getTransactionHandler() );
                }
            }
        }
    } // reconnect()



    public void disconnect() {
        disconnect( false );
    }



    public TransactionHandler getTransactionHandler() {
        return mTxnHandler;
    }



    /**
     * Null is rejected. Setting the handler that is already set skips registration, so
     * registration happens only when the handler actually changes.
     */
    public void setTransactionHandler( TransactionHandler txnHandler ) {
        synchronized ( getSyncLock() ) {
            synchronized ( this ) {
                if ( txnHandler == null )   { throw new IllegalArgumentException(); }
                if ( txnHandler != mTxnHandler ) {
                    mTxnHandler = txnHandler;
                    registerSynchronization();
                }
            }
        }
    }



    Object getCurrentSessionContext() {
        return SessionImpl.getCurrentSessionContext();
    }



    /**
     * Set from the module in setTxnApplicationModuleImpl. It decides the shape of mCallback and of
     * the listener containers.
     */
    final boolean isShared() {
        return mIsShared;
    }



    /**
     * Queues an event for another session's module. That context must already have a
     * SessionTransInfo entry in mCallback.
     */
    final void addPendingEvent( Object ctx, EventObject e ) {
        if ( mIsShared ) {
            synchronized ( this ) {
                ((SessionTransInfo)((HashMap)mCallback).get( ctx )).addPendingEvent( e );
            }
        } else {
            Diagnostic.ASSERT( false, "addPendingEvents called on a non-shared transaction" );
        }
    }



    /**
     * The flag stops nested processing: if handling a queued event leads back here on the same
     * thread, the inner call returns at once and the outer loop carries on with the queue. A
     * non-shared transaction only logs an assertion.
     */
    final synchronized void processPendingEvents() {
        if ( mIsShared ) {
            synchronized ( this ) {
                if ( !mIsProcPendingEvents ) {
                    mIsProcPendingEvents = true;
                    try {
                        ((SessionTransInfo)((HashMap)mCallback).get( getCurrentSessionContext() )).processPendingEvents();
                    } finally {
                        mIsProcPendingEvents = false;
                    }
                }
            }
        } else {
            Diagnostic.ASSERT( false, "processPendingEvents called on a non-shared transaction" );
        }
    }



    /**
     * Null detaches the whole callback when not shared, or only the current session's entry when
     * shared. Otherwise the module's sharing flag is adopted. A private transaction re-reads
     * properties and renames its persistence manager only when the module changes. A shared one
     * creates the session map on first use, adds an entry for each new session and reads
     * properties only for the first session.
     */
    void setTxnApplicationModuleImpl( ApplicationModuleImpl amImpl ) {
        if ( amImpl == null ) {
            if ( !isShared() ) {
                mCallback = null;
            } else {
                synchronized ( this ) {
                    HashMap sessionMap = (HashMap)mCallback;
                    if ( sessionMap != null )   { sessionMap.remove( getCurrentSessionContext() ); }
                }
            }
            return;
        }

        mIsShared = amImpl.isTransactionShared();
        if ( !mIsShared ) {
            if ( amImpl != mCallback ) {
                mCallback = amImpl;
                processProperties();
                if ( mPCollMgr != null )   { mPCollMgr.setName( amImpl.getName() ); }
            }
        } else {
            synchronized ( this ) {
                boolean firstSession = false;
                if ( mCallback == null ) {
                    mCallback = new HashMap( 4 );
                    firstSession = true;
                }
                HashMap sessionMap = (HashMap)mCallback;
                Object ctx = getCurrentSessionContext();
                if ( sessionMap.get( ctx ) == null )   { sessionMap.put( ctx, new SessionTransInfo( ctx, amImpl ) ); }
                if ( firstSession )   { processProperties(); }
            }
        }
    } // setTxnApplicationModuleImpl()



    /**
     * A shared transaction returns the module of the current session's entry. Null is returned
     * when nothing is attached.
     */
    protected ApplicationModuleImpl getTxnApplicationModuleImpl() {
        if ( !isShared() )   { return (ApplicationModuleImpl)mCallback; }
        synchronized ( this ) {
            if ( mCallback != null ) {
                return ((SessionTransInfo)((HashMap)mCallback).get( getCurrentSessionContext() )).getTxnApplicationModuleImpl();
            }
        }
        return null;
    }



    public ApplicationModule getRootApplicationModule() {
        return getTxnApplicationModuleImpl();
    }



    public EntityImpl createEntityInstance( EntityDefImpl ed, AttributeList nameValuePair ) {
        return ed.createInstance( this, nameValuePair );
    }



    public EntityImpl createEntityInstance( String entityDefName, AttributeList nameValuePair ) {
        return EntityDefImpl.findDefObject( entityDefName ).createInstance( this, nameValuePair );
    }



    public EntityImpl findByPrimaryKey( EntityDefImpl ed, Key key ) {
        return ed.findByPrimaryKey( this, key );
    }



    public EntityImpl findByPrimaryKey( String entityDefName, Key key ) {
        return EntityDefImpl.findDefObject( entityDefName ).findByPrimaryKey( this, key );
    }



    /**
     * Child modules are named with a TXN_ prefix, so Orders becomes TXN_Orders, and
     * findApplicationModule applies the same prefix so the two match. A null or blank name throws
     * InvalidObjNameException 101.
     */
    public ApplicationModule createApplicationModule( String amName, String amDefName ) {
        if ( amName != null && amName.trim().length() != 0 ) {
            return getTxnApplicationModuleImpl().createApplicationModule( "TXN_" + amName, amDefName );
        }
        throw new InvalidObjNameException( 101, amName );
    }



    public ApplicationModule findApplicationModule( String amName ) {
        if ( amName != null && amName.trim().length() != 0 ) {
            return getTxnApplicationModuleImpl().findApplicationModule( "TXN_" + amName );
        }
        throw new InvalidObjNameException( 101, amName );
    }



    public ViewObject createViewObject( String voDefName ) {
        return getTxnApplicationModuleImpl().createViewObject( null, voDefName );
    }



    /**
     * The empty string is passed as the view object name.
     */
    public ViewObject createViewObjectFromQueryClauses( String eoName, String selectClause, String fromClause,
                                                        String whereClause, String orderByClause ) {
        return getTxnApplicationModuleImpl().createViewObjectFromQueryClauses( "", eoName, selectClause, fromClause, whereClause, orderByClause );
    }



    public ViewObject createViewObjectFromQueryStmt( String sqlStatement ) {
        return getTxnApplicationModuleImpl().createViewObjectFromQueryStmt( "", sqlStatement );
    }



    /**
     * Passes null as the name. With instrumentation active, the creation is timed as an event.
     */
    public ApplicationModule createApplicationModule( String amDefName ) {
        int evtId = 0;
        if ( InstrumentedEvent.isActive ) {
            evtId = InstrumentedEvent.startEvent( EventGroup.BC4J_CREATE_AM, "Create Application Module '" + amDefName + "'" );
        }
        ApplicationModule am = getTxnApplicationModuleImpl().createApplicationModule( null, amDefName );
        if ( InstrumentedEvent.isActive )   { InstrumentedEvent.endEvent( evtId ); }
        return am;
    }



    public ViewLink createViewLink( String viewLinkDefName, ViewObject master, ViewObject detail ) {
        return getTxnApplicationModuleImpl().createViewLink( null, viewLinkDefName, master, detail );
    }



    public ViewLink createViewLinkFromEntityAssocName( String entityAssocName, ViewObject master, ViewObject detail ) {
        return getTxnApplicationModuleImpl().createViewLinkFromEntityAssocName( null, entityAssocName, master, detail );
    }



    public ViewLink createViewLinkBetweenViewObjects( String accessorName, ViewObject master, AttributeDef[] masterAttrs,
                                                      ViewObject detail, AttributeDef[] detailAttrs, String assocClause ) {
        return getTxnApplicationModuleImpl().createViewLinkBetweenViewObjects( null, accessorName, master, masterAttrs, detail, detailAttrs, assocClause );
    }



    public void addWarning( JboWarning warning ) {
        getTxnApplicationModuleImpl().addWarning( warning );
    }



    /**
     * Requires an attached module; the property lookups in this class reach the session
     * environment through here.
     */
    public Session getSession() {
        return getTxnApplicationModuleImpl().getSession();
    }




    /**
     * Both factories come from the module's session, so the module must be attached and its
     * session must be a SessionImpl.
     */
    static TransactionHandler createTransactionHandler( ApplicationModuleImpl amImpl ) {
        SessionImpl sessionImpl = (SessionImpl)amImpl.getSession();
        return sessionImpl.getTransactionHandlerFactory().createTransactionHandler();
    }



    static JTATransactionHandler createJTATransactionHandler( ApplicationModuleImpl amImpl ) {
        SessionImpl sessionImpl = (SessionImpl)amImpl.getSession();
        return sessionImpl.getTransactionHandlerFactory().createJTATransactionHandler();
    }

    /**
     * Resets an unloaded module, attaches it (which reads properties), sets the handler if one is
     * given, begins the transaction, opens the connection and finally tells the module.
     * initTransaction calls handleOpen on the handler that beginTransaction creates when none was
     * given, which is why begin comes before init.
     */
    static void initTxn( ApplicationModuleImpl amImpl, DBTransactionImpl dbTxn, TransactionHandler txnHandler ) {
        if ( amImpl.isLoaded() == false )   { amImpl.resetState( 18 ); }

        dbTxn.setTxnApplicationModuleImpl( amImpl );
        if ( txnHandler != null )   { dbTxn.setTransactionHandler( txnHandler ); }
        dbTxn.beginTransaction();
        dbTxn.initTransaction();
        amImpl.txnCreated( dbTxn );
    } // initTxn()




    /**
     * The persistence manager is set up only when starting from STATE_CLOSED, meaning a new or
     * closed transaction.
     */
    void beginTransaction() {
        if ( getTransactionState() == STATE_CLOSED )   { initPCollManager(); }

        transitionToState( STATE_INTRANSACTION );
    }


    /**
     * false returns the cached flag without contacting the database; true pings through
     * isConnected().
     */
    public boolean isConnected( boolean queryServer ) {
        if ( queryServer ) { return isConnected(); }
        else               { return mIsConnected; }
    }



    /**
     * Keeps the flag consistent with the field: a null connection means disconnected.
     */
    void setJdbcConnection( Connection con ) {
        mjdbcConnection = con;
        mIsConnected = (mjdbcConnection != null);
    }



    void setTransactionState( int newState ) { mTransactionState = newState; }


    protected int getTransactionState()  { 
      return mTransactionState;
    }


    void beginActivation() {
        if (mTxnHandler != null) {
            mTxnHandler.beginActivation();
        }
    }



    void endActivation() {
        if (mTxnHandler != null) {
            mTxnHandler.endActivation();
        }
    }


  
    void beginPassivation() {
        if (mTxnHandler != null) {
            mTxnHandler.beginPassivation();
        }
    }


  
    void endPassivation() {
        if (mTxnHandler != null) {
            mTxnHandler.endPassivation();
        }
    }


    public int getDMLOperationTimeOut() {
        return mDMLOperationTimeOut;
    }

    public void setDMLOperationTimeOut( int dmlOperationTimeOut ) {
        mDMLOperationTimeOut = dmlOperationTimeOut;
    }

    public void addLongRunningDMLOperationHandle( LongRunningStatementHandle lsh ) {
        synchronized( mLongRunningDMLOperationHandles ) {
            mLongRunningDMLOperationHandles.add( lsh );
        }
    }

    /**
     * Compares by identity and removes every occurrence of the handle.
     */
    public void removeLongRunningDMLOperationHandle( LongRunningStatementHandle lsh ) {
        synchronized( mLongRunningDMLOperationHandles ) {
            LongRunningStatementHandle statementHandle;
            Iterator iter = mLongRunningDMLOperationHandles.iterator();

            while( iter.hasNext() ) {
                statementHandle = (LongRunningStatementHandle)iter.next();
                if( statementHandle == lsh ) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * The result is true only when every cancel returned true; for example, results true, false,
     * true give false. The list is emptied either way.
     */
    public boolean cancelDMLOperations() {
        synchronized( mLongRunningDMLOperationHandles ) {
            LongRunningStatementHandle statementHandle;
            Iterator iter = mLongRunningDMLOperationHandles.iterator();
            boolean ok = true;

            while( iter.hasNext() ) {
                statementHandle = (LongRunningStatementHandle)iter.next();
                // cancel every handle, even after an earlier cancel failed
                ok = ok & statementHandle.cancel();
                iter.remove();
            }
            return ok;
        }
    }


    /**
     * Turns a missing class into NoClassDefFoundError.
     */
    static Class loadClass(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    /**
     * Lazily filled caches of loaded classes, used when building exceptions.
     */
    private static Class refClass = null;
    private static Class csMessageBundleClass = null;
    /**
     * Transaction states. STATE_CLOSED is the starting state, and transitionToState never moves
     * CLOSED to ENDTRANSACTION.
     */
    static final int STATE_CLOSING = 0;
    static final int STATE_ACTIVE = 1;
    static final int STATE_CLOSED = 2;
    static final int STATE_INTRANSACTION = 4;
    static final int STATE_ENDTRANSACTION = 5;


    /**
     * Values for setPostChangesFlag. Abort mode (0, the default) stops at the first post error,
     * while the two post-all modes run every listener and report their errors together. Only mode
     * 2 skips the savepoint and DOM snapshot, and skips the per-entity error handling after a
     * failure.
     */
    public static int POST_ALL_NO_RESET_ON_EXCEPTION = 2;
    public static int POST_ALL_RESET_ON_EXCEPTION = 1;
    public static int POST_ABORT_ON_FIRST_EXCEPTION = 0;



    /**
     * -1 leaves the driver's prefetch alone; other values go through the SQL builder. A
     * SQLException becomes SQLStmtException 27124.
     */
    public Statement createStatement( int noRowsPrefetch ) {
        int evtId = 0;
        if ( InstrumentedEvent.isActive ) {
            evtId = InstrumentedEvent.startEvent( EventGroup.JDBC_CREATE_STATEMENT, "createStatement - prefetch size: " + noRowsPrefetch );
        }

        Statement stmt;
        try {
            stmt = mjdbcConnection.createStatement();
            if ( JDBCInteract.mDoTrace )   { JDBCInteract.createStatement(); }

            if ( noRowsPrefetch != -1 )   { mSQLBuilder.doStatementSetRowPrefetch( stmt, noRowsPrefetch ); }
        } catch ( SQLException ex ) {
            if ( Diagnostic.isOn() ) {
                Diagnostic.println( "DBTransactionImpl.createStatement failed..." );
                Diagnostic.printStackTrace( ex );
            }
            Class cls = csMessageBundleClass;
            if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
            throw new SQLStmtException( cls, "27124", "", ex );
        }

        if ( InstrumentedEvent.isActive )   { InstrumentedEvent.endEvent( evtId ); }
        return stmt;
    } // createStatement()



    /**
     * A statement that was already created is closed before SQLStmtException 27123 is thrown, so a
     * failed prefetch setting does not leave it open.
     */
    public CallableStatement createCallableStatement( String str, int noRowsPrefetch ) {
        int evtId = 0;
        if ( InstrumentedEvent.isActive ) {
            evtId = InstrumentedEvent.startEvent( EventGroup.JDBC_CREATE_STATEMENT, "createCallableStatement - prefetch size: " + noRowsPrefetch );
        }

        CallableStatement stmt = null;
        try {
            stmt = mjdbcConnection.prepareCall( str );
            if ( JDBCInteract.mDoTrace )   { JDBCInteract.prepareCall( str ); }

            if ( noRowsPrefetch != -1 )   { mSQLBuilder.doStatementSetRowPrefetch( stmt, noRowsPrefetch ); }
        } catch ( SQLException ex ) {
            try {
                if ( stmt != null ) {
                    stmt.close();
                    if ( JDBCInteract.mDoTrace )   { JDBCInteract.closeStmt( stmt ); }
                }
            } catch ( SQLException ee ) {}

            if ( Diagnostic.isOn() ) {
                Diagnostic.println( "DBTransactionImpl.createCallableStatement failed..." );
                Diagnostic.printStackTrace( ex );
            }
            Class cls = csMessageBundleClass;
            if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
            throw new SQLStmtException( cls, "27123", str, ex );
        }

        if ( InstrumentedEvent.isActive )   { InstrumentedEvent.endEvent( evtId ); }
        return stmt;
    } // createCallableStatement()



    /**
     * Unlike createStatement, the prefetch is always passed to the SQL builder, even -1. On
     * failure the statement is closed and SQLStmtException 27122, carrying the SQL text, is
     * thrown.
     */
    public PreparedStatement createPreparedStatement( String str, int noRowsPrefetch ) {
        int evtId = 0;
        if ( InstrumentedEvent.isActive ) {
            evtId = InstrumentedEvent.startEvent( EventGroup.JDBC_CREATE_STATEMENT, "createPreparedStatement - prefetch size: " + noRowsPrefetch );
        }

        PreparedStatement stmt = null;
        try {
            // H2 runs no ":1" binds: each one outside a quoted literal is sent as a positional "?".
            stmt = mjdbcConnection.prepareStatement( str.replaceAll( ":\\d+(?=(?:[^']*'[^']*')*[^']*$)", "?" ) );
            if ( JDBCInteract.mDoTrace )   { JDBCInteract.prepareStatement( str ); }

            mSQLBuilder.doStatementSetRowPrefetch( stmt, noRowsPrefetch );
        } catch ( SQLException ex ) {
            try {
                if ( stmt != null ) {
                    stmt.close();
                    if ( JDBCInteract.mDoTrace )   { JDBCInteract.closeStmt( stmt ); }
                }
            } catch ( SQLException ee ) {}

            if ( Diagnostic.isOn() ) {
                Diagnostic.println( "DBTransactionImpl.createPreparedStatement failed..." );
                Diagnostic.printStackTrace( ex );
            }
            Class cls = csMessageBundleClass;
            if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
            throw new SQLStmtException( cls, "27122", str, ex );
        }

        if ( InstrumentedEvent.isActive )   { InstrumentedEvent.endEvent( evtId ); }
        return stmt;
    } // createPreparedStatement()



    /**
     * Runs one update statement with prefetch 1 and returns its update count. Null or empty text
     * throws InvalidParamException before any statement is created, and a failure closes the
     * statement and throws SQLStmtException 27121.
     */
    public int executeCommand( String str ) {
        int evtId =0;  if (InstrumentedEvent.isActive) evtId =InstrumentedEvent.startEvent(EventGroup.JDBC_EXECUTE,"Raw JDBC execute: '"+str+"'");

        Statement stmt = null;
        int result = -1;

        if ( (str == null) || str.length() == 0 ) { throw new InvalidParamException( "DBTransactionImpl.executeCommand", "command", null, "null command not allowed" ); }

    
        stmt = createStatement( 1 );
        if ( JDBCInteract.mDoTrace )   { JDBCInteract.createStatement(); }

        getSQLBuilder().doStatementSetBindingStyleDefault( stmt );

        try {
            result = stmt.executeUpdate( str );
            if ( JDBCInteract.mDoTrace )   { JDBCInteract.executeUpdate( stmt, str ); }

            stmt.close();
            if ( JDBCInteract.mDoTrace )   { JDBCInteract.closeStmt( stmt ); }

        } catch ( SQLException ex ) {
            try {
                if ( stmt != null ) {
                    stmt.close();
                    if ( JDBCInteract.mDoTrace )   { JDBCInteract.closeStmt( stmt ); }
                }
            } catch ( SQLException ee ) {}

            if ( Diagnostic.isOn() ) {
                Diagnostic.println( "DBTransactionImpl.executeCommand failed..." );
                Diagnostic.printStackTrace( ex );
            }
        
            Class cls = csMessageBundleClass;
            if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
            throw new SQLStmtException( cls, "27121", str, ex );
        }

        stmt = null;
        if (InstrumentedEvent.isActive) InstrumentedEvent.endEvent(evtId);
        return result;
    } // executeCommand()



    /**
     * Loads the dump helper class, using QueryDumpTab when none is named, and returns at once if
     * its initialize call produces a result. Only when initialize returns null is the query run
     * with prefetch 10 and its result set handed to the helper. Any failure closes the result set
     * and statement and becomes SQLStmtException 27120.
     */
    public String dumpQueryResult( String stmt, String dumpHelper, String[] dumpHints ) {
        String result = null;
        Statement jdbcStmt = null;
        ResultSet rs = null;
        QueryDump qd = null;

        String dumpClass = (dumpHelper == null || dumpHelper.length() == 0) ? "oracle.jbo.server.QueryDumpTab" : dumpHelper;

        try {
            qd = (QueryDump)JBOClass.forName( dumpClass ).newInstance();
            result = qd.initialize( stmt, dumpHints );

            if ( result != null ) { return result; }

        } catch ( Exception ex ) {
            if ( Diagnostic.isOn() ) {
                Diagnostic.println( "DBTransactionImpl.dumpQueryResult failed..." );
                Diagnostic.printStackTrace( ex );
            } 
            Class cls = csMessageBundleClass;
            if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }

            throw new SQLStmtException( cls, "27120", stmt, ex );
        }


        // The empty-query check comes after initialize, so a helper can answer even without query
        // text.
        if ( (stmt == null) || stmt.length() == 0 ) { throw new InvalidParamException( "DBTransactionImpl.dumpQueryResult", "query", null, "null query not allowed" ); }

    
        jdbcStmt = createStatement( 10 );
        getSQLBuilder().doStatementSetBindingStyleDefault( jdbcStmt );

        try {
            rs = jdbcStmt.executeQuery( stmt );
            result = qd.dumpQueryResult( rs, dumpHints );

            rs.close();
            jdbcStmt.close();

            rs = null;
            jdbcStmt = null;

        } catch ( Exception ex ) {

            try {
                if ( rs != null )       { rs.close(); }
                if ( jdbcStmt != null ) { jdbcStmt.close(); }

            } catch ( SQLException ee ) {}

            if ( Diagnostic.isOn() ) {
                Diagnostic.println( "DBTransactionImpl.dumpQueryResult failed..." );
                Diagnostic.printStackTrace( ex );
            }

            Class cls = csMessageBundleClass;
            if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
            throw new SQLStmtException( cls, "27120", stmt, ex );
        }

        return result;
    } // dumpQueryResult()



    public int getLockingMode() {
        return mLockingMode;
    }



    /**
     * Only 0 to 3 are accepted; any other value throws IllegalArgumentException and leaves the
     * mode unchanged.
     */
    public void setLockingMode( int val ) {
        if ( (val == 1)  || (val == 2)
          || (val == 3) || (val == 0) ) {
            mLockingMode = val;
        } else {
            throw new java.lang.IllegalArgumentException();
        }
    }



  // Called to lookup the EntityCache. The caller knows who is this Transaction
    public EntityCache lookupEntityCache( EntityDefImpl ed ) {
        // Returns null when no cache exists yet; unlike findEntityCache it never creates one.
        String fqName = ed.getFullName();
        return (EntityCache)mRowCache.get( fqName );
    }



  // Called to create or return the EntityCache. The caller knows who is this Transaction
    public EntityCache findEntityCache( EntityDefImpl ed ) {
        // On the first request for a definition, creates its cache from the definition's
        // collection class, initialises it with this transaction and stores it under the full
        // name. Later lookups then return the same instance.
        String fqName = ed.getFullName();
        EntityCache eec = (EntityCache)mRowCache.get( fqName );

        if ( eec == null ) {
            eec = (EntityCache)JBOClass.newInstance( ed.getCollClass() );
            eec.init( this, ed );
            mRowCache.put( fqName, eec );
        }

        return eec;
    } // findEntityCache()



    public EntityCache getEntityCache( EntityDefImpl ed ) {
        // Performs the same lookup as lookupEntityCache.
        String fqName = ed.getFullName();
        return (EntityCache)mRowCache.get( fqName );
    }



    /**
     * A null or empty name clears every cached entity by recursing once per key. For one entity,
     * uncommitted modified rows block the clear with InvalidOperException 25303, unless
     * MetaObjectManager reports is323Compatible, in which case the whole transaction is rolled
     * back first. Commit and rollback pass checkModified false.
     */
    void clearECacheWithCheck (String entityName, boolean checkModified, boolean txnEnd ) {
        if ((entityName == null) || (entityName.length() == 0)) {
            Iterator iter = mRowCache.keySet().iterator();
            String ed_name;
            while (iter.hasNext()) {
                ed_name = (String)iter.next();
                if (ed_name != null) { clearECacheWithCheck(ed_name, checkModified, txnEnd); }
            }
        }
        else {
            // Check for uncommitted modified rows in the cache
            EntityCache ec = (EntityCache)mRowCache.get( entityName );

            if (checkModified && ec != null && (ec.getModifiedRows() != null) && (ec.getModifiedRows().size() > 0)) {
                if ( MetaObjectManager.getSingleton().is323Compatible() ) {
                    rollback();
                } else {
                    Class cls = csMessageBundleClass;
                    if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
                    throw new InvalidOperException( cls, "25303", new Object[] {entityName} );
                }
            }

            if (ec != null) { clearEntityCacheInternal(ec, true, txnEnd); }

        } // passed specific entityname
    } // clearECacheWithCheck()



    /**
     * Clears every entity cache without clearing view caches or sending events.
     */
    void clearEntityCachesForResetState() {
        EntityCache ec;
        Iterator iter = mRowCache.values().iterator();

        while ( iter.hasNext() ) {
            ec = (EntityCache)iter.next();
            clearEntityCacheInternal( ec, false, false ); // dont run, dont send
        }
    }



    /**
     * With execute true, the view object caches that depend on the entity are cleared before the
     * entity cache itself. In shared mode other sessions are then told, unless the clear belongs
     * to the end of a transaction (txnEnd), where fireTransactionStateEvent sends the notice
     * instead.
     */
    private void clearEntityCacheInternal( EntityCache ec, boolean execute, boolean txnEnd ) {
        if (ec != null) {
            String fqName = ec.getEntityDef().getFullName();
            if ( Diagnostic.isOn() )   { Diagnostic.println( "Clearing EO cache for " + fqName ); }

            if (execute) {
                ApplicationModuleImpl amImpl = getTxnApplicationModuleImpl();
                if ( amImpl != null ) { amImpl.doClearVOCaches( fqName, true, txnEnd ); }
            }
            ec.clearCache();
            if ( execute && isShared() && (txnEnd == false) ) {
                sendOrQueueEventForSharedTrans( (HashMap)mViewClearCacheListeners, new EntityClearCacheEvent( this, fqName ) );
            }
        }
    } // clearEntityCacheInternal()



    public void clearEntityCache( String entityName ) {
        clearECacheWithCheck( entityName, true, false );
    }



    /**
     * Appends the class name to the jdbc.drivers system property, separated by a colon, unless
     * that name already appears there as a substring, and then loads the class. Example: an
     * existing a.Driver plus b.Driver gives a.Driver:b.Driver. Errors while updating the property
     * are ignored, and a missing class becomes DMLException 26060.
     */
    private void addDriver (String driver) {
        if (Diagnostic.isOn()) {
            Diagnostic.println("addDriver("+driver+")");
        }
        try {
            java.util.Properties sprops = System.getProperties();
            String jdbcDrivers = sprops.getProperty("jdbc.drivers");
            String jdbcDrv = (jdbcDrivers==null)?"":(jdbcDrivers+":");
            if (jdbcDrv.indexOf(driver) < 0) {
                if (Diagnostic.isOn()) {
                    Diagnostic.println("*** adding JDBC driver: "+driver);
                }
                sprops.put("jdbc.drivers", jdbcDrv + driver);
            }
        }
        catch (Exception ignored) {}

        try {
            JBOClass.forName(driver);
            if (Diagnostic.isOn()) {
                Diagnostic.println("Successfully loaded JDBC driver class "+driver);
            }
        }
        catch (ClassNotFoundException ex) {
            if (Diagnostic.isOn()) {
                Diagnostic.println("DBTransactionImpl.addDriver failed...");
                Diagnostic.printStackTrace(ex);
            }
            Class cls = csMessageBundleClass;
            if (cls == null) { cls=loadClass("oracle.jbo.CSMessageBundle"); csMessageBundleClass=cls; }
            throw new DMLException(cls,"26060",null,ex);
        }
    } // addDriver()



    public void addToValidationListeners( ValidationListener listener ) {
        // Adding the same listener twice leaves a single entry.
        mValidationListeners.put( listener, listener );
    }



    void removeFromValidationListeners( ValidationListener listener ) {
        mValidationListeners.remove( listener );
    }



    /**
     * Iterates over a copy of the map, so listeners removed during the pass do not disturb the
     * loop. A listener leaves the map only when isValid is true after its validate call.
     * Non-deferred mode stops at the first exception. Deferred mode calls every listener and
     * throws one TxnValException holding each JboException, though other exception types still
     * propagate at once.
     */
    public void validate() {

        synchronized( getSyncLock() ) {

            synchronized( this ) {

                ValidationListener vl = null;
                Iterator iterList = ((HashMap)mValidationListeners.clone()).values().iterator();

                if (mDeferValidation==false) {
                    while ( iterList.hasNext() ) {
                        vl = (ValidationListener)iterList.next();
                        vl.validate();

                        if (vl.isValid()) {
                            removeFromValidationListeners(vl);
                        }
                    }
                }
                else { // validation mode is deferred    
                    ArrayList excptList = null;
                    while ( iterList.hasNext() ) {
                        vl = (ValidationListener)iterList.next();
                        try {
                            vl.validate();

                            if (vl.isValid()) {
                                removeFromValidationListeners(vl);
                            }

                        }
                        catch (JboException ex) {
                            if (excptList == null) excptList = new ArrayList();
                            excptList.add(ex);
                        } // catch
                    
                    } // while loop

                    if (excptList!=null)  { throw new TxnValException(excptList); }
                }
            } // synchronized
        } // getSyncLock()
    } // validate()



    public void setValidationThreshold (int threshold) {
        // Values below 1 become 1; for example, 0 and -5 both give 1.
        mValidationThreshold = (threshold > 0) ? threshold : 1;
    }


    
  // An internal API to let the Txn know if it is in validation method and not in postchanges
    boolean applyValidationThreshold () { 
        return mApplyValidationThreshold; 
    }



    public int getValidationThreshold () { 
        return mValidationThreshold; 
    }



    public void setPostThreshold (int threshold) { mPostThreshold = (threshold > 0) ? threshold : 1 ; }



    public int getPostThreshold () { 
        return mPostThreshold; 
    }


    public int getBatchPostExceptionThreshold(){
       
        return mBatchPostThreshold;
    }
    
    public void setBatchPostExceptionThreshold(int bthold){
      
      // Negative values become 0. With 0 a pass never stops early, because the exception count is
      // at least 1 when it is compared. With 3, the current pass stops after the third exception.
      mBatchPostThreshold = (bthold >0 ) ? bthold :0;  
    }



    private boolean hasTransientTransactionPostListeners () {

        synchronized ( this ) {
            for ( int i = 0; i < mTransPostListeners.size(); i++ ) {
                if (((TransactionPostListener)mTransPostListeners.get(i)).isTransientTransactionPostListener()) {
                    return true;
                }
            } // for mTransPostListeners.size()
        } // synchronized
        return false;
    }


    boolean hasObjectsToPost () {
        // Drives the post loop in commitInternal: work remains while any transient post listener
        // or any validation listener is registered.
        return (hasTransientTransactionPostListeners() || (mValidationListeners.size() > 0));
    }



    public boolean isDirty () { return mIsDirty; }



    public void dumpEntityCaches (Writer out) {
        EntityCache ec;
        Iterator iter = mRowCache.values().iterator();
        while (iter.hasNext() == true) {
            ec = (EntityCache)iter.next();
            ec.dump(out);
        }
    }



  //---------------------------------------------------------------------------
  // Reuse prepare statements
  //---------------------------------------------------------------------------

    void closeStatement( PreparedStatement stmt, boolean removeFromList ) {
        // A null statement is ignored. With removeFromList, the statement is dropped from
        // whichever list holds it before closing.
        if ( stmt == null ) { return; }
        if ( removeFromList )   { removeStatement( stmt, isSingleUseStatement( stmt ) ); }

    
        try {
            stmt.close();
            if ( JDBCInteract.mDoTrace )   { JDBCInteract.closeStmt( stmt ); }

        } catch ( SQLException ex ) {

            // errors from closing an already cancelled or broken statement are ignored
            if ( !(SQLSTATE_72000.equals( ex.getSQLState() ) || (ex.getErrorCode() == ERRORCODE_17002)) ) {

                if ( Diagnostic.isOn() ) {
                    Diagnostic.println( "DBTransactionImpl.closeStatement failed..." );
                    Diagnostic.printStackTrace( ex );
        	}

        	Class cls = csMessageBundleClass;
        	if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
        	throw new DMLException( cls, "26064", null, ex );
            }
        }
    } // closeStatement()



    /**
     * Keeps 10 cursors in reserve below mMaxCursors. Example with a maximum of 50: with 39 open,
     * the new statement makes 40, which is not above 40, so it is filed as multi-use. With 40
     * open, 41 exceeds 40, so freed statements are closed first, and because the count taken
     * before closing is still used, the new statement is filed as single-use.
     */
    PreparedStatement createReUsePreparedStatement( String sqlStr, int rowFetch ) {
        PreparedStatement stmt = createPreparedStatement( sqlStr, rowFetch );
        int currLen = mMultiUseStmts.size() + mSingleUseStmts.size();
        // if we are close to the maximum number of cursors then release some.

        if ((currLen + 1) > (mMaxCursors - 10)) {
            if (Diagnostic.isOn()) Diagnostic.println("Number of cursor available: " + (mMaxCursors - currLen));
            closeFreedStatements();

            if (Diagnostic.isOn()) Diagnostic.println("Number of cursor available: " + (mMaxCursors - currLen));
        }

        currLen++;

        boolean singleUse = (currLen > (mMaxCursors - 10));
        addStatement( stmt, singleUse );

        return stmt;
    } // createReUsePreparedStatement()


    /**
     * Any statement not in the multi-use list counts as single-use, including one that was never
     * added.
     */
    boolean isSingleUseStatement( PreparedStatement stmt ) { return !mMultiUseStmts.contains( stmt ); }



    void removeStatement( PreparedStatement stmt, boolean single ) {

        if (single) {
            mSingleUseStmts.remove( stmt );
        } else {
            mMultiUseStmts.remove( stmt );
        }
    } // removeStatement()



    void addStatement (PreparedStatement stmt, boolean singleUse) {
    if (singleUse) {
        mSingleUseStmts.add( stmt );
    } else {
        mMultiUseStmts.add( stmt );
    }
    } // addStatement()



  // Called when we are close to the maximum number of open cursors
    private void closeFreedStatements() {

        // Asks each entity cache and each non-transient ViewObjectImpl listener to close the
        // statements they have freed. createReUsePreparedStatement calls this when the cursor
        // reserve runs low.
        synchronized ( this ) {

            if ( Diagnostic.isOn() )   { Diagnostic.println( "Closing freed statements..." ); }

            Iterator iterList = mRowCache.values().iterator();
            while ( iterList.hasNext() ) {
                EntityCache cache = (EntityCache)iterList.next();
                cache.closeFreeStatements();
            }

            TransactionListener listeners[] = (TransactionListener[])mTransListeners.toArray( new TransactionListener[mTransListeners.size()] );

            for ( int i = 0; i < listeners.length; i++ ) {
                // All ViewObjectImpl, no transient
                if ( !listeners[i].isTransientTransactionListener() && listeners[i] instanceof ViewObjectImpl ) {
                    ((ViewObjectImpl)listeners[i]).closeFreedStatements();
                }
            }

        } // synchronized
    } // closeFreedStatements()



    /**
     * Prints the cursor limit and the open count, then cursor usage for every entity definition
     * behind the module's view objects, listing each entity once and skipping entities without a
     * cache. Every view object must be a ViewObjectImpl for the cast to succeed.
     */
    public void showCursorUsage( Writer w ) {

        PrintWriter ps = new PrintWriter( w, true );

        ps.println( "Number of max cursors: " + mMaxCursors );
        ps.println( "Number of open cursors: " + (mMultiUseStmts.size() + mSingleUseStmts.size()) );

        ApplicationModuleImpl am = getTxnApplicationModuleImpl();
        ViewObject[] vos = am.getViewObjects();

        // Check all entity cache in all view objects
        ArrayList entities = new ArrayList();

        for ( int i = 0; i < vos.length; i++ ) {
            EntityDefImpl[] eds = ((ViewObjectImpl)vos[i]).getViewDef().getEntityDefs();

            for ( int j = 0; j < eds.length; j++ ) {
                if ( !entities.contains( eds[j]) ) { entities.add( eds[j] ); }
            }
        }

        for ( int k = 0; k < entities.size(); k++ ) {
            String entityName = ((EntityDefImpl)entities.get( k ) ).getFullName();
            EntityCache ec = (EntityCache)mRowCache.get( entityName );

            if ( ec != null ) {
                ps.println( "+++++ " + entityName + " +++++" );
                ec.showCursorUsage( w );
            }
        }
    } // showCursorUsage()



    protected void doCommit() {
        // Without a handler only the dirty flag and the state change; otherwise the handler
        // commits on the main connection first.
        if ( mTxnHandler != null )   { mTxnHandler.handleCommit( mjdbcConnection, false ); }
        mIsDirty = false;
        transitionToState( STATE_ENDTRANSACTION );
    }



    protected void doRollback() {
        // Mirrors doCommit, except that the handler rolls back.
        if ( mTxnHandler != null )   { mTxnHandler.handleRollback( mjdbcConnection, false ); }
        mIsDirty = false;
        transitionToState( STATE_ENDTRANSACTION );
    }



    public void connect( Connection jdbcConn ) {
        // Every connect variant throws, since the constructors fix the credentials; reconnect is
        // the way to open the connection again.
        throw new AlreadyConnectedException();
    }

    public void connect( String jdbcURL ) {
        throw new AlreadyConnectedException();
    }

    public void connect( String jdbcURL, Properties jdbcInfo ) {
        throw new AlreadyConnectedException();
    }

    public void connect( String jdbcURL, String jdbcUser, String jdbcPassword ) {
        throw new AlreadyConnectedException();
    }

    public void connectToDataSource( String ctxFactory, String providerURL, String jdbcUser, String jdbcPassword ) {
        throw new AlreadyConnectedException();
    }

    public void connectToDataSource( String ctxFactory, String providerURL, String ctxUser, String ctxPassword,
                                     String jdbcUser, String jdbcPassword ) {
        throw new AlreadyConnectedException();
    }

    public void connectToDataSource( DataSource dataSource, boolean contextCredentials ) {
        throw new AlreadyConnectedException();
    }

    public void connectToDataSource( DataSource dataSource, String jdbcUser, String jdbcPassword, boolean contextCredentials ) {
        throw new AlreadyConnectedException();
    }

    public void connectToDataSource( Hashtable env, String dsName, String jdbcUser, String jdbcPassword, boolean contextCredentials ) {
        throw new AlreadyConnectedException();
    }

    public void connectToDataSource( Hashtable env, String dsName, boolean contextCredentials ) {
        throw new AlreadyConnectedException();
    }




    private void removeTransientTransactionPostListeners () {
        // remove in reverse order as the list may shrink while iterating
        synchronized ( this ) {
            // Entities remove themselves through removeFromTransactionPostManager, while other
            // transient listeners are dropped from the handle map and the list here.
            for ( int i = mTransPostListeners.size() - 1; i >= 0; i-- ) {
                TransactionPostListener tl = (TransactionPostListener)mTransPostListeners.get(i);

                if ( tl.isTransientTransactionPostListener() ) {
                    if ( tl instanceof EntityImpl )   { ((EntityImpl)tl).removeFromTransactionPostManager(); }
                    else {
                        Integer key = new Integer( tl.getTransPostHandle() );
                        mTransPostListenerHash.remove( key );
                        mTransPostListeners.remove( i );
                    }
                }
            }
        } 
    } // removeTransientTransactionPostListeners()




    private void removeTransientTransactionListeners () {
        // remove in reverse order as the list may shrink while iterating
        TransactionEvent e = null;
        
        synchronized ( this ) {
            // One event object is shared by every afterRemove call. Each removal lowers the
            // transient count and clears mIsDirty when the count reaches zero.
            e = new TransactionEvent( this, this );

            for ( int i = mTransListeners.size() - 1; i >= 0; i-- ) {
                TransactionListener tl = (TransactionListener)mTransListeners.get(i);

                if ( tl.isTransientTransactionListener() ) {
                    mTransListeners.remove( i );
                    if ( mNumTransientTransListeners <= 0 ) {
                        Diagnostic.ASSERT( false, "Num transient transaction listeners is about to go negative" );
                    }

                    mNumTransientTransListeners--;
                    if ( mNumTransientTransListeners == 0 )   { mIsDirty = false; }
                    tl.afterRemove( e );
                }
            }
        }
    } // removeTransientTransactionListeners()




    public void postChanges() {
        synchronized ( getSyncLock() ) {

            synchronized ( this ) {

                // Public entry point: takes both locks and posts with a fresh event.
                TransactionEvent e = new TransactionEvent( this, this );
                postChanges( e );
            }
        }
    }



    Entity getTransPostListener (int handle) {
        // Returns null for an unknown handle or for a listener that is not an Entity.
        Object obj = mTransPostListenerHash.get(new Integer(handle));
        if (obj instanceof Entity == false) obj = null;
        return (Entity)obj;
    }



    boolean getBatchModeForEntity( EntityDefImpl ed ) {
        // True only for definitions enabled through setBatchModeForEntity.
        boolean result = false;
        if ( mBatchStmtOwners != null ) {
            result = mBatchStmtOwners.contains( ed.getFullName() );
        }
        return result;
    }



    /**
     * Enabling is refused with InvalidOperException 25049 when the definition retrieves any
     * primary-key attribute on insert or update, so a key refreshed on insert blocks batch mode.
     * Enabling an unrecorded definition records it and creates its cache. Disabling a recorded one
     * removes it and clears its cache flag, and disabling an unrecorded one does nothing.
     */
    public void setBatchModeForEntity( EntityDefImpl ed, boolean pBatchStatus ) {

        if ( (mBatchStmtOwners == null) && pBatchStatus ) {
            mBatchStmtOwners = new ArrayList( 10 );
        }

        if ( mBatchStmtOwners != null ) {
            String edName = ed.getFullName();
            if ( pBatchStatus && (((ed.getRetrievedOnInsertPrimaryKeys()).length >0) || ((ed.getRetrievedOnUpdatePrimaryKeys()).length >0) ) ) {
                Diagnostic.println( "*** WARNING : BatchMode cannot be set as a primary key attribute has Refresh-On-Insert or update property." );
                Diagnostic.println( "*** Entity definition name :" + ed.getName() );
              
                Class cls = csMessageBundleClass;
                if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
                throw new InvalidOperException( cls, "25049", new Object[] {ed.getName()} );
            }

            if ( (mBatchStmtOwners.indexOf( edName )) > -1 ) {

                if ( pBatchStatus == false ) {
                    mBatchStmtOwners.remove( edName );
                    EntityCache eec = (EntityCache)mRowCache.get( edName );
                    eec.mBatchMode = false;
                } else {
                    EntityCache eec = (EntityCache)mRowCache.get( edName );
                    eec.mBatchMode = true;
                }
            } // edName exists
            else if ( pBatchStatus ) {
                mBatchStmtOwners.add( edName );
                EntityCache eec = findEntityCache( ed );
                eec.mBatchMode = true;
            }
        } // mBatchStmtOwners != null
    } // setBatchModeForEntity()    



    protected void postChanges (TransactionEvent e) {

        // Posts every post listener once. With nothing registered it returns at once and leaves
        // the state untouched. Otherwise it enters STATE_INTRANSACTION, saves a restore point if
        // no caller has, prepares batch-mode entities, posts through doPostTransactionListeners
        // and lets each entity finish. A RuntimeException restores the saved state and is
        // rethrown, and only the call that created the restore point clears it.
        int listlength = mTransPostListeners.size();

         //if there arent any listenters to process then simply return
        if (listlength == 0)
            return;

        transitionToState (STATE_INTRANSACTION);
        boolean postChangesSP = false;

        try {           
            postChangesSP = saveTmpPostState();
            // Work on a copy, the listener list can change while posting
            ArrayList postListeners = (ArrayList)mTransPostListeners.clone();
            ArrayList batchCaches = null;
            // Caches are collected in mBatchStmtOwners order, which later fixes the order of the
            // batch statements.
            int currLen = (mBatchStmtOwners != null ) ? mBatchStmtOwners.size() : 0;

            if ( currLen > 0 ) {
                batchCaches = new ArrayList( currLen );
                for ( int i = 0; i < currLen; i++ ) {
                    batchCaches.add( mRowCache.get( mBatchStmtOwners.get( i ) ) );
                }	
                // Before posting, each entity whose cache is in batch mode is prepared together
                // with its transaction listeners.
                for (int i=0; i<listlength; i++) {
                    Object listener = postListeners.get(i);
                    if (listener instanceof EntityImpl) {
                        EntityImpl tpl = (EntityImpl)listener;
                        boolean batchMode = tpl.getEntityCache().mBatchMode;
                        if (batchMode) {
                            tpl.prepareForBatch(null, tpl.getTransactionListenersList(), e);
                        }
                    }
                }

            } // currLen > 0

            try {
                // The savepoint was already taken above, so the nested call does not own it and
                // leaves it to this method.
                doPostTransactionListeners(e, postListeners, mTransPostListenerHash, batchCaches, true, true);

                // donePostingAll runs only after every listener has posted without error.
                for (int i=0; i<listlength; i++) {
                    Object listener = postListeners.get(i);
                    if (listener instanceof EntityImpl) {
                        ((EntityImpl)listener).donePostingAll(e);
                    }
                }
            } catch (RuntimeException ex) {
                restoreTmpPostState();
                throw ex;
            }
        } finally {
             if (postChangesSP) { clearTmpPostState(); } 
        }
    } // postChanges()


    protected boolean hasRollbackSavePoint() {
        // Lets callers check whether the temporary savepoint is active.
        return mTmpSavepointExists;
    }

    /**
     * Does nothing without a savepoint. The flag is cleared in finally, so a failed rollback still
     * forgets the savepoint; a SQLException becomes DMLException 7.
     */
    private void rollbackToSavepoint() {
        if (!mTmpSavepointExists)
            return;
    
        try {
         getSQLBuilder().rollbackToSavepoint(mjdbcConnection, getSavepointId());
        } catch (SQLException ex) {
            if (Diagnostic.isOn()) {
                Diagnostic.println("DBTransactionImpl.postChanges failed...");
                Diagnostic.printStackTrace(ex);
            }
            throw new DMLException(7, null, ex);
        } finally {
            mTmpSavepointExists = false;
        }
    }

  
    /**
     * Follows the same pattern as rollbackToSavepoint, but releases the savepoint; a failed
     * release throws DMLException 8.
     */
    private void releaseSavepoint() {
        if (!mTmpSavepointExists)
            return;

        try {
            getSQLBuilder().releaseSavepoint(mjdbcConnection, getSavepointId());
        } catch (SQLException ex) {
            if (Diagnostic.isOn()) {
                Diagnostic.println("DBTransactionImpl.postChanges failed...");
                Diagnostic.printStackTrace(ex);
            }
            throw new DMLException(8, getSavepointId(), ex);
        } finally {
            mTmpSavepointExists = false;
        }
    }

    /*  It is used for a savepoint before executing post changes */
    private boolean setSavepoint() {
    // Returns false when a savepoint already exists or no connection is held, so nested callers do
    // not own it. The caller that receives true must clear it.
    if (mTmpSavepointExists || mjdbcConnection == null) {
        return false;
    }
    transitionToState (STATE_INTRANSACTION);
    try {
          getSQLBuilder().setSavepoint(mjdbcConnection, getSavepointId());
          mTmpSavepointExists = true;
        } catch (SQLException ex) {
            if (Diagnostic.isOn()) {
                Diagnostic.println("DBTransactionImpl.setSavepoint failed...");
                Diagnostic.printStackTrace(ex);
            }
            throw new DMLException(6, getSavepointId(), ex);
        }
        return true;
    }


    /**
     * Returns true only when this call set the savepoint or took a snapshot, which makes the
     * caller the owner that must call clearTmpPostState. POST_ALL_NO_RESET_ON_EXCEPTION uses
     * neither. The DOM snapshot is taken only when the session property for post exceptions is the
     * text true and no snapshot is held yet.
     */
    private boolean saveTmpPostState() {
        if (mPostAll == POST_ALL_NO_RESET_ON_EXCEPTION) {
            return false;
        }
        boolean setSP = setSavepoint();
        Object exh = getTxnApplicationModuleImpl().getSession().getEnvironment().get(PropertyMetadata.ENV_TXN_HANDLE_AFTER_POST_EXC.pName);
        boolean performPassivate = "true".equals(exh);
        if (!mTmpPostStateSaved&&performPassivate) {
            mTmpTxnPostListeners = (ArrayList)mTransPostListeners.clone();
            DOMSerializer serializer = new DOMSerializer(getTxnApplicationModuleImpl());
            mTmpTxnSnapshot =  serializer.passivateRootAMToDOM(null, 1);
            mTmpPostStateSaved = true;
            return true;
        }
        return setSP;
    }

  
    /**
     * Rolls the database back to the savepoint, then reactivates the module from the DOM snapshot
     * if one was saved. The snapshot object itself is released only by clearTmpPostState.
     */
    private void restoreTmpPostState() {
        rollbackToSavepoint(); 
        if (mTmpPostStateSaved) {
            DOMSerializer serializer = new DOMSerializer(getTxnApplicationModuleImpl());
            serializer.activateRootAMFromDOM(mTmpTxnSnapshot, 1);
            mTmpPostStateSaved = false;
        }
    }


    /* Clear Tmp status when remove is success */
    private void clearTmpPostState() {
        // Drops the snapshot, then releases the savepoint if one still exists.
        mTmpPostStateSaved = false;
        mTmpTxnPostListeners = null;
        mTmpTxnSnapshot = null;
        releaseSavepoint();
    }



    void doPostTransactionListeners( TransactionEvent e, ArrayList postListeners, HashMap postListenerHash,
                                     ArrayList batchCaches, boolean useSavepoint, boolean afterPost ) {
        // Posts every listener in the snapshot list in two passes, transient ones first, then runs
        // any batched statements and finally does the after-post bookkeeping. useSavepoint lets
        // this call own a savepoint when no caller does, and afterPost turns on the bookkeeping
        // that removes posted listeners from postListeners and postListenerHash. In abort mode the
        // first exception stops posting; in the other modes the errors of each pass are thrown
        // together as one BatchDMLException.
        int i = 0;
        TransactionPostListener listeners[] = (TransactionPostListener[])postListeners.toArray( new TransactionPostListener[postListeners.size()] );
        boolean postChangesSP = false;
        try {
            if ( useSavepoint )   { postChangesSP = saveTmpPostState(); }

            boolean batchMode = false;
            EntityCache caches[] = null;
            try {
                if ( batchCaches != null ) {
                    caches = (EntityCache[])batchCaches.toArray( new EntityCache[batchCaches.size()] );
                    batchMode = (caches != null && caches.length > 0);
                }

                // transient listeners first, then the others
                for ( boolean transientPhase = true; ; transientPhase = false ) {
                    // Each pass starts a new exception list, so errors from the transient pass are
                    // thrown before the non-transient pass starts.
                    ArrayList excptList = null;
                    for ( i = 0; i < listeners.length; i++ ) {
                        TransactionPostListener listener = listeners[i];
                        if ( listener.isTransientTransactionPostListener() == transientPhase ) {
                            if ( mPostAll != POST_ABORT_ON_FIRST_EXCEPTION ) {
                                try {
                                    listener.postChanges( e );
                                } catch ( JboException ex ) {
                                    if ( excptList == null )   { excptList = new ArrayList( 5 ); }
                                    excptList.add( ex );
                                    if ( ex instanceof BatchDMLException ) {
                                        DMLException dmlEx = (DMLException)ex;
                                        dmlEx.setEntityRowHandle( listener.getTransPostHandle() );
                                        if ( listener instanceof Row )   { dmlEx.setEntityRow( (Row)listener ); }
                                    }
                                    // Stops scanning the current pass; the collected errors are
                                    // thrown just after the loop.
                                    if ( excptList.size() == getBatchPostExceptionThreshold() )   { break; }
                                }
                            } else {
                                listener.postChanges( e );
                            }
                        }
                    }

                    if ( excptList != null )   { throw new BatchDMLException( excptList ); }

                    if ( transientPhase == false ) {
                        // Batched statements run only after the non-transient pass, once every
                        // listener has posted.
                        if ( batchMode ) {
                            ArrayList batchExcpts = new ArrayList();
                            // deletes in reverse order, then inserts and updates
                            for ( int j = caches.length - 1; j >= 0; j-- ) {
                                if ( caches[j].mDeleteStatement != null ) {
                                    ArrayList errs = caches[j].doBatch( 3, e );
                                    if ( errs != null )   { batchExcpts.addAll( errs ); }
                                }
                            }
                            for ( int j = 0; j < caches.length; j++ ) {
                                if ( caches[j].mInsertStatement != null ) {
                                    ArrayList errs = caches[j].doBatch( 1, e );
                                    if ( errs != null )   { batchExcpts.addAll( errs ); }
                                }
                                if ( caches[j].mUpdateStatement != null ) {
                                    ArrayList errs = caches[j].doBatch( 2, e );
                                    if ( errs != null )   { batchExcpts.addAll( errs ); }
                                }
                            }
                            if ( batchExcpts.size() > 0 )   { throw new BatchDMLException( batchExcpts ); }

                            // After a successful batch, every entity whose cache is in batch mode
                            // refreshes its values.
                            for ( i = 0; i < listeners.length; i++ ) {
                                TransactionPostListener listener = listeners[i];
                                if ( listener instanceof EntityImpl ) {
                                    EntityImpl entity = (EntityImpl)listener;
                                    if ( entity.getEntityCache().mBatchMode )   { entity.doRefreshAfterBatch( e ); }
                                }
                            }
                        }
                        break;
                    }
                }
            } catch ( Throwable t ) {
                RuntimeException re;
                try {
                    // Any Throwable is rethrown as a RuntimeException, with non-runtime ones
                    // wrapped in JboException.
                    if ( t instanceof RuntimeException )   { re = (RuntimeException)t; }
                    else                                   { re = new JboException( t ); }

                    if ( mPostAll != POST_ALL_NO_RESET_ON_EXCEPTION ) {
                        // i holds the index reached by the last loop, so handlePostChangesError is
                        // called on the entities before that index. The savepoint is rolled back
                        // afterwards even if that handling throws.
                        int postedCount = i;
                        for ( int j = 0; j < postedCount; j++ ) {
                            TransactionPostListener listener = listeners[j];
                            if ( listener instanceof EntityImpl )   { ((EntityImpl)listener).handlePostChangesError(); }
                        }
                    }
                } finally {
                    if ( postChangesSP )   { rollbackToSavepoint(); }
                }

                // In abort mode the exception is tagged with the handle and row of the listener
                // that failed, which is listeners[i] because the loop stopped there, unless a row
                // has already been set.
                if ( !batchMode && mPostAll == POST_ABORT_ON_FIRST_EXCEPTION && re instanceof DMLException ) {
                    DMLException dmlEx = (DMLException)re;
                    if ( dmlEx.getEntityRow() == null ) {
                        dmlEx.setEntityRowHandle( listeners[i].getTransPostHandle() );
                        if ( listeners[i] instanceof Row )   { dmlEx.setEntityRow( (Row)listeners[i] ); }
                    }
                }
                throw re;
            } finally {
                // Batch variables are reset on both success and failure, so the next post starts
                // from empty batches.
                if ( caches != null ) {
                    for ( int j = 0; j < caches.length; j++ ) {
                        caches[j].resetBatchVariables();
                    }
                }
            }

            // Valid entities leave the post manager, and every entity is marked not posted. View
            // objects get afterPost, and transient listeners that are not entities are removed
            // from the caller's list and hash. Exceptions are collected so every listener is
            // visited; then the state is restored and a single AfterPostException is thrown.
            ArrayList excptList = new ArrayList();
            if ( afterPost ) {
                for ( int j = 0; j < listeners.length; j++ ) {
                    try {
                        TransactionPostListener listener = listeners[j];
                        boolean removeListener = listener.isTransientTransactionPostListener();
                        if ( listener instanceof EntityImpl ) {
                            removeListener = ((EntityImpl)listener).isValid();
                            if ( removeListener ) {
                                ((EntityImpl)listener).removeFromTransactionPostManager();
                                removeListener = false;
                            }
                            ((EntityImpl)listener).setPostedToDB( false );
                        } else if ( listener instanceof ViewObjectImpl ) {
                            ((ViewObjectImpl)listener).afterPost( e );
                        }

                        if ( removeListener ) {
                            postListenerHash.remove( new Integer( listener.getTransPostHandle() ) );
                            postListeners.remove( listener );
                        }
                    } catch ( JboException ex ) {
                        excptList.add( ex );
                    }
                }
            }

            if ( excptList.size() != 0 ) {
                restoreTmpPostState();
                throw new AfterPostException( (Exception[])excptList.toArray( new Exception[excptList.size()] ) );
            }
        } finally {
            if ( postChangesSP )   { clearTmpPostState(); }
        }
    } // doPostTransactionListeners()



    private int commitInternal(boolean saveSnapshot) {
        // Returns the change-set id, or -1 when saveSnapshot is false. It has three stages: a loop
        // that validates and posts until nothing remains, at most getPostThreshold times;
        // beforeCommit listeners and the database commit, with the state restored on failure; then
        // afterCommit listeners, cache clearing and the commit event. Example: with a post
        // threshold of 10 and every post creating new work, an eleventh round never runs and
        // JboException 28201 is thrown.
        int changeSetId = -1; 
        boolean postChangesSP = false;
        TransactionEvent e = new TransactionEvent(this,this);
        try{
        
        int trythreshold = getPostThreshold();
            // validate and post only if there are elements to validate/post.
            while (trythreshold > 0 && hasObjectsToPost() ) { 
                ArrayList excptList = null;       // exception list
                
                mApplyValidationThreshold = true;
                int rtn = 0;
                int valTryThreshold = getValidationThreshold();

                // Runs up to getValidationThreshold rounds and stops early when every listener is
                // valid or a non-validation exception occurs. Only the exceptions of the last
                // round are kept, because the list is reset at the start of each round.
                while (valTryThreshold > 0 && mValidationListeners.size()>0 && rtn == 0) {
                    excptList = null;
                    try{
                        validate();
                    } catch ( JboException jex){
                        if(excptList == null)
                                excptList = new ArrayList();
                        // a non-validation exception stops the validation loop
                        if (!(jex instanceof ValidationException))
                            rtn = 1;
                            excptList.add(jex);
                        }
                    valTryThreshold--;
                } // valTryThreshold

                mApplyValidationThreshold = false;

                // Listeners left invalid, or a fatal error, end the commit. A single exception is
                // thrown as it is; otherwise a ValidationException 28200 carries all of them.
                if(mValidationListeners.size()>0 || rtn != 0 /*there is FATAL exception thrown in the validation phase*/){
                    if(excptList!=null&& excptList.size()==1) {
                        throw (JboException)excptList.get(0);
                    } else{
                        Class cls = csMessageBundleClass;
                        if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
                        JboException jbe = new ValidationException( cls, "28200", null );
                        if(excptList != null && excptList.size()>0){
                        	   Exception[] excptArray =  new Exception [excptList.size()];
                            for (int i=0;i<excptList.size();i++)
                                excptArray[i] = (Exception)excptList.get(i);
                            jbe.setExceptions(excptArray);
                        }
                        throw jbe;
                    }
               } else { // validation succeed, do postChanges
                   //rollback point should be set as early as possible
                   if (!postChangesSP)             
                        postChangesSP = saveTmpPostState();
                        // The savepoint is taken at most once, before the first post, so a later
                        // failure can roll back every round. Each successful post uses up one
                        // round.
                        try {
                        postChanges(e);
                        trythreshold--;
                        } catch (RuntimeException re) {
                            // restore the state after postChanges
                            if (postChangesSP) 
                                rollbackToSavepoint();
                            throw re;
                        }
                } // val=succeed
            } // post threshold

            if (hasObjectsToPost()) {
                Class cls = csMessageBundleClass;
                if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
                throw new JboException(cls, "28201", null);
            }
            
            // now we are ready for jdbcconnection to commit.
        try {
            // beforeCommit runs for transient listeners first, then for the rest.
            TransactionListener listeners[] = (TransactionListener[])mTransListeners.toArray( new TransactionListener[mTransListeners.size()] );

            for ( boolean transientPhase = true; ; transientPhase = false) {
                for ( int i = 0; i < listeners.length; i++ ) {
                    if ( listeners[i].isTransientTransactionListener() == transientPhase ) { listeners[i].beforeCommit( e ); }
                }

                if ( transientPhase == false ) {
                    // Any transient post listener still registered after beforeCommit stops the
                    // commit with JboException 28202.
                    if (hasTransientTransactionPostListeners())
                    {
                        Class cls = csMessageBundleClass;
                        if ( cls == null )   { cls = loadClass( "oracle.jbo.CSMessageBundle" ); csMessageBundleClass = cls; }
                        throw new JboException(cls, "28202", null);
                    }

                    // The database commit ends the savepoint, so the flag is cleared first;
                    // releaseSavepoint then returns early when clearTmpPostState runs in finally.
                    mTmpSavepointExists = false;
                    doCommit();
                    break;
                }
            }
        } catch (RuntimeException re) {
            // Failures in beforeCommit or in the commit itself restore the saved state before
            // being rethrown.
            restoreTmpPostState();
            throw re;
        }
    } finally {
        if (postChangesSP) 
                clearTmpPostState();
            mApplyValidationThreshold = false;
        }
       
    // The snapshot of committed entities is taken after the commit, and its id is returned for
    // applyChangeSet or removeChangeSet.
    if (saveSnapshot)  changeSetId = getTxnApplicationModuleImpl().getAMSerializer().snapCommittedEOs(); 
    
        ArrayList excptList = new ArrayList();       // exception list
        TransactionListener listeners[] = (TransactionListener[])mTransListeners.toArray( new TransactionListener[mTransListeners.size()] );

    // Transient listeners are removed right after a successful afterCommit. Every listener runs
    // even if others fail, and all failures come back as one AfterCommitException after both
    // passes; in that case caches are not cleared and no event is fired.
    for ( boolean transientPhase = true; ; transientPhase = false ) {
        for ( int i = 0; i < listeners.length; i++ ) {
            if ( listeners[i].isTransientTransactionListener() == transientPhase ) {
                try {
                    listeners[i].afterCommit( e );
                    if ( transientPhase == true )   { removeTransactionListener( listeners[i] ); }
                } catch ( JboException ex1 ) {
                    excptList.add( ex1 );
                }
            }
        }

        if ( transientPhase == false )   { break; }
    }

        // send errors
        if ( excptList.size() != 0 ) {
            Exception[] exceptions = new Exception[excptList.size()];
            for (int i=0;i<excptList.size();i++)
                exceptions[i] = (Exception)excptList.get(i);
            throw new AfterCommitException( exceptions );
        }
        // Caches are cleared only if configured, lock statements are closed, listeners receive
        // event 1, and the transaction re-enters STATE_INTRANSACTION for the next unit of work.
        boolean fireEvent = isClearCacheOnCommit();

        if (fireEvent) { clearECacheWithCheck(null, false, true); }
        closeLockStatements();
        fireTransactionStateEvent(1, fireEvent);
        transitionToState (STATE_INTRANSACTION);
        return changeSetId;
    } // commitInternal()
    
    
  // Performs a commit for transaction objects
    public void commit() {
        synchronized ( getSyncLock() ) {
            synchronized ( this ) {
               // Takes both locks and discards the -1 returned when no snapshot is saved.
               commitInternal(false);
            }
        } //synchronized(getsynclock)
    } //commit 
    
    /*
     * same functionality of commit but serializes and saves all committed EOs , returns a token for caller to reapply
     */
    public int commitAndSaveChangeSet(){
    
    // Takes the same locks as commit; the returned token is the id of the committed-entity
    // snapshot.
    synchronized ( getSyncLock() ) {
            synchronized ( this ) {
               return commitInternal(true);
            }
        }
    }
    
    
    public void applyChangeSet(int token){
    // Hands the token from commitAndSaveChangeSet to the module's serializer.
    getTxnApplicationModuleImpl().getAMSerializer().replayCommittedEOs(token);
    }
    
    public void removeChangeSet(int token){
     getTxnApplicationModuleImpl().getAMSerializer().removeCommittedEOs(token);
    }
    
    

    /**
     * Only validation listeners that are not also registered transaction listeners are called
     * here, so no listener receives the same rollback callback twice.
     */
    private void rollbackValidationListeners(TransactionEvent e, boolean isBeforeRollback){
    // report the rollback to ValidationListeners that are not TransactionListeners already
        if(mValidationListeners.size() >0){
            ValidationListener v;
            Iterator iterList = ((HashMap)mValidationListeners.clone()).values().iterator();
         while ( iterList.hasNext() ) {
            v = (ValidationListener)iterList.next();
            if(v instanceof TransactionListener &&(!mTransListeners.contains(v))){
                if(isBeforeRollback)
                    ((TransactionListener)v).beforeRollback( e );
                else 
                    ((TransactionListener)v).afterRollback( e );
            }
           }
        }
    }

    /**
     * Calls beforeRollback on validation-only listeners, then on transient and persistent
     * transaction listeners. It then rolls back the database and closes lock statements, and calls
     * afterRollback in the same order on a fresh snapshot of the listeners. Transient listeners
     * and all validation listeners are then removed. AfterRollbackException is thrown only after
     * that cleanup, and in that case caches are not cleared and no event fires.
     */
    public void rollback() {
    
        synchronized ( getSyncLock() ) {
    
            synchronized ( this ) {
        
                TransactionEvent e = new TransactionEvent(this,this);
              rollbackValidationListeners(e, true);
          TransactionListener listeners[] = (TransactionListener[])mTransListeners.toArray( new TransactionListener[mTransListeners.size()] );

          for ( boolean transientPhase = true; ; transientPhase = false ) {
           for ( int i = 0; i < listeners.length; i++ ) {
            if ( listeners[i].isTransientTransactionListener() == transientPhase ) {
                listeners[i].beforeRollback( e );
             }
          }

          if ( transientPhase == false ) {
              doRollback();      // Try to rollback first, listeners has to be cleared anyways at the end.
              closeLockStatements();

              ArrayList excptList = new ArrayList();       // exception list

              rollbackValidationListeners(e, false);

              // The listener array is taken again here, so listeners added or removed during
              // beforeRollback or the rollback itself are reflected.
              listeners = (TransactionListener[])mTransListeners.toArray( new TransactionListener[mTransListeners.size()] );

              for ( transientPhase = true; ; transientPhase = false ) {
                for ( int i = 0; i < listeners.length; i++ ) {
                    if ( listeners[i].isTransientTransactionListener() == transientPhase ) {
                        try {
                          listeners[i].afterRollback( e );
                        } catch (JboException ex1) {
                          excptList.add(ex1);
                        }
                    }

                } // for var i

                if ( transientPhase == false )   { break; }
              }

              removeTransientTransactionListeners();
              removeTransientTransactionPostListeners();
              // A new empty map drops every pending validation listener.
              mValidationListeners = new HashMap();
          
              // send errors
              if ( excptList.size() != 0 ) {
                    Exception[] exceptions = new Exception[excptList.size()];
            
                    for (int i=0;i<excptList.size();i++)
                        exceptions[i] = (Exception)excptList.get(i);
                    throw new AfterRollbackException( exceptions );
                }
    
                    // Caches are cleared only if configured, event type 0 marks a rollback, and
                    // the state returns to STATE_INTRANSACTION.
                    boolean fireEvent = isClearCacheOnRollback();

            if (fireEvent) { clearECacheWithCheck(null, false, true); }
            fireTransactionStateEvent( 0, fireEvent );
            transitionToState (STATE_INTRANSACTION);
            break;
          }
           }
        } // sync
       } // sync
    }



  // EntityListeners and ViewLinks
    public void addTransactionListener (TransactionListener listener) {
        // Duplicates are ignored. A transient listener marks the transaction dirty and raises the
        // count that removal lowers.
        synchronized ( getSyncLock() ) {

            synchronized ( this ) {

                if (mTransListeners.contains(listener) == false) {
                    mTransListeners.add(listener);

                if ( listener.isTransientTransactionListener() ) {
                    mIsDirty = true;
                    mNumTransientTransListeners++;
                }
              }
           }
        }
    }



    /**
     * Skips the duplicate check: a listener added twice appears twice and, if transient, is
     * counted twice.
     */
    public void addTransactionListenerNoCheck( TransactionListener listener ) {
        synchronized ( getSyncLock() ) {

            synchronized ( this ) {
                mTransListeners.add( listener );

                if ( listener.isTransientTransactionListener() ) {
                    mIsDirty = true;
                    mNumTransientTransListeners++;
                }
            }
        }
    }



    /**
     * A listener that is not in the list is ignored. Otherwise the transient count drops, dirty
     * clears when it reaches zero, and the listener receives afterRemove.
     */
    public void removeTransactionListener(TransactionListener listener) {
        synchronized ( getSyncLock() ) {

            synchronized ( this ) {

                if (mTransListeners.remove( listener )) {


                if ( listener.isTransientTransactionListener() ) {
                    if ( mNumTransientTransListeners <= 0 ) {
                      Diagnostic.ASSERT( false, "Num transient transaction listeners is about to go negative" );
                    }

                    if ( --mNumTransientTransListeners == 0 )   { mIsDirty = false; }
                }

                listener.afterRemove( new TransactionEvent( this,this) );
              }
           }
        }
    }



    /**
     * Duplicates are ignored. A transient listener is marked not posted and given a post handle.
     */
    public void addTransactionPostListener( TransactionPostListener listener ) {
        synchronized ( getSyncLock() ) {

            synchronized ( this ) {

                if ( mTransPostListeners.contains( listener ) == false ) {
                    mTransPostListeners.add( listener );

                    if (listener.isTransientTransactionPostListener()) {
                        listener.setPostedToDB(false);
                        setNextTransactionPostHandle(listener);
                    }
                } // contains(listener)
            } // synchronized(this)
        } // getSyncLock()
    } // addTransactionPostListener()



    public void addTransactionPostListenerNoCheck (TransactionPostListener listener) {
        synchronized ( getSyncLock() ) {

            synchronized ( this ) {
                mTransPostListeners.add( listener );
                if ( listener.isTransientTransactionPostListener() ) {
                    listener.setPostedToDB( false );
                    setNextTransactionPostHandle( listener );
                }
            }
        }
    } // addTransactionPostListenerNoCheck()



    void setNextTransactionPostHandle (TransactionPostListener listener) {
        // Assigns a handle only to a listener whose handle is -1, so adding the same listener
        // again keeps its old handle. Example: the first transient listener gets 0 and the next
        // one gets 1.
        synchronized ( this ) {

            if(listener.getTransPostHandle() == -1) {
                listener.setTransPostHandle(mTransPostHdl);
                mTransPostListenerHash.put(new Integer(mTransPostHdl), listener);
                mTransPostHdl++;
            }

        } // synchronized mTxn
    } // setNextTransactionPostHandle()



    /**
     * Removes the listener from the list and, for a transient one, its handle from the map. The
     * handle is then reset to -1, so a later add assigns a new number.
     */
    public void removeTransactionPostListener (TransactionPostListener listener) {
        synchronized ( getSyncLock() ) {

            synchronized ( this ) {
                int index = mTransPostListeners.indexOf( listener );

                if ( index >= 0 ) {

                    if ( listener.isTransientTransactionPostListener() ) {
                        mTransPostListenerHash.remove( new Integer( listener.getTransPostHandle() ) );
                    }

                    mTransPostListeners.remove( index );
                }
                else { // not in mTransPostListeners

                    if ( listener.isTransientTransactionPostListener() ) {
                      mTransPostListenerHash.remove( new Integer( listener.getTransPostHandle() ) );
                    } else if ( listener.isTransientTransactionPostListener() ) {
                      if ( Diagnostic.isOn() )   { Diagnostic.println( "### removeTransactionPostListener, " + listener.getClass().getName() + " -- not found ###" ); }
                    } 
                }

                listener.setTransPostHandle( -1 );
            } // synchronized this
        } // getSyncLock
    } // removeTransactionPostListener()



    /**
     * Closes the lock statement of every entity cache; commit and rollback both call this.
     */
    private void closeLockStatements() {
        EntityCache ec;
        Iterator it = mRowCache.values().iterator();

        while (it.hasNext()) {
            ec = (EntityCache)it.next();
            ec.closeLockStatement();
        }
    }


    /**
     * The database time is fetched only once; afterwards the JVM time plus the stored offset is
     * returned. Example: if the database reads 1000 ms ahead, the delta is 1000 and later calls
     * return the JVM time plus 1000. If the builder returns null, the delta stays 0 and the
     * database is not asked again.
     */
    public java.sql.Timestamp getCurrentDbTime () {
        Timestamp servTime = null;
        long clientTime = System.currentTimeMillis();

        if ( mInitDbTime == false ) {

            servTime = mSQLBuilder.getCurrentDbTime( mjdbcConnection );

            if ( servTime != null )   { mDbTimeDelta = servTime.getTime() - clientTime; }

            if ( Diagnostic.isOn() ) {
                if ( servTime != null ) {
                    Diagnostic.println( "Db Time is: " + servTime.toString() + ", " + servTime.getTime() );
                } 
                Diagnostic.println( "JVM Time is: " + new java.sql.Timestamp( clientTime ) + ", " + clientTime );
                Diagnostic.println( "DbTime delta: " + mDbTimeDelta );
            } 

            mInitDbTime = true;

        }

        return new Timestamp(clientTime + mDbTimeDelta);
    } // DBTransactionImpl.getCurrentDbTime()



    public void setTrackNewAndModifiedRowsOnly (boolean trackOnly) {
        mTrackNewAndModified = trackOnly;
    }



    public boolean isTrackNewAndModifiedRowsOnly () { return mTrackNewAndModified; }


    /**
     * Checks only that a connection object is held; it does not ping the database.
     */
    protected void checkConnected() throws NotConnectedException {
        if ( mjdbcConnection == null ) { throw new NotConnectedException(); }
    }



    /**
     * Per-session record of a shared transaction: the session's own application module and its
     * queue of events from other sessions. The module's pending-event counter follows the queue
     * length.
     */
    class SessionTransInfo {
        Object mSessionContext;
        ApplicationModuleImpl mAppModule;
        ArrayList mPendingEvents;

        SessionTransInfo( Object sessionContext, ApplicationModuleImpl appModule ) {
            mSessionContext = sessionContext;
            mAppModule = appModule;
            mPendingEvents = null;
        }

        final ApplicationModuleImpl getTxnApplicationModuleImpl() {
            return mAppModule;
        }

        final ArrayList getPendingEvents() {
            return mPendingEvents;
        }

        /**
         * The queue is created on first use.
         */
        final void addPendingEvent( EventObject e ) {
            if ( mPendingEvents == null )   { mPendingEvents = new ArrayList( 4 ); }
            mPendingEvents.add( e );
            mAppModule.mNumPendingEvents++;
        }

        /**
         * Handles events first in, first out, and removes each one only after handling it, so a
         * failing handler leaves it at the head of the queue. Entity events go to their entity
         * cache, state events to this session's state listeners, and entity clear-cache events
         * clear the dependent view caches. The queue is dropped once it is drained.
         */
        final void processPendingEvents() {
            if ( mPendingEvents != null ) {
                while ( mPendingEvents.size() > 0 ) {
                    EventObject e = (EventObject)mPendingEvents.get( 0 );
                    if ( e instanceof EntityEvent ) {
                        EntityEvent ee = (EntityEvent)e;
                        ee.getEntity().getEntityCache().sendEventForSharedTrans( mSessionContext, ee );
                    } else if ( e instanceof TransactionStateEvent ) {
                        sendEventForSharedTrans( (HashMap)mTxnStateListeners, mSessionContext, e );
                    } else if ( e instanceof EntityClearCacheEvent ) {
                        mAppModule.doClearVOCaches( ((EntityClearCacheEvent)e).getEntityName(), true, false );
                    }
                    mPendingEvents.remove( 0 );
                    mAppModule.mNumPendingEvents--;
                }
                mPendingEvents = null;
            }
        }
    } // SessionTransInfo

  
} // :::::::::::::::::::::::: end of DBTransactionImpl :::::::::::::::::::::::: //
