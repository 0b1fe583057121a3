package oracle.jbo.pcoll;

/**
 * The owner of a PCollManager (the transaction). The in-memory row store asks nothing of it.
 */
public interface PCollManagerHelper
{
}
