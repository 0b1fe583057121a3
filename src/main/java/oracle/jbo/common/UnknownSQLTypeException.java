/*
 * Exception for a database type that cannot be mapped. It uses message key "25000" from a bundle
 * class loaded on first use, with the type name as the only argument.
 */
package oracle.jbo.common;

import oracle.jbo.JboException;

public class UnknownSQLTypeException extends JboException {
  static final long serialVersionUID = -5619860948548953117L;
  public UnknownSQLTypeException(Class msgBundle, String msgKey, Object[] args) {
    super(msgBundle, msgKey, args);
  }

  public UnknownSQLTypeException(String dbtype) {
    this(getCsMessageBundleClass(), "25000", new Object[] { dbtype });
  }

  private static Class csMessageBundleClass;

  private static final Class getCsMessageBundleClass() {
    Class c = null;
    // The bundle class is cached after the first lookup; concurrent first calls may each load it,
    // but Class.forName yields the same class.
    if ((c = csMessageBundleClass) == null)
      csMessageBundleClass = c = loadClass("oracle.jbo.CSMessageBundle");
    return c;
  }
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException cnf) {
      // Turns a missing bundle class into an unchecked Error.
      throw new NoClassDefFoundError(cnf.getMessage());
    }
  }
}
