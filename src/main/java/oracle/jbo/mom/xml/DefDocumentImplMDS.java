/*
 * Wraps the metadata object's root element in a DefElement once, at construction, and returns that
 * same wrapper on every call.
 */
package oracle.jbo.mom.xml;

import oracle.mds.core.MetadataObject;

/**
 * A definition document read through the metadata store.
 */
public class DefDocumentImplMDS extends DefDocument
{
  private DefElement mRoot;

  public DefDocumentImplMDS(MetadataObject mo)
  {
    mRoot = new DefElement(mo.getMElement());
  }

  public DefElement getDocumentElement()
  {
    return mRoot;
  }
}
