/*
 * Loads a definition document through the MDS session of the current ADFContext. The metaobject
 * name is first reduced to a document name, then the MetadataObject is fetched and wrapped in a
 * DefDocumentImplMDS. A missing document becomes NoXMLFileException. Any other failure, including
 * failing to get a session, becomes a PersistenceException with code 26000 and the cause added to
 * its details.
 */
package oracle.jbo.mom;

import oracle.adf.share.ADFContext;
import oracle.jbo.NoXMLFileException;
import oracle.jbo.PersistenceException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.mom.xml.DefDocument;
import oracle.jbo.mom.xml.DefDocumentImplMDS;
import oracle.mds.core.MDSSession;
import oracle.mds.core.MetadataNotFoundException;
import oracle.mds.core.MetadataObject;
import oracle.mds.exception.MDSException;

/**
 * Parser for MData loaded via the MDSSession.
 */
public class MOMParserMDS extends MOMParser
{

  MOMParserMDS(DefinitionManager manager)
  {
    super(manager);
  }

  /**
   * MDS/MDSSession implementation of readAndParse().
   * Reads the MetaObject by name, and parses it into a DefDocument.
   * @param moName The name of the MOB to be loaded and parsed.
   * @see oracle.jbo.mom.xml.DefDocument
   */
  DefDocument readAndParse(String moName)
  {
    String docName = JboNameUtil.getDocumentName(moName);

    DefDocument document = null;
    MetadataObject mo = null;

    try
    {
      mo = getMDSSession().getMetadataObject(docName);

      document = new DefDocumentImplMDS(mo);
    }
    catch (MetadataNotFoundException mdsExN)
    {
      if (Diagnostic.isOn())
      {
        Diagnostic.println("No XML file "+docName+" for metaobject "+moName);
        Diagnostic.println(mdsExN.getErrorMessage()); // MDSException
      }
      // Not-found is kept separate from other failures so that callers can tell a missing XML file
      // from a broken one.
      throw new NoXMLFileException(docName);
    }
    catch (Exception mdsEx)
    {
      if (Diagnostic.isOn())
      {
        // If mo was already obtained, the failure came from building the DefDocumentImplMDS, so
        // the message names the later stage.
        String stage = (mo == null) ? "getMetadataObject" : "getMElement";
        Diagnostic.println("Generic exception trying to "+stage+" for XML file "+docName);
        if (mdsEx instanceof MDSException) Diagnostic.println(((MDSException)mdsEx).getErrorMessage());
        Diagnostic.printStackTrace(mdsEx);
      }
      PersistenceException pExn = new PersistenceException("26000",null);
      pExn.addToDetails(mdsEx);
      throw pExn;
    }

    if (Diagnostic.isOn())
      Diagnostic.println("Loading from XML file "+docName);
    return document;
  }

  // Get the MDSSession from the current ADFContext
  private MDSSession getMDSSession()
  {
    Exception mdsEx = null;
    MDSSession session = null;

    try
    {
      session = (MDSSession)ADFContext.getCurrent().getMDSSessionAsObject();
    }
    catch (Exception ex2)
    {
      // may be a MDSException
      mdsEx = ex2;
    }

    // A null session can mean the lookup threw or simply returned null. In the second case mdsEx
    // is null, and no detail is attached.
    if (session == null)
    {
      if (Diagnostic.isOn())
      {
        Diagnostic.println("Generic exception trying to get MDSSession");
        if (mdsEx instanceof MDSException)
          Diagnostic.println(((MDSException)mdsEx).getErrorMessage());
        Diagnostic.printStackTrace(mdsEx);
      }
      PersistenceException pExn = new PersistenceException("26000",null);
      if (mdsEx != null)
        pExn.addToDetails(mdsEx);
      throw pExn;
    }

    return session;
  }
}
