/*
 * Converts qualified names to and from the {namespace}local string form.
 */
package oracle.adf.model.connection.webservice.util;

import javax.xml.namespace.QName;

public class QNameUtil
{
  public QNameUtil() {}
  
  public static final QName decode(String str)
  {
    QName qName = null;
    if ((str != null) && (str.length() > 0)) {
      // Text before the first brace is ignored: "{urn:a}b" gives namespace urn:a and local part b,
      // "{b" gives local part b, and a string without braces is all local part.
      int startIndex = str.indexOf("{");
      int endIndex = str.lastIndexOf("}");
      if (endIndex > startIndex) {
        String namespaceURI = str.substring(startIndex + 1, endIndex);
        String localPart = str.substring(endIndex + 1);
        qName = new QName(namespaceURI, localPart);
      }
      else if (startIndex > -1) {
        String localPart = str.substring(startIndex + 1);
        qName = new QName(localPart);
      }
      else {
        qName = new QName(str);
      }
    }
    return qName;
  }
  





  public static final String encode(QName qname)
  {
    String namespaceUri = qname.getNamespaceURI();
    // The prefix is not kept, and an empty namespace gives just the local part.
    if ((namespaceUri != null) && (namespaceUri.length() != 0))
    {
      return "{" + namespaceUri + "}" + qname.getLocalPart();
    }
    return qname.getLocalPart();
  }
}
