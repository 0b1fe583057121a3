/*
 * Holds the Polish text for the nine connection error keys, served through ListResourceBundle for
 * the pl language.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

// ---------------------------------------------------------------------
// ---    File: URLConnectionResourceBundle_pl.java
// ---------------------------------------------------------------------
public class URLConnectionResourceBundle_pl extends ListResourceBundle
{
  /**
   * ResourceBundle.getBundle instantiates the class through this public no-argument constructor.
   */
  public URLConnectionResourceBundle_pl()
  {
  }

  /**
   * The returned array is read once by ListResourceBundle, which then answers lookups from its own
   * map.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Split texts are joined from constant literals at compile time, so the space at each split
   * point must stay inside a literal. The {0} in 80004 and 80007 and the protocol name in 80008
   * are wrapped in escaped double quotes, and the trailing spaces in 80003, 80000 and 80006 are
   * part of the returned text.
   */
  static final Object[][] contents =
  {
    { "80005","Niepoprawne metadane po\u0142\u0105czenia. Nie uda\u0142o"+
    " si\u0119 utworzy\u0107 po\u0142\u0105czenia."}, 
    { "80004","B\u0142\u0105d podczas inicjalizowania dostawcy "+
    "identyfikacji \"{0}\"."}, 
    { "80003","Niepoprawna operacja. Po\u0142\u0105czenie ju\u017c "+
    "zosta\u0142o zwolnione do puli. "}, 
    { "80002","B\u0142\u0105d podczas tworzenia opisu po\u0142\u0105czenia."}, 
    { "80001","Po\u0142\u0105czenie nie jest otwarte."}, 
    { "80000","Po\u0142\u0105czenie ju\u017c jest otwarte. "}, 
    { "80008","Proxy nie jest obs\u0142ugiwane dla protoko\u0142u "+"\"file\"."}, 
    { "80007","Nie uda\u0142o si\u0119 otworzy\u0107 po\u0142\u0105czenia. "+
    "Ko\u0144cowy punkt zasobu \"{0}\" nie istnieje."}, 
    { "80006","Nie mo\u017cna utworzy\u0107 instancji po\u0142\u0105czenia. "+
    "Nie dostarczono ko\u0144cowego punktu zasobu. "}
  };

  /**
   * Compile-time constants matching the table keys; their values are inlined into any class that
   * references them.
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
