package oracle.adf.model.connection.webservice.impl;

import javax.xml.namespace.QName;

import oracle.adf.model.connection.webservice.api.WebServiceOperationPolicy;
import oracle.adf.model.connection.webservice.api.WebServicePolicies;
import oracle.adf.model.connection.webservice.util.XmlUtil;
import oracle.j2ee.ws.reliability.interceptor.ReliabilityClientOperationConfig;
import oracle.security.wss.config.SecurityOperationConfigType;
import oracle.webservices.model.Component;
import oracle.webservices.model.Factory;
import oracle.webservices.model.SerializationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of WebServiceOperationPolicy helper interface.
 * 
 */
public class WebServiceOperationPolicyImpl 
  extends WebServicePoliciesBase implements WebServiceOperationPolicy {

    /**
     * Takes the first <security> and <reliability> children. A missing child gives null, and
     * setPolicy(null) stores nothing, so hasPolicy stays false for it. Runtime failures are logged
     * and rethrown unchanged.
     */
    static Object unmarshal(Factory factory, Component component, Element element)
    throws SerializationException
    {
        try {
                    
            WebServiceConnectionMessages.
                    debugUnmarshalOperationPolicy(factory, 
                                                  component, 
                                                  element);

            WebServicePolicies p = new WebServiceOperationPolicyImpl();
            
            Element secConf = XmlUtil.firstChildWithName(element, "security");
            p.setPolicy("security", secConf);
            
            Element relConf = XmlUtil.firstChildWithName(element, "reliability");
            p.setPolicy("reliability", relConf);
            
            return p;

        } catch (RuntimeException ex) {
            WebServiceConnectionMessages.
                    debugUnmarshalOperationPolicyFailure(factory, 
                                                         component, 
                                                         element, 
                                                         ex);

            throw ex;
        }
    }

    /**
     * Wraps the policies in an element named by WebServicePolicies.EXTENSION_TYPE, with security
     * before reliability. The extension must be a WebServicePolicies. Children are deep-imported
     * into ownerDoc, so the stored elements keep their original owner.
     */
    static Element marshal(Factory factory, Component component, 
                           QName type, Object extension, Document ownerDoc)
    throws SerializationException
    {

        try {
                    
            WebServiceConnectionMessages.
                    debugMarshalOperationPolicy(factory, 
                                                 component, 
                                                 type, 
                                                 extension, 
                                                 ownerDoc);
            Element e =           
              ownerDoc.createElementNS(WebServicePolicies.EXTENSION_TYPE.
                getNamespaceURI(), WebServicePolicies.EXTENSION_TYPE.getLocalPart());
            // Any other extension type fails with ClassCastException, which is logged by the catch
            // below and rethrown.
            WebServicePolicies p = (WebServicePolicies)extension;
            if (p.hasPolicy("security")) {
              e.appendChild(ownerDoc.importNode(p.getPolicy("security"), true));
            }
            if (p.hasPolicy("reliability")) {
              e.appendChild(ownerDoc.importNode(p.getPolicy("reliability"), true));
            }
            return e;

        } catch (RuntimeException ex) {
            WebServiceConnectionMessages.
                    debugMarshalOperationPolicyFailure(factory, 
                                                       component, 
                                                       type, 
                                                       extension, 
                                                       ownerDoc, 
                                                       ex);

            throw ex;
        }
    }

    /**
     * Returns the security config for this operation.
     * @param create If true, then a SecurityConfig object will be
     *               created if there is no existing object, otherwise
     *               the method will return null.
     * @return Security config for this operation
     * @deprecated Use {@link #getPolicy}("security") instead.
     */
    public SecurityOperationConfigType getSecurityConfig(boolean create) {
        // Always throws UnsupportedOperationException, so callers never get a config object. The
        // return only satisfies the compiler.
        throwObsoleteOperation("getPolicy(\"security\")");
        return null; // Never reached
    }

    /**
     * @param secConf Local security config to set
     * @deprecated Use {@link #setPolicy}("security",Element) instead. 
     */
    public void setSecurityConfig(SecurityOperationConfigType secConf) {
        // Always throws. Element-based policies replaced this typed setter.
        throwObsoleteOperation("setPolicy(\"security\",Element)");
    }
    
    /**
     * Returns the reliability config for this operation.
     * @param create If true, then a ReliabilityClientOperationConfig object will be
     *               created if there is no existing object, otherwise
     *               the method will return null.
     * @return Reliability config for this operation
     * @deprecated Use {@link #getPolicy}("reliability") instead.
     */
    public ReliabilityClientOperationConfig getReliabilityConfig(boolean create) {
        // Always throws UnsupportedOperationException. The return is unreachable.
        throwObsoleteOperation("getPolicy(\"reliability\")");
        return null; // Never reached
    }

    /**
     * @param config Local reliability config to set
     * @deprecated Use {@link #setPolicy}("reliability",Element) instead. 
     */
    public void setReliabilityConfig(ReliabilityClientOperationConfig config) {
        throwObsoleteOperation("setPolicy(\"reliability\",Element)");
    }

}
