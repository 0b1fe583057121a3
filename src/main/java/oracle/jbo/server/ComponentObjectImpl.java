/*
 * Gives each application-module component its name, its parent, the definition it was made from,
 * its properties and its variables. setDef tells the old and the new definition about the change,
 * so a definition can track the components using it. The component's variable manager is created
 * on first use with the definition's manager as its parent, so variables not set on the component
 * fall back to the definition's. remove undoes the placement: it leaves the parent module, drops
 * the definition and clears the parent, in that order.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;

import java.util.Hashtable;

import oracle.jbo.ComponentObject;
import oracle.jbo.VariableManagerOwner;
import oracle.jbo.VariableValueManager;
import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.common.VariableValueManagerImpl;

/**
 * Base of the components of an application module (view objects, view links, nested application
 * modules): a name, the parent holding the component, the definition it was made from, its
 * properties and its variables, which inherit the variables of the definition.
 */
public abstract class ComponentObjectImpl extends NamedObjectImpl
  implements ComponentObject, VariableManagerOwner
{
  /** the component's name, as the diagnostics print it */
  protected String mObjName;
  private DefObject mDef;
  private VariableValueManager mVariableManager;

  /**
   * Redeclared so that the application module may name and place its components.
   */
  protected void setName(String name)
  {
    super.setName(name);
    // mObjName is kept equal to the name set through the base class.
    mObjName = name;
  }

  protected void setParent(NamedObjectImpl parent)
  {
    super.setParent(parent);
  }

  DefObject getDef()
  {
    return mDef;
  }

  /**
   * The old definition is told that this component stops using it, the new one that it starts.
   */
  void setDef(DefObject def)
  {
    // The old definition is released before the new one is recorded. Setting the same definition
    // again therefore makes it see an unset followed by a set.
    if (mDef != null)
      mDef.unsetDefForComponent(this);
    mDef = def;
    if (def != null)
      def.setDefForComponent(this);
  }

  /**
   * The application module at the top of the parents of this component.
   */
  public ApplicationModuleImpl getRootApplicationModule()
  {
    NamedObjectImpl parent = getParent();
    // Climbs past parents that are not application modules. With no module above, the result is
    // null.
    while (parent != null && !(parent instanceof ApplicationModuleImpl))
      parent = parent.getParent();
    // The module found is asked for its own root, so nested modules resolve to the topmost one.
    return (parent != null) ? ((ApplicationModuleImpl)parent).getRootApplicationModule() : null;
  }

  /**
   * The component's properties, as a table (entries with a null value are left out).
   */
  public Hashtable getProperties()
  {
    Hashtable props = new Hashtable();
    HashMap map = getPropertiesMap();
    if (map != null)
    {
      for (Iterator iter = map.keySet().iterator(); iter.hasNext(); )
      {
        Object key = iter.next();
        Object value = map.get(key);
        // Hashtable rejects null keys and values, which is why such entries are filtered out.
        if (key != null && value != null)
          props.put(key, value);
      }
    }
    return props;
  }

  /**
   * The component's property, or else the definition's; properties are not cached, so this
   * reads them again.
   */
  public Object refreshProperty(String name)
  {
    return getProperty(name);
  }

  /**
   * A usage of the entity definition under the alias, as the view definitions hold them.
   */
  static Object createRef(String alias, EntityDefImpl entityDef)
  {
    return new EntityReference(alias, entityDef);
  }

  public Class getMessageBundleClass()
  {
    return (mDef != null) ? mDef.getMessageBundleClass() : null;
  }

  public VariableValueManager getVariableManager()
  {
    return mVariableManager;
  }

  /**
   * Created on first use; it inherits the variables of the definition.
   */
  public synchronized VariableValueManager ensureVariableManager()
  {
    if (mVariableManager == null)
    {
      // With a definition, the component's manager gets the definition's manager as its only
      // parent. Without one, it has no parents.
      VariableValueManager[] parents =
        (mDef != null) ? new VariableValueManager[] { mDef.ensureVariableManager() } : null;
      mVariableManager = new VariableValueManagerImpl(this, parents);
    }
    return mVariableManager;
  }

  public boolean hasVariables()
  {
    VariableValueManager varMgr = ensureVariableManager();
    // Calling this creates the variable manager when there is none yet.
    return varMgr.getVariablesOfKind("where").length > 0 || varMgr.getVariablesOfKind(null).length > 0;
  }

  /**
   * Takes the component out of the application module holding it and drops its definition.
   */
  public void remove()
  {
    NamedObjectImpl parent = getParent();
    // Only an application-module parent is asked to drop the child; it is asked before the
    // definition and the parent are cleared.
    if (parent instanceof ApplicationModuleImpl)
      ((ApplicationModuleImpl)parent).removeChild(this);
    setDef(null);
    setParent(null);
  }
}
