/*
 * Deserializes request and response values, resolving classes through the framework's class loader
 * first, and keeps the marshaller given at construction for the code that reads the stream.
 */
package oracle.jbo.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads the values of a request or response, resolving their classes through the framework's
 * class loader.
 */
public class JboObjectInputStream extends ObjectInputStream
{
  private ObjectMarshaller mMarshaller;

  public JboObjectInputStream(InputStream in, ObjectMarshaller marshaller) throws IOException
  {
    super(in);
    mMarshaller = marshaller;
  }

  public ObjectMarshaller getMarshaller()
  {
    return mMarshaller;
  }

  protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
  {
    try
    {
      return JBOClass.forName(desc.getName());
    }
    catch (ClassNotFoundException e)
    {
      // Falls back to the stream's default resolution when the framework loader does not know the
      // class.
      return super.resolveClass(desc);
    }
  }
}
