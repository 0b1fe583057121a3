package oracle.adf.model.connection.webservice.impl;

import java.net.URL;
import java.util.HashMap;

import javax.xml.namespace.QName;

import oracle.adf.model.connection.webservice.api.WebServicePolicies;
import oracle.adf.model.connection.webservice.api.WebServicePortPolicy;
import oracle.adf.model.connection.webservice.util.XmlUtil;
import oracle.adf.share.logging.ADFLogger;
import oracle.j2ee.ws.reliability.interceptor.ReliabilityClientPortConfig;
import oracle.security.wss.config.SecurityConfigType;
import oracle.webservices.model.Component;
import oracle.webservices.model.Factory;
import oracle.webservices.model.SerializationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of WebServicePortPolicy helper interface.
 * 
 */
public class WebServicePortPolicyImpl 
    extends WebServicePoliciesBase implements WebServicePortPolicy {

	private static ADFLogger _logger = ADFLogger.createADFLogger(
	            "oracle.adf.connection.webservice");

    /**
     * Maps the resolved key store location to the original key store path,
     * which is restored on marshal.
     */ 
    private static HashMap sKeyStoreMap = new HashMap(); 


    /**
     * Only the security policy has its key-store paths rewritten. The reliability element is
     * stored exactly as found.
     */
    static Object unmarshal(Factory factory, Component component, Element element)
        throws SerializationException
    {
        try {
            WebServiceConnectionMessages.
                    debugUnmarshalPortPolicy(factory, component, element);

            WebServicePolicies p = new WebServicePortPolicyImpl();
            Element secElt = XmlUtil.firstChildWithName(element, "security"); 
            // Rewrites path attributes in place on the element being read. It also adds the
            // mappings from this element to the shared path map.
            fixUpKeystorePath(secElt);
            p.setPolicy("security", secElt);
            p.setPolicy("reliability", 
              XmlUtil.firstChildWithName(element, "reliability"));
            return p;

        } catch (RuntimeException ex) {
            WebServiceConnectionMessages.
                    debugUnmarshalPortPolicyFailure(element, ex);

            throw ex;
        }
    }

    static Element marshal(Factory factory, Component component, 
                           QName type, Object extension, Document ownerDoc)
        throws SerializationException
    {

        try {
                    
            WebServiceConnectionMessages.
                    debugMarshalPortPolicy(factory, 
                                           component, 
                                           type, 
                                           extension, 
                                           ownerDoc);

            WebServicePolicies p = (WebServicePolicies)extension;
            Element e = 
                ownerDoc.createElementNS(WebServicePolicies.EXTENSION_TYPE.
                 getNamespaceURI(), WebServicePolicies.EXTENSION_TYPE.getLocalPart());
            
            Element sec = null;
            if (p.hasPolicy("security")) {
                Element elem = (Element)p.getPolicy("security").cloneNode(true);
                //need to do this so that originally provided relative paths
                //are written as it is
                restoreKeyStorePaths(elem);
                sec = (Element)ownerDoc.importNode(elem, true);
            }
            // No security policy means no <security> child. An empty element is never written
            // here.
            if (sec != null) {
                e.appendChild(sec);
            }
            
            
            Element rel = null;
            if (p.hasPolicy("reliability")) {
                rel = 
                  (Element)ownerDoc.importNode(p.getPolicy("reliability"), true);                
            }
            // Reliability is written after security, matching the order used by unmarshal.
            if (rel != null) {
                e.appendChild(rel);
            }
            
            return e;

        } catch (RuntimeException ex) {
            WebServiceConnectionMessages.
                    debugMarshalPortPolicyFailure(factory, 
                                                       component, 
                                                       type, 
                                                       extension, 
                                                       ownerDoc, 
                                                       ex);

            throw ex;
        }
    }

    /**
     * Returns the security config for this port.
     * @param create If true, then a SecurityConfig object will be
     *               created if there is no existing object, otherwise
     *               the method will return null.
     * @return Security config for this port
     * @deprecated Use {@link #getPolicy}("security") instead.
     */
    public SecurityConfigType getSecurityConfig(boolean create) {
        throwObsoleteOperation("getPolicy(\"security\")");
        return null; // Never reached
    }

    /**
     * @param secConf Local security config to set
     * @deprecated Use {@link #setPolicy}("security",Element) instead. 
     */
    public void setSecurityConfig(SecurityConfigType secConf) {
        throwObsoleteOperation("setPolicy(\"security\",Element)");
    }

    /**
     * Returns the reliability config for this port.
     * @param create If true, then a ReliabilityClientPortConfig object will be
     *               created if there is no existing object, otherwise
     *               the method will return null.
     * @return Reliability config for this port
     * @deprecated Use {@link #getPolicy}("reliability") instead.
     */
    public ReliabilityClientPortConfig getReliabilityConfig(boolean create) {
        throwObsoleteOperation("getPolicy(\"reliability\")");
        return null; // Never reached
    }

    /**
     * @param config Local reliability config to set
     * @deprecated Use {@link #setPolicy}("reliability",Element) instead. 
     */
    public void setReliabilityConfig(ReliabilityClientPortConfig config) {
        throwObsoleteOperation("setPolicy(\"reliability\",Element)");
    }


    /**
     * Some policy, especially the security, may contain certain file path.
     * Key store paths starting with META-INF are resolved through the
     * context class loader to their actual location.
     */    
    private static void fixUpKeystorePath(Element e) {
        // sKeyStoreMap is static, so all port policies share it. Mappings from every unmarshal
        // are kept in it.
        _logger.fine("fixing up keystore paths");
        String keyStoreComp = "META-INF";
        String keyStoreTag = "key-store";
        String pathAttr = "path";
        //Note: Not using other attributes for the time being.
        if (e != null) {
            NodeList nodes = e.getElementsByTagName(keyStoreTag);
            if (nodes != null) {
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element elem = (Element)node;
                        Attr path = elem.getAttributeNode(pathAttr);
                        if (path != null) {
                            String oldPath = path.getValue();
                            _logger.fine("old path is " + oldPath);
                            // The prefix test is case-insensitive, so "meta-inf/ks.jks" also
                            // matches. The unchanged original string is what goes to the context
                            // class loader.
                            if (oldPath.toUpperCase().startsWith(keyStoreComp)) {
                                //need to obtain the correct location
                                //of the path from the class loader
                                URL url = Thread.currentThread().getContextClassLoader().
                                    getResource(oldPath);
                                // A path the class loader cannot resolve is left as it is and
                                // never enters the map.
                                if (url != null) {
                                    _logger.fine("resource URL for store is " + url.toExternalForm());                                        
                                    // For a resource inside a jar, getFile returns for example
                                    // "file:/app/a.jar!/META-INF/ks.jks". Dropping the '!' gives
                                    // "file:/app/a.jar/META-INF/ks.jks".
                                    String newPath = url.getFile();
                                    
                                    //check if there is a ! in newPath
                                    //This ends up when url.getFile is invoked
                                    //on a url resolved to a jar entry it has 
                                    //a ! embedded                                    
                                    Integer i1 = newPath.indexOf('!');
                                    // Only the first '!' is removed. A '!' at index 0 is kept.
                                    if (i1.intValue() > 0) {
                                        newPath = newPath.substring(0, i1.intValue()) + 
                                            newPath.substring(i1.intValue()+1, newPath.length());
                                    }
                                    // Keyed by the rewritten value, so restoreKeyStorePaths can
                                    // look a path up by the attribute's current value.
                                    sKeyStoreMap.put(newPath, oldPath);
                                    _logger.fine("new updated store path is " + newPath);                                        
                                    path.setValue(newPath);
                                    elem.setAttributeNode(path);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Used during marshal, restore the original keystore path 
     * from sKeyStoreMap if is available.
     * Note: This may be a null operation when provided keystore location
     * is absolute path.
     */
    private static void restoreKeyStorePaths(Element e) {
        // Only key-store paths whose current value is a map key are reverted. Absolute or
        // unresolved paths never entered the map and stay untouched.
        String keyStoreTag = "key-store";
        String pathAttr = "path";
        //Note: Not using other attributes for the time being.
        if (e != null) {
            NodeList nodes = e.getElementsByTagName(keyStoreTag);
            if (nodes != null) {
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element elem = (Element)node;
                        Attr path = elem.getAttributeNode(pathAttr);
                        if (path != null) {
                            String newPath = path.getValue();
                            //check if newPath is present in sKeyStoreMap
                            if (sKeyStoreMap.containsKey(newPath)) {
                                String oldPath = (String)sKeyStoreMap.get(newPath);
                                _logger.fine("Restoring path :-" + newPath + 
                                 " with original path :- " + oldPath);
                                path.setValue(oldPath);
                                elem.setAttributeNode(path);
                            }
                        }
                    }
                }
            }
        }
    }
}
