/*
 * Adapts JboObjectInputStream for piggyback reading, taking the marshaller first and passing it
 * after the stream to the superclass.
 */
package oracle.jbo.common;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads piggyback entries with the marshaller of the reading tier.
 */
public class PiggybackInputStream extends JboObjectInputStream
{
  public PiggybackInputStream(ObjectMarshaller marshaller, InputStream in) throws IOException
  {
    super(in, marshaller);
  }
}
