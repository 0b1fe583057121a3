/*
 * Supplies Turkish texts for the nine connection message IDs by way of ListResourceBundle.
 * getBundle takes this class for the tr locale and reads the ID-to-text rows through getContents
 * on first lookup. The MSGID constants hold the same IDs, so callers can ask for a text by name.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

/**
 * This class is for tr
 */
public class URLConnectionResourceBundle_tr extends ListResourceBundle {

    public Object[][] getContents() { return contents; }

    /**
     * In 80004 the {0} placeholder opens the sentence. A pattern allows this, since each
     * translation may put the argument wherever its grammar needs it.
     */
    static final Object[][] contents = {
        /*-- messages start at 80000 ----------------------------------------------------------*/
        {"80005", "Ba\u011flant\u0131 meta verileri ge\u00e7ersiz. Ba\u011flant\u0131 yarat\u0131lamad\u0131."},
        {"80004", "\"{0}\" Yetki Do\u011frulama sa\u011flay\u0131c\u0131s\u0131 ba\u015flat\u0131l\u0131rken hata olu\u015ftu."},
        {"80003", "Ge\u00e7ersiz \u0130\u015flem. Ba\u011flant\u0131 zaten havuza y\u00f6nelik olarak yay\u0131nland\u0131. "},
        {"80002", "Ba\u011flant\u0131 a\u00e7\u0131klamas\u0131 yarat\u0131l\u0131rken hata olu\u015ftu."},
        {"80001", "Ba\u011flant\u0131 A\u00e7\u0131k De\u011fil."},
        {"80000", "Ba\u011flant\u0131 Zaten A\u00e7\u0131k. "},
        {"80008", "'Dosya' protokol\u00fc i\u00e7in proxy desteklenmiyor."},
        {"80007", "Ba\u011flant\u0131 a\u00e7\u0131lamad\u0131. \"{0}\" kaynak biti\u015f noktas\u0131 yok."},
        {"80006", "Ba\u011flant\u0131 an\u0131 yarat\u0131lam\u0131yor. Kaynak biti\u015f noktas\u0131 sa\u011flanmad\u0131. "}
    };

    /**
     * Keep each constant equal to its row key, because a mismatch would send lookups to a missing
     * key.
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
