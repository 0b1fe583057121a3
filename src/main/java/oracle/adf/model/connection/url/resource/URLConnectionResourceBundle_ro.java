/*
 * Provides Romanian texts for the nine connection message IDs by way of ListResourceBundle.
 * getBundle chooses this class for the ro locale, and the bundle reads contents through
 * getContents on first use. Each MSGID constant names the key of one row.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

/**
 * This class is for ro
 */
public class URLConnectionResourceBundle_ro extends ListResourceBundle {

    public Object[][] getContents() { return contents; }

    static final Object[][] contents = {
        /*-- messages start at 80000 ----------------------------------------------------------*/
        {"80005", "Metadate nevalide pentru conexiune. Crearea conexiunii a e\u015fuat."},
        {"80004", "Eroare la ini\u0163ializarea furnizorului pentru autentificare \"{0}\"."},
        {"80003", "Opera\u0163ie nevalid\u0103. Conexiunea a fost deja eliberat\u0103 \u00een centralizator. "},
        {"80002", "Eroare la crearea descrierii conexiunii."},
        {"80001", "Conexiunea nu este deschis\u0103."},
        {"80000", "Conexiunea este deja deschis\u0103. "},
        {"80008", "Proxy-ul nu este acceptat pentru protocolul 'file' (fi\u015fier)."},
        {"80007", "E\u015fec la deschiderea conexiunii. Punctul final al resursei, \"{0}\", nu exist\u0103."},
        {"80006", "Nu se poate crea instan\u0163a conexiunii. Punctul final al resursei nu a fost furnizat. "}
    };

    /**
     * Values match the first column of contents exactly. A key with no row, and none in a parent
     * bundle, makes getString throw MissingResourceException.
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
