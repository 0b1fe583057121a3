package oracle.jbo;

public interface SessionData
{
}
