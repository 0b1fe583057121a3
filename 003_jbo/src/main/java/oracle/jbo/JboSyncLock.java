package oracle.jbo;

public class JboSyncLock
{
}
