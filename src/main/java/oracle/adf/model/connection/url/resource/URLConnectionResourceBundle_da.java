/*
 * Supplies Danish texts for the nine URLConnectionResource keys. ResourceBundle.getBundle selects
 * this class for Danish locales by its _da suffix. Keys missing here fall back to the default
 * URLConnectionResourceBundle.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

/**
 * Exception Resource Bundle for the Connection Framework
 */
public class URLConnectionResourceBundle_da extends ListResourceBundle {
  /**
   * Returns the static array itself; ListResourceBundle reads it once when it first builds its
   * key-to-text map.
   */
  public Object[][] getContents() {
    return contents;
  }

  static final Object[][] contents =
      { { URLConnectionResource.ERR_INV_DESC,
          "Ugyldige forbindelsesmetadata. Kunne ikke oprette forbindelse." },
        { URLConnectionResource.ERR_PROVIDER,
          "Fejl ved initialisering af autentificeringsudbyderen \"{0}\"." }, 
        { URLConnectionResource.ERR_RELEASED,
          "Ugyldig operation. Forbindelse er allerede frigivet til puljen." },
        { URLConnectionResource.ERR_DESC,
          "Fejl ved oprettelse af forbindelsesbeskrivelse." },
        { URLConnectionResource.ERR_CLOSE, "Forbindelse er ikke åben." },
        { URLConnectionResource.ERR_OPEN,
          "Forbindelse er allerede åben." }, 
        { URLConnectionResource.ERR_NO_PROXY_SUPPORT,
          "Proxy underst\u00f8ttes ikke for 'fil'-protokol." }, 
        { URLConnectionResource.ERR_RESOURCE_UNAVAILABLE,
          "Kunne ikke åbne forbindelsen. Ressourceslutpunktet \"{0}\" findes ikke." }, 
        { URLConnectionResource.ERR_NO_URL,
          "Kan ikke oprette forbindelsesinstansen. Ressourceslutpunkt blev ikke angivet." }
      };

  /**
   * Each MSGID constant repeats the value of the ERR key with that number; MSGID_80008, for
   * instance, equals ERR_NO_PROXY_SUPPORT.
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
