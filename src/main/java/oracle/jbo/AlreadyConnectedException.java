/*
 * Signals a repeated connect with a fixed message id and no parameters.
 */
package oracle.jbo;

/**
 * Raised on connecting a transaction that is already connected.
 */
public class AlreadyConnectedException extends JboException
{
  public AlreadyConnectedException()
  {
    super(CSMessageBundle.class, "25201", null);
  }
}
