/*
 * Supplies Finnish texts for the nine URLConnectionResource keys. ResourceBundle.getBundle selects
 * this class for Finnish locales by its _fi suffix. Any key not listed here resolves to the
 * default URLConnectionResourceBundle, the parent in the fallback chain, so the English text is
 * shown for it.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

/**
 * Exception Resource Bundle for the Connection Framework
 */
public class URLConnectionResourceBundle_fi extends ListResourceBundle {
  /**
   * Returns the same static array on each call; ListResourceBundle reads it once when it first
   * builds its map.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * The keys must match the URLConnectionResource constants, and no key or text may be null. The
   * {0} slots in ERR_PROVIDER and ERR_RESOURCE_UNAVAILABLE must stay so the endpoint or provider
   * name still appears.
   */
  static final Object[][] contents =
      { { URLConnectionResource.ERR_INV_DESC,
          "Virheelliset yhteyden metatiedot. Yhteyttä ei voitu luoda." },
        { URLConnectionResource.ERR_PROVIDER,
          "Virhe todennuksen toimittajan \"{0}\" alustuksessa." }, 
        { URLConnectionResource.ERR_RELEASED,
          "Virheellinen toiminto. Yhteys on jo vapautettu varantoon. " },
        { URLConnectionResource.ERR_DESC,
          "Virhe yhteyden kuvauksen luonnissa." },
        { URLConnectionResource.ERR_CLOSE, "Yhteyttä ei ole avattu." },
        { URLConnectionResource.ERR_OPEN,
          "Yhteys on jo avattu. " }, 
        { URLConnectionResource.ERR_NO_PROXY_SUPPORT,
          "Välipalvelinta ei tueta file-yhteyskäytännölle." },
        { URLConnectionResource.ERR_RESOURCE_UNAVAILABLE,
          "Yhteyden avaus epäonnistui. Resurssin loppupistettä \"{0}\" ei ole." },
        { URLConnectionResource.ERR_NO_URL,
          "Yhteysinstanssia ei voi luoda. Resurssin loppupistettä ei ole määritetty. " }
      };

  /**
   * Each MSGID constant repeats the value of the ERR key with the same number; MSGID_80004, for
   * example, equals ERR_PROVIDER.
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
