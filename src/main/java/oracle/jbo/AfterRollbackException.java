/*
 * Collects the listener exceptions raised after a rollback as peers, with no message parameters.
 */
package oracle.jbo;

/**
 * Raised when listeners fail after a rollback; their exceptions are its peer exceptions.
 */
public class AfterRollbackException extends JboException
{
  public AfterRollbackException(Exception[] exceptions)
  {
    super(CSMessageBundle.class, "26102", null, exceptions);
  }
}
