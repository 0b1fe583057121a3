// Stand-in for oracle.security.misc.Checksum: a keyed reversible encoding of short secrets.
// MD5 encodes and SHA decodes, with AES keyed by the SHA-256 digest of the key (an empty key when
// the key is null).
package oracle.security.misc;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Checksum
{
  public static byte[] MD5(byte[] data, byte[] key) throws GeneralSecurityException
  {
    return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
  }

  public static byte[] SHA(byte[] data, byte[] key) throws GeneralSecurityException
  {
    return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
  }

  private static Cipher cipher(int mode, byte[] key) throws GeneralSecurityException
  {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(key == null ? new byte[0] : key);
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
    return cipher;
  }
}
