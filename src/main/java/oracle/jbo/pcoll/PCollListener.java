package oracle.jbo.pcoll;

/**
 * The listener a PCollection is given (setListener). The in-memory PCollection keeps every
 * element, so it is told of no passivation or activation.
 */
public interface PCollListener
{
}
