/*
 * Supplies the Arabic message table for OrdJboException: five entries, codes 05000 to 05004, each
 * pairing a code with a text whose placeholders such as {0} are filled from the argument array
 * passed to the exception.
 */
package oracle.ord.im;

/**
 * Arabic messages of the OrdJboException class.
 <br>@see oracle.ord.im.OrdJboException
*/
public class OrdJboMsgBundle_ar extends OrdJboMsgBundle
{

    // Object array of all info on the JBO message except the exception class.
    private static final Object[][] sMessageStrings = 
    {
        {"05000", "\u0644\u0627 \u064a\u0648\u062c\u062f \u0645\u0627\u0644\u0643 \u0644\u0644\u0643\u0627\u0626\u0646 {0}."} ,
        {"05001", "\u0627\u0644\u0643\u0627\u0626\u0646 {0} \u0644\u0627 \u064a\u0646\u062a\u0645\u064a \u0644\u0646\u0637\u0627\u0642\u0627\u062a interMedia."} ,
        {"05002", "\u062d\u0627\u0644\u0629 \u063a\u064a\u0631 \u0645\u0634\u0631\u0648\u0639\u0629: \u064a\u0643\u0648\u0646 \u0627\u0644\u0623\u0633\u0644\u0648\u0628 {0} \u063a\u064a\u0631 \u0645\u062f\u0639\u0648\u0645 \u0639\u0646\u062f \u0639\u062f\u0645 \u0627\u062a\u0635\u0627\u0644 \u0627\u0644\u0643\u0627\u0626\u0646 {1} \u0628\u0642\u0627\u0639\u062f\u0629 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a."} ,
        {"05003", "\u0627\u0644\u0623\u0633\u0644\u0648\u0628 {0} \u063a\u064a\u0631 \u0645\u062f\u0639\u0648\u0645 \u0641\u064a {1}."} ,
        {"05004", "\u0627\u0644\u0623\u0633\u0644\u0648\u0628 {0} \u063a\u064a\u0631 \u0645\u0646\u0641\u0630 \u0644\u0644\u0637\u0628\u0642\u0629 {1}."} 
    };    
    
    /**
     * JBO messages.
    */
    public Object[][] getContents()
    {
        // Returns the shared static array itself, not a copy, so anything that alters an entry
        // changes the table for every later lookup.
        return sMessageStrings;
    }
}
