/*
 * Chooses between two message ids on customDatum and keeps the cause as a detail. The index is
 * boxed, and a null type gives a null name parameter.
 */
package oracle.jbo;

/**
 * Raised when a column value cannot be loaded into its Java type.
 */
public class AttributeLoadException extends JboException
{
  public AttributeLoadException(int index, Class javaType, boolean customDatum, Exception cause)
  {
    super(CSMessageBundle.class, customDatum ? "27021" : "27022",
          new Object[] { new Integer(index), javaType == null ? null : javaType.getName(), cause });
    if (cause != null)
    {
      addToDetails(cause);
    }
  }
}
