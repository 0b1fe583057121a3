package oracle.ord.im;

import com.sun.java.util.collections.HashMap;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Hashtable;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeList;
import oracle.jbo.JboException;
import oracle.jbo.Transaction;
import oracle.jbo.domain.BlobDomain;
import oracle.jbo.domain.DomainOwnerInterface;
import oracle.jbo.domain.LobInterface;
import oracle.jbo.domain.XMLDomainFactory;
import oracle.jbo.domain.XMLDomainReaderFactory;
import oracle.jbo.domain.XMLDomainWriter;
import oracle.jpub.runtime.MutableStruct;
import oracle.sql.BLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The OrdImageSignatureDomain class is used to provide dual-tier support 
 * for the OrdImageSignature Domain Class.  This class is never directly
 * instantiated by the developer, but is used by the Business Component
 * infrastructure to provide support for using the OrdImageSignature
 * class.
 <br>@see oracle.ord.im.OrdImageSignature
 <br>@see oracle.jbo.domain.LobInterface
 <br>@see oracle.ord.im.OrdDomainState
 <br>@see oracle.ord.im.OrdDomainSupportInterface
 <br>@see java.io.Serializable
 <br>@see oracle.jbo.domain.XMLDomainReaderFactory
 <br>@see oracle.jbo.domain.XMLDomainWriter
*/
public class OrdImageSignatureDomain extends OrdImageSignature
 implements  Serializable, XMLDomainWriter,
             XMLDomainReaderFactory, OrdDomainSupportInterface,
             OrdDomainState,LobInterface
             
{
    /**
     * 0 until setContext runs; 1 forwards calls through m_transaction by reflection; 2 runs them
     * locally through the superclass.
     */
    private int m_tier;
    /**
     * generateSignature, isSimilar and evaluateScore throw NotConnectedException while this is
     * false.
     */
    private boolean m_connected;
    private DomainOwnerInterface m_owner; 
    /**
     * Stays -1 until setContext supplies an index; used when writing this domain back to its
     * owner.
     */
    private int m_ownerAttrIndex;
    /**
     * Cache for getRemoteIdString, filled on first use.
     */
    private String m_indexString;
  /**
   * Set only by setContext; initFields leaves it alone and serialization does not write it.
   */
  private Transaction m_transaction;
  private void initFields(){
      m_tier =0;
      m_connected =false;
      m_owner=null;
      m_ownerAttrIndex=-1;
      m_indexString =null;
  }

    ///////////////////////////////////////////////////////////////
    // Public interfaces 
    ///////////////////////////////////////////////////////////////

  private static final OrdImageSignatureDomain m_sOrdImageSignatureDomainFactory = new OrdImageSignatureDomain();

  /**
     * Constructs an OrdImageSignatureDomain with associated content set to 
     * null.
     * initializes the signature for entityImpl to work correctly when inserting
     */
    public OrdImageSignatureDomain() 
    {
        initFields();
      try {
        // The checked SQLException from creating the empty LOB is wrapped, so construction throws
        // no checked exception.
        super.setSignature(BLOB.empty_lob());
      } catch (SQLException e) {
        throw new JboException(e);
      }
    }

    /**
     * Both factory getters return the same shared instance, and create builds new domains from it.
     */
    public static CustomDatumFactory getFactory() {
        return m_sOrdImageSignatureDomainFactory;
    }
    /*
     * Returns the CustomDatum factory.
     */	
    public static CustomDatumFactory getCustomDatumFactory() {
        return m_sOrdImageSignatureDomainFactory;
    }

    
    /**
     * Returns the data representation of the object. Only for BC private use
     * 
     * @return data representation of the object
     */
    public Object getData() {
        return this;
    }

  /**
     * Sets the context associated with the domain object.  The Business 
     * Components infrastructure is responsible for setting the  context.  
     * The attribute context, the transaction, and the context, are stored 
     * in the domain instance.
     * 
     * @param owner the owner of this domain, this can be a EntityImpl or a
     * ViewRowImpl
     * @param transaction the context for the associated Business Components
     * transaction
     * @param context this should be internal only
     */
    public void setContext(DomainOwnerInterface owner,
                           Transaction transaction,
                           Object context)
    {
        m_owner = owner;
       // The context must be a HashMap; any other type fails with ClassCastException.
       HashMap map = (HashMap)context;
        Integer tmp = (Integer)map.get("0");
        // A missing "0" entry keeps the index already stored.
        m_ownerAttrIndex = tmp!=null ? tmp.intValue() : m_ownerAttrIndex;

        // The tier defaults to 2. Either a "3" entry or a transaction that is also an
        // ApplicationModule switches it to 1.
        m_tier = 2;
        if (map.get("3") != null) {
            m_tier = 1;
        }
        if (transaction instanceof ApplicationModule) {
            m_tier = 1;
        }
       m_transaction = transaction;
    }
        
    public String toString()
    {
        return "OrdImageSignatureDomain";
    }
        
    /**
     * Creates a OrdImageSignatureDomain class object using SQL data from the 
     * CustomDatum class interface
     @param d An oracle.sql.Datum object
     @param index
       * @return the newly created object
       */
    public CustomDatum create(Datum d, int index) throws SQLException
    {
        // A SQL null gives a null domain rather than an empty one.
        if (d == null)
            return null;
        
        OrdImageSignatureDomain img = new OrdImageSignatureDomain();
        img._struct = new MutableStruct((STRUCT) d, _sqlType, _factory);
    
        img._ctx = new OrdImageSignatureBase._Ctx(((STRUCT)d).getJavaSqlConnection()); 
        img.conn = img._ctx.getConnection();
      img.m_tier =2;
        // The new domain counts as connected only when the STRUCT carries a connection.
        if (img.conn != null) {
            img.m_connected =true;
        }
        
        return img;
    }

    /*
     * Implementation of XMLDomainReaderFactory interface
     */
    public static XMLDomainFactory getXMLDomainFactory(Class cl)
    {
        return OrdDomainUtil.getXMLDomainFactory(cl);
    }

    public Node getXMLContentNode(Document doc)
    {
        // Only the bare tag is written; the signature content is left out.
        return (Node)doc.createElement(getXMLElementTag());
    }

    public Object createDomainFromSerializedXML(Element docElement)
    {
        return OrdDomainUtil.createDomainFromXMLElement(
            docElement, new OrdImageSignatureDomain());
    }
    
    /*
     * Implementation of XMLDomainWriter interface
     */
    public Node getSerializedDomainXML(Document doc)
    {
        // Like getXMLContentNode, this writes an empty element without the signature.
        return (Node)doc.createElement(getXMLElementTag());
    }
    
    /** 
     * Return the DTD definition for this element. This can be null.
     * @param defnSet Hashtable which contains the element definitions
     * that have already been written to the file.
     * @param printWriter PrintWriter to write out the definition.
       * @param getBlobContent when true the children's content will be written.
     * @return A string which contains the tag name, so this element can
     * be included in the DTD file being written out.
     */
    public String printXMLDefinition(Hashtable defnSet, PrintWriter printWriter, 
                                     boolean getBlobContent)
    {
        String tagName = getXMLElementTag();
        StringBuffer startTag = new StringBuffer("<!ELEMENT ")
            .append(tagName).append(" (signature?)>");
        StringBuffer endTag = new StringBuffer("<!ELEMENT signature (#PCDATA)>");
        // Each definition is printed once per defnSet, because the set records the tags already
        // written.
        if (defnSet.get(tagName) == null)
        {
            defnSet.put(tagName, tagName);
            printWriter.println(startTag.toString());

            if (defnSet.get("signature") == null)
            {
                defnSet.put("signature", "signature");
                printWriter.println(endTag.toString());    
            }    
        }
        
        // the content string holds only a line separator
        String xmlBinaryString = null;
        try
        {
            // BufferedWriter.newLine writes the platform line separator, for example "\n" or
            // "\r\n".
            CharArrayWriter cWriter = new CharArrayWriter();
            BufferedWriter bWriter = new BufferedWriter(cWriter);

            bWriter.newLine();
            bWriter.close();
            xmlBinaryString = cWriter.toString();
        }
        catch (IOException ioe)
        {
            throw new JboException(ioe);        
        }
        
        if (getBlobContent)
                return startTag.append(xmlBinaryString).append(endTag).toString();
        else
            return startTag.toString();
    }    

    /** The DTD tag that will be used to write out the XML element
     */
    protected String getXMLElementTag()
    {
        return "OrdImageSignatureDomain";    
    }

    /** 
     * Method to compare two image signatures for equality
     * @param o other OrdImageSignatureDomain object
     * @return true if the two signatures are equal
     */
    public boolean equals(Object o)
    {
        boolean isEqual = false;
      OrdImageSignatureDomain other = null;
    
      if (o instanceof OrdImageSignatureDomain) {
            other = (OrdImageSignatureDomain) o;
        } else {
            return false;
        }
    
        // With tier 0 no comparison is made, so the domain is not equal even to itself.
        if (m_tier == 0) {
            return false;
        } else if (m_tier == 1) {
            // Tier 1 asks the transaction to compare on the other tier, and any failure there
            // counts as not equal.
            Method m = OrdDomainUtil.getInvokeDomainMethod();
        
            try {
                // Arguments are owner row, remote id, a flag, method name, parameter type names
                // and values. The flag is false here and true only in generateSignature.
                Boolean z = (Boolean) m.invoke(m_transaction,
                                               new Object[] {
                                                   getOwnerRow(),
                                                   getRemoteIdString(),
                                                   new Boolean(false)
                                               , "equals"
                                               , new String[] {"oracle.ord.im.OrdImageSignatureDomain"}
                                               , new Object[] {o}
                                               });
                isEqual = z.booleanValue();
            } catch (Exception e) {
                isEqual = false;
            }
            
        } else if (m_tier == 2) {
            try {
            // Tier 2 compares the two signature BLOBs directly.
            BLOB c1 = this.getSignature();
            BLOB c2 = other.getSignature();
            if (c1.length() == c2.length() &&
            c1.position(c2,1) == 1) {
              isEqual=true;
            }
            } catch ( Exception ex ) {
                isEqual = false;
            }
        }
        
        return isEqual;               
    }


    /**
     * Populates the Signature with the generated image signature.  If the 
     * signature specified for the method has not been registered with the 
     * signature plugin associated with OrdImage, an error is thrown.
     @param im OrdImage to generate the signature
    */
    public void generateSignature(OrdImage im) throws SQLException
    {
        // This is checked before the tier dispatch, so tier 1 also needs the connected flag.
        if( !m_connected )
        {
            throw new NotConnectedException("generateSignature()",
                                            "OrdImageSignatureDomain");
        }
    
        // With tier 0 neither branch runs and the call returns without effect.
        if (m_tier == 1) {
            Method m = OrdDomainUtil.getInvokeDomainMethod();

            try {
                m.invoke(m_transaction, 
                         new Object[]{
                             getOwnerRow(),
                             getRemoteIdString(),
                           new Boolean(true)
                            , "generateSignature"
                            , new String[] {"oracle.ord.im.OrdImage"}
                            , new Object[] { im}
                             });
            } catch (InvocationTargetException ite) {
                try {
                    // Exceptions thrown in this handler bypass the sibling catch below, so a
                    // SQLException cause reaches the caller unwrapped. Anything else arrives as a
                    // JboException.
                    SQLException sqlne =
                        OrdDomainUtil.unwrapSQLException(ite);
                    if (sqlne != null)
                        throw sqlne;
                    else
                        throw new JboException(ite);
                } catch (SQLException e) {
                    throw e;
                } catch (JboException je) {
                    throw je;
                } catch (Exception e2) {
                    throw new JboException(ite);
                }
            } catch (Exception e) {
                throw new JboException(e);
            }
        }

        else if (m_tier == 2) {
            // The owner is told before the change, and the attribute is set afterwards so the
            // owner holds the modified domain. Both steps are skipped when there is no owner.
            domainToBeModified();
            super.generateSignature(im);
            setAttribute();
        }
    }

  /**
   * The value must be an OrdImageSignatureDomain. The signature is copied only when this domain is
   * connected or has a transaction, while owner, connection and context are always taken over.
   */
  public void syncServerLob(LobInterface value) {
    if (value != null) {
      OrdImageSignatureDomain anotherSigDomain = (OrdImageSignatureDomain)value;
      if ( m_connected || (m_transaction != null)) {
      try {
        this.setSignature(anotherSigDomain.getSignature());
        m_connected = true;
      } catch (SQLException ex) {
        throw new JboException(ex);
      }
      }
      m_owner = anotherSigDomain.m_owner;
      this.conn = anotherSigDomain.conn;
      this._ctx = anotherSigDomain._ctx;
    }
  }

  /**
   * Only the connected flag is taken from the other domain.
   */
  public void syncClientLob(LobInterface value) {
    if (value != null) {
      OrdImageSignatureDomain anotherSigDomain = (OrdImageSignatureDomain)value;
      this.m_connected = anotherSigDomain.m_connected;
    }
  }


  /** Not supported for this domain; always throws.
   */
  public long getSize() {
    throw new MethodNotImplementedException("getSize()",
                                      "OrdImageSignatureDomain");
  } 


    ///////////////////////////////////////////////////////
    // LOB Support
    // private interfaces
    ///////////////////////////////////////////////////////
    private void domainToBeModified()
    {
        if (m_owner != null)
            m_owner.domainToBeModified(this);
    }
    
    private void setAttribute()
    {
        if (m_owner != null)
            ((AttributeList)m_owner).setAttribute(m_ownerAttrIndex, this);    
    }    

    public String getRemoteIdString()
    {
      // Computed once; later changes do not refresh the cached string.
      if( m_indexString == null)
        m_indexString =  OrdDomainUtil.getRemoteIdString(this);
      return m_indexString;
    }
    
    ///////////////////////////////////////////////////////
    // LOB Support
    // package interfaces
    ///////////////////////////////////////////////////////
    
    /**
     * Does nothing.
     */
    public void saveToDatabase(Transaction transaction)
    throws SQLException
    {
    }        
    
    /**
     * Does nothing and no exception is thrown.
             */
    public void saveToDatabase(Transaction transaction, Object state)
    throws SQLException, IOException
    {    
    }
          
    /**
     * An exception while reading the signature counts as not null.
     */
    private boolean isBlobNull()
    {
        boolean blobNull = false;
        try
        {
            if (this.getSignature() == null)
                blobNull = true;
        } catch (Exception ex) {
        }
        
        return blobNull;
    }     

    /**
     * If the blob has not been initialized, then we do that now.  This is
     * because we don't want to have to instantiate any blobs when we load
     * an image, or some other non DML operation where the blob locator would
     * never be used
     */
    public void prepareForDML(Object ctx)
    {
        // Only a missing signature is replaced; an existing one, such as the empty LOB from the
        // constructor, is kept.
        if (isBlobNull())
        {
            try 
            {
                this.setSignature(BlobDomain.createEmptyBLOB(ctx));
            } catch (SQLException ex) {
                throw new JboException(ex);
            }
        }
    }    
    
    /**
     * Does nothing. No exception thrown if tries to load a null domain from 
     * the database
     */    
    public void loadFromDatabase(Transaction transaction)
    throws Exception
    {
    }    
    
    public DomainOwnerInterface      getOwner()
    {
        return m_owner;
    }        

    private DomainOwnerInterface getOwnerRow()
    {
        return OrdDomainUtil.getOwnerRow(this);
    }
    
    public int getOwnerAttributeIndex()
    {
        return m_ownerAttrIndex;
    }
                                        

    /**
     * @return 1 represents over threshold, similar match; 0 means matching 
     * fails because of under threshold; -1 means err_unsupported_service;
    */
    static public int isSimilar(OrdImageSignature sig1, OrdImageSignature sig2,
                                String sig_weights, float threshold)
        throws SQLException
    {
    // Stays 0 when the tier is 0 and neither branch runs.
    int retVal = 0;

    // Both arguments must be OrdImageSignatureDomain instances, or the casts throw
    // ClassCastException.
    OrdImageSignatureDomain osd1 = (OrdImageSignatureDomain)sig1;
    OrdImageSignatureDomain osd2 = (OrdImageSignatureDomain)sig2;
        if( ! osd1.m_connected || ! osd2.m_connected)
        {
            throw new NotConnectedException("isSimilar()", "OrdImageSignatureDomain");
        }
    
        // Both must be connected, but only sig1's tier and transaction choose the path.
        if (osd1.m_tier == 1) {
            Method m = OrdDomainUtil.getInvokeDomainMethod();
            try {
                Integer z = (Integer) m.invoke(osd1.m_transaction,
                                    new Object[] {
                            osd1.getOwnerRow(),
                            osd1.getRemoteIdString(),
                            new Boolean(false)
                                       , "isSimilar"
                                       , new String[] {
                                           "oracle.ord.im.OrdImageSignature",
                                           "oracle.ord.im.OrdImageSignature",
                                           "java.lang.String",
                                           "float"
                                       }
                                       , new Object[] {
                                           sig1,
                                           sig2,
                                           sig_weights,
                        new Float(threshold)
                                           }
                                  });
                retVal = z.intValue();
            } catch (InvocationTargetException ite) {
                try {
                    SQLException sqle = OrdDomainUtil.unwrapSQLException(ite);
                    if (sqle != null)
                        throw sqle;
                    else throw new JboException(ite);
                } catch (SQLException e) {
                    throw e;
                } catch (JboException je) {
                    throw je;
                } catch (Exception e2) {
                    throw new JboException(ite);
                }
            } catch (Exception e) {
                throw new JboException(e);
            }
        }
        else if (osd1.m_tier == 2) {
            // Warning - this could be a leaf call or a user-level call
           retVal = OrdImageSignature.isSimilar(sig1, sig2, sig_weights,
                                                threshold);
        }
    return retVal;
    }

    /**
     * @return -1 any error occurs, check error for detail error messsage;
     */
    static public float evaluateScore(OrdImageSignature sig1, OrdImageSignature sig2,
                                      String sig_weights)
        throws SQLException
    {
    // Stays -1 when the tier is 0 and neither branch runs.
    float retVal = -1;
    OrdImageSignatureDomain osd1 = (OrdImageSignatureDomain)sig1;
    OrdImageSignatureDomain osd2 = (OrdImageSignatureDomain)sig2;
        if( ! osd1.m_connected || ! osd2.m_connected)
        {
            throw new NotConnectedException("evaluateScore()", "OrdImageSignatureDomain");
        }
    
        if (osd1.m_tier == 1) {
            Method m = OrdDomainUtil.getInvokeDomainMethod();
            try {
                Float z = (Float) m.invoke(osd1.m_transaction,
                                    new Object[] {
                            osd1.getOwnerRow(),
                            osd1.getRemoteIdString(),
                            new Boolean(false)
                                       , "evaluateScore"
                                       , new String[] {
                                           "oracle.ord.im.OrdImageSignature",
                                           "oracle.ord.im.OrdImageSignature",
                                           "java.lang.String"
                                       }
                                       , new Object[] {
                                           sig1,
                                           sig2,
                                           sig_weights
                                           }
                                  });
                retVal = z.floatValue();
            } catch (InvocationTargetException ite) {
                try {
                    SQLException sqle = OrdDomainUtil.unwrapSQLException(ite);
                    if (sqle != null)
                        throw sqle;
                    else throw new JboException(ite);
                } catch (SQLException e) {
                    throw e;
                } catch (JboException je) {
                    throw je;
                } catch (Exception e2) {
                    throw new JboException(ite);
                }
            } catch (Exception e) {
                throw new JboException(e);
            }
        }
        else if (osd1.m_tier == 2) {
            // Warning - this could be a leaf call or a user-level call
           retVal = OrdImageSignature.evaluateScore(sig1, sig2, sig_weights);
        }
    return retVal;
    }
    
    // ************************************************
    // Custom serialization methods
    // ************************************************
    private void writeObject(ObjectOutputStream o)
        throws IOException
    {
        // Only the index and the connected flag are written. After reading, the tier is 0 and the
        // owner, transaction and cached id are null until setContext runs again.
        o.writeInt(m_ownerAttrIndex);
        o.writeBoolean(m_connected);
    }
    
    private void readObject(ObjectInputStream o)
        throws IOException, ClassNotFoundException
    {
        // Must read in the same order writeObject wrote.
        m_ownerAttrIndex = o.readInt();
        m_connected = o.readBoolean();
    }


  public boolean isConnected() { return m_connected; }
    public int getTierInfo() {
        return m_tier;
    }
    public void setConnected(boolean flag)
    {
        m_connected = flag;
    }
  /**
   * These OrdDomainState hooks do nothing, and this domain never reports being added to a
   * transaction.
   */
  public void removeListenerFromTransaction() {}
  public boolean isAddedToTransaction() { return false;}
  public void setAddToTransactionState(boolean isAdded) {}
  public void setCTPassivationHandle(Object handle) {}
  public Object getCTPassivationHandle() { return null;}
  public void generateTempFilePath() {}
}
