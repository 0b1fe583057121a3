/*
 * Describes a row structure as a named set of attribute definitions, kept both in an array ordered
 * by attribute index and in a Hashtable keyed by name. Name lookups go through the map, position
 * lookups through the array, and getAttributeIndexOf returns the index stored on the definition
 * itself. Attributes can be appended at the end, and view-link accessors can also be removed; both
 * edits keep array positions, stored indexes and map entries in step. attributeList starts null
 * and attributes is not assigned here, so both must be filled before use. New definitions come
 * from getNewAttributeDefHelper, which a subclass must override because this class's version
 * returns null.
 */
package oracle.jbo.common;

import java.util.Hashtable;

import oracle.jbo.AttributeDef;
import oracle.jbo.InvalidDefNameException;
import oracle.jbo.NoDefException;
import oracle.jbo.StructureDef;

/**
 * Metadata about the structure of an EntityDef.
 * <br> This object defines a structure based on an EntityDef.
 * It may have a restriction, or simply be the EntityDef explicitly.
 * It typically is only useful for defining the shape of an iterator.
 */
/*---------------------------------------------------------------*/
public class StructureDefHelper implements StructureDef
{
  /*---------------------------------------------------------------*/
  /**
   * Name of structure
   */
  protected String mName;
  /*---------------------------------------------------------------*/
  /**
   * Full name of structure
   */
  protected String mFullName;
  /*---------------------------------------------------------------*/
  /**
   * name of DefObject implementing this structure
   */
  protected String mDefName;
  /*---------------------------------------------------------------*/
  /**
   * full name of DefObject implementing this structure
   */
  protected String mDefFullName;
  /*---------------------------------------------------------------*/
  /**
   * Map of AttributeDefs by name.
   */
  protected Hashtable attributes;
  /*---------------------------------------------------------------*/
  protected AttributeDef [] attributeList = null;
  /*---------------------------------------------------------------*/
  private static Class rowIteratorClass;
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
  private void initFields()
  {
    // Stays null until a subclass supplies the attribute array; getAttributeCount and the add and
    // remove methods dereference it.
    attributeList = null;
  }

  /*---------------------------------------------------------------*/
  /**
   * Get the name of this definition.
   * @return the name.
   */
  /*---------------------------------------------------------------*/
  public String getName()
  {
    return mName;
  }
  /*---------------------------------------------------------------*/
  /**
   * Returns the fully qualified name of this definition.
   * @return the fully qualified name.
   */
  /*---------------------------------------------------------------*/
  public String getFullName()
  {
    return mFullName;
  }
  /*---------------------------------------------------------------*/
  /**
   * Get the name of the definition implementing this structure..
   * @return the name of the definition implementing this structure..
   */
  /*---------------------------------------------------------------*/
  public String getDefName()
  {
    return mDefName;
  }
  /*---------------------------------------------------------------*/
  /**
   * Returns the fully qualified name of the definition implementing
   * this structure.
   * @return the fully qualified name of the definition implementing
   * this structure.
   */
  /*---------------------------------------------------------------*/
  public String getDefFullName()
  {
    return mDefFullName;
  }
  /*---------------------------------------------------------------*/
  /**
   * set the name identifying the definition.
   * @param name the new name.
   */
  /*---------------------------------------------------------------*/
  public void setName(String name)
  {
    mName = name;
  }
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
  /**
   * Get all AttributeDef properties for attributes in this structure.
   * @return a list of AttributeDefs for this structure.
   * @see #lookupAttributeDef
   * @see #getAttributeDef
   * @see #getAttributeIndexOf
   */
  public AttributeDef[] getAttributeDefs()
  {
    // Returns the array itself, so a caller that writes into it changes this structure.
    return attributeList;
  }
  /*---------------------------------------------------------------*/
  /**
   * Get the number of AttributeDef properties for attributes in this structure.
   * @return the number of Attribute definitions in this structure.
   */
  public int getAttributeCount()
  {
    // Counts the array, not the map; the two differ when two attributes share a name.
    return attributeList.length;
  }
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
  /**
   * Locate the AttributeDef with  the specified name, throwing an
   * exception if not found.
   * @param name the attribute name.
   * @return a non-null non-empty AttributeDef.
   * @exception JboException if no AttributeDef is found.
   * @see #getAttributeDef
   * @see #getAttributeIndexOf
   */
  public AttributeDef findAttributeDef(String name)
  {
    // Null names are rejected before the map lookup, because Hashtable.get throws on a null key.
    if (name == null)
      throw new InvalidDefNameException(131, name);
    AttributeDef def = (AttributeDef)attributes.get(name);
    if (def != null)
      return def;
    // A name absent from the map is an error here, unlike in lookupAttributeDef, which returns
    // null.
    throw new NoDefException(131, name, mName);
  }
  /*---------------------------------------------------------------*/
  /**
   * Lookup an AttributeDef with the specified name, returning
   * <tt>null</tt> if not found.
   * @param name the attribute name.
   * @return null if not found.
   * @see #getAttributeDef
   * @see #getAttributeIndexOf
   * @throws InvalidDefNameException Thrown if <tt>null</tt> name is specified.
   * @see #findAttributeDef
   */
  public AttributeDef lookupAttributeDef(String name)
  {
    if (name == null)
      throw new InvalidDefNameException(131, name);
    AttributeDef def = (AttributeDef)attributes.get(name);
    if (def != null)
      return def;
    return null;
  }
  /*---------------------------------------------------------------*/
  /**
   * Get the AttributeDef at an index. 
   * @param index index of the desired AttributeDef
   * @return the AttributeDef
   * @see #findAttributeDef
   * @see #lookupAttributeDef
   * @see #getAttributeIndexOf
   * @exception IndexOutOfBoundsException
   */
  public AttributeDef getAttributeDef(int index)
  {
    return attributeList[index];
  }
  /*---------------------------------------------------------------*/
  /**
   * Get the index of an attribute.  The index will be -1 if the attribute is not found.
   * @param attr name of the attribute.
   * @return the index of an attribute, or -1.
   * @see #findAttributeDef
   * @see #lookupAttributeDef
   * @see #getAttributeDef
   */
  public int getAttributeIndexOf(String attr)
  {
    // A null name still throws InvalidDefNameException through lookupAttributeDef instead of
    // returning -1.
    AttributeDef attrDef = lookupAttributeDef(attr);
    if (attrDef == null)
      return -1;
    // Uses the index stored on the definition, which removeViewLinkAccessor renumbers so that it
    // matches the array position.
    return attrDef.getIndex();
  }
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
  /**
   * Get a new AttributeDef object in this class.
   * @return a new AttributeDef object in this class.
   * @see #addDynamicAttribute
   */
  protected AttributeDefHelper getNewAttributeDefHelper()
  {
    // Subclasses override this method to create their own AttributeDefHelper.
    return null;
  }
  /*---------------------------------------------------------------*/
  /**
   * Add a new dynamic attribute definition at the end of the list of attributes.
   * @param attrName name of the attribute
   * @param attrIndex index of the attribute; must equal the current attribute count
   * @return the created AttributeDef, or null if the index is not at the end of the list.
   */
  public AttributeDef addDynamicAttribute(String attrName, int attrIndex)
  {
    // Only allow a new attribute to be added at the end of the attribute list.
    if (attrIndex != attributeList.length)
    {
      // Only appends are accepted. Example: with 3 attributes only index 3 is accepted; index 2 or
      // 4 returns null and nothing changes.
      return null;
    }
    // The definition comes from the subclass override; this class's own version returns null.
    AttributeDefHelper newAttDef = getNewAttributeDefHelper();
    newAttDef.setAttributeKind((byte)4);

    newAttDef.setName(attrName);
    newAttDef.setIndex(attrIndex);

    // Arrays have a fixed size, so appending copies into an array one longer. Its runtime type is
    // AttributeDefHelper[], so afterwards only AttributeDefHelper instances can be stored into
    // attributeList without an ArrayStoreException.
    AttributeDefHelper [] newAttributeList = new AttributeDefHelper[attributeList.length + 1];
    System.arraycopy(attributeList, 0, newAttributeList, 0, attributeList.length);
    newAttributeList[attributeList.length] = newAttDef;
    attributeList = newAttributeList;
    // The map is keyed by name, so adding a name that already exists replaces the map entry while
    // the array keeps both definitions.
    attributes.put(attrName, newAttDef);
    
    return newAttDef;
  }
  /*---------------------------------------------------------------*/
  /**
   * Add a new attribute based on a view-link accessor to the collection at the specified index.
   * @param attrName name of the attribute
   * @param attrIndex index of the attribute
   * @return the created AttributeDef.
   */
  public AttributeDef addViewLinkAccessor(String attrName, int attrIndex)
  {
    // Only allow a new attribute to be added at the end of the attribute list.
    if (attrIndex != attributeList.length)
    {
      // Same append-only rule as addDynamicAttribute.
      return null;
    }
    AttributeDefHelper newAttDef = getNewAttributeDefHelper();
    newAttDef.setName(attrName);
    // The column name is set to the attribute name itself.
    newAttDef.setColumnName(attrName);
    newAttDef.setIndex(attrIndex);
    // The RowIterator class is resolved once and cached in a static field shared by all instances;
    // if the class is missing, loadClass throws NoClassDefFoundError.
    Class rowiterclass = rowIteratorClass;
    if (rowiterclass == null)
      rowiterclass = rowIteratorClass = loadClass("oracle.jbo.RowIterator");
    newAttDef.setObjectClass(rowiterclass);
    newAttDef.setAttributeKind((byte)6);
    // For a view link based attribute, the type is unknown.
    // The view link based attribute is not updateable.
    newAttDef.setType(-1);
    newAttDef.setUpdateable((byte)0);
    // This flag is what lets removeViewLinkAccessor remove the attribute; attributes added any
    // other way are ignored there.
    newAttDef.setDynViewLinkAcc(true);

    AttributeDefHelper [] newAttributeList = new AttributeDefHelper[attributeList.length + 1];
    System.arraycopy(attributeList, 0, newAttributeList, 0, attributeList.length);
    newAttributeList[attributeList.length] = newAttDef;
    attributeList = newAttributeList;
    attributes.put(attrName, newAttDef);
    return newAttDef;
  }
  /*---------------------------------------------------------------*/
  /**
   * Remove a dynamic view-link accessor attribute from the collection.
   * @param attrDef descriptor of the attributes.
   */
  public void removeViewLinkAccessor(AttributeDef attrDef)
  {
    // An AttributeDef that is not an AttributeDefHelper fails this cast with ClassCastException.
    AttributeDefHelper attrDefHelper = (AttributeDefHelper)attrDef;
    if (!attrDefHelper.isDynViewLinkAcc())
      return;
    // The stored index is taken as the array position of attrDef.
    int attrIndex = attrDef.getIndex();
    AttributeDef [] newAttributeList = new AttributeDefHelper[attributeList.length - 1];
    // Copies the elements before the removed one unchanged.
    System.arraycopy(attributeList, 0, newAttributeList, 0, attrIndex);
    // When the last attribute is removed there is nothing to shift.
    if (attrIndex + 1 < attributeList.length)
    {
      // Shifts each later element down one and renumbers it, so stored indexes keep matching
      // positions. Example: removing index 2 from 5 attributes keeps 0 and 1, moves 3 to 2 and 4
      // to 3, and leaves 4 entries.
      for (int i = attrIndex + 1; i < attributeList.length; i++)
      {
        ((AttributeDefHelper)attributeList[i]).setIndex(i - 1);
        newAttributeList[i - 1] = attributeList[i];
      }
    }
    attributeList = newAttributeList;
    // Removed by name, so if another definition shared that name, whichever one the map held loses
    // its entry.
    attributes.remove(attrDef.getName());
  }
  /*---------------------------------------------------------------*/
  /**
   * Create a descriptor for a structure.
   */
  public StructureDefHelper() {initFields();}
  /*---------------------------------------------------------------*/
  /*---------------------------------------------------------------*/
  static Class loadClass(String name)
  {
    // Class.forName uses this class's loader. The checked ClassNotFoundException becomes an
    // unchecked NoClassDefFoundError carrying the same message.
    try { return Class.forName(name); }    
    catch (ClassNotFoundException ex) 
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
/*---------------------------------------------------------------*/
