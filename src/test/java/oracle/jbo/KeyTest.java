/*
 * Tests Key: equality and hash code go by attribute values. The string form parses back, with
 * attribute definitions giving each value's type. Keys whose values are all null are told apart by
 * row handle, and their serialized form keeps the handle and the signature.
 */
package oracle.jbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import oracle.jbo.common.AttributeDefHelper;

import org.junit.Test;

public class KeyTest
{
  /**
   * An attribute definition that varies only in name, index and Java type, with every other
   * constructor argument fixed; the empty body makes an anonymous subclass of AttributeDefHelper.
   */
  private static AttributeDef def(String name, int index, String javaType)
  {
    return new AttributeDefHelper(name, name, null, index, javaType, 0, (byte)0, true, true,
                                  false, (byte)2, true, true, 0, 0, null) { };
  }

  @Test
  public void keyComparesByValuesAndParsesItsStringFormBack()
  {
    // The string value holds a comma and a tilde and the last value is null; the parse below must
    // still give back equal values.
    Key key = new Key(new Object[] { new Integer(7), "a,b~c", null });
    Key same = new Key(new Object[] { new Integer(7), "a,b~c", null });
    assertEquals(same, key);
    assertEquals(same.hashCode(), key.hashCode());
    assertFalse(key.equals(new Key(new Object[] { new Integer(8), "a,b~c", null })));

    AttributeDef[] defs = { def("Id", 0, "java.lang.Integer"), def("Name", 1, "java.lang.String"),
                            def("Note", 2, "java.lang.String") };
    // Parsing uses each definition's Java type, so Id comes back as the Integer 7, not as text.
    Key parsed = new Key(key.toStringFormat(false), defs);
    assertEquals(key, parsed);
    assertEquals(new Integer(7), parsed.getAttribute(0));
    assertNull(parsed.getAttribute(2));
  }

  @Test
  public void keysWithoutValuesDifferByRowHandleAndKeepItInSerializedForm()
  {
    // Both keys hold only a null value and the same signature 5; they differ only in row handle.
    Key newRow1 = new Key(new Object[] { null }, 5L, new Integer(1));
    Key newRow2 = new Key(new Object[] { null }, 5L, new Integer(2));
    assertTrue(newRow1.isNull());
    assertFalse(newRow1.equals(newRow2));

    // The true form carries the row handle and the signature, so no attribute definitions are
    // needed to parse it.
    Key parsed = new Key(newRow1.toStringFormat(true), null);
    assertEquals(new Integer(1), parsed.getRowHandle());
    assertEquals(5L, parsed.getSignature());
    assertEquals(newRow1, parsed);
  }
}
