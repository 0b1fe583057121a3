/*
 * Exception that gathers the failures of rows read from XML under one message that names the XML
 * tag.
 */
package oracle.jbo;

import com.sun.java.util.collections.ArrayList;

/**
 * Raised when rows read from XML fail; their failures are its peer exceptions.
 */
public class ReadXMLException extends JboException
{
  public ReadXMLException(String tag, ArrayList exceptions)
  {
    this("25025", new Object[] { tag }, exceptions);
  }

  /**
   * Lets subclasses supply their own message code and parameters while attaching the failures the
   * same way, through AttrValException.addAll.
   */
  ReadXMLException(String errorCode, Object[] params, ArrayList exceptions)
  {
    super(CSMessageBundle.class, errorCode, params);
    AttrValException.addAll(this, exceptions, true);
  }
}
