/*
 * Receives diagnostic text: print writes it without a line end, println with one.
 */
package oracle.jbo.common;

/**
 * Where Diagnostic sends its output.
 */
public interface IDiagnostic
{
  void print(String msg);

  void println(String msg);
}
