package oracle.ord.im;

import oracle.jbo.JboException;

public class OrdJboException extends JboException {
    /**
     * Returned by getProductCode and paired with the message ids from the bundle.
     */
    private static final String ORD_JBO_INTEGRATION_PRODUCT_CODE = "OJI";
    private static final String ORD_JBO_RESOURCE_NAME = "OrdJboMsgBundle.class";
    
    public OrdJboException(String s, Object[] o) {
       super(bundleClass(), s, o);
    }

    /**
     * Loaded on first use without synchronization. Concurrent first calls may each load it, and
     * they get the same Class.
     */
    private static Class msgBundleClass = null;
    private static Class bundleClass() {
    if (msgBundleClass == null) {
      msgBundleClass = loadClass("oracle.ord.im.OrdJboMsgBundle");
    }
    return msgBundleClass;
    }

    /*
     * Module specific getResourceName()
     * method that returns the String name of the resource bundle.  It is the JDC
     * responsibility to override this method in their respective JDC modules 
     */
    public String getResourceName() {
        return ORD_JBO_RESOURCE_NAME;
    }
      
    /*
     * Module specific getProductCode()
     * method that returns the product code of the resource bundle.  It is the JDC
     * responsibility to override this method in their respective JDC modules 
     */
    public String getProductCode() {
        return ORD_JBO_INTEGRATION_PRODUCT_CODE;
    } 

  
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing bundle class surfaces as NoClassDefFoundError, an Error that handlers for
            // JboException do not catch.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
