/*
 * Deserializes a byte array into the array of piggyback entries once, in the constructor, and
 * hands that array out afterwards.
 */
package oracle.jbo.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import oracle.jbo.JboException;

/**
 * The piggyback entries read back from their written form: an array of responses and events.
 */
public class PiggybackInput
{
  private Object[] mEntries;

  public PiggybackInput(byte[] data)
  {
    try
    {
      PiggybackInputStream in = new PiggybackInputStream(null, new ByteArrayInputStream(data));
      // The stream is read with a null marshaller. Anything other than an Object[] at the top
      // fails the cast, and IO or class-loading errors become JboException.
      mEntries = (Object[])in.readObject();
      in.close();
    }
    catch (IOException e)
    {
      throw new JboException(e);
    }
    catch (ClassNotFoundException e)
    {
      throw new JboException(e);
    }
  }

  public Object[] getPiggybackEntries()
  {
    return mEntries;
  }
}
