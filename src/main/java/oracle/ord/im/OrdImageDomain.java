/*
 * Wraps OrdImage as a BC4J domain value whose behaviour depends on the tier kept in m_tier. With
 * tier 2, which create() sets and which setContext uses by default, operations run on the
 * inherited OrdImage code against the database struct. With tier 1, each database operation is
 * sent through a reflective invoke method on the transaction, naming the owner row,
 * getRemoteIdString, the method name and its parameter types. Mutators follow one order:
 * domainToBeModified tells the owner once, the change is made, the BlobDomain view is rebound, and
 * setAttribute writes this instance back into the owner's attribute slot. New content can be
 * staged in an OrdContentSource and written by saveToDatabase, while writeObject/readObject and
 * syncServerLob/syncClientLob carry the scalar fields and LOB views between tiers.
 */
package oracle.ord.im;

import com.sun.java.util.collections.HashMap;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeList;
import oracle.jbo.Transaction;
import oracle.jbo.TransactionStateEvent;
import oracle.jbo.TransactionStateListener;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.TypeMarshaller;
import oracle.jbo.domain.BFileDomain;
import oracle.jbo.domain.BlobDomain;
import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.DomainOwnerInterface;
import oracle.jbo.domain.LobInterface;
import oracle.jbo.domain.MarshalledDomain;
import oracle.jbo.domain.XMLDomainFactory;
import oracle.jbo.domain.XMLDomainReaderFactory;
import oracle.jbo.domain.XMLDomainWriter;
import oracle.jpub.runtime.MutableStruct;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.svcmsg.ResponseValues;

/**
 * Of the AttributeList methods only getAttribute(int) answers, giving the BlobDomain at index 0
 * and the BFileDomain at index 1; every other AttributeList member throws
 * MethodNotImplementedException.
 */
public class OrdImageDomain extends OrdImage implements 
    MarshalledDomain,
    TransactionStateListener, 
    java.io.Serializable,
    XMLDomainWriter,
    XMLDomainReaderFactory, 
    DomainOwnerInterface, 
    LobInterface,
    AttributeList, 
    OrdDomainSupportInterface, 
    OrdDomainState,
    OrdDomainIOInterface
{
    /**
     * 0 after construction; create() sets 2; setContext sets 2 unless the context map has key "3"
     * or the transaction is an ApplicationModule, which give 1. Branches test only 1 and 2, and
     * getBFILE and loadFromDatabase reject anything but 2.
     */
    private int m_tier;
    /**
     * Gate for the data methods, which throw NotConnectedException while false; set by create()
     * when the STRUCT has a connection, and by saveToDatabase, syncServerLob, readObject,
     * syncWithArrivingOne and setConnected.
     */
    private boolean m_connected;
    /**
     * Attribute index 0: a BlobDomain view of the content BLOB, rebound by initBlobDomain after
     * each tier-2 change, and in tier 1 the target of the load methods' output stream.
     */
    private BlobDomain m_blobDomain;
    /**
     * Attribute index 1; replaced by getBFileDomain on tier 2 and by a fresh empty BFileDomain in
     * syncServerLob.
     */
    private BFileDomain m_bfileDomain;

    /**************************************
     * BC4J support
     **************************************/
    private DomainOwnerInterface m_owner;
    /**
     * -1 until setContext or saveToDatabase supplies the slot in the owner that setAttribute
     * writes into.
     */
    private int m_ownerAttrIndex;

    // private, use the getter so that a value is always returned.
    private String m_indexString;
    /**
     * True until domainToBeModified has told the owner once; syncServerLob, saveToDatabase and
     * syncWithArrivingOne set it back, re-arming the next notification.
     */
    private boolean m_ownerNotModified;
    /**
     * Receiver of the reflective tier-1 calls and of the listener registrations; null for a domain
     * that never received setContext.
     */
    private Transaction m_transaction;
    /**
     * The one post listener registered in tier 1, or null; addPostListener registers only while
     * this is null, and it is cleared on rollback or when a null content source is set.
     * writeObject does not store it, so a deserialized domain starts with none.
     */
    private Object m_lastPostListener;
    /**
     * Staged content waiting for saveToDatabase; while non-null it takes precedence in getMimeType
     * and getSize.
     */
    private oracle.ord.im.OrdContentSource m_contentSource;
    /**
     * Set to true by writeObject on tier 2 before it is written; syncServerLob, in its
     * no-transaction branch, copies the LOB state whenever this is true and the domain is
     * connected.
     */
    private boolean m_reuseLobs;
    /**
     * File name of the OrdFileSource made by generateTempFilePath; it is serialized, and
     * processCTActivation turns it back into a content source after activation.
     */
    private String m_ctTempFilePath;
    /**
     * Read and written only through isAddedToTransaction and setAddToTransactionState, and cleared
     * when the state listener is removed.
     */
    private boolean m_isAddedToTransaction;
    /**
     * True only while doneRollback runs; equals then compares references.
     */
    private boolean m_doneRollback;
    /**
     * Failure of a tier-2 setProperties, kept so writeObject can send it with the object and the
     * tier-1 setProperties can rethrow it.
     */
    private Exception m_exception;
    /**
     * Per-instance number from m_objIdCounter, or the value read from the stream after
     * deserialization.
     */
    private int m_objId;

    /**
     * Every constructor calls this before initConstructor, so each instance starts with no owner,
     * no transaction, attribute index -1, tier 0 and disconnected. m_forClientPostNewDomain is
     * reset here too, although it is declared further down.
     */
    private void initFields()
    {
        this.m_tier = 0;
        this.m_connected = false;
        this.m_blobDomain = null;
        this.m_bfileDomain = null;
        this.m_owner = null;
        this.m_ownerAttrIndex = -1;
        this.m_indexString = null;
        this.m_ownerNotModified = true;
        this.m_lastPostListener = null;
        this.m_contentSource = null;
        this.m_reuseLobs = false;
        this.m_ctTempFilePath = null;
        this.m_isAddedToTransaction = false;
        this.m_doneRollback = false;
        this.m_exception = null;
        this.m_objId = -1;
        this.m_forClientPostNewDomain = false;
    }

    /**
     * Never reset; each initConstructor takes its current value and increments it. Static
     * initializers run in text order, so this is 0 when the factory instance below is built,
     * giving the factory id 0 and the first later instance id 1. create() and
     * createDomainFromSerializedXML also build instances and use up ids.
     */
    private static int m_objIdCounter = 0;

    /**
     * Shared instance that is never connected; its create() builds a new connected domain for each
     * datum. getFactory and getCustomDatumFactory both return it.
     */
    private final static OrdImageDomain s_ordImageDomainFactory = new OrdImageDomain();

    /**
     * The stream layout is set by the private writeObject and readObject below, which write fields
     * explicitly instead of using default serialization.
     */
    private static final long serialVersionUID = 7411240566246889784L;
    /**
     * Set only by setContentSourceOnly and cleared only by initFields; while true,
     * adjustDeferredLoadingSource neither registers a post listener nor makes a temp file.
     */
    private boolean m_forClientPostNewDomain;

    /**
     * Empty domain: empty BLOB locator, no content source, tier 0 and not connected until
     * create(), setContext or a sync.
     */
    public OrdImageDomain()
    {
        // This constructor doesn't have an App Module.
        initFields();
        initConstructor();
    }

    /**
     * Stages the bytes as an OrdByteArraySource; with no owner and tier 0 at this point,
     * setContentSource notifies nobody, registers no listener and makes no temp file.
     */
    public OrdImageDomain( byte[] bytes )
    {
        initFields();
        initConstructor();
        setContentSource( new OrdByteArraySource( bytes ) );
    }

    /**
     * Stages the named file as an OrdFileSource with the same side effects as the byte-array
     * constructor.
     */
    public OrdImageDomain( String fileName )
    {
        initFields();
        initConstructor();
        setContentSource( new OrdFileSource( fileName ) );
    }

    /**
     * A null source is allowed and leaves the domain as the no-argument constructor does, apart
     * from binding to the null transaction.
     */
    public OrdImageDomain( OrdContentSource contentSource )
    {
        initFields();
        initConstructor();
        setContentSource( contentSource );
    }

    /**
     * Wraps an uploaded file in an OrdHttpUploadFileSource and stages it.
     */
    public OrdImageDomain( OrdHttpUploadFile file )
    {
        initFields();
        initConstructor();
        setContentSource( new OrdHttpUploadFileSource( file ) );
    }

    /**
     * Gives a new instance a fresh OrdSource, an empty BLOB locator, unbound BlobDomain and
     * BFileDomain views, and the next object id; a SQLException becomes an unchecked JboException,
     * so constructors need not declare it.
     */
    private void initConstructor()
    {
        try
        {
            this.setSourceObject( new OrdSource() );

            // initBlobDomain skips empty locators, so the BlobDomain stays unbound until real
            // content arrives.
            this.setContent( BLOB.empty_lob() );
            this.m_blobDomain = new BlobDomain();
            this.m_bfileDomain = new BFileDomain();
            // Post-increment: the id is the counter value before this call, e.g. counter 5 gives
            // id 5 and leaves 6.
            this.m_objId = m_objIdCounter++;
        }
        catch( SQLException ex )
        {
            throw new oracle.jbo.JboException( ex );
        }
    }

    /**
     * After deserialization this returns the id written by the sending side, not a new one from
     * the counter.
     */
    public int getObjectId()
    {
        return this.m_objId;
    }

    public static CustomDatumFactory getFactory()
    {
        return s_ordImageDomainFactory;
    }

    public static CustomDatumFactory getCustomDatumFactory()
    {
        return s_ordImageDomainFactory;
    }

    /**
     * Reads mime type and length through the overrides, so a staged content source supplies the
     * mime type; any failure is swallowed and leaves null or 0.
     */
    public String toString()
    {
        String mimeType = null;
        int contentLength = 0;
        try
        {
            mimeType = getMimeType();
            contentLength = getContentLength();
        }
        catch( Exception ex )
        {
        }

        // E.g. mime type "image/png" with 2048 bytes gives "OrdImageDomain:image/png:2048"; if the
        // first read fails it gives "OrdImageDomain:null:0".
        return new StringBuffer().append( "OrdImageDomain:" ).append( mimeType ).append( ":" ).append( contentLength ).toString();
    }

    /**
     * Combines the update time and content length, the same two values equals compares; on a
     * SQLException it falls back to the identity hash.
     */
    public int hashCode()
    {
        try
        {
            // E.g. no update time and 500 bytes hashes to 500; getUpdateTime is called twice, once
            // for the null test and once for the hash.
            return ( getUpdateTime() == null ? 0 : getUpdateTime().hashCode() ) + getContentLength();
        }
        catch( SQLException ex )
        {
        }

        return super.hashCode();
    }

    /**
     * Arguments that are not OrdImageDomain, including null, are never equal. Otherwise two
     * domains are equal when their update times are both null or equal and their content lengths
     * match; any exception while reading makes the result false.
     */
    public boolean equals( Object other )
    {
        if( !( other instanceof OrdImageDomain ) )
        {
            return false;
        }

        if( m_doneRollback )
        {
            // After a rollback the update time and content length may not be set,
            // so only references are compared.
            return ( this == other );
        }
        else
        {
            try
            {
                Timestamp thisOrdUpdateTime = getUpdateTime();
                Timestamp thatOrdUpdateTime = ( (OrdImageDomain) other ).getUpdateTime();

                int selfContentLength = getContentLength();
                int otherContentLength = ( (OrdImageDomain) other ).getContentLength();

                // E.g. two fresh domains with no update time and content length 0 compare equal
                // although they are different objects.
                if( ( thisOrdUpdateTime == null ) && ( thatOrdUpdateTime == null ) && ( selfContentLength == otherContentLength ) )
                {
                    return true;
                }
                else
                {
                    // When only the other side's time is null, Timestamp.equals gives false; when
                    // only this side's is null, the call throws and the catch below leads to
                    // false.
                    if( ( thisOrdUpdateTime.equals( thatOrdUpdateTime ) ) && ( selfContentLength == otherContentLength ) )
                    {
                        return true;
                    }

                }
            }
            catch( Exception ex )
            {
            }

            // Reached when the times or lengths differ or any read failed.
            return false;
        }

    }

    // ============= DATA METHODS ==================

    public BLOB getContent() throws SQLException
    {
        return super.getContent();
    }

    /**
     * Tier 2 only; any other tier throws WrongTierException naming the client tier.
     */
    public BFILE getBFILE() throws SQLException
    {
        if( m_tier != 2 )
            throw new WrongTierException( "OrdImageDomain.getBFILE()", "Client Tier" );
        return super.getBFILE();
    }

    public boolean isLocal() throws SQLException
    {
        return super.isLocal();
    }

    /**
     * Changes only the locally held local flag, so it works without a connection and in any tier;
     * the owner is notified before and updated after.
     */
    public void clearLocal() throws SQLException
    {
        domainToBeModified();
        super.clearLocal();
        setAttribute();
    }

    /**
     * Same notify, change, write-back order as clearLocal; the tier-1 load methods call this after
     * the remote deleteContent.
     */
    public void setLocal() throws SQLException
    {
        domainToBeModified();
        super.setLocal();
        setAttribute();
    }

    /**
     * The connection check comes first in every tier. In tier 1 nothing changes locally: the owner
     * is not notified and setAttribute is not called, because the work goes through the
     * transaction.
     */
    public void deleteContent() throws SQLException
    {
        if( !m_connected )
            throw new NotConnectedException( "deleteConent()", "OrdImageDomain" );
        if( m_tier == 1 )
        {
            // The Method comes from OrdDomainUtil and is invoked on m_transaction; a null Method
            // or a transaction of the wrong type ends in the outer catch below as a JboException.
            Method m = OrdDomainUtil.getInvokeDomainMethod();
            try
            {
                // The argument array is, in order: the owner row, the remote id string, a Boolean
                // flag (TRUE here and in most forwarded calls, FALSE for getSource,
                // checkProperties, copy and processCopy), the method name, its parameter type
                // names and the arguments.
                m.invoke( m_transaction,
                          new Object[]
                          {
                              //row
                              getOwnerRow(),
                              //className
                              getRemoteIdString(),
                              //orborconnect
                              Boolean.TRUE,
                              //method
                              "deleteContent",
                              //amParameterTypes
                              new String[0],
                              //arguments
                              new Object[0]
                          } );

            }
            catch( InvocationTargetException ex )
            {
                // The remote method's own SQLException is unwrapped from the
                // InvocationTargetException and rethrown unchanged; anything else becomes a
                // JboException around the InvocationTargetException. The sibling catch clauses of
                // the same try do not see exceptions thrown from this block, so they reach the
                // caller as they are.
                try
                {
                    SQLException sqlEx = OrdDomainUtil.unwrapSQLException( ex );
                    if( sqlEx != null )
                    {
                        throw sqlEx;
                    }
                    throw new oracle.jbo.JboException( ex );
                }
                catch( SQLException sqlEx )
                {
                    throw sqlEx;
                }
                catch( oracle.jbo.JboException jboEx )
                {
                    throw jboEx;
                }
                catch( Exception jboEx )
                {
                    throw new oracle.jbo.JboException( ex );
                }
            }
            catch( Exception ex )
            {
                // Covers reflection failures such as IllegalAccessException or
                // IllegalArgumentException, and any runtime exception raised while building the
                // arguments.
                throw new oracle.jbo.JboException( ex );
            }
        }
        else if( m_tier == 2 )
        {
            // The owner is notified before the superclass changes content; the BlobDomain is
            // rebound to the possibly new BLOB after it; only then is this written into the owner,
            // so the owner sees the finished state.
            domainToBeModified();
            super.deleteContent();
            adjustLobDomainsAfterInvoker();
            setAttribute();
        }
    }

    /**
     * For a byte[][], source.getClass().getName() is "[[B", and that is the name sent as the
     * parameter type for the remote lookup.
     */
    public void importData( byte[][] source ) throws SQLException
    {
        if( !m_connected )
            throw new NotConnectedException( "importData()", "OrdImageDomain" );
        if( m_tier == 1 )
        {
            Method m = OrdDomainUtil.getInvokeDomainMethod();
            try
            {
                // Same dispatch and exception handling as deleteContent, with the array passed as
                // the single argument.
                m.invoke( m_transaction,
                          new Object[]
                          {
                              //row
                              getOwnerRow(),
                              //className
                              getRemoteIdString(),
                              //orborconnect
                              Boolean.TRUE,
                              //method
                              "importData",
                              //amParameterTypes
                              new String[]
                              {
                                  source.getClass().getName()
                              },
                              //arguments
                              new Object[]
                              {
                                  source
                              }
                          } );

            }
            catch( InvocationTargetException ex )
            {
                try
                {
                    SQLException sqlEx = OrdDomainUtil.unwrapSQLException( ex );
                    if( sqlEx != null )
                    {
                        throw sqlEx;
                    }
                    throw new oracle.jbo.JboException( ex );
                }
                catch( SQLException sqlEx )
                {
                    throw sqlEx;
                }
                catch( oracle.jbo.JboException jboEx )
                {
                    throw jboEx;
                }
                catch( Exception jboEx )
                {
                    throw new oracle.jbo.JboException( ex );
                }
            }
            catch( Exception ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
        }
        else if( m_tier == 2 )
        {
            domainToBeModified();
            super.importData( source );
            adjustLobDomainsAfterInvoker();
            setAttribute();
        }
    }

    /**
     * Forwards four arguments with parameter types "[[B" and three Strings; in tier 2 the
     * superclass import runs between the owner notification and the write-back.
     */
    public void importFrom( byte[][] source, String format,
                            String mimeType,
                            String compressionFormat ) throws SQLException
    {
        if( !m_connected )
            throw new NotConnectedException( "importFrom()", "OrdImageDomain" );
        if( m_tier == 1 )
        {
            Method m = OrdDomainUtil.getInvokeDomainMethod();
            try
            {
                m.invoke( m_transaction,
                          new Object[]
                          {
                              //row
                              getOwnerRow(),
                              //className
                              getRemoteIdString(),
                              //orborconnect
                              Boolean.TRUE,
                              //method
                              "importFrom",
                              //amParameterTypes
                              new String[]
                              {
                                  source.getClass().getName(), "java.lang.String", "java.lang.String", "java.lang.String"
                              },
                              //arguments
                              new Object[]
                              {
                                  source, format, mimeType, compressionFormat
                              }
                          } );

            }
            catch( InvocationTargetException ex )
            {
                try
                {
                    SQLException sqlEx = OrdDomainUtil.unwrapSQLException( ex );
                    if( sqlEx != null )
                    {
                        throw sqlEx;
                    }
                    throw new oracle.jbo.JboException( ex );
                }
                catch( SQLException sqlEx )
                {
                    throw sqlEx;
                }
                catch( oracle.jbo.JboException jboEx )
                {
                    throw jboEx;
                }
                catch( Exception jboEx )
                {
                    throw new oracle.jbo.JboException( ex );
                }
            }
            catch( Exception ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
        }
        else if( m_tier == 2 )
        {
            domainToBeModified();
            super.importFrom( source, format, mimeType, compressionFormat );
            adjustLobDomainsAfterInvoker();
            setAttribute();
        }
    }

    /**
     * Unlike the forwarded methods, this notifies the owner before the tier branch, so both tiers
     * mark the row modified; the result is true in every path that does not throw.
     */
    public boolean loadDataFromFile( String fileName ) throws
        SQLException, IOException
    {
        if( !m_connected )
            throw new NotConnectedException( "loadDataFromFile()", "OrdImageDomain" );
        domainToBeModified();
        if( m_tier == 1 )
        {
            // Tier 1 builds the content on this side. The remote deleteContent empties the stored
            // content, setLocal marks it local, setUpdateTime(null) is forwarded through the
            // transaction, and then the file bytes are copied into the BlobDomain's output stream.
            deleteContent();
            setLocal();
            setUpdateTime( ( Timestamp ) null );
            OrdDomainUtil.fromInputToOutput( new FileInputStream( fileName ), m_blobDomain.getOutputStream() );
        }
        else if( m_tier == 2 )
        {
            super.loadDataFromFile( fileName );
        }
        setAttribute();

        return true;
    }

    /**
     * Same steps as loadDataFromFile, reading from the caller's stream instead of opening a file.
     */
    public boolean loadDataFromInputStream( InputStream fileInputStream ) throws
        SQLException, IOException
    {
        if( !m_connected )
            throw new NotConnectedException( "loadDataFromInputStream()", "OrdImageDomain" );
        domainToBeModified();
        if( m_tier == 1 )
        {
            deleteContent();
            setLocal();
            setUpdateTime( ( Timestamp ) null );
            OrdDomainUtil.fromInputToOutput( fileInputStream, m_blobDomain.getOutputStream() );
        }
        else if( m_tier == 2 )
        {
            super.loadDataFromInputStream( fileInputStream );
        }
        setAttribute();

        return true;
    }

    /**
     * Same steps as loadDataFromFile, reading from the given array; in tier 1 the bytes pass
     * through the BlobDomain output stream rather than a content source.
     */
    public boolean loadDataFromByteArray( byte[] bytes ) throws
        SQLException, IOException
    {
        if( !m_connected )
            throw new NotConnectedException( "loadDataFromByteArray()", "OrdImageDomain" );
        domainToBeModified();
        if( m_tier == 1 )
        {
            deleteContent();
            setLocal();
            setUpdateTime( ( Timestamp ) null );
            OrdDomainUtil.fromInputToOutput( new ByteArrayInputStream( bytes ), m_blobDomain.getOutputStream() );
        }
        else if( m_tier == 2 )
        {
            super.loadDataFromByteArray( bytes );
        }
        setAttribute();

        return true;
    }

    /**
     * Forwards the command string in tier 1; in tier 2 runs it on the superclass with the usual
     * notify, rebind and write-back order.
     */
    public void process( String command ) throws SQLException
    {
        if( !m_connected )
            throw new NotConnectedException( "process()", "OrdImageDomain" );
        if( m_tier == 1 )
        {
            Method m = OrdDomainUtil.getInvokeDomainMethod();
            try
            {
                m.invoke( m_transaction,
                          new Object[]
                          {
                              //row
                              getOwnerRow(),
                              //className
                              getRemoteIdString(),
                              //orborconnect
                              Boolean.TRUE,
                              //method
                              "process",
                              //amParameterTypes
                              new String[]
                              {
                                  "java.lang.String"
                              },
                              //arguments
                              new Object[]
                              {
                                  command
                              }
                          } );

            }
            catch( InvocationTargetException ex )
            {
                try
                {
                    SQLException sqlEx = OrdDomainUtil.unwrapSQLException( ex );
                    if( sqlEx != null )
                    {
                        throw sqlEx;
                    }
                    throw new oracle.jbo.JboException( ex );
                }
                catch( SQLException sqlEx )
                {
                    throw sqlEx;
                }
                catch( oracle.jbo.JboException jboEx )
                {
                    throw jboEx;
                }
                catch( Exception jboEx )
                {
                    throw new oracle.jbo.JboException( ex );
                }
            }
            catch( Exception ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
        }
        else if( m_tier == 2 )
        {
            domainToBeModified();
            super.process( command );
            adjustLobDomainsAfterInvoker();
            setAttribute();
        }
    }

    // ================ Source Object related methods ============

    public void setCompressionFormat( String cf ) throws SQLException
    {
        // This and the other scalar setters change only the locally held attributes, with no
        // connection or tier check, so they work on either tier; the owner is notified before and
        // written after.
        domainToBeModified();
        super.setCompressionFormat( cf );
        setAttribute();
    }

    public String getCompressionFormat() throws SQLException
    {
        return super.getCompressionFormat();
    }

    public void setContentFormat( String ft ) throws SQLException
    {
        domainToBeModified();
        super.setContentFormat( ft );
        setAttribute();
    }

    public String getContentFormat() throws SQLException
    {
        return super.getContentFormat();
    }

    /**
     * Sets the stored length attribute only; the BLOB is unchanged, and getSize still reports the
     * staged source or the BlobDomain size.
     */
    public void setContentLength( int i ) throws SQLException
    {
        domainToBeModified();
        super.setContentLength( i );
        setAttribute();
    }

    public int getContentLength() throws SQLException
    {
        return super.getContentLength();
    }

    public String getFormat() throws SQLException
    {
        return super.getFormat();
    }

    public void setFormat( String ft ) throws SQLException
    {
        domainToBeModified();
        super.setFormat( ft );
        setAttribute();
    }

    public void setMimeType( String type ) throws SQLException
    {
        domainToBeModified();
        super.setMimeType( type );
        setAttribute();
    }

    /**
     * While a content source is staged, its mime type wins over the stored attribute, so
     * setMimeType has no visible effect through this getter until the source is cleared;
     * writeObject also sends the source's value.
     */
    public String getMimeType() throws SQLException
    {
        if( m_contentSource != null )
        {
            return m_contentSource.getMimeType();
        }
        else
        {
            return super.getMimeType();
        }
    }

    /**
     * Stores type, location and name as three local fields, with no connection check.
     */
    public void setSource( String type, String location, String name ) throws SQLException
    {
        domainToBeModified();
        super.setSource( type, location, name );
        setAttribute();
    }

    public String getSourceType() throws SQLException
    {
        return super.getSourceType();
    }

    public String getSourceLocation() throws SQLException
    {
        return super.getSourceLocation();
    }

    public String getSourceName() throws SQLException
    {
        return super.getSourceName();
    }

    /**
     * Returns null if the tier is neither 1 nor 2; in tier 1 the reflective result is cast to
     * String.
     */
    public String getSource() throws SQLException
    {
        String ret = null;
        if( !m_connected )
            throw new NotConnectedException( "getSource()", "OrdImageDomain" );
        if( m_tier == 1 )
        {
            Method m = OrdDomainUtil.getInvokeDomainMethod();
            try
            {
                // Sent with the flag FALSE, unlike the calls that change content.
                ret = ( String ) m.invoke( m_transaction,
                                           new Object[]
                                           {
                                               //row
                                               getOwnerRow(),
                                               //className
                                               getRemoteIdString(),
                                               //connect
                                               Boolean.FALSE,
                                               //method
                                               "getSource",
                                               //amParameterTypes
                                               new String[0],
                                               //arguments
                                               new Object[0]
                                           } );

            }
            catch( InvocationTargetException ex )
            {
                try
                {
                    SQLException sqlEx = OrdDomainUtil.unwrapSQLException( ex );
                    if( sqlEx != null )
                    {
                        throw sqlEx;
                    }
                    throw new oracle.jbo.JboException( ex );
                }
                catch( SQLException sqlEx )
                {
                    throw sqlEx;
                }
                catch( oracle.jbo.JboException jboEx )
                {
                    throw jboEx;
                }
                catch( Exception jboEx )
                {
                    throw new oracle.jbo.JboException( ex );
                }
            }
            catch( Exception ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
        }
        else if( m_tier == 2 )
        {
            ret = super.getSource();
        }
        return ret;
    }

    // properties support methods
    public boolean checkProperties() throws SQLException
    {
        // A read-only check: neither tier notifies the owner.
        boolean ret = false;
        if( !m_connected )
            throw new NotConnectedException( "checkProperties()", "OrdImageDomain" );
        if( m_tier == 1 )
        {
            Method m = OrdDomainUtil.getInvokeDomainMethod();
            try
            {
                // The Boolean returned by the remote call is unboxed here.
                ret = ( ( Boolean ) m.invoke( m_transaction,
                                              new Object[]
                                              {
                                                  //row
                                                  getOwnerRow(),
                                                  //className
                                                  getRemoteIdString(),
                                                  //orborconnect
                                                  Boolean.FALSE,
                                                  //method
                                                  "checkProperties",
                                                  //amParameterTypes
                                                  new String[0],
                                                  //arguments
                                                  new Object[0]
                                              } ) ).booleanValue();

            }
            catch( InvocationTargetException ex )
            {
                try
                {
                    SQLException sqlEx = OrdDomainUtil.unwrapSQLException( ex );
                    if( sqlEx != null )
                    {
                        throw sqlEx;
                    }
                    throw new oracle.jbo.JboException( ex );
                }
                catch( SQLException sqlEx )
                {
                    throw sqlEx;
                }
                catch( oracle.jbo.JboException jboEx )
                {
                    throw jboEx;
                }
                catch( Exception jboEx )
                {
                    throw new oracle.jbo.JboException( ex );
                }
            }
            catch( Exception ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
        }
        else if( m_tier == 2 )
        {
            ret = super.checkProperties();
        }
        return ret;
    }

    /**
     * Tier 2 keeps a failure in m_exception instead of throwing at once. The BlobDomain is
     * therefore still rebound and the owner still updated, and the failure travels with the object
     * through writeObject. Tier 1 clears m_exception before the call and rethrows whatever it
     * holds afterwards.
     */
    public void setProperties() throws SQLException
    {
        if( !m_connected )
            throw new NotConnectedException( "setProperties()", "OrdImageDomain" );
        if( m_tier == 1 )
        {
            Method m = OrdDomainUtil.getInvokeDomainMethod();
            // Cleared first, so a failure left from an earlier call is not rethrown.
            m_exception = null;
            try
            {
                m.invoke( m_transaction,
                          new Object[]
                          {
                              //row
                              getOwnerRow(),
                              //className
                              getRemoteIdString(),
                              //orborconnect
                              Boolean.TRUE,
                              //method
                              "setProperties",
                              //amParameterTypes
                              new String[0],
                              //arguments
                              new Object[0]
                          } );

            }
            catch( InvocationTargetException ex )
            {
                try
                {
                    SQLException sqlEx = OrdDomainUtil.unwrapSQLException( ex );
                    if( sqlEx != null )
                    {
                        throw sqlEx;
                    }
                    throw new oracle.jbo.JboException( ex );
                }
                catch( SQLException sqlEx )
                {
                    throw sqlEx;
                }
                catch( oracle.jbo.JboException jboEx )
                {
                    throw jboEx;
                }
                catch( Exception jboEx )
                {
                    throw new oracle.jbo.JboException( ex );
                }
            }
            catch( Exception ex )
            {
                throw new oracle.jbo.JboException( ex );
            }

            // Besides this method, readObject and syncWithArrivingOne are the only writers of
            // m_exception, and both copy it from a transferred object. A SQLException is rethrown
            // as is; anything else is wrapped in JboException.
            if( m_exception != null )
            {
                if( m_exception instanceof SQLException )
                {
                    throw ( SQLException ) ( m_exception );
                }
                else
                {
                    throw new oracle.jbo.JboException( m_exception );
                }
            }

        }
        else if( m_tier == 2 )
        {
            domainToBeModified();
            try
            {
                m_exception = null;
                super.setProperties();
            }
            catch( SQLException ex )
            {
                // The message goes to Diagnostic.println, and the exception is held rather than
                // thrown here.
                m_exception = ex;
                Diagnostic.println( "MT setproperties exception:" + ex.getMessage() );
            }
            adjustLobDomainsAfterInvoker();
            setAttribute();

            // Thrown as an ExpectedSQLException around the stored SQLException, after the state
            // has been written back.
            if( m_exception != null )
            {
                throw new ExpectedSQLException( ( SQLException ) m_exception );
            }
        }
    }

    /**
     * Unlike the no-argument version, a tier-2 failure comes straight from the superclass, before
     * the BlobDomain rebind and the write-back.
     */
    public void setProperties( String ordsys ) throws SQLException
    {
        if( !m_connected )
            throw new NotConnectedException( "setProperties()", "OrdImageDomain" );
        if( m_tier == 1 )
        {
            Method m = OrdDomainUtil.getInvokeDomainMethod();
            try
            {
                m.invoke( m_transaction,
                          new Object[]
                          {
                              //row
                              getOwnerRow(),
                              //className
                              getRemoteIdString(),
                              //orborconnect
                              Boolean.TRUE,
                              //method
                              "setProperties",
                              //amParameterTypes
                              new String[]
                              {
                                  "java.lang.String"
                              },
                              //arguments
                              new Object[]
                              {
                                  ordsys
                              }
                          } );

            }
            catch( InvocationTargetException ex )
            {
                try
                {
                    SQLException sqlEx = OrdDomainUtil.unwrapSQLException( ex );
                    if( sqlEx != null )
                    {
                        throw sqlEx;
                    }
                    throw new oracle.jbo.JboException( ex );
                }
                catch( SQLException sqlEx )
                {
                    throw sqlEx;
                }
                catch( oracle.jbo.JboException jboEx )
                {
                    throw jboEx;
                }
                catch( Exception jboEx )
                {
                    throw new oracle.jbo.JboException( ex );
                }
            }
            catch( Exception ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
        }
        else if( m_tier == 2 )
        {
            domainToBeModified();
            super.setProperties( ordsys );
            adjustLobDomainsAfterInvoker();
            setAttribute();
        }
    }

    /**
     * Works even when not connected: it then sets the time on the cached source directly, uses the
     * current time for null, and neither notifies the owner nor calls setAttribute.
     */
    public void setUpdateTime( Timestamp ts ) throws SQLException
    {
        if( !m_connected )
        {
            // switch the cached source object to the 'dirty' state
            set_Source( get_Source() );
            OrdSource source = get_Source();
            // E.g. setUpdateTime(null) on a disconnected domain stores new
            // Timestamp(System.currentTimeMillis()); when connected, null is passed on unchanged.
            if( ts == null )
                ts = new Timestamp( System.currentTimeMillis() );
            source.setUpdatetime( ts );
            return;
        }
        else if( m_tier == 1 )
        {
            // Tier 1 forwards the Timestamp, which may be null, with parameter type
            // java.sql.Timestamp.
            Method m = OrdDomainUtil.getInvokeDomainMethod();
            try
            {
                m.invoke( m_transaction,
                          new Object[]
                          {
                              //row
                              getOwnerRow(),
                              //className
                              getRemoteIdString(),
                              //orborconnect
                              Boolean.TRUE,
                              //method
                              "setUpdateTime",
                              //amParameterTypes
                              new String[]
                              {
                                  "java.sql.Timestamp"
                              },
                              //arguments
                              new Object[]
                              {
                                  ts
                              }
                          } );

            }
            catch( InvocationTargetException ex )
            {
                try
                {
                    SQLException sqlEx = OrdDomainUtil.unwrapSQLException( ex );
                    if( sqlEx != null )
                    {
                        throw sqlEx;
                    }
                    throw new oracle.jbo.JboException( ex );
                }
                catch( SQLException sqlEx )
                {
                    throw sqlEx;
                }
                catch( oracle.jbo.JboException jboEx )
                {
                    throw jboEx;
                }
                catch( Exception jboEx )
                {
                    throw new oracle.jbo.JboException( ex );
                }
            }
            catch( Exception ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
        }
        else if( m_tier == 2 )
        {
            domainToBeModified();
            super.setUpdateTime( ts );
            adjustLobDomainsAfterInvoker();
            setAttribute();
        }
    }

    /**
     * Read from the locally held source; setUpdateTime and setLocalUpdateTime are its writers
     * here.
     */
    public Timestamp getUpdateTime() throws SQLException
    {
        return super.getUpdateTime();
    }

    public int getWidth() throws SQLException
    {
        return super.getWidth();
    }

    public void setWidth( int w ) throws SQLException
    {
        domainToBeModified();
        super.setWidth( w );
        setAttribute();
    }

    public int getHeight() throws SQLException
    {
        return super.getHeight();
    }

    public void setHeight( int h ) throws SQLException
    {
        domainToBeModified();
        super.setHeight( h );
        setAttribute();
    }

    // =============== Source IO, image and bfile support =============

    public void export( byte[][] outsource,
                        String format,
                        String mimetype,
                        String compressionFormat ) throws SQLException
    {
        // Forwards four arguments, the first typed "[[B"; in tier 2 this domain goes through the
        // notify, rebind and write-back sequence.
        if( !m_connected )
            throw new NotConnectedException( "export()", "OrdImageDomain" );
        if( m_tier == 1 )
        {
            Method m = OrdDomainUtil.getInvokeDomainMethod();
            try
            {
                m.invoke( m_transaction,
                          new Object[]
                          {
                              //row
                              getOwnerRow(),
                              //className
                              getRemoteIdString(),
                              //orborconnect
                              Boolean.TRUE,
                              //method
                              "export",
                              //amParameterTypes
                              new String[]
                              {
                                  outsource.getClass().getName(), "java.lang.String", "java.lang.String", "java.lang.String"
                              },
                              //arguments
                              new Object[]
                              {
                                  outsource, format, mimetype, compressionFormat
                              }
                          } );

            }
            catch( InvocationTargetException ex )
            {
                try
                {
                    SQLException sqlEx = OrdDomainUtil.unwrapSQLException( ex );
                    if( sqlEx != null )
                    {
                        throw sqlEx;
                    }
                    throw new oracle.jbo.JboException( ex );
                }
                catch( SQLException sqlEx )
                {
                    throw sqlEx;
                }
                catch( oracle.jbo.JboException jboEx )
                {
                    throw jboEx;
                }
                catch( Exception jboEx )
                {
                    throw new oracle.jbo.JboException( ex );
                }
            }
            catch( Exception ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
        }
        else if( m_tier == 2 )
        {
            domainToBeModified();
            super.export( outsource, format, mimetype, compressionFormat );
            adjustLobDomainsAfterInvoker();
            setAttribute();
        }
    }

    /**
     * The target must be an OrdImageDomain, or the cast below throws ClassCastException. In tier 2
     * the bookkeeping calls are made on the target, so the target's owner is marked modified and
     * this domain's owner is not.
     */
    public void copy( OrdImage rawTarget ) throws SQLException
    {
        OrdImageDomain target = ( OrdImageDomain ) rawTarget;
        if( !m_connected )
            throw new NotConnectedException( "copy()", "OrdImageDomain" );
        if( m_tier == 1 )
        {
            Method m = OrdDomainUtil.getInvokeDomainMethod();
            try
            {
                m.invoke( m_transaction,
                          new Object[]
                          {
                              //row
                              getOwnerRow(),
                              //className
                              getRemoteIdString(),
                              //connect
                              Boolean.FALSE,
                              //method
                              "copy",
                              //amParameterTypes
                              new String[]
                              {
                                  "oracle.ord.im.OrdImage"
                              },
                              //arguments
                              new Object[]
                              {
                                  target
                              }
                          } );

            }
            catch( InvocationTargetException ex )
            {
                try
                {
                    SQLException sqlEx = OrdDomainUtil.unwrapSQLException( ex );
                    if( sqlEx != null )
                    {
                        throw sqlEx;
                    }
                    throw new oracle.jbo.JboException( ex );
                }
                catch( SQLException sqlEx )
                {
                    throw sqlEx;
                }
                catch( oracle.jbo.JboException jboEx )
                {
                    throw jboEx;
                }
                catch( Exception jboEx )
                {
                    throw new oracle.jbo.JboException( ex );
                }
            }
            catch( Exception ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
        }
        else if( m_tier == 2 )
        {
            target.domainToBeModified();
            super.copy( target );
            target.adjustLobDomainsAfterInvoker();
            target.setAttribute();
        }
    }

    /**
     * Same target rules as copy, with the command string sent ahead of the target; the remote call
     * carries the flag FALSE.
     */
    public void processCopy( String command, OrdImage rawTarget ) throws SQLException
    {
        OrdImageDomain target = ( OrdImageDomain ) rawTarget;
        if( !m_connected )
            throw new NotConnectedException( "processCopy()", "OrdImageDomain" );
        if( m_tier == 1 )
        {
            Method m = OrdDomainUtil.getInvokeDomainMethod();
            try
            {
                m.invoke( m_transaction,
                          new Object[]
                          {
                              //row
                              getOwnerRow(),
                              //className
                              getRemoteIdString(),
                              //connect
                              Boolean.FALSE,
                              //method
                              "processCopy",
                              //amParameterTypes
                              new String[]
                              {
                                  "java.lang.String", "oracle.ord.im.OrdImage"
                              },
                              //arguments
                              new Object[]
                              {
                                  command, target
                              }
                          } );

            }
            catch( InvocationTargetException ex )
            {
                try
                {
                    SQLException sqlEx = OrdDomainUtil.unwrapSQLException( ex );
                    if( sqlEx != null )
                    {
                        throw sqlEx;
                    }
                    throw new oracle.jbo.JboException( ex );
                }
                catch( SQLException sqlEx )
                {
                    throw sqlEx;
                }
                catch( oracle.jbo.JboException jboEx )
                {
                    throw jboEx;
                }
                catch( Exception jboEx )
                {
                    throw new oracle.jbo.JboException( ex );
                }
            }
            catch( Exception ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
        }
        else if( m_tier == 2 )
        {
            target.domainToBeModified();
            super.processCopy( command, target );
            target.adjustLobDomainsAfterInvoker();
            target.setAttribute();
        }
    }

    /**
     * Tier 1 writes the locally bound BlobDomain to the file and returns true; tier 2 returns the
     * superclass result; any other tier returns true without writing.
     */
    public boolean getDataInFile( String fileName ) throws SQLException, IOException
    {
        if( !m_connected )
            throw new NotConnectedException( "getDataInFile()", "OrdImageDomain" );
        if( m_tier == 1 )
        {
            OrdDomainUtil.getDataInFile( fileName, getContentAsBlobDomain() );
        }
        else if( m_tier == 2 )
        {
            return super.getDataInFile( fileName );
        }
        return true;
    }

    /**
     * In tier 1 the stream comes from the BlobDomain, which is rebound first; any tier other than
     * 1 or 2 gives null.
     */
    public InputStream getDataInStream() throws SQLException
    {
        InputStream is = null;
        if( !m_connected )
            throw new NotConnectedException( "getDataInStream()", "OrdImageDomain" );
        if( m_tier == 1 )
        {
            is = getContentAsBlobDomain().getInputStream();
        }
        else if( m_tier == 2 )
        {
            is = super.getDataInStream();
        }
        return is;
    }

    /**
     * Reads the whole content into one array, so large content can raise the declared
     * OutOfMemoryError.
     */
    public byte[] getDataInByteArray() throws SQLException, IOException, OutOfMemoryError
    {
        byte[] outdata = null;
        if( !m_connected )
            throw new NotConnectedException( "getDataInByteArray()", "OrdImageDomain" );
        if( m_tier == 1 )
        {
            outdata = getContentAsBlobDomain().toByteArray();
        }
        else if( m_tier == 2 )
        {
            outdata = super.getDataInByteArray();
        }
        return outdata;
    }

    /**
     * No connection or tier check; rebinding first makes the view follow the current BLOB locator,
     * and an empty locator leaves it unbound.
     */
    public BlobDomain getContentAsBlobDomain() throws SQLException
    {
        initBlobDomain();
        return m_blobDomain;
    }

    /**
     * Tier 1 forwards the call without reading its return value and returns the local
     * m_bfileDomain as it stands afterwards. Tier 2 builds a new BFileDomain around getBFILE on
     * every call.
     */
    public BFileDomain getBFileDomain() throws SQLException
    {
        if( !m_connected )
            throw new NotConnectedException( "getBFileDomain()", "OrdImageDomain" );
        if( m_tier == 1 )
        {
            Method m = OrdDomainUtil.getInvokeDomainMethod();
            try
            {
                m.invoke( m_transaction,
                          new Object[]
                          {
                              //row
                              getOwnerRow(),
                              //className
                              getRemoteIdString(),
                              //orborconnect
                              Boolean.TRUE,
                              //method
                              "getBFileDomain",
                              //amParameterTypes
                              new String[0],
                              //arguments
                              new Object[0]
                          } );

            }
            catch( InvocationTargetException ex )
            {
                try
                {
                    SQLException sqlEx = OrdDomainUtil.unwrapSQLException( ex );
                    if( sqlEx != null )
                    {
                        throw sqlEx;
                    }
                    throw new oracle.jbo.JboException( ex );
                }
                catch( SQLException sqlEx )
                {
                    throw sqlEx;
                }
                catch( oracle.jbo.JboException jboEx )
                {
                    throw jboEx;
                }
                catch( Exception jboEx )
                {
                    throw new oracle.jbo.JboException( ex );
                }
            }
            catch( Exception ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
        }
        else if( m_tier == 2 )
        {
            m_bfileDomain = new BFileDomain( getBFILE() );
            adjustLobDomainsAfterInvoker();
        }
        return m_bfileDomain;
    }

    /**
     * Releases the previous source and stores the new one, then keeps the post listener in step: a
     * non-null source registers one if none exists, and null removes the tier-1 listener. In tier
     * 1, generateTempFilePath then replaces the stored source with the temp-file source it
     * prepares. The owner is notified first and written last, and the domain is bound to the
     * transaction.
     */
    public void setContentSource( oracle.ord.im.OrdContentSource contentSource )
    {
        domainToBeModified();

        // Each replacement releases the old source before dropping it.
        if( m_contentSource != null )
            m_contentSource.release();

        m_contentSource = contentSource;

        if( contentSource != null )
        {
            addPostListener();
        }
        else
        {
            // The listener is removed through the transaction only in tier 1, where
            // addPostListener registered it; the field is cleared in every tier.
            if( m_tier == 1 && m_lastPostListener != null )
            {
                OrdDomainUtil.removeOrdPostListener( m_transaction, m_lastPostListener );
            }
            m_lastPostListener = null;
        }

        // Runs even when the new source is null, and the source passed in is still in
        // m_contentSource when OrdDomainUtil.prepareTempFile(this) is called.
        if( m_tier == 1 )
        {
            generateTempFilePath();
        }

        setAttribute();
        OrdDomainUtil.bindToTransaction( this, m_transaction );

    }

    public oracle.ord.im.OrdContentSource getContentSource()
    {
        return m_contentSource;
    }

    /**
     * At most one listener per domain: it is created for this domain through OrdDomainUtil and
     * registered on m_transaction only in tier 1 and only while none is recorded.
     */
    private void addPostListener()
    {
        if( m_tier == 1 && m_lastPostListener == null )
        {
            Object ordPostListener = OrdDomainUtil.getOrdPostListener( m_transaction, this );
            m_lastPostListener = ordPostListener;
            OrdDomainUtil.addOrdPostListener( m_transaction, ordPostListener );
        }
    }

    /**
     * Called on the factory instance; it returns a new domain and leaves the factory unchanged. A
     * null datum, as for a SQL NULL column, gives null.
     */
    public CustomDatum create( Datum d, int sqlType ) throws SQLException
    {
        if( d == null )
        {
            return null;
        }
        else
        {
            OrdImageDomain ret = new OrdImageDomain();
            // The datum must be a STRUCT; it is wrapped in a MutableStruct with the OrdImageBase
            // SQL type and factory.
            ret._struct = new MutableStruct( ( STRUCT ) d,
                                             OrdImageBase._sqlType,
                                             OrdImageBase._factory );
            // Both the context and conn come from the STRUCT's own JDBC connection.
            ret._ctx = new OrdImageBase._Ctx( ( ( STRUCT ) d ).getJavaSqlConnection() );
            ret.conn = ret._ctx.getConnection();
            ret.initBlobDomain();
            ret.initBFileDomain();
            // Set after the LOB views are prepared; the new domain counts as connected only if the
            // STRUCT had a connection.
            ret.m_tier = 2;
            if( ret.conn != null )
                ret.m_connected = true;
            return ret;
        }
    }

    // ================== XML I/O suport methods =======================
    public static XMLDomainFactory getXMLDomainFactory( Class domainObject )
    {
        return OrdDomainUtil.getXMLDomainFactory( domainObject );
    }

    public org.w3c.dom.Node getXMLContentNode( org.w3c.dom.Document doc )
    {
        // Produces the same node as getSerializedDomainXML, using the tag from getXMLElementTag.
        return OrdDomainUtil.getXMLContentNode( doc, this, getXMLElementTag() );
    }

    public Object createDomainFromSerializedXML( org.w3c.dom.Element contentNode )
    {
        // Parses into a new OrdImageDomain, which takes the next object id.
        return OrdDomainUtil.createDomainFromXMLElement( contentNode, new OrdImageDomain() );
    }

    public org.w3c.dom.Node getSerializedDomainXML( org.w3c.dom.Document doc )
    {
        return OrdDomainUtil.getXMLContentNode( doc, this, getXMLElementTag() );
    }

    /**
     * The one place the element tag comes from for the three XML methods; a subclass that
     * overrides it changes all three.
     */
    protected String getXMLElementTag()
    {
        return "OrdImageDomain";
    }

    public String printXMLDefinition( Hashtable knownStructs, java.io.PrintWriter out, boolean inline )
    {
        return OrdDomainUtil.printXMLDefinition( knownStructs, out, inline, getXMLElementTag() );
    }

    /**
     * The DomainOwnerInterface entry point; setContext makes this domain the owner of its
     * BlobDomain and BFileDomain. The argument is ignored, and this domain's own owner is notified
     * at most once per cycle.
     */
    public void domainToBeModified( DomainInterface iThis )
    {
        domainToBeModified();
    }

    /**
     * Indices match the "0" values given to the children in setContext: 0 is the BlobDomain, 1 the
     * BFileDomain, and any other index gives null.
     */
    public Object getAttribute( int i )
    {
        switch( i )
        {
        case 0:
            return m_blobDomain;
        case 1:
            return m_bfileDomain;
        default:
            return null;
        }
    }

    public Object getAttribute( String s )
    {
        // A divergence from the documented convention:
        throw new MethodNotImplementedException( "getAttribute(String)", "OrdImageDomain" );
    }

    /**
     * The private no-argument setAttribute() further down is a different method: it writes this
     * domain into the owner's list, not into this one.
     */
    public void setAttribute( int i, Object value )
    {
        // A divergence from the documented convention:
        throw new MethodNotImplementedException( "setAttribute(int, Object)", "OrdImageDomain" );
    }

    public void setAttribute( String attrName, Object attrValue )
    {
        // A divergence from the documented convention:
        throw new MethodNotImplementedException( "setAttribute(String, Object)", "OrdImageDomain" );
    }

    public int getAttributeCount()
    {
        // A divergence from the documented convention.
        throw new MethodNotImplementedException( "getAttributeCount()", "OrdImageDomain" );
    }

    public int getAttributeIndexOf( String s )
    {
        // A divergence from the documented convention.
        throw new MethodNotImplementedException( "getAttributeIndexOf(String)", "OrdImageDomain" );
    }

    public String[] getAttributeNames()
    {
        // A divergence from the documented convention.
        throw new MethodNotImplementedException( "getAttributeNames()", "OrdImageDomain" );
    }

    public Object[] getAttributeValues()
    {
        // A divergence from the documented convention.
        throw new MethodNotImplementedException( "getAttributeValues()", "OrdImageDomain" );
    }

    // ====================== LobInterface methods ======================

    // the remote side sets data from the arriving object to the local under-work object
    public void syncServerLob( LobInterface arrivingObject )
    {
        // With a transaction present, this takes over the arriving object's image fields,
        // BlobDomain state and connection flag, re-arms the owner flag and resets the BFileDomain
        // to an empty one. Without a transaction, the LOBs are copied only when connected and
        // either m_reuseLobs is set or the local BlobDomain cache changed; owner, connection and
        // context are taken over in every case. A null argument does nothing, and an argument that
        // is not an OrdImageDomain fails the cast.
        if( arrivingObject != null )
        {
            try
            {
                if( m_transaction != null )
                {
                    OrdImageDomain arriving = ( OrdImageDomain ) arrivingObject;
                    this.copyObject( arriving );
                    this.m_connected = true;
                    m_blobDomain.syncServerLob( arriving.m_blobDomain );
                    m_ownerNotModified = true;
                    m_bfileDomain = new BFileDomain();
                }
                else
                {
                    OrdImageDomain arriving = ( OrdImageDomain ) arrivingObject;

                    // The test reduces to m_connected && (m_reuseLobs || cache modified). E.g.
                    // connected, with m_reuseLobs false and an unchanged cache, skips the copy;
                    // with m_reuseLobs true the copy happens regardless of the cache.
                    if( this.m_connected && ( ( this.m_reuseLobs ) ||
                                              ( !this.m_reuseLobs && this.m_blobDomain.isCacheDataModified() ) ) ) // the Blob is modified
                    {
                        this.setContent( arriving.getContent() );
                        this.m_blobDomain.syncServerLob( arriving.m_blobDomain );
                        this.m_bfileDomain.syncServerLob( arriving.m_bfileDomain );
                    }

                    // Done whether or not the LOBs were copied, so from here on this domain uses
                    // the arriving object's owner, JDBC connection and context.
                    m_owner = arriving.m_owner;
                    this.conn = arriving.conn;
                    this._ctx = arriving._ctx;
                }
            }
            catch( SQLException ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
        }
    }

    // the local side puts the scalar attributes from the arrived object into the working object
    public void syncClientLob( LobInterface arrivingObject )
    {
        // Scalars come first through syncWithArrivingOne, which keeps this domain's own BLOB
        // locator. The BlobDomain is then rebuilt and synced from the arriving one, or set to null
        // if the arriving one has none. The BFileDomain is cleared only when the arriving one has
        // none; otherwise the local one stays unchanged.
        if( arrivingObject != null )
        {
            OrdImageDomain arriving = ( OrdImageDomain ) arrivingObject;
            try
            {
                // sync scalar
                this.syncWithArrivingOne( arriving );

                if( arriving.m_blobDomain != null )
                {
                    this.initBlobDomain();
                    this.m_blobDomain.syncClientLob( arriving.m_blobDomain );
                }
                else
                {
                    this.m_blobDomain = null;
                }
                // just restore the reference, without anything concerning the original data.
                if( arriving.m_bfileDomain == null )
                {
                    this.m_bfileDomain = null;
                }
            }
            catch( SQLException ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
        }
    }

    /**
     * A staged source answers first: e.g. a domain built from a 2048-byte array reports 2048 with
     * no database. Otherwise the BlobDomain is rebound and its size returned; failures become
     * JboException.
     */
    public long getSize()
    {
        long size = 0;
        if( m_contentSource != null )
        {
            try
            {
                size = m_contentSource.getContentLength();
            }
            catch( IOException ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
        }
        else
        {
            try
            {
                initBlobDomain();
            }
            catch( SQLException ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
            size = m_blobDomain.getSize();
        }
        return size;
    }

    // following methods are for BC4J support
    public String getRemoteIdString()
    {
        // Computed once through OrdDomainUtil and cached; later changes to the domain do not
        // refresh it. It is not serialized, so a deserialized domain computes it again.
        if( m_indexString == null )
            m_indexString = OrdDomainUtil.getRemoteIdString( this );
        return m_indexString;
    }

    /**
     * Left empty; the two-argument overload does the saving.
     */
    public void saveToDatabase( Transaction trans ) throws SQLException
    {
        // nothing to do here
        return;
    }

    /**
     * Bytes written into the BlobDomain cache are first turned into a staged source. A staged
     * source is then applied by taking the state of superObject, which must be an OrdImageDomain.
     */
    public void saveToDatabase( Transaction transaction, Object superObject ) throws SQLException, IOException
    {
        // E.g. 10 bytes written to the BlobDomain become an OrdByteArraySource of 10 bytes through
        // setContentSource, with its listener and tier-1 temp-file steps; a modified cache holding
        // 0 bytes is ignored.
        if( m_blobDomain.isCacheDataModified() )
        {
            byte[] newData = m_blobDomain.toByteArray();
            if( newData.length > 0 )
                setContentSource( new OrdByteArraySource( newData ) );
        }
        // Copies superObject's image fields and owner slot, switches to connected tier 2 and
        // rebinds the BlobDomain before OrdDomainUtil.loadAndSetProperties runs, so that call sees
        // a connected tier-2 domain.
        if( m_contentSource != null )
        {
            OrdImageDomain newObject = ( OrdImageDomain ) superObject;
            copyObject( newObject );
            m_owner = newObject.m_owner;
            m_ownerAttrIndex = newObject.m_ownerAttrIndex;
            this.m_connected = true;
            this.m_tier = 2;
            initBlobDomain();
            OrdDomainUtil.loadAndSetProperties( this );
            ( ( AttributeList ) m_owner ).setAttribute( m_ownerAttrIndex, this );
            // The owner slot was written directly just above, without a modification notice; the
            // flag is re-armed so the next change notifies again.
            this.m_ownerNotModified = true;

            // The owner row is then updated through OrdDomainUtil, with this domain already in its
            // slot.
            OrdDomainUtil.updateRow( m_owner );
        }
    }

    /**
     * Staged content or a null BLOB is replaced by a new empty BLOB created on conn; an existing
     * BLOB with no staged content is kept. Failures become JboException.
     */
    public void prepareForDML( Object conn )
    {
        if( m_contentSource != null || isBlobNull() )
        {
            try
            {
                setContent( BlobDomain.createEmptyBLOB( conn ) );
            }
            catch( SQLException ex )
            {
                throw new oracle.jbo.JboException( ex );
            }
        }
    }

    /**
     * Only checks the tier: tier 2 returns without loading anything, and any other tier throws
     * WrongTierException.
     */
    public void loadFromDatabase( Transaction trans ) throws Exception
    {
        if( m_tier != 2 )
            throw new WrongTierException( "OrdImageDomain.loadFromDatabase()", "Client Tier" );
        // not to be implemented.
        return;
    }

    /**
     * Null until setContext, syncServerLob or saveToDatabase sets it.
     */
    public DomainOwnerInterface getOwner()
    {
        return this.m_owner;
    }

    public int getOwnerAttributeIndex()
    {
        return this.m_ownerAttrIndex;
    }

    /**
     * Returns this domain itself, not a copy.
     */
    public Object getData()
    {
        return this;
    }

    /**
     * The context map must be the com.sun.java.util.collections HashMap imported here. Key "0"
     * holds the owner attribute index as an Integer, and a non-null key "3" or an
     * ApplicationModule transaction selects tier 1, otherwise tier 2. E.g. {"0": 3} with a plain
     * transaction gives index 3 and tier 2, and adding "3" gives tier 1; a missing "0" keeps the
     * old index.
     */
    public void setContext( DomainOwnerInterface owner,
                            Transaction transaction, Object contextObject )
    {
        this.m_owner = owner;

        Integer attrIndParam = ( Integer ) ( ( ( HashMap ) contextObject ).get( "0" ) );

        this.m_ownerAttrIndex = ( attrIndParam != null ) ? attrIndParam.intValue() : this.m_ownerAttrIndex;
        this.m_tier = 2;
        if( ( ( HashMap ) contextObject ).get( "3" ) != null )
            this.m_tier = 1;

        if( transaction instanceof ApplicationModule )
            this.m_tier = 1;

        m_transaction = transaction;
        // The children get a copy, so the caller's "0" entry is not overwritten; "0" is set to 0
        // for the BlobDomain and then to 1 for the BFileDomain, matching getAttribute(int).
        HashMap elementContextObject = ( HashMap ) ( ( ( HashMap ) contextObject ).clone() );
        elementContextObject.put( "0", new Integer( 0 ) );
        this.m_blobDomain.setContext( this, transaction, elementContextObject );
        elementContextObject.put( "0", new Integer( 1 ) );
        this.m_bfileDomain.setContext( this, transaction, elementContextObject );

        // Activation runs first and rebuilds the content source from a passivated temp file;
        // deferred loading can then register a listener for that source; only after both is the
        // domain bound to the transaction.
        processCTActivation();
        adjustDeferredLoadingSource();
        OrdDomainUtil.bindToTransaction( this, m_transaction );
    }

    /**
     * Runs in tier 1 when a temp path is set but no content source is: the path becomes an
     * OrdFileSource that deletes its file on release, and the path is cleared so it is used once.
     * The mime type comes from super.getMimeType, because the override would now ask the new
     * source; a SQLException leaves it unset.
     */
    private void processCTActivation()
    {
        if( m_tier == 1 && m_ctTempFilePath != null && m_contentSource == null )
        {
            OrdFileSource contentSource = new OrdFileSource( m_ctTempFilePath );
            contentSource.deleteFileInRelease();
            m_contentSource = contentSource;
            m_ctTempFilePath = null;
            try
            {
                if( super.getMimeType() != null )
                    contentSource.setMimeType( super.getMimeType() );
            }
            catch( SQLException ex )
            {
            }
        }
    }

    /**
     * In tier 1, with an owner and a staged source but no listener (as after deserialization,
     * since the listener is not written), it registers a listener and prepares a new temp file
     * path.
     */
    private void adjustDeferredLoadingSource()
    {
        // we shouldn't have a temp file when m_forClientPostNewDomain is true
        if( m_tier == 1 && m_owner != null && m_lastPostListener == null && getContentSource() != null && !m_forClientPostNewDomain )
        {
            addPostListener();
            generateTempFilePath();
        }
    }

    // =============== SERIALIZATION methods start here ===================

    // This class uses the java.io.Serializable mechanism.
    public ResponseValues marshal()
    {
        return TypeMarshaller.serializeObject( this );
    }

    /**
     * Writes no default fields, so m_tier, the owner, transaction, content source, listener and
     * cached remote id are not sent and come back as Java defaults: tier 0, null and false.
     * readObject must read in exactly the order written here.
     */
    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        try
        {
            out.writeInt( m_ownerAttrIndex );
            out.writeBoolean( m_ownerNotModified );
            out.writeBoolean( m_connected );

            out.writeObject( m_bfileDomain );

            // an object sent from tier 2 always marks its lobs as reusable
            if( m_tier == 2 )
                m_reuseLobs = true;
            // The flag is changed on the sending tier-2 object itself, not only in the stream.
            out.writeBoolean( m_reuseLobs );

            out.writeObject( m_blobDomain );

            // ordSource fields
            out.writeObject( get_Height() );
            // Together with get_Height above, the raw Integer getters for height, width and length
            // keep a null distinct from 0; readObject uses the matching setters.
            out.writeObject( get_Width() );
            // extended ordSource fields
            out.writeObject( get_ContentLength() );
            // Format through update time go through the overrides, so a staged content source
            // supplies the mime type that is written.
            out.writeObject( getFormat() );
            out.writeObject( getContentFormat() );
            out.writeObject( getCompressionFormat() );
            out.writeObject( getMimeType() );
            out.writeObject( getSourceType() );
            out.writeObject( getSourceLocation() );
            out.writeObject( getSourceName() );
            out.writeObject( getUpdateTime() );

            // The local flag is written as one boolean taken from isLocal.
            if( isLocal() )
                out.writeBoolean( true );
            else
                out.writeBoolean( false );

            // A presence flag comes before the exception, so readObject reads the object only when
            // the flag is true.
            if( m_exception != null )
            {
                out.writeBoolean( true );
                out.writeObject( m_exception );
            }
            else
                out.writeBoolean( false );

            // The temp file path and the object id close the stream.
            out.writeObject( m_ctTempFilePath );

            out.writeInt( m_objId );

        }
        catch( SQLException ex )
        {
            throw new oracle.jbo.JboException( ex );
        }
    }

    /**
     * A fresh OrdSource comes first because every setter below stores into it. Values are read in
     * writeObject's order through the superclass setters, which skip the owner notification.
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        try
        {
            this.setSourceObject( new OrdSource() );
        }
        catch( SQLException ex )
        {
            throw new oracle.jbo.JboException( ex );
        }

        try
        {
            m_ownerAttrIndex = in.readInt();
            m_ownerNotModified = in.readBoolean();
            m_connected = in.readBoolean();

            m_bfileDomain = ( BFileDomain ) in.readObject();

            m_reuseLobs = in.readBoolean();

            m_blobDomain = ( BlobDomain ) in.readObject();

            // ordSource fields
            super.set_Height( ( Integer ) in.readObject() );
            super.set_Width( ( Integer ) in.readObject() );

            // extended ordSource fields
            super.set_ContentLength( ( Integer ) in.readObject() );
            super.setFormat( ( String ) in.readObject() );
            super.setContentFormat( ( String ) in.readObject() );
            super.setCompressionFormat( ( String ) in.readObject() );
            super.setMimeType( ( String ) in.readObject() );
            super.setSource( ( String ) in.readObject(),
                             ( String ) in.readObject(),
                             ( String ) in.readObject() );
            // setLocalUpdateTime stores the time as read, including null. setUpdateTime would
            // instead substitute the current time when disconnected, and would do nothing when
            // connected with tier 0, as here.
            setLocalUpdateTime( ( Timestamp ) in.readObject() );

            // super.setLocal and super.clearLocal skip the owner notification done by the
            // overrides.
            if( in.readBoolean() )
                super.setLocal();
            else
                super.clearLocal();

            // The exception is read only when the flag is true; otherwise m_exception keeps its
            // default null.
            if( in.readBoolean() )
                m_exception = ( Exception ) in.readObject();

            // Read last, matching writeObject; processCTActivation later uses the path.
            m_ctTempFilePath = ( String ) in.readObject();
            m_objId = in.readInt();
        }
        catch( SQLException ex )
        {
            throw new oracle.jbo.JboException( ex );
        }
    }

    // =============== UTILITY methods start here ===================

    private void domainToBeModified()
    {
        // Notifies at most once per cycle: e.g. setWidth then setHeight notify once, and the flag
        // stays false until a sync or saveToDatabase re-arms it. Without an owner nothing happens
        // and the flag stays true.
        if( m_owner != null && m_ownerNotModified )
        {
            m_owner.domainToBeModified( this );
            m_ownerNotModified = false;
        }
    }

    private void setAttribute()
    {
        // The owner must implement AttributeList; the same instance is written back each time, so
        // the row records the changed state.
        if( m_owner != null )
        {
            ( ( AttributeList ) m_owner ).setAttribute( m_ownerAttrIndex, this );
        }
    }

    private void adjustLobDomainsAfterInvoker() throws
        SQLException
    {
        // After the superclass may have replaced the content BLOB, only the BlobDomain is rebound;
        // the BFileDomain is left as it is.
        initBlobDomain();
    }

    private DomainOwnerInterface getOwnerRow()
    {
        // Resolved through OrdDomainUtil from this domain on every call.
        return OrdDomainUtil.getOwnerRow( this );
    }

    private void initBlobDomain() throws SQLException
    {
        // Creates the view only if it is null, then binds it unless the locator is null or empty;
        // e.g. right after construction the locator is empty_lob() and the view stays unbound.
        if( m_blobDomain == null )
        {
            m_blobDomain = new BlobDomain();
        }
        BLOB ordBlob = getContent();
        if( ordBlob != null && !ordBlob.isEmptyLob() )
            m_blobDomain.useBLOB( ordBlob );
    }

    private void initBFileDomain() throws SQLException
    {
        if( m_bfileDomain == null )
        {
            m_bfileDomain = new BFileDomain();
        }
    }

    // checks whether the content BLOB is missing, in which case an empty one has to be
    // created before DML.
    private boolean isBlobNull()
    {
        // Reads through getContentReadOnly; a SQLException is swallowed and counts as not null, so
        // prepareForDML then keeps the current content unless a source is staged.
        boolean isNull = false;
        try
        {
            BLOB blob = getContentReadOnly();
            if( blob == null )
                isNull = true;
        }
        catch( SQLException ex )
        {
        }
        return isNull;
    }

    /**
     * Unlike setUpdateTime on a disconnected domain, this stores null as given.
     */
    private void setLocalUpdateTime( Timestamp t ) throws SQLException
    {
        set_Source( get_Source() ); // dirty the cached ordSource
        OrdSource s = get_Source();
        s.setUpdatetime( t );
    }

    // invoked on the client after a remote deserialization. It gets
    // us the scalar and non-DB-LOB data from the arrivingOne object.
    private void syncWithArrivingOne( OrdImageDomain arrivingOne ) throws
        SQLException
    {
        // Flags and any carried exception come from the arriving object; m_tier, the owner, the
        // transaction and the content source stay as they are.
        this.m_ownerNotModified = arrivingOne.m_ownerNotModified;
        this.m_connected = arrivingOne.m_connected;
        this.m_reuseLobs = arrivingOne.m_reuseLobs;
        this.m_exception = arrivingOne.m_exception;
        // This domain's BLOB locator is saved before copyObject overwrites the image fields, then
        // restored through super.setContent, so no owner notification happens.
        BLOB dtmp = this.getContentReadOnly();
        this.copyObject( arrivingOne );
        super.setContent( dtmp );

    }

    public boolean isConnected()
    {
        return m_connected;
    }

    /**
     * 0, 1 or 2, as described at m_tier.
     */
    public int getTierInfo()
    {
        return m_tier;
    }

    /**
     * Only flips the flag; the tier and the connection objects are unchanged.
     */
    public void setConnected( boolean value )
    {
        m_connected = value;
    }

    // ========================= DomainTransactionListener methods begin here. ===========================

    public void removeListenerFromTransaction()
    {
        // Does nothing without a transaction, and then also leaves the added flag as it is.
        if( m_transaction != null )
        {
            m_transaction.removeTransactionStateListener( this );
            this.setAddToTransactionState( false );
        }
    }

    public boolean isAddedToTransaction()
    {
        return m_isAddedToTransaction;
    }

    public void setAddToTransactionState( boolean flag )
    {
        m_isAddedToTransaction = flag;
    }

    /**
     * On commit, OrdDomainUtil releases the staged content source's resources, and then the state
     * listener is removed.
     */
    public void doneCommit( TransactionStateEvent txe )
    {
        OrdDomainUtil.releaseContentSourceResource( this );
        removeListenerFromTransaction();
    }

    public void doneRollback( TransactionStateEvent txe )
    {
        // While the removals below run, equals on this domain compares references only; the flag
        // is reset at the end.
        m_doneRollback = true;
        removeListenerFromTransaction();

        // The tier-1 post listener is dropped, so a source set later registers a fresh one.
        if( m_tier == 1 && m_lastPostListener != null )
        {
            OrdDomainUtil.removeOrdPostListener( m_transaction, m_lastPostListener );
        }
        m_lastPostListener = null;

        m_doneRollback = false;
    }

    // ================================ CT lobreuse support methods begins here ===================================

    public void setContentSourceOnly( OrdContentSource contentSource )
    {
        // Unlike setContentSource, this does not release the previous source, touch the post
        // listener or make a temp file. It sets m_forClientPostNewDomain, which stays set and
        // stops adjustDeferredLoadingSource from acting.
        domainToBeModified();
        this.m_contentSource = contentSource;
        m_forClientPostNewDomain = true;
        setAttribute();
        OrdDomainUtil.bindToTransaction( this, m_transaction );
    }

    /**
     * The handle must be a String path, or the cast throws ClassCastException; processCTActivation
     * uses it on the next setContext in tier 1.
     */
    public void setCTPassivationHandle( Object handle )
    {
        m_ctTempFilePath = ( String ) handle;
    }

    public Object getCTPassivationHandle()
    {
        return m_ctTempFilePath;
    }

    /**
     * OrdDomainUtil.prepareTempFile must return an OrdFileSource, or the cast throws. Its result
     * replaces m_contentSource, and its file name is kept as the passivation handle.
     */
    public void generateTempFilePath()
    {
        m_contentSource = OrdDomainUtil.prepareTempFile( this );
        m_ctTempFilePath = ( ( OrdFileSource ) m_contentSource ).getFileName();
    }

    public void clearContentSource()
    {
        // Only clears the field: nothing is released, no listener is removed and the owner is not
        // notified.
        m_contentSource = null;
    }

}
