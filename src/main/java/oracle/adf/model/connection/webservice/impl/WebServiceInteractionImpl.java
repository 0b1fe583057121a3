/*
 * Wraps a web service model port so callers can read and change its SOAP address, and turns the
 * policy extensions on the port and its operations into a runtime configuration DOM tree. getUrl
 * and setUrl both go through the port's SOAP extension, and setUrl creates that extension if it is
 * missing. createRuntimeConfig builds a port-info element that holds a port-level runtime element
 * and an operations element with one operation child per port operation. Policy elements copied
 * into that tree are imported into a new document, so the stored policies are left where they are.
 */
package oracle.adf.model.connection.webservice.impl;

import oracle.adf.model.connection.webservice.api.WebServiceConnection;
import oracle.adf.model.connection.webservice.api.WebServiceInteraction;
import oracle.adf.model.connection.webservice.api.WebServicePolicies;
import oracle.j2ee.ws.model.soap.SoapPortImpl;
import oracle.j2ee.ws.reliability.interceptor.ReliabilityClientOperationSerializer;
import oracle.j2ee.ws.reliability.interceptor.ReliabilityClientPortSerializer;
import oracle.security.wss.interceptors.SecurityOperationSerializer;
import oracle.security.wss.interceptors.SecurityPortSerializer;
import oracle.webservices.model.Operation;
import oracle.webservices.model.Port;
import oracle.webservices.model.soap.SoapPort;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of WebServiceInteraction interface.
 * 
 */

class WebServiceInteractionImpl implements WebServiceInteraction {

    private static final SecurityPortSerializer SECURITY_PORT_SERIALIZER =
      new SecurityPortSerializer();

    private static final SecurityOperationSerializer SECURITY_OPERATION_SERIALIZER =
      new SecurityOperationSerializer();

    private static final ReliabilityClientPortSerializer RELIABILITY_PORT_SERIALIZER =
      new ReliabilityClientPortSerializer();
      
    private static final ReliabilityClientOperationSerializer RELIABILITY_OPERATION_SERIALIZER =
      new ReliabilityClientOperationSerializer();
      
    private WebServiceConnection connection;

    private Port port;

    /**
     * The connection is only stored and handed back by getConnection, while every other method
     * reads or changes the port.
     */
    protected WebServiceInteractionImpl(WebServiceConnection connection,
      Port port) {
        this.connection = connection;
        this.port = port;
    }

    protected WebServiceConnection getConnection() {
        return connection;
    }

    protected Port getPort() {
        return port;
    }

    public String getUrl() {
        // Unlike setUrl, this does not create a SOAP extension, so the port must already have one.
        return getSoapExt(port).getAddressUrl();
    }

    public void setUrl(String url) {
        SoapPort ext = getSoapExt(port);
        // A port with no SOAP extension gets a new one registered under the SOAP extension type
        // before the address is stored in it.
        if (ext == null) {
            ext = new SoapPortImpl();
            port.addExtension(SoapPort.EXTENSION_TYPE, ext);
        }

        ext.setAddressUrl(url);
    }

    /**
     * The class holds nothing open, so close has no effect.
     */
    public void close() {
        // Do nothing
    }

    protected SoapPort getSoapExt() {
        return getSoapExt(getPort());
    }

    protected static SoapPort getSoapExt(Port port) {
        return (SoapPort)port.getExtension(SoapPort.EXTENSION_TYPE);
    }

    /**
     * The result is built in a fresh XMLDocument and is not attached to it, for example port-info
     * > runtime plus operations > operation(name, input, output) > runtime.
     */
    protected Element createRuntimeConfig() {
        XMLDocument doc = new XMLDocument();
        Element portInfo = doc.createElement("port-info");

        Port p = getPort();
        portInfo.appendChild(createPortRuntimeConfig(p, doc));

        Element order = doc.createElement("operations");
        portInfo.appendChild(order);

        Operation[] operations = p.getOperations();
        for (int i = 0; i < operations.length; ++i) {
            Operation o = operations[i];
            Element elem = doc.createElement("operation");

            elem.setAttribute("name", o.getOperationName());

            String input = o.getInputName();
            // Blank names are skipped, so an input name of "  " gives no input attribute.
            if (input != null && input.trim().length() > 0) {
                elem.setAttribute("input", input);
            }

            String output = o.getOutputName();
            if (output != null && output.trim().length() > 0) {
                elem.setAttribute("output", output);
            }

            // Every operation element gets a runtime child, which is empty when the operation has
            // no policies.
            Element operationConfig =
              createOperationRuntimeConfig(o, doc);
            elem.appendChild(operationConfig);

            order.appendChild(elem);
        }

        return portInfo;
    }

    private static Element createPortRuntimeConfig(Port p, Document doc) {
        Element config = doc.createElement("runtime");

        // get the policies extension
        final WebServicePolicies policies =
          (WebServicePolicies) p.getExtension(WebServicePolicies.EXTENSION_TYPE);

        // get the XML config (if it exists)
        Element secele = (policies != null) 
          ? policies.getPolicy("security"): null;
        // no port level config exists, check if any operation has config for it
        if (secele == null && hasAnyOperationConfigForFeature(p, "security")) {
            // When the port has no security policy but at least one operation has one, an empty
            // security element is added so the port runtime still gets a security child.
            secele = doc.createElement("security");
        }
        
        // A null element is skipped, and a policy element from another document is imported rather
        // than moved.
        appendChild(config, secele);

        // get the XML config (if it exists) 
        Element relele = (policies != null) 
          ? policies.getPolicy("reliability"): null;
        // no port level config exists, check if any operation has config for it
        if (relele == null && hasAnyOperationConfigForFeature(p, "reliability")) {
        	relele = doc.createElement("reliability");
        }
        
        appendChild(config, relele);

        return config;
    }
    
    /**
     * Returns true at the first operation whose policies extension holds the feature key, and
     * false when the port has no operations.
     */
    private static boolean hasAnyOperationConfigForFeature(Port p, String feature) {
        Operation[] operations = p.getOperations();
        for (int i = 0; i < operations.length; ++i) {
            // get the policies extension
            final WebServicePolicies policies =
              (WebServicePolicies) operations[i].getExtension(WebServicePolicies.EXTENSION_TYPE);
            if (policies != null && policies.hasPolicy(feature)) {
            	return true;
            }            
        }
    	return false;
    }

    private static Element createOperationRuntimeConfig(Operation o,
      Document doc) {
        Element config = doc.createElement("runtime");
        // get the policies extension
        final WebServicePolicies policies =
            (WebServicePolicies) o.getExtension(WebServicePolicies.EXTENSION_TYPE);
        
        if (policies != null) {
        	// get the security config (if it exists)
            Element secele = policies.getPolicy("security");
            if (secele != null) {
                // A deep import copies the stored policy, so the operation's policies extension
                // keeps its own element.
                config.appendChild((Element)doc.importNode(secele, true));
            }
            // get the reliability config (if it exists)
            Element relele = policies.getPolicy("reliability");            
            if (relele != null) {
                config.appendChild((Element)doc.importNode(relele, true));            	
            }        	
        }
        return config;
    }
    
    /**
     * Does nothing when either element is null, and imports the child only when it belongs to
     * another document, so elements already created in the parent's document are appended as they
     * are.
     */
    private static void appendChild(Element parent, Element child) {
    	if (parent != null && child != null) {
        	Document doc = parent.getOwnerDocument();
        	if (child.getOwnerDocument() != doc) {
        		child = (Element)doc.importNode(child, true);
        	}
    		parent.appendChild(child);
    	}
    }
}
