// Stand-in for the oracle.xml.parser.v2 DOMParser: the Xerces DOM parser building XMLDocuments.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMParser extends org.apache.xerces.parsers.DOMParser
{
  private static final String DOCUMENT_CLASS_NAME =
    "http://apache.org/xml/properties/dom/document-class-name";

  public DOMParser()
  {
    try
    {
      setProperty(DOCUMENT_CLASS_NAME, XMLDocument.class.getName());
    }
    catch (SAXException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }

  public void parse(InputStream in) throws SAXException, IOException
  {
    parse(new InputSource(in));
  }

  public void parse(Reader in) throws SAXException, IOException
  {
    parse(new InputSource(in));
  }

  public XMLDocument getDocument()
  {
    return (XMLDocument)super.getDocument();
  }
}
