/*
 * Holds the name, owning application module, remote id and attribute definitions of a view
 * definition, all kept by the StructureDefImpl it extends.
 */
package oracle.jbo.client.remote;

import oracle.jbo.common.AttributeDefValue;

/**
 * The client's copy of a view definition that rows of a view object may be of, other than the
 * view object's own: its name and attribute definitions.
 */
class ClientViewDef extends StructureDefImpl
{
  ClientViewDef(String name, ApplicationModuleImpl am, int remoteId, AttributeDefValue[] attrDefs)
  {
    super(name, am, remoteId, attrDefs);
  }
}
