/*
 * Supplies the ja-language text for the nine connection error keys as Unicode-escaped strings,
 * looked up through ListResourceBundle by ResourceBundle.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

// ---------------------------------------------------------------------
// ---    File: URLConnectionResourceBundle_ja.java
// ---------------------------------------------------------------------
public class URLConnectionResourceBundle_ja extends ListResourceBundle
{
  /**
   * ResourceBundle.getBundle instantiates bundle classes through this public no-argument
   * constructor.
   */
  public URLConnectionResourceBundle_ja()
  {
  }

  /**
   * ListResourceBundle reads the returned pairs once and then serves getString calls from its own
   * map.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Most texts end each line with + and the later ones start lines with it; both forms are
   * constant concatenation and give one string per key. In 80004 and 80007 the {0} argument is
   * wrapped in escaped double quotes. The trailing spaces in 80003 and 80006 are kept in the
   * returned text.
   */
  static final Object[][] contents =
  {
    { "80005","\u63a5\u7d9a\u30e1\u30bf\u30c7\u30fc\u30bf\u304c\u7121"+
    "\u52b9\u3067\u3059\u3002\u63a5\u7d9a\u306e\u4f5c\u6210\u306b\u5931\u6557"+
    "\u3057\u307e\u3057\u305f\u3002"}, 
    { "80004","\u8a8d\u8a3c\u30d7\u30ed\u30d0\u30a4\u30c0\"{0}\"\u3092"+
    "\u521d\u671f\u5316\u4e2d\u306b\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057"+
    "\u307e\u3057\u305f\u3002"}, 
    { "80003","\u7121\u52b9\u306a\u64cd\u4f5c\u3067\u3059\u3002\u63a5\u7d9a"+
    "\u306f\u3059\u3067\u306b\u30d7\u30fc\u30eb\u306b\u89e3\u653e"+
    "\u3055\u308c\u3066\u3044\u307e\u3059\u3002 "}, 
    { "80002","\u63a5\u7d9a\u306e\u8aac\u660e\u3092\u4f5c\u6210"+
    "\u4e2d\u306b\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002"}, 
    { "80001","\u63a5\u7d9a\u304c\u30aa\u30fc\u30d7\u30f3"+
    "\u3057\u3066\u3044\u307e\u305b\u3093\u3002"}, 
    { "80000","\u63a5\u7d9a\u306f\u3059\u3067\u306b\u30aa\u30fc"+
    "\u30d7\u30f3\u3057\u3066\u3044\u307e\u3059\u3002"}, 
    { "80008","\u30d7\u30ed\u30ad\u30b7\u306f'file'\u30d7\u30ed\u30c8"+
    "\u30b3\u30eb\u306b\u5bfe\u3057\u3066\u30b5\u30dd\u30fc\u30c8\u3055\u308c"+
    "\u3066\u3044\u307e\u305b\u3093\u3002"}, 
    { "80007","\u63a5\u7d9a\u306e\u30aa\u30fc\u30d7\u30f3\u306b"
    +"\u5931\u6557\u3057\u307e\u3057\u305f\u3002\u30ea\u30bd\u30fc\u30b9"
    +"\u30fb\u30a8\u30f3\u30c9\u30dd\u30a4\u30f3\u30c8\"{0}\"\u304c"
    +"\u5b58\u5728\u3057\u307e\u305b\u3093\u3002"}, 
    { "80006","\u63a5\u7d9a\u30a4\u30f3\u30b9"
    +"\u30bf\u30f3\u30b9\u3092\u4f5c\u6210\u3067\u304d\u307e\u305b\u3093\u3002"
    +"\u30ea\u30bd\u30fc\u30b9\u30fb\u30a8\u30f3\u30c9\u30dd\u30a4\u30f3\u30c8"
    +"\u304c\u6307\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002 "}
  };

  /**
   * Compile-time constants equal to their keys; the compiler copies their values into any class
   * that uses them.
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
