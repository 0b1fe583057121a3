/*
 * Holds the ko-language text for the nine connection error keys as Unicode-escaped strings, handed
 * to ResourceBundle through ListResourceBundle.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

// ---------------------------------------------------------------------
// ---    File: URLConnectionResourceBundle_ko.java
// ---------------------------------------------------------------------
public class URLConnectionResourceBundle_ko extends ListResourceBundle
{
  /**
   * Must stay public and parameterless, because ResourceBundle creates the bundle by reflection.
   */
  public URLConnectionResourceBundle_ko()
  {
  }

  /**
   * Returns the shared static table; ListResourceBundle copies it into a lookup map on first use.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Split literals are joined at compile time with nothing in between, so the leading space in the
   * second piece of 80008 and the trailing spaces at other split points are what separate the
   * words. In 80004 the parenthesised text follows the quoted {0} directly.
   */
  static final Object[][] contents =
  {
    { "80005","\uc811\uc18d \uba54\ud0c0 \ub370\uc774\ud130\uac00 \ubd80"+
    "\uc801\ud569\ud569\ub2c8\ub2e4. \uc811\uc18d \uc0dd\uc131\uc744 "+
    "\uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4."}, 
    { "80004","\uc778\uc99d \uc81c\uacf5\uc790 \"{0}\"\uc744"+
    "(\ub97c) \ucd08\uae30\ud654\ud558\ub294 \uc911 \uc624\ub958\uac00 "+
    "\ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4."}, 
    { "80003","\uc791\uc5c5\uc774 \ubd80\uc801\ud569\ud569\ub2c8\ub2e4. "+
    "\ud480\uc5d0 \ub300\ud55c \uc811\uc18d\uc774 \uc774\ubbf8 "+
    "\ud574\uc81c\ub418\uc5c8\uc2b5\ub2c8\ub2e4."}, 
    { "80002","\uc811\uc18d\uc5d0 \ub300\ud55c \uc124\uba85\uc744 \uc0dd"+
    "\uc131\ud558\ub294 \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4."}, 
    { "80001","\uc811\uc18d\uc774 \uc5f4\ub824 \uc788\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4."}, 
    { "80000","\uc811\uc18d\uc774 \uc774\ubbf8 \uc5f4\ub838\uc2b5\ub2c8\ub2e4."}, 
    { "80008","'\ud30c\uc77c' \ud504\ub85c\ud1a0\ucf5c\uc5d0 \ub300\ud574\uc11c\ub294"+
    " Proxy\uac00 \uc9c0\uc6d0\ub418\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4."}, 
    { "80007","\uc811\uc18d \uc5f4\uae30\ub97c \uc2e4\ud328\ud588\uc2b5\ub2c8"
    +"\ub2e4. \ub9ac\uc18c\uc2a4 \ub05d\uc810 \"{0}\"\uc774(\uac00) "
    +"\uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4."}, 
    { "80006","\uc811\uc18d \uc778\uc2a4\ud134\uc2a4\ub97c \uc0dd"
    +"\uc131\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4. \ub9ac\uc18c\uc2a4 "
    +"\ub05d\uc810\uc774 \uc81c\uacf5\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4."}
  };

  /**
   * Each constant names the same key string as the matching row in the table.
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
