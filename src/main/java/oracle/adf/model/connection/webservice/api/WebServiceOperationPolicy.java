package oracle.adf.model.connection.webservice.api;

/**
 * The policies of a web-service operation.
 */
public interface WebServiceOperationPolicy extends WebServicePolicies
{
}
