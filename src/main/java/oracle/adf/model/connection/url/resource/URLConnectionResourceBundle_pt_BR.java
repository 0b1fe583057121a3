/*
 * Holds the Brazilian Portuguese texts for the same nine connection message IDs, served by
 * ListResourceBundle. For a pt_BR locale, getBundle loads this class first, with the pt bundle as
 * its parent. A key missing here would be answered by the pt texts, but every ID is present, so
 * the pt_BR wording is used for all of them.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

/**
 * This class is for pt_BR
 */
public class URLConnectionResourceBundle_pt_BR extends ListResourceBundle {

    /**
     * Called by ListResourceBundle when it first needs its lookup table, and the array is returned
     * as is.
     */
    public Object[][] getContents() { return contents; }

    static final Object[][] contents = {
        /*-- messages start at 80000 ----------------------------------------------------------*/
        {"80005", "Metadados de conex\u00e3o inv\u00e1lidos. Falha ao criar conex\u00e3o."},
        {"80004", "Erro ao inicializar o provedor de Autentica\u00e7\u00e3o \"{0}\"."},
        {"80003", "Opera\u00e7\u00e3o inv\u00e1lida. Conex\u00e3o j\u00e1 liberada para o pool."},
        {"80002", "Erro ao criar descri\u00e7\u00e3o de Conex\u00e3o."},
        {"80001", "Conex\u00e3o n\u00e3o aberta."},
        {"80000", "Conex\u00e3o j\u00e1 aberta. "},
        {"80008", "O proxy n\u00e3o \u00e9 suportado pelo protocolo 'arquivo'."},
        {"80007", "Falha ao abrir conex\u00e3o. O ponto final do recurso \"{0}\" n\u00e3o existe."},
        {"80006", "N\u00e3o foi poss\u00edvel criar a inst\u00e2ncia de conex\u00e3o. O ponto final do recurso n\u00e3o foi fornecido. "}
    };

    /**
     * The constants repeat the row keys, so an ID can be used without a bare literal.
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
