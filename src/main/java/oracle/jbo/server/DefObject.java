/*
 * Base of the server definitions, holding what the components made from a definition share. The
 * client proxy class name and the message bundle class each fall back along the chain of base
 * definitions when a definition has none of its own. The variable manager is created on first use
 * with the enclosing definition's manager as its parent. loadVariables fills it from the
 * definition's Variable elements, so variables resolve from a definition to its enclosing
 * definitions. setDefForComponent and unsetDefForComponent are the hooks
 * ComponentObjectImpl.setDef calls, empty here.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;

import oracle.jbo.JboException;
import oracle.jbo.PersistenceException;
import oracle.jbo.Variable;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.VariableValueManager;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.common.VariableValueManagerImpl;
import oracle.jbo.mom.ContainerDefImpl;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.xml.DefElement;

/**
 * Base of the server definitions (view, entity, attribute, association, view link, application
 * module). Besides name, parent and properties it holds what the components made from a
 * definition share: the component class and its client interface and proxy names, the message
 * bundle class, and the definition's variables, read from Variable elements:
 * <pre>
 *   &lt;Variable Name="DeptId" Kind="where" DefaultValue="10"/&gt;
 * </pre>
 */
public abstract class DefObject extends DefinitionObject implements VariableManagerOwner
{
  /**
   * Protected so that subclasses set it directly.
   */
  protected Class mComponentClass;
  private String mComponentInterfaceName;
  private String mClientProxyClassName;
  private Class mMessageBundleClass;
  private VariableValueManager mVariableManager;

  /**
   * Redeclared so that the other definitions of this package may name and place this one.
   */
  protected void setName(String name)
  {
    super.setName(name);
  }

  protected void setParent(NamedObjectImpl parent)
  {
    super.setParent(parent);
  }

  /**
   * A failure to load a definition from its document: a JboException as it is, any other as
   * PersistenceException 26000 with the cause in its details.
   */
  static JboException loadFailure(Exception e)
  {
    if (e instanceof JboException)
      return (JboException)e;
    // Code 26000 carries no message parameters; the original exception is kept in the details.
    PersistenceException je = new PersistenceException("26000", (Object[]) null);
    je.addToDetails(e);
    return je;
  }

  /**
   * True when the definition was made at run time inside a package that holds such definitions.
   */
  boolean isDynamic()
  {
    // Passes null as the argument to the base-class check.
    return isDynamicDefinitionObject(null);
  }

  /**
   * The package definition holding this one, or null when it has none.
   */
  ContainerDefImpl getPackageDef()
  {
    // Only a ContainerDefImpl parent counts as a package.
    return (getParent() instanceof ContainerDefImpl) ? (ContainerDefImpl)getParent() : null;
  }

  /**
   * Called when a component starts to use this definition; does nothing by default.
   */
  void setDefForComponent(ComponentObjectImpl componentObj)
  {
  }

  /**
   * Called when a component stops using this definition; does nothing by default.
   */
  void unsetDefForComponent(ComponentObjectImpl componentObj)
  {
  }

  public String getComponentInterfaceName()
  {
    return mComponentInterfaceName;
  }

  public void setComponentInterfaceName(String name)
  {
    mComponentInterfaceName = name;
  }

  public void setClientProxyClassName(String name)
  {
    mClientProxyClassName = name;
  }

  /**
   * The client proxy class of this definition, or else the one of its base definition.
   */
  public String getEffectiveClientProxyClassName()
  {
    // A definition's own name wins; otherwise base definitions are searched recursively, and null
    // comes back when none in the chain has one.
    if (mClientProxyClassName != null)
      return mClientProxyClassName;
    if (getBaseDefObject() instanceof DefObject)
      return ((DefObject)getBaseDefObject()).getEffectiveClientProxyClassName();
    return null;
  }

  /**
   * The bundle of this definition's messages, or else the one of its base definition.
   */
  public Class getMessageBundleClass()
  {
    // The same fallback as the proxy name: a class of its own wins, otherwise the base definitions
    // are searched.
    if (mMessageBundleClass == null && getBaseDefObject() instanceof DefObject)
      return ((DefObject)getBaseDefObject()).getMessageBundleClass();
    return mMessageBundleClass;
  }

  public void setMessageBundleClass(Class cls)
  {
    mMessageBundleClass = cls;
  }

  /**
   * Sets the bundle by its class name; null leaves none.
   */
  public void setMessageBundleClass(String className)
  {
    // The class is resolved immediately when the name is set.
    mMessageBundleClass = (className != null) ? JBOClass.findCustomClass(className, null) : null;
  }

  /**
   * The variable managers this definition's manager inherits from: the one of the definition
   * holding it, when that is a definition.
   */
  protected VariableValueManager[] getVarMgrParents()
  {
    NamedObjectImpl parent = getParent();
    // A definition nested in another, such as an attribute in an entity, inherits the enclosing
    // definition's variables, and so on up the chain. A parent that is not a DefObject ends the
    // chain.
    if (parent instanceof DefObject)
      return new VariableValueManager[] { ((DefObject)parent).ensureVariableManager() };
    return null;
  }

  public VariableValueManager getVariableManager()
  {
    return mVariableManager;
  }

  public synchronized VariableValueManager ensureVariableManager()
  {
    // The parents are taken when the manager is created. A later change of parent does not change
    // what it inherits from.
    if (mVariableManager == null)
      mVariableManager = new VariableValueManagerImpl(this, getVarMgrParents());
    return mVariableManager;
  }

  /**
   * True when this definition or one it inherits from defines a variable (with or without the
   * kind "where").
   */
  public boolean hasVariables()
  {
    VariableValueManager varMgr = ensureVariableManager();
    return varMgr.getVariablesOfKind("where").length > 0 || varMgr.getVariablesOfKind(null).length > 0;
  }

  /**
   * Reads the Variable children of the definition's element: Name, Kind and DefaultValue.
   */
  void loadVariables(DefElement elem)
  {
    // Variables are added in document order, each through ensureVariableManager, so loading
    // creates the manager if needed.
    ArrayList vars = elem.getChildrenList("Variable");
    for (int i = 0; i < vars.size(); i++)
    {
      DefElement varElem = (DefElement)vars.get(i);
      Variable var = ensureVariableManager().addVariable(varElem.readString("Name"));
      var.setVariableKind(varElem.readString("Kind"));
      var.setDefaultValue(varElem.readString("DefaultValue"));
    }
  }
}
