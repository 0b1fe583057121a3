package oracle.jbo;

/**
 * Handles the exceptions raised on the client side of an application module.
 */
public interface JboExceptionHandler
{
}
