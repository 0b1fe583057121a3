package oracle.jbo;

public interface Exportable
{
}
