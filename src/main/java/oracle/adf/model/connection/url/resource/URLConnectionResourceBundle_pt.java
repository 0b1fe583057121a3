/*
 * Supplies Portuguese texts for nine connection error messages, keyed by numeric string IDs from
 * 80000 to 80008, through the standard ListResourceBundle mechanism. ResourceBundle.getBundle
 * selects this class for the pt locale and pulls the pairs from getContents. Callers then look up
 * a text by its ID, and the MSGID constants below hold those same IDs.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

/**
 * This class is for pt
 */
public class URLConnectionResourceBundle_pt extends ListResourceBundle {

    /**
     * Returns the shared array itself. ListResourceBundle reads it on the first lookup to build
     * its key map.
     */
    public Object[][] getContents() { return contents; }

    /**
     * Rows are {ID, text} pairs, and their order does not matter because lookup goes by key.
     */
    static final Object[][] contents = {
        /*-- messages start at 80000 ----------------------------------------------------------*/
        {"80005", "Os metadados da Liga\u00e7\u00e3o s\u00e3o inv\u00e1lidos. Falha na cria\u00e7\u00e3o da Liga\u00e7\u00e3o."},
        {"80004", "Erro na inicializa\u00e7\u00e3o do fornecedor de Autentica\u00e7\u00e3o \"{0}\"."},
        {"80003", "Opera\u00e7\u00e3o Inv\u00e1lida. A Liga\u00e7\u00e3o j\u00e1 foi libertada para o pool. "},
        {"80002", "Erro na cria\u00e7\u00e3o da descri\u00e7\u00e3o da Liga\u00e7\u00e3o."},
        {"80001", "A Liga\u00e7\u00e3o N\u00e3o Foi Aberta."},
        {"80000", "A Liga\u00e7\u00e3o J\u00e1 Est\u00e1 Aberta. "},
        {"80008", "O proxy n\u00e3o \u00e9 suportado para o protocolo 'file'."},
        {"80007", "Falha na abertura da liga\u00e7\u00e3o. O ponto final do recurso \"{0}\" n\u00e3o existe."},
        {"80006", "N\u00e3o \u00e9 poss\u00edvel criar a inst\u00e2ncia da liga\u00e7\u00e3o. O ponto final do recurso n\u00e3o foi fornecido. "}
        
    };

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
