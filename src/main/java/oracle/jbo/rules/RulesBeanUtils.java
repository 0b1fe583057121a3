/*
 * Runs a chain of validators over one attribute change. It either stops at the first throw or
 * collects every JboException, so the caller can report them together.
 */
package oracle.jbo.rules;

import com.sun.java.util.collections.ArrayList;

import java.util.Iterator;

import oracle.jbo.AttrValException;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.JboException;
import oracle.jbo.Row;

/**
 * Runs the validators of an attribute.
 */
public class RulesBeanUtils
{
  /**
   * Runs every validator on the context's new value. With firstFailure true, the first failure is
   * thrown as it is and null is returned. Otherwise every validator runs, their JboExceptions are
   * gathered into one AttrValException (27025) carrying the row's key, which is returned for the
   * caller to throw, or null when all passed; other exceptions are thrown at once.
   */
  public static AttrValException validate(Iterator validators, Row row, JboValidatorContext ctx,
                                          boolean firstFailure)
  {
    // The list is created only on the first failure, so a run with no failures allocates nothing
    // and returns null below.
    ArrayList exceptions = null;
    while (validators.hasNext())
    {
      JboValidatorInterface validator = (JboValidatorInterface)validators.next();
      if (firstFailure)
      {
        // There is no catch here, so the validator's exception leaves this method directly.
        validator.validate(ctx);
      }
      else
      {
        try
        {
          validator.validate(ctx);
        }
        catch (JboException e)
        {
          if (exceptions == null)
            exceptions = new ArrayList(5);
          exceptions.add(e);
        }
      }
    }
    // This is also reached whenever firstFailure is true and no validator threw.
    if (exceptions == null)
      return null;

    AttrValException ve = new AttrValException(CSMessageBundle.class, "27025",
                                               ctx.getSourceFullName(),
                                               ctx.getAttributeDef().getName(),
                                               ctx.getNewValue(), exceptions, true);
    // The row key tells the caller which row the gathered errors belong to.
    ve.setRowKey(ctx.getSourceType(), row.getKey());
    return ve;
  }
}
