package oracle.jbo.domain;

/**
 * A custom converter registered with TypeFactory.addCustomConverter for one pair of classes.
 */
public abstract class TypeConvMapEntry
{
  /**
   * Returns sourceValue, an instance of fromClass, converted to toClass; a failure is raised as
   * DataCreationException.
   */
  protected abstract Object convert(Class toClass, Class fromClass, Object sourceValue);
}
