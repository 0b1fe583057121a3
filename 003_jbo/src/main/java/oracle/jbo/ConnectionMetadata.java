package oracle.jbo;

public class ConnectionMetadata
{
}
