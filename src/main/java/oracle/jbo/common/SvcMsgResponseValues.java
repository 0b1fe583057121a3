/*
 * Carries a service-message response's int, long, boolean and Object result arrays, with setters
 * that return the same instance so calls can be chained. When isReference() is true, custom
 * serialization writes the four arrays into a nested object stream, buffers it in memory and sends
 * the result as a single byte array; readObject unpacks that array in the same order. A piggyback
 * stream is mirrored in the nested stream so its locale, application module and marshaller stay
 * available. Otherwise default field serialization is used.
 */
package oracle.jbo.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import oracle.svcmsg.ResponseValues;

public class SvcMsgResponseValues extends SvcMsgResponse implements ResponseValues {
  static final long serialVersionUID = -8316762600913461073L;
  private int[] mIntValues;
  private long[] mLongValues;
  private boolean[] mBooleanValues;
  private Object[] mObjectValues;

  public SvcMsgResponseValues(int freeId, String uuid) {
    super(freeId, uuid);
  }

  public int[] getIntValues() {
    return this.mIntValues;
  }

  public ResponseValues setIntValues(int[] intValues) {
    this.mIntValues = intValues;
    return this;
  }

  public long[] getLongValues() {
    return this.mLongValues;
  }

  public ResponseValues setLongValues(long[] longValues) {
    this.mLongValues = longValues;
    return this;
  }

  public boolean[] getBooleanValues() {
    return this.mBooleanValues;
  }

  public ResponseValues setBooleanValues(boolean[] booleanValues) {
    this.mBooleanValues = booleanValues;
    return this;
  }

  public Object[] getObjectValues() {
    return this.mObjectValues;
  }

  public ResponseValues setObjectValues(Object[] objectValues) {
    this.mObjectValues = objectValues;
    return this;
  }

  /**
   * The four arrays are written in a fixed order (int, long, boolean, Object), and readObject must
   * read them back in exactly that order.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    if (isReference()) {
      ByteArrayOutputStream bos = null;
      ObjectOutputStream objectOut = null;
      bos = new ByteArrayOutputStream();
      if (out instanceof PiggybackObjectOutputStream) {
        PiggybackObjectOutputStream origOut = (PiggybackObjectOutputStream) out;
        objectOut =
          new PiggybackObjectOutputStream(bos, origOut.getLocale(), origOut.getApplicationModule(), origOut.getMarshaller());
      } else {
        objectOut = new ObjectOutputStream(bos);
      }
      objectOut.writeObject(mIntValues);
      objectOut.writeObject(mLongValues);
      objectOut.writeObject(mBooleanValues);
      objectOut.writeObject(mObjectValues);
      // Flushing the object stream before toByteArray pushes its buffered block data into bos;
      // without it the byte array could be truncated.
      objectOut.flush();
      bos.flush();
      out.writeObject(bos.toByteArray());
      objectOut.close();
    } else {
      out.defaultWriteObject();
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    if (isReference()) {
      ObjectInputStream objectIn = null;
      // Reads the single byte array that writeObject wrote in place of the fields.
      byte[] data = (byte[]) in.readObject();
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      if (in instanceof PiggybackInputStream)
        objectIn = new PiggybackInputStream(((PiggybackInputStream) in).getMarshaller(), bis);
      else
        objectIn = new ObjectInputStream(bis);

      // The read order mirrors the write order; reading out of order would fail with a
      // ClassCastException on these casts.
      mIntValues = (int[]) objectIn.readObject();
      mLongValues = (long[]) objectIn.readObject();
      mBooleanValues = (boolean[]) objectIn.readObject();
      mObjectValues = (Object[]) objectIn.readObject();

    } else {
      in.defaultReadObject();
    }
  }
}
