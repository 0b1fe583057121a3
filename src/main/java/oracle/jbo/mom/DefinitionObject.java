package oracle.jbo.mom;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;

import oracle.jbo.InvalidOperException;
import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.mom.xml.DefElement;

public abstract class DefinitionObject extends NamedObjectImpl 
{
  /**
   * New objects start resolved, with no base and no extensions; the extensions list is created on
   * the first add, so getExtendedDefObjects may return null.
   */
  private void initFields()
  {
    mObjectResolved = true;
    mBaseDefObject = null;
    mExtendedDefObjects = null;
  }

  public ContainerDefImpl getContainerDef()
  {
    return (ContainerDefImpl)getParent();
  }

  //////////////////////////////////////////////////////////////////
  //                        Base Definitions
  /////////////////////////////////////////////////////////////////

  // a reference to the base definition
  protected DefinitionObject mBaseDefObject;

  // a reference to all the definitions that extend this base definition
  protected ArrayList mExtendedDefObjects;

  public DefinitionObject getBaseDefObject()
  {
    return mBaseDefObject;
  }

  public boolean hasExtendedDefObjects()
  {
    return mExtendedDefObjects != null && mExtendedDefObjects.size() > 0;
  }

  public ArrayList getExtendedDefObjects()
  {
    return mExtendedDefObjects;
  }

  protected void addExtendedDefObject(DefinitionObject childDef)
  {
    if (mExtendedDefObjects == null)
      mExtendedDefObjects = new ArrayList(2);
    mExtendedDefObjects.add(childDef);
  }

  /**
   * Throws 26004 when def already has this object in its base chain, since making def the base
   * would close a loop. Example: if B extends A, A.setBaseDefObject(B) is rejected, and so is
   * passing this itself. A null def clears the base.
   */
  protected void setBaseDefObject(DefinitionObject def)
  {
    if (isBaseDefFor(def))
    {
      // A circular reference exists
      Class bundleClass = csMessageBundleClass;
      // The message bundle class is looked up on the first circular reference and then kept in a
      // static.
      if (bundleClass == null)
      {
        bundleClass = classForName("oracle.jbo.CSMessageBundle");
        csMessageBundleClass = bundleClass;
      }
      throw new InvalidOperException(bundleClass, "26004", new Object[] {getName(), def.getName()});
    }
    mBaseDefObject = def;

    if (mBaseDefObject != null)
      mBaseDefObject.addExtendedDefObject(this);
  }

  /**
   * True when def is this object or inherits from it through any number of base levels.
   */
  public boolean isBaseDefFor(DefinitionObject def)
  {
    while (def  != null)
    {
      if (def == this)
        return true;
      def = def.getBaseDefObject();
    }
    return false;
  }
 
  // Subclass definition objects may override this method to dynamically recalculate their string
  //  representations.
  protected void resolveReferences()
  {
    // clients of this method must resolve references to base definition
    //   objects here
  }

  // Subclass definition objects may override this method to specify some
  //   processing to be done after the XML persistence is finished.
  // Note:  Subclasses should call super.
  protected void finishedLoading()
  {
    // no immediate action required here
  }

  public String getContainerName()
  {
    // Without a parent, the object reports its own name as the container name.
    return (getParent() == null) ? getName() : getParent().getName();
  }
  
  protected boolean isObjectResolved()
  {
    return mObjectResolved;
  }

  protected void setObjectResolved(boolean resolved)
  {
    mObjectResolved = resolved;
  }

  /**
   * For definition objects that are loaded from an xml file, a number of properties
   * may exist at multiple levels in the definition hierarchy.  At the leaf level
   * (or the "instance" level, these properties have the greatest precedence.
   * At the various base definition levels, these properties have decreasing precedence.
   * Thus, if the same property is set at the base, container and instance levels,
   * the one set by the "instance" definition shall have the highest precedence and,
   * therefore, shall actually be the one for which these properties shall be set
   * for this definition object.
   */
  protected void loadProperties(DefElement element)
  {
    // The base map is cloned, so entries added here never reach the base, and later base changes
    // are not seen here.
    DefinitionObject baseDO = getBaseDefObject();

    // loadPropertiesMap may return null, as the base branch checks; without a base that null is
    // stored as is.
    if (baseDO==null)
    {
      // If no base, read into mProperties 
      mProperties = element.loadPropertiesMap();
    }
    else
    {
      // If we have a base, clone its properties and then join others.

      // start from a copy of the base definition's properties
      mProperties = (HashMap)baseDO.getPropertiesMap().clone();

      // Now read the properties and add them in 
      HashMap elementProperties = element.loadPropertiesMap();
      // Element values are put after the base copy, so they win: a base Precision of 10 and an
      // element Precision of 5 give 5.
      if (elementProperties != null)
        mProperties.putAll(elementProperties);
    } 
  }
  
  public boolean isDynamicDefinitionObject(DefinitionManager defMgr)
  {
    // Only objects inside a ContainerDefImpl can be dynamic, and the container decides.
    if (mParent instanceof ContainerDefImpl)
    {
      ContainerDefImpl containerDefImpl = (ContainerDefImpl)mParent;
      return containerDefImpl.isDynamicDefinitionObject(defMgr);
    }
    return false;
  }

  protected boolean mObjectResolved;

  protected void setName(String name)
  {
    super.setName(name);
  }

  protected void setParent(NamedObjectImpl parent)
  {
    super.setParent(parent);
  }


  public DefinitionObject()
  {
    super();
    initFields();
  }

  /**
   * Turns the checked ClassNotFoundException into an Error, so callers need no catch clause.
   */
  static Class classForName(String type)
  {
    try
    {
      return Class.forName(type);
    } catch (ClassNotFoundException ex)
    {
       throw new NoClassDefFoundError(ex.getMessage());
    }
  }
  private static Class csMessageBundleClass;


}
