/*
 * A parsed document whose only duty is handing out its root element.
 */
package oracle.jbo.mom.xml;

/**
 * A parsed definition document. Its root element is the definition itself.
 */
public abstract class DefDocument
{
  public abstract DefElement getDocumentElement();
}
