package oracle.jbo;

/**
 * A warning: a message with an id that is reported to the client and not thrown.
 */
public class JboWarning extends JboException
{
  public JboWarning(Class bundleClass, String errorCode, Object[] params)
  {
    super(bundleClass, errorCode, params);
  }
}
