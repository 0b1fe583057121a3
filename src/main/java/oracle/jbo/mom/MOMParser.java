package oracle.jbo.mom;

import java.io.InputStream;
import java.io.Reader;

import oracle.jbo.mom.xml.DefDocument;

/**
 * abstract superclass for entities capable of parsing MObject definitions
 * and creating parsed DefDocument instances.
 */
public abstract class MOMParser
{
  private void initFields()
  {
    mManager = null;
  }

  /**
   * The manager is set once here; subclasses reach it through getManager.
   */
  MOMParser(DefinitionManager manager)
  {
    super();
    initFields();
    mManager = manager;
  }

  DefinitionManager getManager()
  {
    return mManager;
  }

  /**
   * Read the moName MOB and parse it into a DefDocument.
   * this is the primary method that should be implemented by all subclasses.
   * @param moName The name of the Metadata object (which may incorporate a filter).
   * @return The DefDocument parsed from the MO.
   */
  abstract DefDocument readAndParse(String moName);

  /**
   * Read data from an InputStream and parse it into a DefDocument.
   * This method need not be supported by all subclasses.
   * @param inputStream The InputStream containing the data.
   * @return The DefDocument parsed from the data.
   */
  DefDocument parse(InputStream inputStream, String moNameFilter)
  {
    // Subclasses that can read streams override this; the base version always throws
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  /**
   * Read data from a Reader and parse it into a DefDocument.
   * This method need not be supported by all subclasses.
   * @param reader The Reader containing the data.
   * @return The DefDocument parsed from the data.
   */
  DefDocument parse(Reader reader, String docName)
  {
    // The same holds for readers: only subclasses that override this support it.
    throw new UnsupportedOperationException();
  }

  /**
   * Reference to the DefinitionManager on whose behalf we parse DefDocument instances
   */
  private DefinitionManager mManager;
}
