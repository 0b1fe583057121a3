/*
 * Supplies German texts for the nine URLConnectionResource keys. ResourceBundle.getBundle chooses
 * this class for German locales by its _de suffix. A key not defined here resolves to the default
 * URLConnectionResourceBundle, the parent in the lookup chain, so the English text appears
 * instead.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

/**
 * Exception Resource Bundle for the Connection Framework
 */
public class URLConnectionResourceBundle_de extends ListResourceBundle {
  /**
   * Returns the same static array each time rather than a copy. ListResourceBundle reads it once,
   * on first lookup, to build its map.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * Every key must be one of the URLConnectionResource constants, or lookups by that constant will
   * miss it. The {0} argument slots in the ERR_PROVIDER and ERR_RESOURCE_UNAVAILABLE texts must
   * stay in the German wording.
   */
  static final Object[][] contents =
      { { URLConnectionResource.ERR_INV_DESC,
          "Ungültige Verbindungsmetadaten. Herstellen der Verbindung nicht erfolgreich." },
        { URLConnectionResource.ERR_PROVIDER,
          "Fehler beim Initialisieren des Authentication Providers \"{0}\"." }, 
        { URLConnectionResource.ERR_RELEASED,
          "Ungültiger Vorgang. Verbindung ist bereits für den Pool freigegeben. " },
        { URLConnectionResource.ERR_DESC,
          "Fehler beim Erstellen der Verbindungsbeschreibung." },
        { URLConnectionResource.ERR_CLOSE, "Verbindung ist nicht offen." },
        { URLConnectionResource.ERR_OPEN,
          "Verbindung ist bereits offen." }, 
        { URLConnectionResource.ERR_NO_PROXY_SUPPORT,
          "Proxy wird nicht unterstützt für 'Datei'-Protokoll." }, 
        { URLConnectionResource.ERR_RESOURCE_UNAVAILABLE,
          "Öffnen der Verbindung nicht möglich. Ressourcenendpunkt \"{0}\" ist nicht vorhanden." }, 
        { URLConnectionResource.ERR_NO_URL,
          "Verbindungsinstanz kann nicht erstellt werden. Ressourcenendpunkt ist nicht angegeben. " }
      };

  /**
   * Each MSGID constant carries the same value as its ERR counterpart; MSGID_80000, for example,
   * equals ERR_OPEN.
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
