/*
 * Provides the Dutch text for the nine connection error keys, served through ListResourceBundle
 * for the nl language.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

// ---------------------------------------------------------------------
// ---    File: URLConnectionResourceBundle_nl.java
// ---------------------------------------------------------------------
public class URLConnectionResourceBundle_nl extends ListResourceBundle
{
  /**
   * ResourceBundle requires this public no-argument constructor to create the bundle.
   */
  public URLConnectionResourceBundle_nl()
  {
  }

  /**
   * ListResourceBundle calls this once, lazily, to build its key map.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Each text is joined from constant pieces at compile time, so the split points do not change
   * it. The trailing spaces in 80003, 80000 and 80006 are part of the returned text, and only
   * 80004 and 80007 carry a {0} argument.
   */
  static final Object[][] contents =
  {
    { "80005","Ongeldige metagegevens voor de verbinding. "
    +"Het aanmaken van de verbinding is mislukt."}, 
    { "80004","Er is een fout opgetreden bij het initialiseren van "
    +"verificatieprovider \"{0}\"."}, 
    { "80003","Ongeldige bewerking. De verbinding is al "
    +"vrijgegeven naar de groep. "}, 
    { "80002","Er is een fout opgetreden bij het aanmaken van een "
    +"beschrijving van de verbinding."}, 
    { "80001","De verbinding is niet open."}, 
    { "80000","De verbinding is al open. "}, 
    { "80008","Proxy wordt niet ondersteund voor het protocol "+"'file'."}, 
    { "80007","Het openen van de verbinding is mislukt. "
    +"Het resource-eindpunt \"{0}\" bestaat niet."}, 
    { "80006","De verbindingsinstance kan niet worden aangemaakt. "
    +"Er is geen resource-eindpunt opgegeven. "}
  };

  /**
   * Using these constants instead of the literals ties a caller to the exact key spelling.
   */
  public static final String MSGID_80005 = "80005";
  public static final String MSGID_80004 = "80004";
  public static final String MSGID_80003 = "80003";
  public static final String MSGID_80002 = "80002";
  public static final String MSGID_80001 = "80001";
  public static final String MSGID_80000 = "80000";
  public static final String MSGID_80008 = "80008";
  public static final String MSGID_80007 = "80007";
  public static final String MSGID_80006 = "80006";

}
