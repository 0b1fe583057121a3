/*
 * Exception for one row read from XML that failed, whose message names the tag and the row key.
 */
package oracle.jbo;

import com.sun.java.util.collections.ArrayList;

/**
 * Raised when one row read from XML fails.
 */
public class RowReadXMLException extends ReadXMLException
{
  public RowReadXMLException(Key key, String tag, ArrayList exceptions)
  {
    super("25026", new Object[] { tag, key }, exceptions);
  }

  public void setRowKey(Key key)
  {
    // Writes the key into slot 1 of the parameter array, the slot the constructor filled with the
    // key.
    getErrorParameters()[1] = key;
  }
}
