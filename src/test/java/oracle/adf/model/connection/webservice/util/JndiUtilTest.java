/*
 * Checks JndiUtil's typed readers over JNDI Attributes: a char array read as a String, a numeric
 * string read as an Integer, a path read as a File, and null for an attribute that is absent.
 */
package oracle.adf.model.connection.webservice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import org.junit.Test;

public class JndiUtilTest
{
  @Test
  public void readsStringIntAndFileAttributes() throws Exception
  {
    Attributes attrs = new BasicAttributes();
    // Stored as a char array, so getAttrStrVal has to turn char[] into text rather than cast it.
    attrs.put("user", "scott".toCharArray());
    attrs.put("timeout", "30");
    attrs.put("keystore", "keys/client.jks");

    assertEquals("scott", JndiUtil.getAttrStrVal(attrs, "user"));
    assertEquals(Integer.valueOf(30), JndiUtil.getAttrIntVal(attrs, "timeout"));
    assertEquals(new File("keys/client.jks"), JndiUtil.getAttrFileVal(attrs, "keystore"));
    assertNull(JndiUtil.getAttrStrVal(attrs, "password"));
  }
}
