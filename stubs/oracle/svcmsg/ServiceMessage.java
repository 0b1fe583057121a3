// Stand-in for the oracle.svcmsg ServiceMessage: a named message that carries a list of requests to
// the application module and brings back a list of responses.
package oracle.svcmsg;

import java.io.Serializable;

import java.util.ArrayList;
import java.util.List;

public class ServiceMessage implements Serializable
{
  private String mName;
  private List mRequests = new ArrayList();
  private List mResponses = new ArrayList();

  public ServiceMessage(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }

  public List getRequests()
  {
    return mRequests;
  }

  public void addRequest(Request request)
  {
    mRequests.add(request);
  }

  public List getResponses()
  {
    return mResponses;
  }

  public void addResponse(Object response)
  {
    mResponses.add(response);
  }
}
