package oracle.jbo.pcoll;

/**
 * Told when an element of a PCollection leaves memory for the persistent store and when it is
 * brought back.
 */
public interface PCollListener
{
  void beforePassivateElement(PCollection collection, PCollPersistable persistable);

  void afterActivateElement(PCollection collection, PCollPersistable persistable);
}
