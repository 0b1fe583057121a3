/*
 * Only the attribute's name and index are copied when the object is built and written out with it;
 * every other getter reads through to the wrapped definition held in the transient field.
 */
package oracle.jbo.common.ws;

import java.io.Serializable;

import oracle.jbo.AttributeDef;

/**
 * An attribute definition handed out by a working set view object. It answers from the impl's
 * definition; only its name and index go with the working set to the module, where the impl's
 * definition is found again by name.
 */
public class WSAttributeDefImpl implements AttributeDef, Serializable
{
  private String mName;
  private int mIndex;
  /**
   * Transient, so it is not written out with the working set; only the constructor sets it, and
   * every getter except getName and getIndex goes through it.
   */
  private transient AttributeDef mAttrDef;

  WSAttributeDefImpl(AttributeDef attrDef)
  {
    mAttrDef = attrDef;
    // Name and index are copied here so they can still be read without the wrapped definition, for
    // example after the object has been deserialized.
    mName = attrDef.getName();
    mIndex = attrDef.getIndex();
  }

  public String getName()
  {
    return mName;
  }

  public int getIndex()
  {
    return mIndex;
  }

  public byte getAttributeKind()
  {
    return mAttrDef.getAttributeKind();
  }

  public Class getJavaType()
  {
    return mAttrDef.getJavaType();
  }

  public int getSQLType()
  {
    return mAttrDef.getSQLType();
  }

  public String getColumnName()
  {
    return mAttrDef.getColumnName();
  }

  public String getColumnNameForQuery()
  {
    return mAttrDef.getColumnNameForQuery();
  }

  public byte getUpdateableFlag()
  {
    return mAttrDef.getUpdateableFlag();
  }

  public boolean isPrimaryKey()
  {
    return mAttrDef.isPrimaryKey();
  }

  public boolean isMandatory()
  {
    return mAttrDef.isMandatory();
  }

  public boolean isQueriable()
  {
    return mAttrDef.isQueriable();
  }

  public boolean isSelected()
  {
    return mAttrDef.isSelected();
  }

  public int getPrecision()
  {
    return mAttrDef.getPrecision();
  }

  public int getScale()
  {
    return mAttrDef.getScale();
  }

  public Class getElemType()
  {
    return mAttrDef.getElemType();
  }

  public int getElemSQLType()
  {
    return mAttrDef.getElemSQLType();
  }

  /**
   * Property lookups go to the wrapped definition unchanged; this object keeps no properties of
   * its own.
   */
  public Object getProperty(String name)
  {
    return mAttrDef.getProperty(name);
  }
}
