/*
 * Collects the listener exceptions raised after a post as peers under one fixed message id.
 */
package oracle.jbo;

/**
 * Raised when listeners fail after a post; their exceptions are its peer exceptions.
 */
public class AfterPostException extends JboException
{
  public AfterPostException(Exception[] exceptions)
  {
    super(CSMessageBundle.class, "26101", null, exceptions);
  }
}
