/*
 * Gives Slovak texts for the nine connection message IDs through ListResourceBundle, selected by
 * getBundle for the sk locale. Lookup goes through the contents array returned by getContents,
 * with the MSGID constants naming the keys, so a message ID maps straight to one Slovak string.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

/**
 * This class is for sk
 */
public class URLConnectionResourceBundle_sk extends ListResourceBundle {

    /**
     * ListResourceBundle builds a map from this array the first time a key is asked for, not when
     * the class is loaded.
     */
    public Object[][] getContents() { return contents; }

    static final Object[][] contents = {
        /*-- messages start at 80000 ----------------------------------------------------------*/
        {"80005", "Neplatn\u00e9 metad\u00e1ta pripojenia. Vytvorenie pripojenia zlyhalo."},
        {"80004", "Chyba pri inicializ\u00e1cii poskytovate\u013ea autentifik\u00e1cie \"{0}\"."},
        {"80003", "Neplatn\u00e1 oper\u00e1cia. Pripojenie u\u017e bolo uvo\u013enen\u00e9 do spolo\u010dnej oblasti."},
        {"80002", "Chyba pri vytvoren\u00ed popisu pripojenia."},
        {"80001", "Pripojenie nie je otvoren\u00e9."},
        {"80000", "Pripojenie je u\u017e otvoren\u00e9."},
        {"80008", "Proxy nie je podporovan\u00fd pre protokol s\u00faboru."},
        {"80007", "Otvorenie pripojenia zlyhalo. Koncov\u00fd bod prostriedku \"{0}\" neexistuje."},
        {"80006", "Nie je mo\u017En\u00e9 vytvori\u0165 in\u0161tanciu pripojenia. Nebol zadan\u00fd koncov\u00fd bod prostriedku."}
    };

    /**
     * Each constant holds the same ID string as its row. For example, MSGID_80007 is the key of
     * the row whose text has a {0} placeholder.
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
