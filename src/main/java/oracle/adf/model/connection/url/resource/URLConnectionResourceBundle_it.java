/*
 * Provides the Italian text of the nine connection error messages to ResourceBundle lookups for
 * the it language, through ListResourceBundle.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

// ---------------------------------------------------------------------
// ---    File: URLConnectionResourceBundle_it.java
// ---------------------------------------------------------------------
public class URLConnectionResourceBundle_it extends ListResourceBundle
{
  /**
   * ResourceBundle needs a public no-argument constructor to create the bundle from its class
   * name.
   */
  public URLConnectionResourceBundle_it()
  {
  }

  /**
   * ListResourceBundle reads this array once and then answers lookups from its own map.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Keys 80004 and 80007 carry a {0} argument and write each apostrophe as '', the MessageFormat
   * form of a literal quote. The entries without an argument use single apostrophes.
   */
  static final Object[][] contents =
  {
    { "80005","Connessione ai metadati non valida. Creazione della connessione non riuscita."}, 
    { "80004","Errore durante l''inizializzazione del provider di autenticazione \"{0}\"."}, 
    { "80003","Operazione non valida. Connessione gi\u00e0 rilasciata al pool. "}, 
    { "80002","Errore durante la creazione della descrizione di connessione."}, 
    { "80001","Connessione non aperta."}, 
    { "80000","Connessione gi\u00e0 aperta. "}, 
    { "80008","Proxy non supportato per il protocollo 'file'."}, 
    { "80007","Apertura della connessione non riuscita. L''endpoint risorsa \"{0}\" non esiste."}, 
    { "80006","Impossibile creare l'istanza di connessione. Endpoint risorsa non fornito. "}
  };

  /**
   * Maps to key 80005; a lookup with this constant reaches the same row as one with the literal.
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
