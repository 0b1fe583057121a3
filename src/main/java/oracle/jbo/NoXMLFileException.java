/*
 * Exception whose only message parameter is the name of the definition that lacks its XML file.
 */
package oracle.jbo;

/**
 * Raised when the XML file of a definition is not found.
 */
public class NoXMLFileException extends JboException
{
  public NoXMLFileException(String name)
  {
    super(CSMessageBundle.class, "26001", new Object[] { name });
  }
}
