package oracle.jbo.common;

public class ViewObjectSubclassDef
{
}
