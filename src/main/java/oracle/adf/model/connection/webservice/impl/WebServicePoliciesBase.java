/*
 * Keeps policy elements in a map keyed by name strings such as "security" and "reliability", and
 * the constructor creates that map. Setting a null policy removes its key, so hasPolicy then
 * returns false. throwObsoleteOperation logs and then throws an UnsupportedOperationException for
 * deprecated subclass accessors.
 */
package oracle.adf.model.connection.webservice.impl;

import java.util.HashMap;
import java.util.Map;

import oracle.adf.model.connection.webservice.api.WebServicePolicies;

import org.w3c.dom.Element;

/**
 * The base implementation class of WebServicePolicies helper interface
 *
 */
public class WebServicePoliciesBase implements WebServicePolicies {
    private Map config;
    
    private void initConfig() {
        config = new HashMap();
    }

    public boolean hasPolicy(String namespace) {
        return config.containsKey(namespace);
    }
    
    public Element getPolicy(String namespace) {
        return (Element)config.get(namespace);
    }

    /**
     * Because a null policy is removed rather than stored, hasPolicy being true means getPolicy
     * returns a non-null element.
     */
    public void setPolicy(String namespace, Element policy) {
        if (policy == null) {
            config.remove(namespace);
        } else {
            config.put(namespace, policy);
        }
    }
    
    /**
     * The exception message names the replacement call, and the failure is logged before it is
     * thrown.
     */
    protected void throwObsoleteOperation(String alternative) {
        UnsupportedOperationException uoe =
            new UnsupportedOperationException(
                "This method should no longer be used.  " + 
                "Please use " + alternative + ".");
        uoe.fillInStackTrace();
        WebServiceConnectionMessages.debugObsoleteOperationFailure(uoe);
        throw uoe;
    }
    
    public WebServicePoliciesBase() {
        initConfig();
    }
}
