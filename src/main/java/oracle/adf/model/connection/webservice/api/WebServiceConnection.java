package oracle.adf.model.connection.webservice.api;

/**
 * A connection to a web service, which its interactions belong to.
 */
public interface WebServiceConnection
{
}
