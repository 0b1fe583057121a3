/*
 * Supplies the Norwegian text for the nine connection error keys, looked up by ResourceBundle for
 * the no language through ListResourceBundle.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

// ---------------------------------------------------------------------
// ---    File: URLConnectionResourceBundle_no.java
// ---------------------------------------------------------------------
public class URLConnectionResourceBundle_no extends ListResourceBundle
{
  /**
   * Public and parameterless so that ResourceBundle.getBundle can create it reflectively.
   */
  public URLConnectionResourceBundle_no()
  {
  }

  /**
   * Returns the static table; the first lookup copies it into ListResourceBundle's map.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * In 80004 and 80007 the {0} argument has no quotation marks; in 80004 it sits in a separate
   * literal that is joined at compile time. The escapes stand for the Norwegian letters, so the
   * source encoding does not matter.
   */
  static final Object[][] contents =
  {
    { "80005","Ugyldige tilkoblingsmetadata. Kan ikke opprette tilkobling."}, 
    { "80004","Feil ved initialisering av autentiseringsleverand\u00f8ren "+"{0}."}, 
    { "80003","Ugyldig operasjon. Tilkoblingen er allerede frigitt til reserven."}, 
    { "80002","Feil ved oppretting av tilkoblingsbeskrivelse."}, 
    { "80001","Tilkoblingen er ikke \u00e5pen."}, 
    { "80000","Tilkoblingen er allerede \u00e5pen. "}, 
    { "80008","Proxy st\u00f8ttes ikke for filprotokollen."}, 
    { "80007","Kan ikke \u00e5pne tilkoblingen. Sluttpunktet for ressurs {0} finnes ikke."}, 
    { "80006","Kan ikke opprette tilkoblingsforekomsten. Sluttpunkt for ressurs er ikke angitt. "}
  };

  /**
   * Each constant equals the key it names in the table.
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
