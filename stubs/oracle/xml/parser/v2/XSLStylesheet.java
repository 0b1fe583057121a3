// Stand-in for the oracle.xml.parser.v2 XSLStylesheet: a compiled XSL stylesheet (JAXP Templates).
package oracle.xml.parser.v2;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

public class XSLStylesheet
{
  private final Templates mTemplates;

  public XSLStylesheet(Source xsl) throws TransformerConfigurationException
  {
    mTemplates = TransformerFactory.newInstance().newTemplates(xsl);
  }

  public Templates getTemplates()
  {
    return mTemplates;
  }
}
