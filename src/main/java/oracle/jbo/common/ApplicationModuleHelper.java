/*
 * Base for application module helpers; init creates an empty caches list and storages map, each
 * sized ten.
 */
package oracle.jbo.common;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

public abstract class ApplicationModuleHelper extends PropertiesHelper {

    protected ArrayList caches;
    private HashMap storages;
    protected int qvId = 0;
    
    protected void init() {
        caches = new ArrayList(10);
        storages = new HashMap(10);
    }

}
