/*
 * Turns a service-message error into bytes at construction. The response is written with the
 * piggyback stream. If some object in it cannot be serialized, the response is written again
 * carrying a JboException with only the detail's message. Any other write failure surfaces as a
 * JboException from the constructor.
 */
package oracle.jbo.common.colo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;

import oracle.jbo.JboException;
import oracle.jbo.Row;
import oracle.jbo.common.PiggybackObjectOutputStream;
import oracle.jbo.common.SvcMsgResponseException;

/**
 * Carries an exception raised by a request handler to the client tier in its written form: the
 * piggyback entries whose first entry is the SvcMsgResponseException.
 */
public class ExceptionMarshaller extends RuntimeException
{
  private byte[] mStreamData;

  public ExceptionMarshaller(SvcMsgResponseException response)
  {
    // The detail becomes this exception's cause.
    super(response.getDetail());
    try
    {
      mStreamData = write(response);
    }
    catch (NotSerializableException e)
    {
      // A parameter of the exception cannot be written: the client gets the message text alone.
      Exception detail = response.getDetail();
      JboException copy = new JboException(detail.getMessage());
      try
      {
        mStreamData = write(new SvcMsgResponseException(response.getName(), copy,
                                                        response.getObjectId(), true, false));
      }
      catch (IOException e2)
      {
        throw new JboException(e2);
      }
    }
    catch (IOException e)
    {
      throw new JboException(e);
    }
  }

  private static byte[] write(SvcMsgResponseException response) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PiggybackObjectOutputStream out = new PiggybackObjectOutputStream(bytes, null, null, null)
    {
      {
        // Without enabling replacement, ObjectOutputStream never calls replaceObject.
        enableReplaceObject(true);
      }

      // A row among the parameters goes as its text; the client reaches an entity row by its handle.
      protected Object replaceObject(Object obj)
      {
        return (obj instanceof Row) ? obj.toString() : obj;
      }
    };
    // A one-element array, so the response is the first entry.
    out.writeObject(new Object[] { response });
    out.close();
    return bytes.toByteArray();
  }

  public byte[] getStreamData()
  {
    return mStreamData;
  }
}
