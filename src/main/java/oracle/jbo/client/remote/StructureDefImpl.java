/*
 * Builds client-side attribute metadata for a remote structure from the attribute descriptions the
 * server sends. The public constructor turns each description into an AttributeDefImpl and indexes
 * it both by name and by position. In the same pass it counts attributes with a mutable domain
 * type, counts those with updateable flag 1, and records where the dynamic attributes begin. The
 * package constructor only sets the name, module and remote id, and package code reads the counts
 * and the offset through the getters.
 */
package oracle.jbo.client.remote;

import java.util.Hashtable;

import oracle.jbo.JboException;
import oracle.jbo.common.AttributeDefHelper;
import oracle.jbo.common.AttributeDefValue;
import oracle.jbo.common.StructureDefHelper;

/**                                        
 * Client-side implementation of StructureDef
 */

public class StructureDefImpl extends StructureDefHelper
{
  private ApplicationModuleImpl mAM;
  private int mId;
  private int mDynAttrOffset;
  private int mMutDomainAttrCount;
  private int mUpdWhileNewAttrCount;
  
  private static Class mutableDomainInterfaceClass;
  
  private void initFields()
  {
    mDynAttrOffset = -1;
    mMutDomainAttrCount = 0;
    mUpdWhileNewAttrCount = 0;    
  }

  /** 
   * Package constructor
   * @param am ApplicationModuleImpl which owns this View
   * @param structureId remote handle for this view
   */
  StructureDefImpl(String name, ApplicationModuleImpl am, int structureId)
  {
    initFields();
    setName(name);
    mAM = am;
    mId = structureId;
  }
  
  /** 
   * Public constructor
   * @param amImpl ApplicationModuleImpl which owns this View
   * @param remoteId remote handle for this view
   * @param attrDefs array of remote metadata definitions for this view
   */
  public StructureDefImpl(String name, ApplicationModuleImpl amImpl, int remoteId, 
                          AttributeDefValue attrDefs[])
  {
    initFields();
    setName(name);
    mAM = amImpl;
    mId = remoteId;
    
    // A null array counts as zero attributes, giving an empty list and a table with capacity one.
    int nAttrs = (attrDefs != null) ? attrDefs.length : 0;
    attributes = new Hashtable(nAttrs > 0 ? nAttrs : 1);
    attributeList = new AttributeDefHelper[nAttrs];

    for (int i = 0; i < nAttrs; i++)
    {
      try
      {
        AttributeDefValue cv = attrDefs[i];

        String colName = cv.getColumnName();
        String queryCol = cv.getColumnNameForQuery();

        // Empty column names are turned into null, so an empty name and a missing name reach
        // AttributeDefImpl the same way.
        if (colName != null && colName.length() == 0)
          colName = null;
        if (queryCol != null && queryCol.length() == 0)
          queryCol = null;

        AttributeDefImpl attrDef = new AttributeDefImpl(mAM, mId, cv.getName(), 
                                                        colName, queryCol, i,
                                                       cv.getJavaTypeName(), 
                                                       cv.getSQLType(),
                                                       cv.getAttributeKind(), 
                                                       cv.isSelected(),
                                                       cv.isQueriable(),
                                                       cv.isFromReference(), 
                                                       cv.getUpdateableFlag(),
                                                       cv.isPrimaryKey(), 
                                                       cv.isMandatory(),
                                                       cv.getPrecision(),
                                                       cv.getScale(),
                                                       cv.getElemTypeName());
        
        // A duplicate name overwrites the table entry, while the list keeps both definitions at
        // their positions.
        attributes.put(attrDef.getName(), attrDef);
        attributeList[i] = attrDef;
        // The interface class is loaded once and cached in a static field; if the load fails it
        // raises NoClassDefFoundError, not the caught ClassNotFoundException.
        Class mdiClass = mutableDomainInterfaceClass != null ? mutableDomainInterfaceClass : (mutableDomainInterfaceClass = classForName("oracle.jbo.domain.MutableDomainInterface"));
        if(mdiClass.isAssignableFrom(attrDef.getJavaType()))
        {
            mMutDomainAttrCount++;
        }
        if (attrDef.getUpdateableFlag() == 1)
        {
            mUpdWhileNewAttrCount++;
        }
        // first attribute of kind 4 marks the start of the dynamic attributes
        if (attrDef.getAttributeKind() == 4 &&
            mDynAttrOffset < 0)
        {
            mDynAttrOffset = i;
        }
      }
      catch (ClassNotFoundException e)
      {
          // A ClassNotFoundException while building any one attribute aborts the whole build as a
          // JboException.
          throw new JboException(e);
      }
    }
    // With no kind-4 attribute the offset equals the attribute count: kinds 0,0,4,4 give 2, and
    // kinds 0,0,0 give 3.
    if (mDynAttrOffset < 0)
    {
        mDynAttrOffset = nAttrs;
    }
  }

  /** factory method for new AttributeDefs */
  protected AttributeDefHelper getNewAttributeDefHelper()
  {
    // New helpers are tied to the same module and remote id as this structure.
    return new AttributeDefImpl(mAM, mId);
  }
  
    /**
     * Retrieve the remote id field
     * @return remote id
     */
    int getRemoteId()
    {
        return mId;
    }
    
    int getDynamicAttributeOffset()
    {
        return mDynAttrOffset;
    }

    int getMutDomainAttrCount()
    {
        return mMutDomainAttrCount;
    }

    int getUpdWhileNewAttrCount()
    {
      return mUpdWhileNewAttrCount;
    }


  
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
}
