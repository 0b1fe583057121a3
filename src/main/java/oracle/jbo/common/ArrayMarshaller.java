/*
 * Converts object arrays to byte arrays with Java serialization and back, with wrappers for int
 * and String arrays. The stream holds a one-byte element count followed by each element written as
 * an object. On reading, every class the stream resolves is checked against the expected class
 * before the array is built. The Class objects for Integer and String are loaded once and kept in
 * static fields.
 */
package oracle.jbo.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import oracle.jbo.domain.DataCreationException;

public class ArrayMarshaller {
    private static Class integerClass;
    private static Class stringClass;

    /**
     * Only elements that are null or instances of cc are written. Any failure, including an array
     * longer than 255, is wrapped in DataCreationException naming cc.
     */
    public static final byte[] createStream(Class cc, Object obj[]) throws DataCreationException {
        ObjectOutputStream os = null;
        ByteArrayOutputStream bos = null;
        try {

            bos = new ByteArrayOutputStream();
            os = new ObjectOutputStream(bos);
            // The count is written as one byte ahead of the elements, and readObject reads it back
            // with readUnsignedByte.
            if (obj.length > 255) {
                throw new IOException("array too long for one-byte count");
            }
            os.writeByte(obj.length);
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] == null || cc.isInstance(obj[i])) {
                    os.writeObject(obj[i]);
                    os.flush();
                }
            }
            return bos.toByteArray();
        } catch (Exception e) {
            throw new DataCreationException(cc.getName(), obj[0], e);
        }
    }

    public static final Object[] readObject(Class cc, byte[] streamBuf) throws DataCreationException {
        ObjectInputStream os = null;
        ByteArrayInputStream bos = null;
        Object o = null;
        Object obj[] = null;
        try {
            bos = new ByteArrayInputStream(streamBuf);
            final Class expected = cc;
            // Rejects, before any object is built, a class that is neither a supertype nor a
            // subtype of the expected one; with Integer expected, Number and Integer pass but
            // String fails.
            os = new ObjectInputStream(bos) {
                protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    Class c = super.resolveClass(desc);
                    if (!expected.isAssignableFrom(c) && !c.isAssignableFrom(expected)) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in array stream");
                    }
                    return c;
                }
            };
            // Read unsigned, so the count is 0 to 255, matching the single byte createStream
            // writes.
            int i = os.readUnsignedByte();
            obj = new Object[i];
            for (int j = 0; j < obj.length; j++) {
                Object readobj = os.readObject();
                // A read object that is not an instance of cc leaves null in that slot.
                if (cc.isInstance(readobj)) {
                    obj[j] = readobj;
                }
            }
        } catch (Exception e) {
            // the array may not exist yet if reading failed early
            throw new DataCreationException(cc.getName(), obj != null && obj.length > 0 ? obj[0] : null, e);
        }
        return obj;
    }

    /**
     * Boxes each int so the generic path can write it; {3, 7} becomes a count of 2 followed by two
     * Integer objects.
     */
    public static final byte[] createStream(int i[]) throws DataCreationException {
        Integer integer[] = new Integer[i.length];
        for (int j = 0; j < i.length; j++) {
            integer[j] = new Integer(i[j]);
        }
        Class cls = integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer"));
        return createStream(cls, integer);
    }

    /**
     * A null slot read back stays null in the result.
     */
    public static final String[] readString(byte[] streamBuf) throws DataCreationException {
        Class cls = stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"));
        Object obj[] = readObject(cls, streamBuf);
        String aString[] = new String[obj.length];
        for (int i = 0; i < obj.length; i++) {
            aString[i] = (String)obj[i];
        }
        return aString;
    }

    public static final int[] readInt(byte[] streamBuf) throws DataCreationException {
        Class cls = integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer"));
        Object obj[] = readObject(cls, streamBuf);
        int values[] = new int[obj.length];
        for (int i = 0; i < obj.length; i++) {
            values[i] = ((Integer)obj[i]).intValue();
        }
        return values;
    }

    /**
     * A missing class becomes NoClassDefFoundError, an Error, so callers need not catch a checked
     * exception.
     */
    static Class loadClass(String ccString) {
        try {
            return Class.forName(ccString);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
