// Stand-in for the web-service stack's SoapPort implementation (the outside web-services client
// stack): holds the address.
package oracle.j2ee.ws.model.soap;

import oracle.webservices.model.soap.SoapPort;

public class SoapPortImpl implements SoapPort
{
  private String mAddressUrl;

  public String getAddressUrl()
  {
    return mAddressUrl;
  }

  public void setAddressUrl(String url)
  {
    mAddressUrl = url;
  }
}
