/*
 * Supplies Spanish texts for the nine URLConnectionResource keys. ResourceBundle.getBundle picks
 * this class for Spanish locales by its _es suffix, and it is also the parent of
 * URLConnectionResourceBundle_es_ES. Keys missing here fall through to the default
 * URLConnectionResourceBundle.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

/**
 * Exception Resource Bundle for the Connection Framework
 */
public class URLConnectionResourceBundle_es extends ListResourceBundle {
  /**
   * Returns the shared static array; ListResourceBundle reads it once to build its key-to-text
   * map.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * These texts match those in the _es_ES class word for word, but the two arrays are separate. An
   * edit here does not reach the es_ES locale, which finds its own entries first. The {0} slots in
   * ERR_PROVIDER and ERR_RESOURCE_UNAVAILABLE must be kept.
   */
  static final Object[][] contents =
      { { URLConnectionResource.ERR_INV_DESC,
          "Metadatos de conexión no válidos. Fallo al crear la conexión." },
        { URLConnectionResource.ERR_PROVIDER,
          "Error al inicializar el proveedor de autenticación \"{0}\"." }, 
        { URLConnectionResource.ERR_RELEASED,
          "Operación no válida. La conexión ya se ha liberado en el pool. " },
        { URLConnectionResource.ERR_DESC,
          "Error al crear la descripción de la conexión." },
        { URLConnectionResource.ERR_CLOSE, "Conexión no abierta." },
        { URLConnectionResource.ERR_OPEN,
          "Conexión ya abierta." }, 
        { URLConnectionResource.ERR_NO_PROXY_SUPPORT,
          "El proxy no está soportado para el protocolo 'file'." }, 
        { URLConnectionResource.ERR_RESOURCE_UNAVAILABLE,
          "Fallo al abrir la conexión. No existe el punto final del recurso \"{0}\"." }, 
        { URLConnectionResource.ERR_NO_URL,
          "No se puede crear la instancia de conexión. No se ha proporcionado el punto final del recurso. " }
      };

  /**
   * Each MSGID constant equals the ERR key with the same number; MSGID_80002, for example, equals
   * ERR_DESC.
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
