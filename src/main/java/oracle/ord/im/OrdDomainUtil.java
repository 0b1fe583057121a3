/*
 * Supports media domain objects (image, audio, video, doc and image-signature domains) by moving
 * their content between content sources, BLOB storage, temp files and XML. Client-side helper
 * methods are found by reflection from class names and cached in static fields, so each lookup
 * runs once and later calls reuse the Method. For passivation, getXMLContentNode writes a mimeType
 * and a contentHandle whose child tag is mt (a temp file path made by prepareTempFile) or ct (a
 * client handle). createDomainFromXMLElement reads that form back and restores a file source or
 * the handle. loadAndSetProperties copies a domain's content source into its BLOB, fills in
 * properties and then releases the source.
 */
package oracle.ord.im;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Hashtable;

import oracle.jbo.ApplicationModule;
import oracle.jbo.AttributeDef;
import oracle.jbo.JboException;
import oracle.jbo.Row;
import oracle.jbo.Transaction;
import oracle.jbo.TransactionStateListener;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.domain.BlobDomain;
import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.DomainOwnerInterface;
import oracle.jbo.domain.LobInterface;
import oracle.jbo.domain.XMLDomainFactory;
import oracle.jbo.server.EntityImpl;
import oracle.jbo.server.SQLBuilderFactory;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLText;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Utility routines for interMedia objects.
 * Contains only static methods.
 * 
 */
public class OrdDomainUtil
{
  //------------------------------------------------------------------------------------------
  //   S T A T I C   V A R I A B L E S 
  //------------------------------------------------------------------------------------------
  static final String CLIENT_APPMODULE_CLASS="oracle.jbo.client.remote.ApplicationModuleImpl";
  /**
   * These classes are found only at run time through Class.forName, so this class compiles without
   * them; if one cannot be loaded, the lookup methods throw a JboException.
   */
  static final String CLIENT_ORD_UTIL_CLASS ="oracle.jbo.client.remote.OrdClientUtil";

  static final String ORD_IMAGE = "oracle.ord.im.OrdImage";
  static final String ORD_AUDIO = "oracle.ord.im.OrdAudio";
  static final String ORD_VIDEO = "oracle.ord.im.OrdVideo";
  static final String ORD_DOC   = "oracle.ord.im.OrdDoc";
  static final String ORD_IMAGE_SIGNATURE = "oracle.ord.im.OrdImageSignature";
  
  /**
   * These are the short domain class names; isOrdDomainType(String) accepts them as well as the
   * fully qualified names.
   */
  static final String IMAGE_DOMAIN = "OrdImageDomain";
  static final String AUDIO_DOMAIN = "OrdAudioDomain";
  static final String VIDEO_DOMAIN = "OrdVideoDomain";
  static final String DOC_DOMAIN   = "OrdDocDomain";
  static final String IMAGE_SIGNATURE_DOMAIN = "OrdImageSignatureDomain";
  
  static final int TIER_CT=1;
  static final int TIER_MT=2;
  static final int TIER_UNKNOWN=0;
  
  /**
   * This is the chunk size in bytes for fromInputToOutput. It is not final, so a new value applies
   * to the next copy. A 10000-byte stream is read in at most 4096-byte pieces, for example 4096,
   * 4096 and 1808, though a read may return fewer bytes.
   */
  static int BUFFER_LENGTH = 4096;
  
  //------------------------------------------------------------------------------------------
  //   S T A T I C   M E T H O D   A N D  C L A S S      --    S T A T E L E S S 
  //------------------------------------------------------------------------------------------
  private static Method invocator   = null;
  /**
   * Each Method stays null until its getter first looks it up, and is then reused for every later
   * call.
   */
  private static Method addCPListener = null;
  private static Method removeCPListener = null;
  private static Method getOrdCPListener = null;
  
  /**
   * These Class objects are shared by the three listener lookups, and whichever getter runs first
   * fills them. Each ternary loads a class only while its field is still null.
   */
  private static Class transactionClass  = null;
  private static Class domainIOInterfaceClass = null;
  private static Class objectClass = null;
  
  /**
   * The constructor is private so that no instance can be made; every member is used statically.
   */
  private OrdDomainUtil()
  {
  }
  
  //------------------------------------------------------------------------------------------
  //  U T I L     M E T H O D    AND C L A S S
  //------------------------------------------------------------------------------------------
  static Method getInvokeDomainMethod() 
  {
    // These locals start null on each call, so each ternary loads its class once per lookup; the
    // second String slot reuses the class loaded for the first.
    Class rowClass=null;
    Class stringClass=null;
    Class stringArrayClass=null;
    Class objectArrayClass=null;
    try
    {
      if (invocator == null)
      {
        Class amClass = Class.forName(CLIENT_APPMODULE_CLASS);
        // getMethod needs the exact parameter list (Row, String, boolean, String, String[],
        // Object[]); any mismatch raises NoSuchMethodException, which is wrapped below.
        Class argTypes[] = 
          new Class[]
          { 
            rowClass=(rowClass==null)?(classForName("oracle.jbo.Row")):(rowClass),
            stringClass=(stringClass==null)?(classForName("java.lang.String")):(stringClass),
            Boolean.TYPE, 
            stringClass=(stringClass==null)?(classForName("java.lang.String")):(stringClass),
            stringArrayClass=(stringArrayClass==null)?(classForName("[Ljava.lang.String;")):(stringArrayClass),
            objectArrayClass=(objectArrayClass==null)?(classForName("[Ljava.lang.Object;")):(objectArrayClass)
          };
        invocator = amClass.getMethod("invokeDomainMethod", argTypes);
      }
      return invocator;
    }
    catch (Exception e)
    {
      // classForName raises NoClassDefFoundError, which is an Error and not an Exception, so it
      // passes through this catch unwrapped.
      throw new JboException(e);
    }
  }
  /**
   * Finds the static addClientPostListener(Transaction, Object) on the client util class and
   * caches it. The remove and get getters below follow the same pattern.
   */
  static Method getAddCPListenerMethod() 
  {
    try
    {
      if (addCPListener == null)
      {
        Class ordCUClass = Class.forName(CLIENT_ORD_UTIL_CLASS);
        Class argTypes[] = 
          new Class[]
          { 
              transactionClass=(transactionClass==null)?(classForName("oracle.jbo.Transaction")):(transactionClass),
              objectClass=(objectClass==null)?(classForName("java.lang.Object")):(objectClass)
          };
        addCPListener = ordCUClass.getMethod("addClientPostListener", argTypes);
      }
      return addCPListener;
    }
    catch (Exception e)
    {
      throw new JboException(e);
    }
  }
  
  static Method getRemoveCPListenerMethod()
  {
    try
    {
      if (removeCPListener == null)
      {
        Class ordCUClass = Class.forName(CLIENT_ORD_UTIL_CLASS);
        Class argTypes[] = 
          new Class[]
          { 
              transactionClass=(transactionClass==null)?(classForName("oracle.jbo.Transaction")):(transactionClass),
              objectClass=(objectClass==null)?(classForName("java.lang.Object")):(objectClass)
          };
        removeCPListener = ordCUClass.getMethod("removeClientPostListener", argTypes);
      }
      return removeCPListener;
    }
    catch (Exception e)
    {
      throw new JboException(e);
    }
  }
  
  /**
   * Unlike the add and remove lookups, this signature's second parameter is OrdDomainIOInterface
   * rather than Object.
   */
  static Method getGetOrdCPListenerMethod()
  {
    try
    {
      if (getOrdCPListener == null)
      {
        Class ordCUClass = Class.forName(CLIENT_ORD_UTIL_CLASS);
        Class argTypes[] = 
          new Class[]
          { 
              transactionClass=(transactionClass==null)?(classForName("oracle.jbo.Transaction")):(transactionClass),
              domainIOInterfaceClass=(domainIOInterfaceClass==null)?(classForName("oracle.ord.im.OrdDomainIOInterface")):(domainIOInterfaceClass)
          };
        getOrdCPListener = ordCUClass.getMethod("getOrdCPListener", argTypes);
      }
      return getOrdCPListener;
    }
    catch (Exception e)
    {
      throw new JboException(e);
    }
  }
  
  /**
   * The invoke passes null as the receiver, which works only because the target is static. Every
   * failure, including an InvocationTargetException from the target itself, comes back wrapped in
   * a JboException.
   */
  static Object getOrdPostListener(Transaction t, OrdDomainIOInterface odioi)
  {
    Object ret = null;
    try
    {
      Method m = getGetOrdCPListenerMethod();
      ret = m.invoke(null, t, odioi);
    }
    catch (Exception e)
    {
      throw new JboException(e);
    }
    return ret;
  }
  
  static void removeOrdPostListener(Transaction t, Object listener)
  {
    try
    {
      Method m = getRemoveCPListenerMethod();
      m.invoke(null, t, listener);
    }
    catch (Exception e)
    {
      throw new JboException(e);
    }
  }
  
  /**
   * The listener object is passed through as it is; it is normally the one obtained from
   * getOrdPostListener.
   */
  static void addOrdPostListener(Transaction t, Object listener)
  {
    try
    {
      Method m = getAddCPListenerMethod();
      m.invoke(null, t, listener);
    }
    catch (Exception e)
    {
      throw new JboException(e);
    }
  }
  
  /**
   * Walks up through nested LOB domains until it reaches an owner that is not a LobInterface,
   * normally the row. A null owner ends the loop at once and is returned.
   */
  static DomainOwnerInterface getOwnerRow(LobInterface lobDomain)
  {
    DomainOwnerInterface owner = lobDomain.getOwner();
    while (owner instanceof LobInterface)
    {
      owner = ((LobInterface)owner).getOwner();
    }
    return owner;
  }
  
  /**
   * Builds a dotted path of owner attribute indexes, with the outermost first. For example, a
   * domain at index 3 inside a domain at index 5 gives "3" first and then "5.3" after one step of
   * the loop.
   */
  static String getRemoteIdString(LobInterface lobDomain)
  {
    int idx = lobDomain.getOwnerAttributeIndex();
    StringBuffer indexString = new StringBuffer();
    indexString.append(idx);
    DomainOwnerInterface owner = lobDomain.getOwner();
    while (owner instanceof LobInterface)
    {
      idx = ((LobInterface)owner).getOwnerAttributeIndex();
      // The dot is inserted first and the index after it, so the index ends up in front of the
      // dot.
      indexString = indexString.insert(0, '.').insert(0, idx);
      owner = ((LobInterface)owner).getOwner();
    }
    Diagnostic.println("domain's m_indexString is " + indexString);
    return indexString.toString();
  }
  
  /**
   * Expects a fixed chain of exceptions: the InvocationTargetException target must be a
   * JboException, whose first detail is another InvocationTargetException that wraps a
   * SQLException. Any other shape makes a cast or the array access throw.
   */
  static SQLException unwrapSQLException(InvocationTargetException target)
    throws Exception
  {
    Throwable t1 = target.getTargetException();
    Throwable t2 = ((JboException)t1).getDetails()[0];
    Throwable t3 = ((InvocationTargetException)t2).getTargetException();
    return (SQLException)t3;
  }
  
  /**
   * Copies until read returns 0 or -1. Both streams are closed only when the copy succeeds; if an
   * IOException is rethrown, they are left open for the caller.
   */
  static void fromInputToOutput(InputStream in, OutputStream out)
    throws IOException
  {
    try
    {
      byte[] buffer = new byte[BUFFER_LENGTH];
      
      int c = 0;
      while ((c = in.read(buffer)) > 0)
      {
        out.write(buffer, 0, c);
      }
      // The output stream is closed before the input stream, and both belong to the caller, so
      // neither can be used after this returns.
      out.close();
      in.close();
    }
    catch (IOException ex)
    {
      throw ex;
    }
    return;
  }
  
  /**
   * Writes the BLOB content to the named file, replacing any existing content, and returns true;
   * every failure is thrown instead. The finally block closes the streams again, which covers the
   * case where the copy throws before it closes them.
   */
  static boolean getDataInFile(String filename, BlobDomain storage)
    throws IOException
  {
    FileOutputStream fileOutStream = null;
    InputStream domainInStream = null;
    try
    {
      File file = new File(filename);
      fileOutStream = new FileOutputStream(file);
      domainInStream = storage.getInputStream();
      fromInputToOutput(domainInStream,fileOutStream);
    }
    catch (IOException e)
    {
       throw e;
    }
    finally
    {
      if (fileOutStream != null)
        fileOutStream.close();
      if (domainInStream != null)
        domainInStream.close();
    }
    return true;
  }
  
  /**
   * Forces the given entity row through the SQL builder's DML right away, even though the row has
   * already been posted.
   */
  static void updateRow(Object row)
  {
    EntityImpl entity = (EntityImpl) row;
    // row must be an EntityImpl, or the cast fails. The row has just been posted, which makes the
    // builder skip its DML; the flag is cleared so that the UPDATE runs.
    entity.setPostedToDB(false);
    SQLBuilderFactory.create().doEntityDML(entity, 2, null);
  }
  
  /**
   * Restores a domain from XML of the form shown below. If domain is not an OrdDomainIOInterface,
   * including when it is null, it is returned unchanged.
   */
  static Object createDomainFromXMLElement(Element root, Object domain)
  {
    //syntax:    <mimeType>mime-type</mimeType>
    //           <contentHandle><mt>file-name</mt></contentHandle> 
    //-or-
    //           <contentHandle><ct>ct-passivation-handle</ct></contentHandle> 
    
    String contentHandle = null;
    String mt_ct = null;
    String mimeType = null;

    if (domain instanceof OrdDomainIOInterface)
    {
      // The first child of root must be an XMLElement, so a leading text node makes this cast
      // fail.
      XMLElement rootChild = (XMLElement)root.getFirstChild();
      
      NodeList mimeTypeNodes = rootChild.getChildrenByTagName(OrdDomainUtil._XML_MIME_TYPE);
      // The mime type is read only when there is exactly one mimeType element; with none or
      // several, mimeType stays null.
      if (mimeTypeNodes.getLength() == 1)
      {
        Element mimeTypeNode = (Element)mimeTypeNodes.item(0);
        XMLText text = (XMLText)mimeTypeNode.getFirstChild();
        mimeType = text.getNodeValue();
      }
      
      NodeList fileNodes = rootChild.getChildrenByTagName(OrdDomainUtil._XML_CONTENT_HANDLE);
      if (fileNodes.getLength() == 1)
      {
        Element node = (Element)fileNodes.item(0);
        // The first child of contentHandle is the tier tag, mt or ct, and that tag's text is the
        // handle.
        Element childNode = (Element)node.getFirstChild();
        mt_ct = childNode.getTagName();
        XMLText text =  (XMLText)childNode.getFirstChild();
        contentHandle = text.getNodeValue();
        
      }

      OrdDomainIOInterface odioi = (OrdDomainIOInterface) domain;
      try
      {
        // Without a content handle nothing is set on the domain, even if a mime type was read.
        if (contentHandle != null)
        {
          // For mt, the handle is a file path. It is wrapped in a file source that deletes the
          // file on release, so the temp file written at passivation is removed once the restored
          // content has been consumed.
          if(mt_ct.equals(OrdDomainUtil._XML_TIER_MIDDLE))
          {
            OrdFileSource fileSource = new OrdFileSource(contentHandle);
            if (mimeType != null && ! mimeType.equals(""))
              { fileSource.setMimeType(mimeType); }
            fileSource.deleteFileInRelease();
            odioi.setContentSource(fileSource);
          }
          else
          {
            // For ct, the handle is kept for the next round trip, and the domain must also
            // implement OrdDomainSupportInterface. Any other tier tag is ignored.
            if(mt_ct.equals(OrdDomainUtil._XML_TIER_CLIENT))
            {
                OrdDomainSupportInterface odsi = (OrdDomainSupportInterface) odioi;
                odsi.setCTPassivationHandle(contentHandle);
                if (mimeType != null && ! mimeType.equals(""))
                  { odioi.setMimeType(mimeType); }
            }
          }
          
        }
      }
      catch (SQLException e)
      {
        throw new JboException(e);
      }    
    }
    return domain;
  }
  
  /**
   * Returns a new factory bound to attrClass, which activation uses to rebuild domains of that
   * class from XML.
   */
  static XMLDomainFactory getXMLDomainFactory(Class attrClass)
  {
    return new facClass(attrClass);
  }
  
  /**
   * This factory makes a fresh attrClass instance and fills it from the element.
   */
  static class facClass implements XMLDomainFactory
  {
    Class mAttrClass;
    
    facClass(Class mAttrClass)
    {
      this.mAttrClass = mAttrClass;
    }

    public DomainInterface createDomainFromXMLElement(Element root)
    {
      Object domain = null;
      try
      {
        // attrClass needs an accessible no-argument constructor. If creating it fails, domain is
        // null, the helper returns null, and the null passes the cast, so the factory returns
        // null.
        domain = mAttrClass.newInstance();
      }
      catch(Exception e)
      {
        domain = null;
      }
      return (DomainInterface)OrdDomainUtil.createDomainFromXMLElement(root, domain);
    }
  }
  
  /**
   * Returns true only when the domain's BLOB holds cached data that has been modified; a
   * SQLException counts as false.
   */
  private static boolean blobContainContent(OrdDomainIOInterface odioi)
  {
    boolean blobContent = false;
    try
    {
      BlobDomain blob = odioi.getContentAsBlobDomain();
      
      blobContent = blob.isCacheDataModified();
    }
    catch (SQLException e)
    {}
    return blobContent;
  }
  
  /**
   * Builds the passivation element named tagName, in the form that createDomainFromXMLElement
   * reads. A stored client handle is written back as it is; otherwise the content goes to a temp
   * file. Example:
   * <tagName><mimeType>image/gif</mimeType><contentHandle><mt>TEMP/ordpas/ord123pas</mt></contentHandle></tagName>.
   */
  static Node getXMLContentNode(Document document, OrdDomainIOInterface odioi, String tagName)
  {
    String mimeType=null;
    String tempHandle=null;
    Node ordNode = null; 
    Text text = null;
    Element node = null;
    
    // odioi must implement OrdDomainSupportInterface for this cast. When a handle is present, the
    // content is not touched at all.
    String ctPassivationHandle = (String)((OrdDomainSupportInterface)odioi).getCTPassivationHandle();
    if (ctPassivationHandle != null)
    {
      //take care of round trip
      ordNode = (Node)document.createElement(tagName);
      try
      {
        mimeType = odioi.getMimeType();
      }
      catch (Exception ex) {}
      // A mime type that is null or empty, or one whose read failed, leaves out the mimeType
      // element.
      if ((mimeType != null) && (! mimeType.equals("")))
      {
        node = document.createElement(OrdDomainUtil._XML_MIME_TYPE);
        text =  document.createTextNode (mimeType);
        node.appendChild(text);
        ordNode.appendChild(node);
      }
      if (ctPassivationHandle != null)
      {
        Element node1 = document.createElement(OrdDomainUtil._XML_CONTENT_HANDLE);
        Element node2 = document.createElement(OrdDomainUtil._XML_TIER_CLIENT);
        text =  document.createTextNode (ctPassivationHandle);
        node1.appendChild(node2);
        node2.appendChild(text);
        ordNode.appendChild(node1);
      }
    }
    else
    {
      // prepareTempFile may return null when no content could be copied; the element is then
      // written with a mimeType child at most.
      OrdFileSource source = prepareTempFile(odioi);
      
      if (source != null)
      {
        tempHandle = source.getFileName();
        mimeType = source.getMimeType();
      }

      ordNode = (Node)document.createElement(tagName);        

      if ((mimeType != null) && (! mimeType.equals("")))
      {
        node = document.createElement(OrdDomainUtil._XML_MIME_TYPE);
        text =  document.createTextNode (mimeType);
        node.appendChild(text);
        ordNode.appendChild(node);
      }
      if (tempHandle != null)
      {
        Element node1 = document.createElement(OrdDomainUtil._XML_CONTENT_HANDLE);
        Text text1 =  document.createTextNode (tempHandle);
        Element node2 = document.createElement(OrdDomainUtil._XML_TIER_MIDDLE);
        node1.appendChild(node2);
        node2.appendChild(text1);
        ordNode.appendChild(node1);
      }
    }
    return ordNode;
  }

  /**
   * Called once content has been loaded. It either derives the properties from the content through
   * setProperties, or clears the update time and takes the length from the source; in both cases
   * the source's mime type is copied and the source is released.
   */
  static void setPropertiesAfterLoading(OrdDomainIOInterface odioi)
    throws SQLException, java.io.IOException
  {
    OrdContentSource source = odioi.getContentSource();
    boolean invokeSetProperties = true;
    try
    {
	// setProperties is skipped only if ORD_SET_PROPERTIES is set to false;
	// if ORD_SET_PROPERTIES is true or null, it is invoked
	LobInterface lobDomain = (LobInterface)odioi;
	Row owner = (Row)getOwnerRow(lobDomain);
	AttributeDef domainAttrDef =
	owner.getStructureDef().getAttributeDef(
	lobDomain.getOwnerAttributeIndex());
	String shouldSetPropertiesString =
	(String) domainAttrDef.getProperty("ORD_SET_PROPERTIES");
	// "FALSE" gives false through equalsIgnoreCase, while "no" matches neither word and gives
	// true, as does null.
	invokeSetProperties = // default is true
	(shouldSetPropertiesString == null) ? true : ((shouldSetPropertiesString.equalsIgnoreCase("true") ||
	shouldSetPropertiesString.equalsIgnoreCase("false")) ?
	(Boolean.valueOf(shouldSetPropertiesString)).booleanValue() : true);

	// Throwing here sends the opt-out through the same fallback as a SQLException from
	// setProperties. An IOException or a failed cast is not caught and propagates, but the finally
	// block still runs.
	if (!invokeSetProperties)
	  throw new SQLException();

      odioi.setProperties();   // for local only
    }
    catch(SQLException exp)
    {
      odioi.setUpdateTime(null);

      // get contentLength from the stream.
      int len = source.getContentLength();
      if (len != -1)
        { odioi.setContentLength (len); }
    }
    finally
    {
      // copy the mime type from the source into the domain
      String mimeType = source.getMimeType();
      if(mimeType != null && ! mimeType.equals(""))
        { odioi.setMimeType(mimeType); }
        
      // The source is released on every path, including when an exception propagates.
      source.release();
    }
  }
  
  /**
   * The order matters. The source's stream is first copied into the BLOB's output stream, which
   * closes both, then the properties are set, and then the source is released once more while the
   * handle and source are cleared. A domain with no content source fails at the first stream call.
   */
  public static void loadAndSetProperties(OrdDomainIOInterface odioi)
    throws SQLException, java.io.IOException
  {
    OrdContentSource source = odioi.getContentSource();
    OutputStream out = odioi.getContentAsBlobDomain().getOutputStream();
    fromInputToOutput(source.getInputStream(), out);

    setPropertiesAfterLoading(odioi);

    //release the source after pull all data from it
    releaseContentSourceResource(odioi);
  }
  
  /** 
  * Prints the DTD element declarations for the domain and returns them.
  */
  public static String printXMLDefinition(Hashtable hash, PrintWriter printStream, boolean isArray, String domainClassName)
  {
    //elements
    String nextLine;
    try
    {
      // BufferedWriter.newLine writes the platform line separator, so nextLine holds it for the
      // returned text.
      CharArrayWriter charArray = new CharArrayWriter();
      BufferedWriter writer = new BufferedWriter(charArray);
      writer.newLine();
      writer.close();
      nextLine = charArray.toString();
    }
    catch(java.io.IOException e)
    {
      throw new JboException(e);
    }
    
    StringBuffer elements = null;
    StringBuffer attributes = null;
    // hash records the names already declared, so each declaration is printed at most once for a
    // given hash. Example: "OrdImageDomain" prints <!ELEMENT OrdImageDomain (mimeType?,
    // contentHandle?)>.
    if (hash.get(domainClassName) == null)
    {
      elements = new StringBuffer("<!ELEMENT ")
        .append(domainClassName)
        .append(" (")
        .append(OrdDomainUtil._XML_MIME_TYPE)
        .append("?, ")
        .append(OrdDomainUtil._XML_CONTENT_HANDLE)
        .append("?)>");

      hash.put(domainClassName, domainClassName);  
      printStream.println(elements.toString());
      if (hash.get(OrdDomainUtil._XML_MIME_TYPE) == null)
      {
        hash.put(OrdDomainUtil._XML_MIME_TYPE, OrdDomainUtil._XML_MIME_TYPE);
        attributes = new StringBuffer("<!ELEMENT ")
          .append(OrdDomainUtil._XML_MIME_TYPE)
          .append(" (#PCDATA)>")
          .append(nextLine)
          .append("<!ELEMENT ")
          .append(OrdDomainUtil._XML_CONTENT_HANDLE)
          .append(" (#PCDATA)>");
        printStream.println(attributes.toString());
     }
    }
    // The result is "" when the domain was already declared. Otherwise it is the element
    // declaration, with the mimeType and contentHandle declarations added only when isArray is set
    // and they were printed in this same call.
    if (elements == null)
      {return "";}
    if (isArray && attributes != null)
      {return elements.append(nextLine).append(attributes).toString();}
    else
      {return elements.toString();}
  }
  
  /**
   * Compares the exact Java type name with the five fully qualified domain names, so a subclass
   * does not count.
   */
  public static boolean isOrdDomainType(AttributeDef aDef)
  {
    boolean isOrdTyp=true;
    String className = aDef.getJavaType().getName();
    if (!(className.equals("oracle.ord.im.OrdImageDomain") || 
          className.equals("oracle.ord.im.OrdAudioDomain") ||
          className.equals("oracle.ord.im.OrdVideoDomain") ||
          className.equals("oracle.ord.im.OrdDocDomain")   ||
          className.equals("oracle.ord.im.OrdImageSignatureDomain")))
    {
      isOrdTyp=false;
    }
    return isOrdTyp;
    
  }
  
  /**
   * True only when the attribute's Java type is exactly OrdImageDomain.
   */
  public static boolean isOrdImageType(AttributeDef aDef)
  {
    boolean isOrdTyp=true;
    String className = aDef.getJavaType().getName();
    if (!(className.equals("oracle.ord.im.OrdImageDomain")))
    {
      isOrdTyp=false;
    }
    return isOrdTyp;
    
  }
  
  public static boolean isOrdDomainType(String className)
  {
    boolean isOrdTyp=true;
    //Both the fully qualified and the short domain class names are accepted.
    if (!(className.equals("oracle.ord.im.OrdImageDomain") || 
          className.equals("oracle.ord.im.OrdAudioDomain") ||
          className.equals("oracle.ord.im.OrdVideoDomain") ||
          className.equals("oracle.ord.im.OrdDocDomain")   ||
          className.equals("oracle.ord.im.OrdImageSignatureDomain") ||
          className.equals(OrdDomainUtil.IMAGE_DOMAIN) ||
          className.equals(OrdDomainUtil.AUDIO_DOMAIN) ||
          className.equals(OrdDomainUtil.VIDEO_DOMAIN) ||
          className.equals(OrdDomainUtil.DOC_DOMAIN)   ||
          className.equals(OrdDomainUtil.IMAGE_SIGNATURE_DOMAIN) ))
    {
      isOrdTyp=false;
    }
    return isOrdTyp;
    
  }
  
  /**
   * Checks the type before creating anything, so a type that is not one of these domains throws
   * NotOrdDomainException. Otherwise the class must have an accessible no-argument constructor.
   */
  public static Object newInstance(AttributeDef aDef)
    throws IllegalAccessException, InstantiationException
  {
    if (isOrdDomainType(aDef))
    {
      return aDef.getJavaType().newInstance();
    }
    else
    {
      throw new NotOrdDomainException(aDef.getJavaType().getName());
    }
  }
  
  //internal methods, end users should not use them
  
  static void releaseContentSourceResource(OrdDomainIOInterface odioi)
  {
    // Nothing happens when the domain is null or has no source. Otherwise the source is released,
    // the client handle is cleared and the source is detached, in that order.
    if (odioi != null)
    {
      OrdContentSource source = odioi.getContentSource();
      if (source != null)
      {
        source.release();
        OrdDomainSupportInterface odsi = (OrdDomainSupportInterface)odioi;
        odsi.setCTPassivationHandle(null);
        odioi.clearContentSource();
      }
    }
  }
  
  /**
   * Registers the domain as a listener on the transaction at most once, using the domain's added
   * flag; the domain must implement both OrdDomainState and TransactionStateListener. Nothing
   * happens without a source or a transaction.
   */
  static void bindToTransaction(OrdDomainIOInterface odioi, Transaction currentTx)
  {
    OrdContentSource source = odioi.getContentSource();
    if (source != null && currentTx != null)
    {
      OrdDomainState stateObj = (OrdDomainState) odioi;
      if (! stateObj.isAddedToTransaction())
      {
        currentTx.addTransactionStateListener((TransactionStateListener)odioi);
        stateObj.setAddToTransactionState(true);
      }
      Diagnostic.println("domain was bound to transaction.");
    }
  } 

  /**
   * Copies the stream into a new temp file under tempDir and returns it as a
   * file source that deletes the file on release; [mimeType] is set on the
   * source if it's not null.
   */   
  public static OrdFileSource createTempFile(InputStream inStream, 
                                              String mimeType, String tempDir) throws Exception
  {
    // The path is tempDir, then ordpas, each followed by the separator. mkdir returns false if the
    // directory already exists, which is fine; if the parent is missing, createTempFile throws an
    // IOException.
    StringBuffer tempFileDir = new StringBuffer();
    tempFileDir.append(tempDir).append(File.separatorChar);
    tempFileDir.append(_TEMP_ORD_SUB_DIR).append(File.separatorChar);
    Diagnostic.println("ORD temp file dir is : "+ tempFileDir.toString());

    File tempDirectory = new File(tempFileDir.toString());
    tempDirectory.mkdir();
    // The name is "ord", then random digits, then "pas", with no dot in front of the suffix; for
    // example, tempDir /tmp gives /tmp/ordpas/ord123pas.
    File file = File.createTempFile(OrdDomainUtil._TEMP_FILE_PREFIX, 
                                    OrdDomainUtil._TEMP_FILE_SUFFIX, 
                                    tempDirectory);
    Diagnostic.println("ORD temp file is : "+ file.getCanonicalPath());
    // The copy closes inStream, so the caller cannot read it again.
    OrdDomainUtil.fromInputToOutput(inStream, new FileOutputStream(file));
    OrdFileSource fileSource = 
      new OrdFileSource(file.getCanonicalPath());

    if (mimeType != null)
      {fileSource.setMimeType(mimeType);}
    //file will be deleted when the source is released.
    fileSource.deleteFileInRelease();
    return fileSource;
  }
  
  /**
   * Wraps the posted stream in an upload file and reads this part from the post data using the
   * given content length, header length and boundary.
   */
  public static OrdHttpUploadFile getOrdHttpUploadFile(String fileName, String mimeType, 
                                               InputStream postStream, 
                                               int contentLength, 
                                               int headerLength, 
                                               String boundary) throws IOException
  {
    OrdHttpUploadFile uploadFile =  new OrdHttpUploadFile(fileName, mimeType, postStream);
    uploadFile.readFromPostData(contentLength, headerLength, boundary);
    return uploadFile;
  }
  
  /**
   * Returns a file that holds the domain's content, picking the first case that applies. A file
   * source marked delete-on-release is reused as it is; any other file source is copied; a
   * non-file source is copied and then replaced by the copy; modified BLOB bytes are copied;
   * otherwise the stream from the database is copied.
   */
  static OrdFileSource prepareTempFile(OrdDomainIOInterface odioi)
  {
    OrdFileSource tempFile = null;
    OrdContentSource source = odioi.getContentSource();
    String mimeType = null;
    String deleteMark = null;
    // The temp directory comes from JboEnvUtil, and every copy goes under it in the ordpas
    // directory.
    String tempDir = JboEnvUtil.getBC4JTempDir(null);
    Diagnostic.println("domain passivation temp file dir: "+ tempDir);
    if (source != null)
    {
      if (source instanceof OrdFileSource)
      {
        //if original source file is marked as delete-in-release, 
        //then use it as temp file
        OrdFileSource origSource = (OrdFileSource)source;
        // A delete-on-release source is already a temp file, so it is used directly and no copy is
        // made.
        if(origSource.isDeleteFileInRelease())
        {
          tempFile = origSource;
          //note: here not change the delete mark, in case the orig source still be used.
        } 
        else
        {
          try
          {
            // This branch is the only one where a copy failure is thrown, as a RuntimeException;
            // the other branches swallow the failure and return null.
            tempFile = createTempFile(origSource.getInputStream(),
                                      origSource.getMimeType(), 
                                      tempDir);
          }
          catch (Exception ex)
          {
            throw new RuntimeException("Temp file can not be created by interMedia domain passivation. ");
          }
          //note: here not change the delete mark, in case the orig source still be used.
        }
        Diagnostic.println("domain passivation original file source: "+ tempFile.getFileName());
      }
      else
      {
        try
        {
          // From here on, the domain reads its content from the temp file, because it becomes the
          // content source. If the copy fails, the original source is left in place and null is
          // returned.
          tempFile = createTempFile(source.getInputStream(), 
                                    null, tempDir);
        }
        catch (Exception ex)
        {}
        //get mime type from the stream source
        mimeType = source.getMimeType();
        if (tempFile != null)
          { tempFile.setMimeType(mimeType); }
        //regard the tempFile as content source
        if (tempFile != null)
          { odioi.setContentSource(tempFile); }
        if (tempFile != null)
          Diagnostic.println("domain passivation from other source, temp file source: "+ tempFile.getFileName());
      }
    }
    else if (blobContainContent(odioi))
    {
      String mType=null;
      byte[] buffer = null;
      try
      {
        mType = odioi.getMimeType();
      }
      catch (SQLException ex) 
      {}

      try
      {
        buffer = odioi.getContentAsBlobDomain().getStorageByteArray();
      }
      catch (SQLException ex) 
      {}

      if (buffer != null)
      {
        //create tempFile 
        try
        {
          tempFile = createTempFile(new ByteArrayInputStream(buffer), 
                                    null, tempDir);
        }
        catch (Exception ex)
        {}
   
        if (tempFile != null)
          { tempFile.setMimeType(mType); }

        //regard the tempFile as content source
        if (tempFile != null)
          { odioi.setContentSource(tempFile); }
        if (tempFile != null)
          Diagnostic.println("domain passivation from BLOB, temp file source: "+ tempFile.getFileName());
      }

    }
    else
    {
      //find it from the database
      String mType = null;
      try
      {
        mType = odioi.getMimeType();
      }
      catch (SQLException ex) 
      {}
      
      try
      {
        // A failure to read from the database or to write the file leaves tempFile null, and no
        // mime type is set.
        tempFile = createTempFile(odioi.getDataInStream(), null, tempDir);
      }
      catch (Exception ex)
      {}
      if (tempFile != null)
      {
        tempFile.setMimeType(mType);
        Diagnostic.println("domain from db, passivation file source: "+ tempFile.getFileName());
      }
    } 
    return tempFile;
  }

  /**
   * Returns null when source is null. In a client session, the row's existing domain is reused, or
   * a new one is made; its source is replaced, an image's width and height are reset to 0, the
   * mime type is set, and a connected domain's update time is cleared. Otherwise a new domain gets
   * only the source. This method never writes to the row.
   */
  public static OrdDomainIOInterface getOrdObject(AttributeDef def, 
                                           OrdFileSource source, 
                                           Row row, ApplicationModule am,
                                           String mimeType)
    throws InstantiationException, java.lang.IllegalAccessException
  {
    OrdDomainIOInterface odioi = null;
    if(source != null)
    {
      Object domain = row.getAttribute(def.getIndex());
      if(am.getSession().isClient())
      {
        if(domain == null)
          { odioi = (OrdDomainIOInterface)OrdDomainUtil.newInstance(def); }
        else
          { odioi = (OrdDomainIOInterface)domain;}
         //take care of the round trip remote data
         //set the content, and mime type
         //set width and height to 0..
         try
         {
           odioi.setContentSource(source);
           
           if(odioi instanceof OrdImageDomain)
           { 
             ((OrdImageDomain)odioi).setWidth(0);
             ((OrdImageDomain)odioi).setHeight(0);
           }
           odioi.setMimeType(mimeType);
           
           if(((OrdDomainState)odioi).isConnected())
           {
              odioi.setUpdateTime(null);
           }
         }
         catch(Exception ex)
         {
           throw new JboException(ex);
         }
      }
      else
      {
        odioi = (OrdDomainIOInterface)OrdDomainUtil.newInstance(def);
        odioi.setContentSource(source);
      }
    }
    return odioi;
  }

  // Return the Class corresponding to the className String argument or throw
  // NoClassDefFoundError if not found.
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  /**
   * These are the XML tags and the temp file name parts. mt marks a handle that is a file path,
   * and ct marks a client passivation handle.
   */
  static final String _XML_MIME_TYPE = "mimeType"; 
  static final String _XML_CONTENT_HANDLE = "contentHandle";
  static final String _TEMP_FILE_PREFIX  =  "ord";
  static final String _TEMP_FILE_SUFFIX  =  "pas";
  static final String _TEMP_ORD_SUB_DIR = "ordpas";
  static final String _XML_TIER_MIDDLE = "mt";
  static final String _XML_TIER_CLIENT = "ct";
}
