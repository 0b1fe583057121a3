/*
 * Supplies the iw-language text for the nine connection error keys, with the message words written
 * as Unicode escapes and the {0} argument markers kept as plain characters.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

// ---------------------------------------------------------------------
// ---    File: URLConnectionResourceBundle_iw.java
// ---------------------------------------------------------------------
public class URLConnectionResourceBundle_iw extends ListResourceBundle
{
  /**
   * Public and parameterless so that ResourceBundle.getBundle can create the bundle reflectively.
   */
  public URLConnectionResourceBundle_iw()
  {
  }

  /**
   * Returns the same static array on every call; ListResourceBundle turns it into a key map on the
   * first lookup.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Each text is split into several literals joined with +. Every piece is a constant, so the
   * compiler joins them into one string and where a line breaks does not change the message. The
   * pieces are joined with no separator, so a space that belongs at a split point must stay inside
   * one of the literals. Unicode escapes are translated before the source is parsed, so these
   * characters do not depend on the encoding of the source file.
   */
  static final Object[][] contents =
  {
    { "80005","\u05E0\u05EA\u05D5\u05E0\u05D9 \u05DE\u05D8\u05D0 \u05D3\u05D8\u05D4 \u05DC\u05D0 \u05EA\u05E7\u05E4\u05D9\u05DD "+
    "\u05E2\u05D1\u05D5\u05E8 \u05D7\u05D9\u05D1\u05D5\u05E8. \u05E0\u05DB\u05E9\u05DC\u05D4 \u05D9\u05E6\u05D9\u05E8\u05EA \u05D4\u05D7"+
    "\u05D9\u05D1\u05D5\u05E8."}, 
    { "80004","\u05E9\u05D2\u05D9\u05D0\u05D4 \u05D1\u05D0\u05EA\u05D7\u05D5\u05DC \u05E1\u05E4\u05E7 "+
    "\u05D4\u05D0\u05D9\u05DE\u05D5\u05EA \"{0}\"."}, 
    { "80003","\u05E4\u05E2\u05D5\u05DC\u05D4 \u05D1\u05DC\u05EA\u05D9 \u05EA\u05E7\u05E4\u05D4. \u05D4\u05D7\u05D9\u05D1\u05D5\u05E8 \u05DB\u05D1\u05E8 "+
    "\u05E9\u05D5\u05D7\u05E8\u05E8 \u05DC\u05E8\u05D9\u05DB\u05D5\u05D6 \u05D4\u05EA\u05D7\u05D1\u05E8\u05D5\u05D9\u05D5\u05EA."}, 
    { "80002","\u05E9\u05D2\u05D9\u05D0\u05D4 \u05D1\u05D9\u05E6\u05D9\u05E8\u05EA \u05EA\u05D9\u05D0\u05D5\u05E8 "+
    "\u05D4\u05D7\u05D9\u05D1\u05D5\u05E8."}, 
    { "80001","\u05D4\u05D7\u05D9\u05D1\u05D5\u05E8 \u05D0\u05D9\u05E0\u05E0\u05D5 "+
    "\u05E4\u05EA\u05D5\u05D7."}, 
    { "80000","\u05D4\u05D7\u05D9\u05D1\u05D5\u05E8 \u05DB\u05D1\u05E8 "+
    "\u05E4\u05EA\u05D5\u05D7."}, 
    { "80008","Proxy \u05D0\u05D9\u05E0\u05D5 \u05E0\u05EA\u05DE\u05DA \u05E2\u05D1\u05D5\u05E8 "+
    "\u05E4\u05E8\u05D5\u05D8\u05D5\u05E7\u05D5\u05DC \u05DE\u05E1\u05D5\u05D2 "+
    "'file'."}, 
    { "80007","\u05E0\u05DB\u05E9\u05DC\u05D4 \u05E4\u05EA\u05D9\u05D7\u05EA "+
    "\u05D4\u05D7\u05D9\u05D1\u05D5\u05E8. \u05E0\u05E7\u05D5\u05D3\u05EA "+
    "\u05D4\u05E7\u05E6\u05D4 \u05E9\u05DC \u05D4\u05DE\u05E9\u05D0\u05D1 \"{0}\" "+
    "\u05DC\u05D0 \u05E7\u05D9\u05D9\u05DE\u05EA.."}, 
    { "80006","\u05DC\u05D0 \u05E0\u05D5\u05E6\u05E8 \u05DE\u05D5\u05E4\u05E2 \u05D4\u05D7\u05D9\u05D1\u05D5\u05E8. "+
    "\u05DC\u05D0 \u05E1\u05D5\u05E4\u05E7\u05D4 \u05E0\u05E7\u05D5\u05D3\u05EA \u05D4\u05E7\u05E6\u05D4 \u05E9\u05DC "+
    "\u05D4\u05DE\u05E9\u05D0\u05D1."}
  };

  /**
   * Each constant holds the same string as its key in the table above.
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
