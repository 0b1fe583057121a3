/*
 * Declares an interaction's port address, read and set as a string, and its closing.
 */
package oracle.adf.model.connection.webservice.api;

/**
 * An interaction with one port of a web service.
 */
public interface WebServiceInteraction
{
  /**
   * The SOAP address of the port.
   */
  String getUrl();

  void setUrl(String url);

  void close();
}
