package oracle.jbo;

/**
 * The object a component synchronizes on (getSyncLock).
 */
public class JboSyncLock
{
}
