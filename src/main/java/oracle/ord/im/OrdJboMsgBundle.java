/*
 * Supplies the English texts for the image domain error ids as a ListResourceBundle, looked up by
 * id; the {0} and {1} placeholders take the arguments an exception passes.
 */
package oracle.ord.im;

import java.util.ListResourceBundle;

/**
 * English messages of the image domain exceptions (OrdJboException), keyed by message id.
 */
public class OrdJboMsgBundle extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return sMessageStrings;
  }

  /**
   * Each row pairs a message id with its text; WrongTierException uses 05004 with a method name
   * and a tier name.
   */
  private static final Object[][] sMessageStrings =
  {
    {"05000", "The object {0} has no owner."},
    {"05001", "The object {0} does not belong to the media domains."},
    {"05002", "Illegal state: the method {0} is not supported while the object {1} is not connected to the database."},
    {"05003", "The method {0} is not supported in {1}."},
    {"05004", "The method {0} is not implemented for the tier {1}."}
  };
}
