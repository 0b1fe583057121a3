/*
 * Carries the return value of a service method call, named after the method. Like the request, it
 * sends the value either as a plain object or as a byte array that marshal produces with a
 * marshaller taken from a PiggybackObjectOutputStream. A flag written first tells readObject which
 * form follows. Unlike the request, readObject leaves a byte-form value encoded, so the receiver
 * must call unMarshal with a marshaller before getResponse returns the value; until then isNull
 * still reports the response as present.
 */
package oracle.jbo.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import oracle.jbo.JboException;

public class SvcMethodResponse extends SvcMsgResponse implements Serializable
{
    /**
     * Fixed, so that streams written by this class stay readable after edits that would otherwise
     * change the computed default.
     */
    static final long serialVersionUID = 6217409345205598405L;
    /**
   * The value returned by the service method.
   */
    private Object mResponse; 
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
    private byte [] mSerializedResponse = null;
    /**
     * True once marshal has encoded mResponse, or after reading a stream whose flag was set.
     */
    private boolean mCustomSerialized = false;
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
    /**
     * Creates an instance of the SvcMethodResponse.
     */
    public SvcMethodResponse(String name)
    {
        this(name, null);
    }
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
    /**
     * Creates an instance of the SvcMethodResponse.
     */
    public SvcMethodResponse(String name, Object response)
    {
      // The name is held by the superclass and read back through getName.
      super(4236, name);
      mResponse = response;
    }
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
    /**
     * Returns the value from calling the requested service method, or null if
     * the request did not specify a return value. The object should be cast to
     * the Java type that the server method uses for its return value.
     */
    public Object getResponse() { return mResponse; }
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
    /**
     * Return the name of the method this request is targeted at.
     */
    public String getMethodName() { return getName(); }
    /*---------------------------------------------------------------*/
    /*---------------------------------------------------------------*/
    /**
     * Returns true if the returned object is null and no serialized response is held.
     */
    public boolean isNull() 
    { 
      if (mResponse == null)
      {
        // A null response still counts as present when encoded bytes are held. Example: after
        // readObject on the byte path and before unMarshal, mResponse is null but isNull returns
        // false.
        if (!mCustomSerialized || mSerializedResponse == null)
          return true;
      }
      return false; 
    }
    /*---------------------------------------------------------------*/
    /*
     * we should be able to call this more than once:
     */
    public void marshal(ObjectMarshaller om)
    {
      // Once bytes exist, later calls do nothing, so the bytes keep the value from the first
      // encoding; a null response is never encoded.
      if (mSerializedResponse == null && mResponse != null)
      {
        try
        {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
           JboObjectOutputStream jboout = new JboObjectOutputStream(out, om);
          jboout.writeObject(mResponse);
          jboout.flush();
          out.flush();
          // Both streams are flushed first, so the byte array holds the whole encoded value.
          mSerializedResponse = out.toByteArray();
          mCustomSerialized = true;
        }
        catch(IOException e)
        {
          throw new JboException(e);
        }
      }
    }
    /*---------------------------------------------------------------*/
    /*---------------------------------------------------------------*/
    /**
     * Used in the case where the response is a user defined object
     * In that case, the server side object would have to marshal or serialize
     * the object, so that it is transported over the wire correctly.
     */
    public void unMarshal(ObjectMarshaller om)
    {
      // Does nothing when no bytes are held, as after a plain-form read.
      if (mSerializedResponse != null)
      {
        try
        {
          ByteArrayInputStream bis = new ByteArrayInputStream(mSerializedResponse);
          JboObjectInputStream jboin = new JboObjectInputStream(bis, om);
          // read the object:
          mResponse = jboin.readObject();
          // Clearing the bytes leaves mResponse as the only copy of the value.
          mSerializedResponse = null;
        }
        catch (IOException e)
        {
          throw new JboException(e);
        }
        catch(ClassNotFoundException e)
        {
          throw new JboException(e);
        }
      }
    }
    /*---------------------------------------------------------------*/
    /*---------------------------------------------------------------*/
    private void writeObject(ObjectOutputStream s) throws IOException
    {
      Object objToWrite = null;
      // Write the serialized response here:
      if (s instanceof PiggybackObjectOutputStream)
      {
        ObjectMarshaller pom = ((PiggybackObjectOutputStream) s).getMarshaller();
        if (pom != null)
        {
          // Encodes with the stream's marshaller so that the flag below is set before it is
          // written.
          marshal(pom);
        }
      }
      // The choice here must match what readObject expects: bytes when the flag is true, the plain
      // object when it is false.
      if (mCustomSerialized)
        objToWrite = mSerializedResponse;
      else 
        objToWrite = mResponse;
      // write the custom serialized flag first:
      s.writeBoolean(mCustomSerialized);
      // now write the object:
      s.writeObject(objToWrite);
    }
    /*---------------------------------------------------------------*/
    /*---------------------------------------------------------------*/
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
      // read the custom serialized flag first:
      mCustomSerialized = s.readBoolean();
      // The byte path requires a PiggybackInputStream and otherwise fails with IOException; the
      // bytes are stored without decoding.
      if (mCustomSerialized)
      {
        // read the byte [] when we are custom serialized
        // should get a PiggybackInputStream here:
        if (s instanceof PiggybackInputStream)
        {
          mSerializedResponse = (byte[]) s.readObject();
        }
        else
        {
          throw new IOException();
        }
      }
      else 
        // just read the object itself:
        mResponse = s.readObject();
    }
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/

}
