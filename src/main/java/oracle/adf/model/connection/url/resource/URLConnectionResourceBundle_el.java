/*
 * Supplies Greek texts for the nine URLConnectionResource keys. ResourceBundle.getBundle selects
 * this class for Greek locales by its _el suffix. A key that is missing here is looked up in the
 * parent, the default URLConnectionResourceBundle, and its English text is returned.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

/**
 * Exception Resource Bundle for the Connection Framework
 */
public class URLConnectionResourceBundle_el extends ListResourceBundle {
  /**
   * Returns the static array itself, not a copy; ListResourceBundle reads it once when it first
   * needs its lookup map.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * The keys must match the URLConnectionResource constants exactly, and no key or text may be
   * null, or building the lookup map throws NullPointerException. Both {0} slots, in ERR_PROVIDER
   * and ERR_RESOURCE_UNAVAILABLE, must stay in the Greek texts.
   */
  static final Object[][] contents =
      { { URLConnectionResource.ERR_INV_DESC,
          "Μη έγκυρα μεταδεδομένα σύνδεσης. Η δημιουργία της σύνδεσης απέτυχε." },
        { URLConnectionResource.ERR_PROVIDER,
          "Παρουσιάστηκε σφάλμα κατά την αρχικοποίηση του παροχέα δεδομένων ελέγχου ταυτότητας \"{0}\"." }, 
        { URLConnectionResource.ERR_RELEASED,
          "Μη έγκυρη λειτουργία. Έχει ήδη γίνει προώθηση της σύνδεσης στο χώρο συγκέντρωσης. " },
        { URLConnectionResource.ERR_DESC,
          "Παρουσιάστηκε σφάλμα κατά τη δημιουργία της περιγραφής της σύνδεσης." },
        { URLConnectionResource.ERR_CLOSE, "Η σύνδεση δεν είναι ανοιχτή." },
        { URLConnectionResource.ERR_OPEN,
          "Η σύνδεση είναι ήδη ανοιχτή. " }, 
        { URLConnectionResource.ERR_NO_PROXY_SUPPORT,
          "Δεν υποστηρίζεται πρωτόκολλο \"file\" για τον ενδιάμεσο server." }, 
        { URLConnectionResource.ERR_RESOURCE_UNAVAILABLE,
          "Αποτυχία ανοίγματος σύνδεσης. Το τελικό σημείο πόρου \"{0}\" δεν υπάρχει." }, 
        { URLConnectionResource.ERR_NO_URL,
          "Δεν είναι δυνατή η δημιουργία του στιγμιότυπου σύνδεσης. Δεν έχει δηλωθεί το τελικό σημείο του πόρου. " }
      };

  /**
   * Each MSGID constant repeats an ERR key value; MSGID_80001, for instance, equals ERR_CLOSE.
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
