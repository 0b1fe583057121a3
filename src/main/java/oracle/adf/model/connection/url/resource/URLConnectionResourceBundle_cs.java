/*
 * Supplies Czech texts for the same nine URLConnectionResource keys. ResourceBundle.getBundle
 * picks this class for Czech locales because of its _cs suffix. For any key absent here, lookup
 * continues to the parent URLConnectionResourceBundle, so the English text is shown instead.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

/**
 * Exception Resource Bundle for the Connection Framework
 */
public class URLConnectionResourceBundle_cs extends ListResourceBundle {
  /**
   * Returns the shared static array rather than a copy; ListResourceBundle reads it once when it
   * first builds its lookup map.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * Every key must match a URLConnectionResource constant. The {0} slots in the ERR_PROVIDER and
   * ERR_RESOURCE_UNAVAILABLE texts must be kept so that the argument still appears in the Czech
   * message.
   */
  static final Object[][] contents =
      { { URLConnectionResource.ERR_INV_DESC,
          "Neplatná metadata připojení. Vytvoření připojení selhalo." },
        { URLConnectionResource.ERR_PROVIDER,
          "Chyba při inicializaci poskytovatele ověřování \"{0}\"." }, 
        { URLConnectionResource.ERR_RELEASED,
          "Neplatná operace. Připojení již bylo uvolněno do fondu. " },
        { URLConnectionResource.ERR_DESC,
          "Chyba při vytváření popisu připojení." },
        { URLConnectionResource.ERR_CLOSE, "Připojení nebylo otevřeno." },
        { URLConnectionResource.ERR_OPEN,
          "Připojení je již otevřeno. " }, 
        { URLConnectionResource.ERR_NO_PROXY_SUPPORT,
          "Proxy server není podporován pro souborový protokol." }, 
        { URLConnectionResource.ERR_RESOURCE_UNAVAILABLE,
          "Otevření připojení selhalo. Koncový bod zdroje \"{0}\" neexistuje." }, 
        { URLConnectionResource.ERR_NO_URL,
          "Nelze vytvořit instanci připojení. Nebyl poskytnut koncový bod zdroje. " }
      };

  /**
   * Each MSGID constant holds the same value as the matching ERR key; MSGID_80006, for example,
   * equals ERR_NO_URL.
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
