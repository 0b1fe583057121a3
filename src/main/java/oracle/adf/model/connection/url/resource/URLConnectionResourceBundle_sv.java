/*
 * Holds Swedish texts for the nine connection message IDs, returned by ListResourceBundle when
 * getBundle resolves the sv locale. The contents array pairs each ID with its text, and
 * getContents hands it to the base class.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

/**
 * This class is for sv
 */
public class URLConnectionResourceBundle_sv extends ListResourceBundle {

    public Object[][] getContents() { return contents; }

    /**
     * Key order does not matter, since lookup is by ID. If two rows shared an ID, the later row
     * would win in the map that ListResourceBundle builds.
     */
    static final Object[][] contents = {
        /*-- messages start at 80000 ----------------------------------------------------------*/
        {"80005", "Ogiltiga anslutningsmetadata. Det gick inte att skapa anslutningen."},
        {"80004", "Fel vid initiering av autentiseringsleverant\u00f6ren \"{0}\"."},
        {"80003", "Ogiltig \u00e5tg\u00e4rd. Anslutningen har redan sl\u00e4ppts till poolen. "},
        {"80002", "Fel n\u00e4r anslutningsbeskrivning skulle skapas."},
        {"80001", "Anslutningen \u00e4r inte \u00f6ppen."},
        {"80000", "Anslutningen \u00e4r redan \u00f6ppen. "},
        {"80008", "Proxy st\u00f6ds inte f\u00f6r filprotokoll."},
        {"80007", "Kunde inte \u00f6ppna anslutning. Resursslutpunkten \"{0}\" finns inte."},
        {"80006", "Kan inte skapa anslutningsinstansen. Ingen resursslutpunkt har erh\u00e5llits. "}
    };

    /**
     * These are compile-time constants, so their values are copied into any class that uses them.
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
