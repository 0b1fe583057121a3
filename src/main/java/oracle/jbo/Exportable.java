package oracle.jbo;

/**
 * Marks an object whose methods may be exported to clients.
 */
public interface Exportable
{
}
