// Stand-in for the web-service model's Component (the outside web-services model library): a part
// of the model that keeps its extensions by their type.
package oracle.webservices.model;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public abstract class Component
{
  private Map mExtensions = new HashMap();

  /**
   * Returns the extension stored under the type, or null.
   */
  public Object getExtension(QName type)
  {
    return mExtensions.get(type);
  }

  /**
   * Stores the extension under the type, replacing one stored before.
   */
  public void addExtension(QName type, Object extension)
  {
    mExtensions.put(type, extension);
  }
}
