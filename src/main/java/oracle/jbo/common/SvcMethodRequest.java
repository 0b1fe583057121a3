/*
 * Carries a method invocation request: an optional target object, the method name held by the
 * superclass, argument type names and argument values. Custom serialization writes the target and
 * type names directly. The argument array travels either as plain objects or, when the stream is a
 * PiggybackObjectOutputStream with a marshaller, as a byte array that marshal encodes through a
 * JboObjectOutputStream. A boolean written before the arguments tells readObject which form
 * follows, and the byte form is decoded on arrival with the input stream's marshaller.
 */
package oracle.jbo.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import oracle.jbo.JboException;

public class SvcMethodRequest extends SvcMsgRequest implements Serializable
{

    private Object mTarget;
    private String [] mArgTypeNames;
    private Object [] mArgs;
    /**
     * Encoded form of mArgs; set by marshal and cleared by unMarshal after decoding.
     */
    private byte [] mSerializedArgs = null;
    /**
     * Tells writeObject which of mArgs and mSerializedArgs to write, and tells readObject which
     * one to expect.
     */
    private boolean mCustomSerialized = false;
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
    /**
     * Creates an instance of the SvcMethodRequest.
     */
    public SvcMethodRequest(String methodName, String [] argTypeNames, Object [] args)
    {
        this(null, methodName, argTypeNames, args);
    }
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
    /**
     * Creates an instance of the SvcMethodRequest.
     */
    public SvcMethodRequest(Object target, String methodName, String [] argTypeNames, Object [] args)
    {
        // The method name goes to the superclass and is read back through getName.
        super(173, -1, methodName);
        mTarget = target;
        mArgTypeNames = argTypeNames;
        mArgs = args;
    }
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
    /**
     * Return the name of the method this request is targeted at.
     */
    public String getMethodName() { return getName(); }
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
    /**
     * Return the target of this request.
     * @return the target of the message of null if targetted at the main message dispatcher object.
     */
    public Object getTarget() { return mTarget; }
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
    /**
     * Return the name of the method signature arg types this request is targeted at.
     */
    public String [] getMethodArgTypeNames() { return mArgTypeNames; }
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
    /**
     * Return the arguments of the method this request is targeted at.
     */
    public Object [] getMethodArgs() { return mArgs; }
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
    private void writeObject(ObjectOutputStream s) throws IOException
    {
        Object objToWrite;
        // The target and type names are written as plain objects, and readObject reads them back
        // first, in this same order.
        s.writeObject(mTarget);
        s.writeObject(mArgTypeNames);
        if (s instanceof PiggybackObjectOutputStream)
        {
          ObjectMarshaller pom = ((PiggybackObjectOutputStream) s).getMarshaller();
          if (pom != null)
          {
            // Encodes the arguments with the stream's marshaller before the flag is chosen, so the
            // flag below reflects whether encoding happened.
            marshal(pom);
          }
        }
        if (mCustomSerialized)
          objToWrite = mSerializedArgs;
        else
          objToWrite = mArgs;
        // The flag goes before the payload so that readObject knows whether a byte array or an
        // Object[] follows.
        s.writeBoolean(mCustomSerialized);
        s.writeObject(objToWrite);
    }

    private void readObject (ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        mTarget = s.readObject();
        mArgTypeNames = (String[]) s.readObject();
        mCustomSerialized = s.readBoolean();
        // Byte-form arguments are accepted only from a PiggybackInputStream, because decoding
        // needs its marshaller; any other stream gets an IOException.
        if (mCustomSerialized)
        {
          // custom serialized args need a Piggyback input stream:
          if (s instanceof PiggybackInputStream)
          {
            mSerializedArgs = (byte[]) s.readObject();
            // Decodes at once, so mArgs is populated when deserialization returns.
            unMarshal(((PiggybackInputStream) s).getMarshaller());
          }
          else
          {
            throw new IOException();
          }
        }
        else
        {
          mArgs = (Object[]) s.readObject();
        }
    }

    public void marshal(ObjectMarshaller om)
    {
      // Encodes at most once: existing bytes are kept, and null arguments leave the request in
      // plain form.
      if (mSerializedArgs == null && mArgs != null)
      {
        try
        {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          JboObjectOutputStream jboout = new JboObjectOutputStream(out, om);
          jboout.writeObject(mArgs);
          jboout.flush();
          out.flush();
          // The bytes are taken only after both streams are flushed, so buffered output is
          // included.
          mSerializedArgs = out.toByteArray();
          mCustomSerialized = true;
        }
        catch (IOException e)
        {
          throw new JboException(e);
        }
      }
    }

    public void unMarshal(ObjectMarshaller om)
    {
      if (mSerializedArgs != null)
      {
        try
        {
          ByteArrayInputStream bis = new ByteArrayInputStream(mSerializedArgs);
          JboObjectInputStream jboin = new JboObjectInputStream(bis, om);
          // Read the array of objects:
          mArgs = (Object[]) jboin.readObject();
          // Dropping the bytes lets a later marshal encode mArgs afresh.
          mSerializedArgs = null;
        }
        catch (IOException e)
        {
          // Both kinds of decoding failure are rethrown unchecked as JboException.
          throw new JboException(e);
        }
        catch (ClassNotFoundException e)
        {
          throw new JboException(e);
        }
      }
    }

}
