/*
 * Converts bytes to uppercase hexadecimal text and back, and uses that to carry a Java-serialized
 * object as a string. serializeToString and deserializeFromString undo each other, each built on
 * one of the two hex conversions.
 */
package oracle.jbo.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import oracle.jbo.JboException;

/**
 * Conversions between bytes and their hexadecimal text.
 */
public class RepConversion
{
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  public static String bArray2String(byte[] b)
  {
    StringBuffer sb = new StringBuffer(b.length * 2);
    for (int i = 0; i < b.length; i++)
    {
      // The & 0xF masks away the sign extension of negative bytes: byte -1 shifted right by 4 is
      // still -1, masks to 15, and gives "FF".
      sb.append(HEX[(b[i] >> 4) & 0xF]).append(HEX[b[i] & 0xF]);
    }
    return sb.toString();
  }

  public static byte[] convertHexStringToByte(String s)
  {
    // Two characters make one byte, so an odd-length string loses its last character.
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++)
    {
      // parseInt gives 0 to 255, and the cast wraps values above 127: "FF" becomes 255, then byte
      // -1.
      b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  /**
   * The object, serialized, as hexadecimal text.
   */
  public static String serializeToString(Object obj)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(obj);
      out.close();
      return bArray2String(bytes.toByteArray());
    }
    catch (IOException e)
    {
      throw new JboException(e);
    }
  }

  /**
   * The object serialized in the hexadecimal text of serializeToString.
   */
  public static Object deserializeFromString(String hex)
  {
    try
    {
      return new ObjectInputStream(new ByteArrayInputStream(convertHexStringToByte(hex))).readObject();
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
}
