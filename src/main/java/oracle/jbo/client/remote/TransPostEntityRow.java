/*
 * Presents one entity row from a transaction post as a Row. Each attribute read and write goes to
 * the application module's transPostGetAttr or transPostSetAttr with an operation code, the row's
 * integer handle, an index or -1, and a name or an empty string. Validation, locking and removal
 * calls do nothing, updateability is always reported as true and the row is never dead. The
 * structure definition is fetched once and cached, and every XML read or write throws
 * InvalidOperException with message code 25221 and the method's name.
 */
package oracle.jbo.client.remote;

import com.sun.java.util.collections.HashMap;

import oracle.jbo.AttributeDef;
import oracle.jbo.InvalidOperException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.StructureDef;
import oracle.jbo.common.AttributeDefValue;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TransPostEntityRow implements Row
{
  TransPostEntityRow(ApplicationModuleImpl am, int id)
  {
    initFields();

    mAM = am;
    mEntityRowHandle = id;
  }
  
  public Key getKey()
  {
    // The key holds only the row handle, wrapped in an Integer.
    return new Key(new Object[]{new Integer(mEntityRowHandle)});
  }
  
  public void validate()
  {
  }
  
  public void lock()
  {
  }
  
  public void remove()
  {
  }
  
  public void removeFromCollection()
  {
  }
  
  public void removeAndRetain()
  {
  }
  
  
  public void refresh(int refreshMode)
  {
    // Just forward back to am for refresh operation
    int refreshOp = -1;
    // Refresh modes 0, 1 and 10 map to operations 14, 15 and 16; any other mode is forwarded as
    // -1.
    if (refreshMode == 0)
    {
      refreshOp = 14;
    }
    else if (refreshMode == 1)
    {
      refreshOp = 15;
    }
    else if (refreshMode == 10)
    {
      refreshOp = 16;
    }
    
    mAM.transPostRefresh(refreshOp, mEntityRowHandle);
  }
  
  public boolean isAttributeUpdateable(int index)
  {    
    return true;
  }
  
  public boolean isDead()
  {
    return false;
  }
  
  public void setNewRowState(byte state)
  {
  }
  
  
  public StructureDef getStructureDef()
  {
    // On first use the structure is fetched with operation 20 and cached; the StructureDefImpl has
    // no name and remote id -1.
    if (mStruct == null)
    {
      AttributeDefValue attrDefs[] = (AttributeDefValue[])mAM.transPostGetAttr(20, mEntityRowHandle, -1, "");
      mStruct = new StructureDefImpl(null, mAM, -1, attrDefs);
    }
    return mStruct;
  }
  
  public Object getAttribute(int index)
  {
    // Index-based calls pass an empty name and name-based calls pass index -1, each with its own
    // operation code.
    return mAM.transPostGetAttr(101, mEntityRowHandle, index, "");
  }
  
  public Object getAttribute(String attrName) 
  {
    return mAM.transPostGetAttr(102, mEntityRowHandle, -1, attrName);
  }
  
  public void setAttribute(int index, Object attrValue)
  {
    mAM.transPostSetAttr(111, mEntityRowHandle, index, "", attrValue);
  }
  
  public void setAttribute(String attrName, Object attrValue)
  {
    mAM.transPostSetAttr(122, mEntityRowHandle, -1, attrName, attrValue);
  }
  
  public int getAttributeCount()
  {
    // The result must come back as an Integer, or a ClassCastException is thrown.
    return ((Integer)mAM.transPostGetAttr(131, mEntityRowHandle, -1, "")).intValue();
  }
  
  public int getAttributeIndexOf(String attrName)
  {
    return ((Integer)mAM.transPostGetAttr(132, mEntityRowHandle,-1, attrName)).intValue();
  }
  
  public String[] getAttributeNames()
  {
    // The array length comes from a getAttributeCount call, and the array is filled by position
    // from the cached structure's attribute definitions.
    String attrNames[] = new String[getAttributeCount()];
    AttributeDef[] attrDefs = (getStructureDef()).getAttributeDefs();
    
    for (int i=0; i<attrDefs.length; i++)
    {
      attrNames[i] = attrDefs[i].getName();
    }
    
    return attrNames;
  }
  
  public Object[] getAttributeValues()
  {
    // This makes one call for the count and one per index, so a row with three attributes costs
    // four transPostGetAttr calls.
    Object attrValues[] = new Object[getAttributeCount()];
    for (int i=0; i<attrValues.length; i++)
    {
      attrValues[i] = getAttribute(i);
    }
    
    return attrValues;
  }
  
  public void readXML(Element xml, int recursion)
  {
        // The message bundle class is loaded on first use and cached in csMessageBundleClass,
        // which all the XML methods share.
        Class cppClass = csMessageBundleClass != null ? csMessageBundleClass : (csMessageBundleClass = classForName("oracle.jbo.CSMessageBundle"));
    throw new InvalidOperException(cppClass, 
            "25221", new Object[]{"TransPostEntityRow.readXML"});
        
  }
  
  /*************************************************************************
  **                      XML HANDLING                                    **
  *************************************************************************/
  public Node writeXML(long flags, HashMap stats)
  {
        Class cppClass = csMessageBundleClass != null ? csMessageBundleClass : (csMessageBundleClass = classForName("oracle.jbo.CSMessageBundle"));
    throw new InvalidOperException(cppClass, 
            "25221", new Object[]{"TransPostEntityRow.writeXML"});
  }
  
  public Node writeXML(long flags, HashMap stats, 
             XSLStylesheet context)
  {
        Class cppClass = csMessageBundleClass != null ? csMessageBundleClass : (csMessageBundleClass = classForName("oracle.jbo.CSMessageBundle"));
    throw new InvalidOperException(cppClass, 
            "25221", new Object[]{"TransPostEntityRow.writeXML"});
  }
  
  public Node writeXML(int version, long flags)
  {
        Class cppClass = csMessageBundleClass != null ? csMessageBundleClass : (csMessageBundleClass = classForName("oracle.jbo.CSMessageBundle"));
    throw new InvalidOperException(cppClass, 
            "25221", new Object[]{"TransPostEntityRow.writeXML"});
  }
  
  public void readXML(Element xml, int recursion, 
             XSLStylesheet context)
  {
    Class cppClass = csMessageBundleClass != null ? csMessageBundleClass : (csMessageBundleClass = classForName("oracle.jbo.CSMessageBundle"));
    throw new InvalidOperException(cppClass, 
            "25221", new Object[]{"TransPostEntityRow.readXML"});
  }
  
  public Node writeXML(int version, long flags, 
             XSLStylesheet context)
  {
        Class cppClass = csMessageBundleClass != null ? csMessageBundleClass : (csMessageBundleClass = classForName("oracle.jbo.CSMessageBundle"));
        throw new InvalidOperException(cppClass, 
            "25221", new Object[]{"TransPostEntityRow.writeXML"});
        
  }
  
  private void initFields()
  {
    mStruct = null;
  }
  
  ApplicationModuleImpl mAM;
  int mEntityRowHandle;
  StructureDef mStruct;

    /**
     * Turns a missing class into NoClassDefFoundError, so the lazy class loads above need no
     * checked exception handling.
     */
    static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      // convert the checked exception to a runtime error
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  private static Class csMessageBundleClass;

}
