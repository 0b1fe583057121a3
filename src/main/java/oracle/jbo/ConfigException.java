/*
 * Passes the caller's bundle, message id and parameters unchanged to JboException.
 */
package oracle.jbo;

/**
 * Raised when a configuration cannot be read, found or written.
 */
public class ConfigException extends JboException
{
  public ConfigException(Class bundleClass, String errorCode, Object[] params)
  {
    super(bundleClass, errorCode, params);
  }
}
