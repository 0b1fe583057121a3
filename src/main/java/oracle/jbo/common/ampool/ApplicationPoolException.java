package oracle.jbo.common.ampool;

import java.io.PrintStream;
import java.io.PrintWriter;

import oracle.jbo.JboException;

/**
 * This is an exception class for ApplicationPool.
 */
public class ApplicationPoolException extends JboException {

  /**
   * Keep this value unchanged so that serialized instances stay readable.
   */
  @SuppressWarnings("compatibility:-1164739108000326693")
  static final long serialVersionUID = 4199995304429115537L;

  /**
   * Internal method that is initialize all the variables to a known state
   */
  private void init() {
    // Constructors never set the cookie. It stays null until setSessionCookie is called.
    mCookie = null;
  }

  // ************************
  //  CONSTRUCTORS SECTION  *
  // ************************

  /**
   * Construct an ApplicationPoolException
   * @param bundle_class the class object of the ResourceBundle instance, will be used to find the corresponding message to the code
   * @param code the key into the resource bundle for the message string
   * @param inserts additional optional parameters that will be inserted into the message string.
   */
  public ApplicationPoolException(Class bundle_class, String code, Object[] inserts) {
    super(bundle_class, code, inserts);
    init();
  }


  /**
   * Construct an ApplicationPoolException
   * @param bundle_class the class object of the ResourceBundle instance, will be used to find the corresponding message to the code
   * @param code the key into the resource bundle for the message string
   * @param inserts additional optional parameters that will be inserted into the message string.
   * @param exceptions Array of exceptions which are recorded as being the cause of this exception
   */
  public ApplicationPoolException(Class bundle_class, String code, Object[] inserts,
                                  Exception[] exceptions) {
    super(bundle_class, code, inserts, exceptions);
    init();
  }

  /**
   * When peer exceptions exist, this exception's own trace is replaced by its message plus the
   * first peer's trace. Output goes to standard output, unlike Throwable's default of standard
   * error. This relies on hasPeerExceptions() being true only when getExceptions() has at least
   * one element.
   */
  public void printStackTrace() {
    if (hasPeerExceptions()) {
      System.out.println(getMessage()); // print the message, then the original backtrace
      Exception[] subs = getExceptions();
      // only the first peer exception's trace is printed
      subs[0].printStackTrace();
    } else
      super.printStackTrace();
  }


  /**
   * Same substitution as printStackTrace(), written to the given stream.
   */
  public void printStackTrace(PrintStream ps) {
    if (hasPeerExceptions()) {
      ps.println(getMessage());
      Exception[] subs = getExceptions();
      subs[0].printStackTrace(ps);
    } else
      super.printStackTrace(ps);
  }


  /**
   * Same substitution as printStackTrace(), written to the given writer.
   */
  public void printStackTrace(PrintWriter pw) {
    if (hasPeerExceptions()) {
      pw.println(getMessage());
      Exception[] subs = getExceptions();
      subs[0].printStackTrace(pw);
    } else
      super.printStackTrace(pw);
  }

  public void setSessionCookie(SessionCookie cookie) {
    mCookie = cookie;
  }

  public SessionCookie getSessionCookie() {
    return mCookie;
  }

  private SessionCookie mCookie;

}
