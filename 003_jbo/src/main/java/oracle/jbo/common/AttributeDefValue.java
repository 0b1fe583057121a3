package oracle.jbo.common;

public class AttributeDefValue
{
}
