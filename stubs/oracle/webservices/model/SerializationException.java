// Stand-in for the web-service model's SerializationException (the outside web-services model
// library).
package oracle.webservices.model;

public class SerializationException extends Exception
{
}
