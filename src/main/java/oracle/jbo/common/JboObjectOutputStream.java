/*
 * Serializes request and response values and holds the marshaller given at construction, which
 * getMarshaller returns.
 */
package oracle.jbo.common;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes the values of a request or response, with the marshaller of the tier that writes them.
 */
public class JboObjectOutputStream extends ObjectOutputStream
{
  private ObjectMarshaller mMarshaller;

  public JboObjectOutputStream(OutputStream out, ObjectMarshaller marshaller) throws IOException
  {
    super(out);
    mMarshaller = marshaller;
  }

  public ObjectMarshaller getMarshaller()
  {
    return mMarshaller;
  }
}
