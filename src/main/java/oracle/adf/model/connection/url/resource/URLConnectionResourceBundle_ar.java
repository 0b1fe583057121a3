/*
 * Supplies Arabic texts for the same nine URLConnectionResource keys. ResourceBundle.getBundle
 * selects this class for Arabic locales by its _ar suffix. Any key not found here falls back to
 * URLConnectionResourceBundle through the parent chain.
 */
package oracle.adf.model.connection.url.resource;

import java.util.ListResourceBundle;

/**
 * Exception Resource Bundle for the Connection Framework
 */
public class URLConnectionResourceBundle_ar extends ListResourceBundle {
  /**
   * Returns the shared static array; ListResourceBundle reads it once to build its lookup map.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * The keys must match those in the default bundle exactly. The {0} slots in the ERR_PROVIDER and
   * ERR_RESOURCE_UNAVAILABLE texts must stay in place so that a supplied argument still appears in
   * the translated message.
   */
  static final Object[][] contents =
      { { URLConnectionResource.ERR_INV_DESC,
          "بيانات تعريف الاتصال غير صالحة. فشل تكوين الاتصال." },
        { URLConnectionResource.ERR_PROVIDER,
          "حدث خطأ أثناء تهيئة موفر التصديق \"{0}\"." }, 
        { URLConnectionResource.ERR_RELEASED,
          "العملية غير صالحة. تم إجراء الاتصال بالمجمع بالفعل. " },
        { URLConnectionResource.ERR_DESC,
          "حدث خطأ أثناء تكوين وصف الاتصال." },
        { URLConnectionResource.ERR_CLOSE, "الاتصال غير مفتوح." },
        { URLConnectionResource.ERR_OPEN,
          "الاتصال مفتوح بالفعل. " }, 
        { URLConnectionResource.ERR_NO_PROXY_SUPPORT,
          "لا يتم دعم البروكسي لبروتوكول \"الملف\"." }, 
        { URLConnectionResource.ERR_RESOURCE_UNAVAILABLE,
          "فشل فتح الاتصال. نقطة انتهاء المورد \"{0}\" غير موجودة." }, 
        { URLConnectionResource.ERR_NO_URL,
          "لا يمكن تكوين طبعة الاتصال. لم يتم توفير نقطة انتهاء المورد. " }
      };

  /**
   * These constants repeat the ERR key values; MSGID_80007, for instance, equals
   * ERR_RESOURCE_UNAVAILABLE.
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
