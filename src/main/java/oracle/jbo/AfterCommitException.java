/*
 * Collects the listener exceptions raised after a commit as peers under one fixed message id.
 */
package oracle.jbo;

/**
 * Raised when listeners fail after a commit; their exceptions are its peer exceptions.
 */
public class AfterCommitException extends JboException
{
  public AfterCommitException(Exception[] exceptions)
  {
    super(CSMessageBundle.class, "26100", null, exceptions);
  }
}
