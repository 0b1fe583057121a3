// Stand-in for the metadata-store exception oracle.mds.core.MetadataNotFoundException: the store
// holds no document of the name asked for.
package oracle.mds.core;

import oracle.mds.exception.MDSException;

public class MetadataNotFoundException extends MDSException
{
  public MetadataNotFoundException(String docName)
  {
    super("No metadata document " + docName);
  }
}
