/*
 * isValid reports the state without throwing, while validate throws on failure.
 */
package oracle.jbo.server;

/**
 * An object whose validation is pending; validate throws when it is not valid.
 */
public interface ValidationListener
{
  void validate();

  boolean isValid();
}
