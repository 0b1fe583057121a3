/*
 * Picks how a session cookie is made: if the connection parameters merely contain the jbo.iswebapp
 * key, whatever its value, the request is passed on to a factory that is loaded by name once and
 * then reused; null parameters or a missing key give a plain RemoteCookieImpl, which does not
 * receive the parameters.
 */
package oracle.jbo.common.ampool;

import java.util.Properties;

import oracle.jbo.JboException;
import oracle.jbo.common.JBOClass;

public class RemoteCookieFactory implements SessionCookieFactory {
    private SessionCookieFactory mHttpFactory;

    private void initializeDefaults() {
        mHttpFactory = null;
    }
    
    public RemoteCookieFactory() {
        initializeDefaults();
    }

    public SessionCookie createSessionCookie(String jboConnMsgType, String appModuleDef, ApplicationPool pool,
                                             Properties theConParams) {
        
        // First check to see if we are in a web application.
        if (theConParams != null && theConParams.containsKey("jbo.iswebapp")) {
            
            // create the http factory if it hasn't been created before.
            if (mHttpFactory == null)
            {
                try {
                    // The class is resolved by name at run time, so a missing or uninstantiable
                    // class shows up only here and is rethrown as a JboException.
                    mHttpFactory=(SessionCookieFactory)JBOClass.forName("oracle.jbo.http.HttpRemoteSessionCookieFactory")
                                                                                .newInstance();    
                }
                catch (Exception e)
                {
                      throw new JboException(e);
                }
            }
            
            
            return mHttpFactory.createSessionCookie(jboConnMsgType,appModuleDef,pool,theConParams);
        
        } else {
            return new RemoteCookieImpl(jboConnMsgType,appModuleDef,pool );
        }
    }
}
