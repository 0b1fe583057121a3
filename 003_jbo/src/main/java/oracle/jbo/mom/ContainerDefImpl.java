package oracle.jbo.mom;

/**
 * A definition that holds other definitions (a package holds its view, entity and other
 * definitions). The definitions inside it take it as their parent; whether they are dynamic is
 * asked of it (isDynamicDefinitionObject).
 */
public abstract class ContainerDefImpl extends DefinitionObject
{
}
