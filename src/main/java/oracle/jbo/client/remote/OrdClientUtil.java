/*
 * Static bridge through which image domains reach the client module's post listeners. It finds the
 * registered listener for a domain or makes a new one, and adds it to or removes it from the
 * module, taking plain Object and Transaction parameters.
 */
package oracle.jbo.client.remote;

import oracle.jbo.Transaction;
import oracle.ord.im.OrdDomainIOInterface;

/**
 * Client-tier helpers that the image domains reach by reflection: the post listeners that hand a
 * domain's content source over to the domain found in its row after a post of the client's
 * changes.
 */
public class OrdClientUtil
{
  /**
   * Not instantiable; every member is static.
   */
  private OrdClientUtil()
  {
  }

  /**
   * The listener for the domain: the one registered for it, else a new one.
   */
  public static Object getOrdCPListener(Transaction transaction, OrdDomainIOInterface domain)
  {
    OrdClientPostListener listener = OrdClientPostListener.findClientPostListener(domain);
    if (listener == null)
    {
      listener = new OrdClientPostListener(transaction, domain);
    }
    return listener;
  }

  /**
   * The transaction must be the client ApplicationModuleImpl and the listener a
   * ClientPostListener, or the casts throw ClassCastException.
   */
  public static void addClientPostListener(Transaction transaction, Object listener)
  {
    ((ApplicationModuleImpl)transaction).addClientPostListener((ClientPostListener)listener);
  }

  public static void removeClientPostListener(Transaction transaction, Object listener)
  {
    ((ApplicationModuleImpl)transaction).removeClientPostListener((ClientPostListener)listener);
  }
}
