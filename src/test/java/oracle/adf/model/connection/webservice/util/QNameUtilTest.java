/*
 * Checks that QNameUtil writes a QName as {namespace}local, or as the bare local part when there
 * is no namespace, and that decode reverses both forms.
 */
package oracle.adf.model.connection.webservice.util;

import static org.junit.Assert.assertEquals;

import javax.xml.namespace.QName;

import org.junit.Test;

public class QNameUtilTest
{
  @Test
  public void encodesAndDecodes()
  {
    QName name = new QName("urn:example:stock", "StockService");
    assertEquals("{urn:example:stock}StockService", QNameUtil.encode(name));
    assertEquals(name, QNameUtil.decode(QNameUtil.encode(name)));
    assertEquals("local", QNameUtil.encode(new QName("local")));
    assertEquals(new QName("local"), QNameUtil.decode("local"));
  }
}
