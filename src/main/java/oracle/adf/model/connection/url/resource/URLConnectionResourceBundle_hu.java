/*
 * Holds the Hungarian text for the nine connection error keys, served through ListResourceBundle
 * when ResourceBundle resolves a locale whose language is hu.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

// ---------------------------------------------------------------------
// ---    File: URLConnectionResourceBundle_hu.java
// ---------------------------------------------------------------------
public class URLConnectionResourceBundle_hu extends ListResourceBundle
{
  /**
   * Needed by ResourceBundle.getBundle, which creates the bundle reflectively with no arguments.
   */
  public URLConnectionResourceBundle_hu()
  {
  }

  /**
   * Returns the static table unchanged; ResourceBundle.getString casts each looked-up value to
   * String, so the second element of every row must be a String.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * The {0} placeholders in 80004 and 80007 carry no surrounding quotation marks, and no entry
   * contains an apostrophe. The trailing spaces in 80003, 80000 and 80006 are part of the text
   * that is returned.
   */
  static final Object[][] contents =
  {
    { "80005","\u00c9rv\u00e9nytelen kapcsolati metaadat. A kapcsolat l\u00e9trehoz\u00e1sa nem siker\u00fclt."}, 
    { "80004","Hiba a(z) {0} hiteles\u00edt\u00e9sszolg\u00e1ltat\u00f3 inicializ\u00e1l\u00e1sa k\u00f6zben."}, 
    { "80003","\u00c9rv\u00e9nytelen m\u0171velet. A kapcsolat m\u00e1r visszaker\u00fclt a k\u00e9szletbe \u00e9s szabad. "}, 
    { "80002","Hiba t\u00f6rt\u00e9nt a kapcsolatle\u00edr\u00e1s l\u00e9trehoz\u00e1sakor."}, 
    { "80001","A kapcsolat nincs megnyitva."}, 
    { "80000","A kapcsolat m\u00e1r nyitva van. "}, 
    { "80008","F\u00e1jl protokolln\u00e1l a proxy nem t\u00e1mogatott."}, 
    { "80007","Nem siker\u00fclt megnyitni a kapcsolatot. {0} er\u0151forr\u00e1sv\u00e9gpont nem l\u00e9tezik."}, 
    { "80006","Nem hozhat\u00f3 l\u00e9tre a kapcsolatp\u00e9ld\u00e1ny. Az er\u0151forr\u00e1s v\u00e9gpontja nincs megadva. "}
  };

  /**
   * Referencing these constants instead of literals lets the compiler catch a misspelled key name.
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
