/*
 * Routes framework diagnostics to the output that DiagnosticFactory creates once, when the class
 * loads. A null output means diagnostics are off, and every method then does nothing.
 */
package oracle.jbo.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Diagnostic output of the framework, sent where DiagnosticFactory says; off by default.
 */
public final class Diagnostic
{
  private static final IDiagnostic mDiag = DiagnosticFactory.createDiagnostic();

  private Diagnostic()
  {
  }

  public static boolean isOn()
  {
    return mDiag != null;
  }

  public static void println(String msg)
  {
    if (mDiag != null)
    {
      mDiag.println(msg);
    }
  }

  public static void printStackTrace(Throwable t)
  {
    if (mDiag != null)
    {
      StringWriter sw = new StringWriter();
      // The trace is rendered to a string first so that it reaches the output in a single println
      // call.
      t.printStackTrace(new PrintWriter(sw));
      mDiag.println(sw.toString());
    }
  }

  public static void ASSERT(boolean condition)
  {
    ASSERT(condition, "");
  }

  /**
   * Reports an internal condition that does not hold, with the stack where it was found.
   */
  public static void ASSERT(boolean condition, String msg)
  {
    // A failed assertion is only printed, never thrown, so execution continues either way.
    if (!condition && mDiag != null)
    {
      printStackTrace(new IllegalStateException("ASSERT FAILED: " + msg));
    }
  }
}
