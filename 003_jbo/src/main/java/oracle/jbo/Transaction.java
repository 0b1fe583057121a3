package oracle.jbo;

public interface Transaction
{
}
