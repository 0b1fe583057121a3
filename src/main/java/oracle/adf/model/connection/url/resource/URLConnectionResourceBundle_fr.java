/*
 * Supplies the French text for nine connection error keys to java.util.ResourceBundle, which picks
 * this class for the fr language and reads its pairs through getContents.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

// ---------------------------------------------------------------------
// ---    File: URLConnectionResourceBundle_fr.java
// ---------------------------------------------------------------------
public class URLConnectionResourceBundle_fr extends ListResourceBundle
{
  /**
   * ResourceBundle.getBundle creates bundle classes through a public no-argument constructor, so
   * this one must stay public and parameterless.
   */
  public URLConnectionResourceBundle_fr()
  {
  }

  /**
   * Hands back the static table itself; ListResourceBundle copies the pairs into its own map once,
   * at the first key lookup.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Rows are {key, text} pairs looked up by key, so their order does not matter. The {0} in 80004
   * and 80007 is a MessageFormat argument, and the doubled apostrophes beside it stand for one
   * literal apostrophe in that pattern syntax.
   */
  static final Object[][] contents =
  {
    { "80005","M\u00e9tadonn\u00e9es de connexion non valides. Echec de la cr\u00e9ation de la connexion."}, 
    { "80004","Erreur lors de l''initialisation du fournisseur d''authentification \"{0}\"."}, 
    { "80003","Op\u00e9ration non valide. Connexion d\u00e9j\u00e0 lib\u00e9r\u00e9e dans le pool. "}, 
    { "80002","Erreur lors de la cr\u00e9ation de la description de connexion."}, 
    { "80001","Connexion non ouverte."}, 
    { "80000","Connexion d\u00e9j\u00e0 ouverte. "}, 
    { "80008","Proxy non pris en charge pour le protocole 'file'."}, 
    { "80007","Echec de l''ouverture de la connexion. L''adresse de ressource \"{0}\" n''existe pas."}, 
    { "80006","Impossible de cr\u00e9er l'instance de connexion. Adresse de ressource non fournie. "}
  };

  /**
   * Each constant equals the key it names, so callers can refer to a message without retyping the
   * literal.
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
