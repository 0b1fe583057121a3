/*
 * Lets a diagnostic output receive the jbo.debugoutput value that DiagnosticFactory chose it by.
 */
package oracle.jbo.common;

/**
 * A diagnostic output that is told the configuration it was set up with.
 */
public interface IDiagnostic2
{
  void initialized(String configString);
}
