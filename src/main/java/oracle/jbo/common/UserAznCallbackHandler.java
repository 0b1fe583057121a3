/*
 * JAAS callback handler that holds a username, password and optional config string, which must be
 * set before login. When answering callbacks, name and password callbacks receive the stored
 * values, and text-output callbacks of the three standard types are accepted silently. A callback
 * whose class name is JAZNContextCallback receives a JAZNConfig built reflectively from the config
 * string. Any other callback is skipped without throwing UnsupportedCallbackException.
 */
package oracle.jbo.common;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * This is storage for Username and Password which are used by JAAS for authentication.
 */

class UserAznCallbackHandler implements CallbackHandler {
  String mUsername;
  String mPassword;
  String mConfigStr;

  /**
   * Store given name in own private field.
   */
  public void setUsername(String name) {
    // Null becomes the empty string, so NameCallback receives "" rather than null.
    this.mUsername = (name == null) ? "" : name;
  }

  /**
   * Store given password in own private field.
   */
  public void setPassword(String password) {
    // handle calls new String(mPassword), which throws NullPointerException on null; setPassword
    // must therefore run before handle, and it maps null to "".
    this.mPassword = (password == null) ? "" : password;
  }

  public void setConfig(String configStr) {
    this.mConfigStr = configStr;
  }

  /**
   * Supplies the stored credentials and configuration to the callbacks.
   */
  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
    // Each callback is handled on its own; unrecognised types fall through with no effect.
    for (int i = 0; i < callbacks.length; i++)
      if (callbacks[i] instanceof TextOutputCallback) {
        // only the standard message types are accepted
        TextOutputCallback toc = (TextOutputCallback) callbacks[i];
        switch (toc.getMessageType()) {
        case TextOutputCallback.INFORMATION:
          break;
        case TextOutputCallback.ERROR:
          break;
        case TextOutputCallback.WARNING:
          break;
        default:
          // Any message type other than the three standard ones aborts the whole handle call with
          // an IOException.
          throw new IOException("Unsupported message type: " + toc.getMessageType());
        }

      } else if (callbacks[i] instanceof NameCallback) {
        // supply the stored username
        NameCallback nc = (NameCallback) callbacks[i];
        nc.setName(mUsername);
      } else if (callbacks[i] instanceof PasswordCallback) {
        // supply the stored password
        PasswordCallback pc = (PasswordCallback) callbacks[i];
        // Each call hands the callback a fresh char array.
        pc.setPassword((new String(mPassword)).toCharArray());
      } else if (mConfigStr != null) {
        try {
          String name = callbacks[i].getClass().getName();
          // The callback is recognised by class name because its type cannot be referenced
          // directly.
          if (name.equals("oracle.security.jazn.callback.JAZNContextCallback")) {
            //set JAZNConfig explicitly
            Class aznconfigCls = Class.forName("oracle.security.jazn.JAZNConfig");
            Constructor cons = aznconfigCls.getConstructor(new Class[] { Class.forName("java.lang.String") });
            Object configobj = null;
            if (cons != null)
              configobj = cons.newInstance(new Object[] { mConfigStr });

            if (configobj != null) {
              Method method = callbacks[i].getClass().getMethod("setJAZNConfig", new Class[] { aznconfigCls });
              if (method != null)
                method.invoke(callbacks[i], new Object[] { configobj });
            }
          }
        } catch (Exception e) {
        }
      }
  }
}
