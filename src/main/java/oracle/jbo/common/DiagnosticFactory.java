/*
 * Chooses the diagnostic output once from a system property, read through getProperty, and hands
 * it to Diagnostic; an unset or unrecognized value yields null.
 */
package oracle.jbo.common;

/**
 * Creates the diagnostic output named by the property jbo.debugoutput: "console" prints to the
 * standard output, "adflogger" logs through ADFLoggerDiagnosticImpl, anything else (the default
 * "silent") turns diagnostics off.
 */
public class DiagnosticFactory
{
  static final String DEBUG_OUTPUT = "jbo.debugoutput";

  public static String getProperty(String name)
  {
    return System.getProperty(name);
  }

  /**
   * @return the configured output, or null when diagnostics are off.
   */
  static IDiagnostic createDiagnostic()
  {
    String config = getProperty(DEBUG_OUTPUT);
    IDiagnostic diag = null;
    // Matching ignores case, and a null property matches neither name, so diagnostics stay off.
    if ("console".equalsIgnoreCase(config))
    {
      diag = new IDiagnostic()
      {
        public void print(String msg)
        {
          System.out.print(msg);
        }

        public void println(String msg)
        {
          System.out.println(msg);
        }
      };
    }
    else if ("adflogger".equalsIgnoreCase(config))
    {
      diag = new ADFLoggerDiagnosticImpl();
    }
    // Only an output that also implements IDiagnostic2 is told the configuration string; the
    // console output created above does not implement it.
    if (diag instanceof IDiagnostic2)
    {
      ((IDiagnostic2)diag).initialized(config);
    }
    return diag;
  }
}
