package oracle.adf.model.connection.webservice.api;

/**
 * The policies of a web-service port.
 */
public interface WebServicePortPolicy extends WebServicePolicies
{
}
