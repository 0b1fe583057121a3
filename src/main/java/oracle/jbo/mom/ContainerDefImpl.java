/*
 * Lets container definitions adopt child definitions by making themselves the child's parent.
 * Removing a child is left to each subclass, which is told the child's kind as its element name.
 */
package oracle.jbo.mom;

/**
 * A definition that holds other definitions (a package holds its view, entity and other
 * definitions). The definitions inside it take it as their parent, so their full names start
 * with its name; whether they are dynamic is asked of it (isDynamicDefinitionObject).
 */
public abstract class ContainerDefImpl extends DefinitionObject
{
  /**
   * The definition takes this container as its parent.
   */
  public void addChild(DefinitionObject child)
  {
    // Only the parent link is set here; no child is recorded by this method.
    child.setParent(this);
  }

  /**
   * Drops a definition held here, of the kind given (its element name, such as "ViewObject"),
   * so that it is no longer found by its full name.
   */
  public abstract void removeChild(DefinitionObject child, String type);
}
