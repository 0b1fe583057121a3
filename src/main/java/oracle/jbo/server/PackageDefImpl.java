/*
 * A named container that MetaObjectManager creates once for each package name. Removing a child
 * evicts it by full name from the manager's cache instead of editing a child list here, so the
 * next lookup reads the definition again.
 */
package oracle.jbo.server;

import oracle.jbo.mom.ContainerDefImpl;
import oracle.jbo.mom.DefinitionObject;

/**
 * The package holding definitions: the definitions read from /pkg/Name.xml take the package pkg
 * as their parent, so that their full name is pkg.Name.
 */
public class PackageDefImpl extends ContainerDefImpl
{
  PackageDefImpl(String name)
  {
    setName(name);
  }

  /**
   * Drops the definition from the definitions found by full name.
   */
  public void removeChild(DefinitionObject child, String type)
  {
    MetaObjectManager.getSingleton().removeDefinition(child.getFullName());
  }
}
