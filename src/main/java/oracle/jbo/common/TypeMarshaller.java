/*
 * Turns any serializable object into bytes with an ObjectOutputStream and returns them as the
 * single object value of a response with operation 0 and no name.
 */
package oracle.jbo.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import oracle.jbo.JboException;

import oracle.svcmsg.ResponseValues;

/**
 * Marshals values that travel between the tiers by Java serialization.
 */
public class TypeMarshaller
{
  /**
   * Private constructor: the class is used only through its static method.
   */
  private TypeMarshaller()
  {
  }

  /**
   * A response whose one object value is the serialized form (byte[]) of obj.
   */
  public static ResponseValues serializeObject(Object obj)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
    {
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(obj);
      // Closing flushes the stream, so the byte array holds the complete serialized form before
      // toByteArray reads it.
      out.close();
    }
    catch (IOException e)
    {
      // A serialization failure, such as a NotSerializableException for a field that cannot be
      // serialized, surfaces as an unchecked JboException.
      throw new JboException(e);
    }
    return new SvcMsgResponseValues(0, null).setObjectValues(new Object[] { bytes.toByteArray() });
  }
}
