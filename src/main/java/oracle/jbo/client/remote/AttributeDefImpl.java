package oracle.jbo.client.remote;

import oracle.jbo.common.AttributeDefHelper;
import oracle.jbo.common.JBOClass;

/**
 * Client copy of an attribute definition of a view object. Its properties (hints and custom
 * properties) are read from the application module when first asked for.
 */
class AttributeDefImpl extends AttributeDefHelper
{
  private ApplicationModuleImpl mAM;
  private int mStructId;

  AttributeDefImpl(ApplicationModuleImpl am, int structId)
  {
    super();
    mAM = am;
    mStructId = structId;
  }

  /**
   * Fails with ClassNotFoundException when the attribute's Java type cannot be loaded here.
   */
  AttributeDefImpl(ApplicationModuleImpl am, int structId, String name, String columnName,
                   String columnNameForQuery, int index, String javaTypeName, int sqlType,
                   byte kind, boolean isSelected, boolean isQueriable, boolean isFromReference,
                   byte updateable, boolean primaryKey, boolean mandatory, int precision,
                   int scale, String elemTypeName)
    throws ClassNotFoundException
  {
    super(name, columnName, columnNameForQuery, index, javaTypeName, sqlType, kind, isSelected,
          isQueriable, isFromReference, updateable, primaryKey, mandatory, precision, scale,
          elemTypeName);
    mAM = am;
    mStructId = structId;
    if (javaTypeName != null)
    {
      JBOClass.forName(javaTypeName);
    }
  }

  public Object getProperty(String name)
  {
    Object value = super.getProperty(name);
    if (value == null && mAM != null && mStructId >= 0 && getName() != null)
    {
      value = mAM.getAttributeProperty(mStructId, getName(), name);
      if (value != null)
      {
        setProperty(name, value);
      }
    }
    return value;
  }
}
