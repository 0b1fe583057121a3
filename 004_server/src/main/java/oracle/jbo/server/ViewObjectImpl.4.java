package oracle.jbo.server;

import com.sun.java.util.collections.ArrayList;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Iterator;
import java.util.Enumeration;
import java.util.Hashtable;
import oracle.jbo.AttributeDef;
import oracle.jbo.CriteriaClauses;
import oracle.jbo.InvalidDefNameException;
import oracle.jbo.InvalidParamException;
import oracle.jbo.JboException;
import oracle.jbo.NameClashException;
import oracle.jbo.NoDefException;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.ValidationException;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.WeakHashlist;
import oracle.jbo.common.WeakVector;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;

@SuppressWarnings("unchecked")
public class ViewObjectImpl extends ComponentObjectImpl 
  implements RowMatchBindValueSupplier, ViewCriteriaManager, 
              ViewObjectDynAttr,  
              WSRowSetIteratorMarshaller, WSRowSetMarshaller,
              TransactionPostListener, 
              TransactionListener, EntityListener, ViewObject  {

  private int               mDynAttrOffset;
  
  
  protected ArrayList                  mAssocRefs;
  protected String                       mUserDefinedQuery;
  
  protected ViewRowSetImpl             mViewRowSet;
  protected ViewAttributeDefImpl[]     mAttrDefs;
  protected HashMap                mAttrDefsTab;
  protected boolean                      mAutoPostChanges;  
 
  private int                       mMaxFetchSize;   
  private int                       mQueryMode;
  private ArrayList                 mSrcAttributes;  // attributes that affect changes on other attributes within an entity-object
  private int                       mDynAttrCount;
   private WeakHashlist              mQCs;
   private ViewCriteriaManagerImpl   mCriteriaManager;
  private WeakVector                   mRowSets;
  private byte                      mFetchMode;
  short                             mFetchSize;
  private int                       mBindingStyle;
  private int                       mFullSqlMode;
    
  private HashMap  mDirtyQCs;

  private ViewLinkAccessorInfo      mViewLinkAccessorInfo; // Assoc accessor info
  
  private static Class   class$oracle$jbo$CSMessageBundle = null;
  
  /**
   *  Add an attribute to this ViewObject.
   *  @param attributeName is the name of the attribute to add (e.g. "Salary")
   */
  public AttributeDef addDynamicAttribute(String attributeName) {
    // An empty name is treated the same as null.
    if (attributeName != null && attributeName.length()==0)
        attributeName = null;    

    initViewAttributeDefImpls();
    // Without attribute definitions no dynamic attribute can be added, and null is returned.
    if (mAttrDefs == null)
     return null;
    
    if (lookupAttributeDef(attributeName) != null) {
      throw new NameClashException(131, attributeName);
    }
    if (!JboNameUtil.isNameValid(attributeName)) {
      throw new InvalidDefNameException(131, attributeName);
    }
    
    ViewAttributeDefImpl attrDef = 
      new ViewAttributeDefImpl(attributeName, 
                               null, 
                               null,
                               mAttrDefs.length,
                               (byte) 4, 
                               false, null, null, 
                               null, null,
                               this);
    attrDef.mUpdateable = 2;
    this.addAttrDef(attrDef);
    // Only the first dynamic attribute sets the offset. In the example above the offset stays 5
    // for all later dynamic attributes.
    if (mDynAttrOffset == -1) {
      mDynAttrOffset = mAttrDefs.length-1;
    }    
    mDynAttrCount++;
    return attrDef;
  }
  

  public int getAttributeIndexOf(String attributeName) {
    if (mAttrDefs == null) 
      initViewAttributeDefImpls();
    
    if (mAttrDefsTab != null) {
      AttributeDef attr = (AttributeDef)mAttrDefsTab.get(attributeName);
      //check if the attribute is there
      if (attr != null)
        return attr.getIndex();      
      else {
        return -1;
      }
    }
    else {      
      // The fallback compares references, so it only matches when the stored names are interned
      // strings.
      String internedName = attributeName.intern();
      if (mAttrDefs != null) {
        for (int i = 0; i < mAttrDefs.length; i++) {
          if (mAttrDefs[i].mName == internedName) {
            return i;
          }  
        }
      }
      else
        return -1;
    }
    return -1;
  }

  /**
   * Check if at least one of the attributes belongs to the list 
   * of the source attributes.
   * 
   */
  
  boolean isSourceAttribute(int[] attributeIndices) {
    if (attributeIndices == null || attributeIndices.length == 0)
      return false;
    if (mSrcAttributes != null) {
      for (int i = 0; i < attributeIndices.length; i++)
        for (int j = 0; j < mSrcAttributes.size(); j++) {
          // True as soon as any given index matches any source attribute. Null or empty input
          // gives false.
          if (((ViewAttributeDefImpl)mSrcAttributes.get(j)).getIndex() == attributeIndices[i]) {
            return true;
          }
        }
      return false;
    }
    else
      return false;
  }

  ViewLinkImpl  findViewLink(EntityReference er, EntityAssociation ea) {
    for (int i = 0; i < mAssocRefs.size(); i++) {
      ViewLinkDefImpl vlDef = ((ViewLinkImpl)mAssocRefs.get(i)).getViewLinkDef();
        // The link matches when its association is ea and er is either end of the association
        // reference.
        if ((vlDef.getEntityAssociation() == ea) && 
          (((vlDef.getEntityAssociationReference().getEntityReference() == er) || 
            (vlDef.getEntityAssociationReference().getOtherEntityReference() == er)))) {
          return ((ViewLinkImpl)mAssocRefs.get(i));
        }       
    }
    return null;
  }

  /**
   * Finds the view link whose definition is the association behind the
   * given accessor attribute, or null if there is none.
   */  
  ViewLinkImpl findViewLink(ViewAttributeDefImpl accessorAttr) {
    
    if (accessorAttr.getAttributeDefImpl() == null)
      return null;
    // The accessor's attribute definition must be an AssociationDefImpl, or the cast throws.
    Association ass = ((AssociationDefImpl)accessorAttr.getAttributeDefImpl()).getAssociation();
    ViewLinkDefImpl vlDef = null;
    if (ass instanceof ViewLinkDefImpl)
      vlDef = (ViewLinkDefImpl)ass;
    if (vlDef == null)
      return null;
    return findViewLink(vlDef);
  }

  ViewLinkImpl findViewLink(ViewLinkDefImpl vl) {
    for (int i = 0; i < mAssocRefs.size(); i++) {
      if (((ViewLinkImpl)mAssocRefs.get(i)).getViewLinkDef() == vl) {
        return ((ViewLinkImpl)mAssocRefs.get(i));
      }
    }    
    return null;
  }

  public boolean isDynamicAttribute(int attrIdx) {
    initViewAttributeDefImpls();
    // The index must be in range for the attribute array. Kind 4 marks an attribute added through
    // addDynamicAttribute.
    if ((mAttrDefs != null) && (mAttrDefs[attrIdx].getAttributeKind() == 4))
      return true;
    else
      return false;
  }

  public boolean isDynamicAttribute(String attrName) {
    int attrIdx = getAttributeIndexOf(attrName);
    // An unknown name throws here, whereas getAttributeIndexOf returns -1.
    if (attrIdx < 0)
      throw new NoDefException(131, attrName, getName());
    else {
      return isDynamicAttribute(attrIdx);
    }
  }

  /**
   * Validates the rows of the default row set, collecting the failures
   * into one validation exception.
   */
  public void validate() {
    if (!hasDefaultRowSet()) {
      return;
    }
    activateIteratorState(null, true);

    QueryCollection qc = getQueryCollection();

    ArrayList exceptions = new ArrayList(5);

    if (qc == null) 
      return;

    // validate all rows
    int rc = qc.size();
    // The loop runs from the last row down, so removing row i does not shift the indices still to
    // be visited.
    for (int i = rc - 1; i >= 0; i--) {
      try {
        // fetch every record to assure all rows are validated.
        ViewRowImpl vr = (ViewRowImpl)qc.get(i);
        int psVal = vr.getPostState();
        switch (psVal) {
          // Rows in post state 3 are removed instead of validated. States 0 and 2 are validated,
          // and any other state is skipped.
          case 3:
            mViewRowSet.removeRowAt(i);
            break;
          case 0:
          case 2:
            vr.validate();
            break;
        }
        
      } catch (JboException jbex) {
        // Failures are collected rather than thrown, so every row gets validated and all errors
        // are raised together.
        exceptions.add(jbex);
      }
    }
    if (exceptions.size() > 0) {
      // The message bundle class is resolved once and cached in the static field.
      Class  s = class$oracle$jbo$CSMessageBundle; if(s==null) s=class$("oracle.jbo.CSMessageBundle");class$oracle$jbo$CSMessageBundle=s;
      ValidationException.raise(s, "27003", 
                    new Object[] {getName()},exceptions,
                    getDBTransactionImpl().isBundledExceptionMode(),
                    false);          
    }
  }

  void saveBuffer() {
     return;
  }
  
  public boolean isAutoPostChanges() {
    return this.mAutoPostChanges;
  }

  /**
   * Sets whether or not changes to this entity object are
   * automatically posted to the database.  Only used by entity-based view
   * objects.
   */
  public void setAutoPostChanges(boolean flag) {
      this.mAutoPostChanges  = flag;
  }
  
  void updateQueryCollectionCache(QueryCollection  qc, RowFilter rf, boolean notifyRowSet) {
    
      RowFilter key = (rf == null) ? (RowFilter) new RowFilterKey(this) : rf;
      // Forward-only collections never replace or close a cached entry. They are stored under
      // their own filter, or under the default key when they have none.
      if (qc.isForwardOnly()) {
        RowFilter qcFilter = qc.getRowFilter();
        if (qcFilter == null)
          qcFilter = key;
        mQCs.put(qcFilter, qc);
        return;
      }
      else {
        QueryCollection cqc = getCachedQueryCollection(key);
        // The cached collection's user parameter count is read before it can be closed or
        // re-keyed, and is handed to the new collection's filter below.
        int nUP = (cqc != null) ?cqc.getNumUserParams() : -1;  //cachedQC's userparam count
        
        int checkAllParams=1;  
        
        if (cqc  != null && cqc != qc) {
          if (!cqc.isPinned() && !cqc.isDirty())
            cqc.closeCollection();
          else {
            // need to change the key to the cached qc
            removeQueryCollectionFromCache(cqc, key);
            
            Object[] keyTags = null;        
            String cqcLabel = "qc";
            //  preserve the binding style/bindValue-list
            if (getBindingStyle() != 2)
              keyTags = new Object[] {cqc};
            else
              keyTags = new Object[] {new Object[] {cqcLabel, cqc}};
            RowFilter newKey = new RowFilterKey(this, keyTags);
            checkAllParams=0;
            
           
            cqc.setRowFilter(newKey, 0);
          }
        }
      
        mQCs.put(key, qc);
        
        //Now update the ones who are listening for a change
        qc.setRowFilter(rf, nUP);
        // Row sets that were reading the replaced collection are switched to the new one only when
        // the caller asks for it. buildNewCollection passes false.
        if (cqc  != null && cqc != qc && notifyRowSet) {
          for (int i=0; i < mRowSets.size(); i++) {
            ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(i);
            if (vrs != null && vrs.getQueryCollection() == cqc) {
              vrs.notifyQueryCollectionChanged(qc);
            }
          }  
        }
      }
    }
    
    
   ViewRowSetImpl findRowSetForQueryCollection(QueryCollection qc, boolean skipEntRS) {
      for (int i=0; i < mRowSets.size(); i++) {
        ViewRowSetImpl vrs = (ViewRowSetImpl)mRowSets.elementAt(i);
        if (vrs != null && vrs.getQueryCollection() == qc) {
          if (skipEntRS) {
            if (!(vrs instanceof EntityRowSetImpl))
              return vrs;
          }
          else
            return vrs;
        }
      }  
      return null;
    } 
   
   protected QueryCollection getCachedQueryCollection(RowFilter filter) {
      QueryCollection qc = null;
      if (filter == null)
        filter = new RowFilterKey(this);
       // A null filter means the default key. A key missing from the main cache is looked up among
       // the pinned (dirty) collections.
       qc = (QueryCollection)mQCs.get(filter);
       if (qc == null)
         qc = (QueryCollection)mDirtyQCs.get(filter);
       else if (qc.isPinnedTemporarily()) {
         // Special case handling of qc that was created via buildQualifyingRowFilters method or buildNewCollection method
         // and now it is being accessed by the client thorough the subsequent findRowFilters. Clear the pinnedTemporarily
         // state by removing it from the dirtyQcs cache and setting the state to false.
          unpinQC(qc);
          qc.setPinnedTemporarily(false);   
       }
        return qc;
       
    }
    
    protected java.util.Enumeration getAllCachedQueryCollections() {
      return mQCs !=null ? mQCs.elements() : null;
    }
    
   void removeQueryCollectionFromCache(QueryCollection qc, RowFilter filter) {
      if (filter == null)
        filter = new RowFilterKey(this);
      if (mQCs != null) 
        mQCs.remove(filter);
      if (mDirtyQCs != null)
        mDirtyQCs.remove(filter);
    }
   
   protected RowFilter buildRowFilter(Object[] bindNameValuePairs) {
        RowFilterKey key = new RowFilterKey(this, bindNameValuePairs, getBindingStyle());
        return key;
    }
    
   protected Enumeration getRowFilters() {
      // Keys present in both the main and the pinned cache appear only once.
      Hashtable filters = new Hashtable(4);
      Enumeration v1 = mQCs.keys();
      // collect the keys of both caches into one table
      while (v1.hasMoreElements()) {
        Object key = v1.nextElement();
        filters.put(key, key);
      }
      
      Iterator it= mDirtyQCs.keySet().iterator();
      while(it.hasNext()) {
        Object key = it.next();
        filters.put(key, key);
      }
      
      Enumeration e = filters.keys();
      return e;
    }
    
   protected boolean isCollectionPresent(RowFilter rf) {
      QueryCollection qc = getCachedQueryCollection(rf);
      return (qc != null);
    }
   
   
   
    protected RowFilter[] getQualifyingRowFilters(Object[] bindnameValuePairs) {
      RowFilter filter = buildRowFilter(bindnameValuePairs);
      // Only an exact match on the built key counts. No match gives null, not an empty array.
      if (isCollectionPresent(filter))
        return new RowFilter[]{filter};
      else
        return null;
    }
   
  
     protected RowFilter buildNewCollection(Object[] bindnameValuePairs) {
        QueryCollection qc = new QueryCollection(this);
        qc.createColumnList();
        RowFilter filter = buildRowFilter(bindnameValuePairs);
        
        updateQueryCollectionCache(qc, filter, false);
       
        // lets pin the QC temporarily
        pinQC(qc);
        qc.setPinnedTemporarily(true);
       
        return filter;
    }
    
    protected RowFilter[] buildQualifyingRowFilters(Object[] bindnameValuePairs) {
        RowFilter key = buildNewCollection(bindnameValuePairs);
        if (key == null)
          return null;
        return (RowFilter[])(new RowFilter[]{key});
        
      }

  void clearQueryCollectionCache() {
    
       if (Diagnostic.isOn())
         Diagnostic.println("Clear QueryCollection in cache for VO "+getName());
     // Every cached collection is closed, pinned or dirty ones included. The pinned table is not
     // cleared here.
     Enumeration e = mQCs.elements();
     while(e.hasMoreElements()) {
       QueryCollection qc = (QueryCollection)e.nextElement();
       
       qc.closeCollection();
     }
     mQCs.clear();
   }
    
   RowFilter getQCRowFilter(QueryCollection qc) {
     RowFilter rf = qc.getRowFilter();
     if (rf == null)
       rf = new RowFilterKey(this);
     return rf;
   }
   
    void pinQC(QueryCollection qc) {
      mDirtyQCs.put(getQCRowFilter(qc), qc);
    }
  
    void unpinQC(QueryCollection qc) {
      mDirtyQCs.remove(getQCRowFilter(qc));
    }
   
  /**  Since dirty qcs need to pinned, GC 
   *  cannot remove these QC's. We need to let go of these dirty QCs and let
   *  the GC reclaim memory. 
   * 
   */  
  protected void markQueryCollectionDirty(QueryCollection qc, boolean  dirty) {
    if (qc == null || qc.isForwardOnly())
      return;
    qc.setDirty(dirty);
    // A dirty collection gets a lasting pin. Clearing the temporary flag first keeps a later
    // lookup from unpinning it.
    if (dirty) {
      qc.setPinnedTemporarily(false);
      pinQC(qc);
    }
    else {
    // no longer dirty: release the pin unless the max fetch size is 0
      if (getMaxFetchSize() != 0)
        unpinQC(qc);
    }
  }
  
   boolean clearQueryCollectionCache(QueryCollection qc, boolean force) {
      // A QueryCollection can be removed from the QC cache and closed
      // only if it is not shared with any other RowSet.
      boolean churn = (findRowSetForQueryCollection(qc, false) != null);
      boolean removed = false;
      if (! churn) {
        // Force overrides only the dirty check. A pinned collection is never closed here.
        if (force || !qc.isDirty()) {
          if(!qc.isPinned()) {
            RowFilter filter = getQCRowFilter(qc);
            qc.closeCollection();
            mQCs.remove(filter);
            mDirtyQCs.remove(filter);
            removed = true;
          }
        }
      }
    
       return removed;
   }
   
   void  clearQueryCollectionCache(ViewRowSetImpl vrs) {
      // A QueryCollection can be removed from the QC cache and closed
      // only if it is not shared with any other RowSet.
      
      // Find all the dependent QCs that are still being used by a RowSet
      ArrayList avoidThese = new ArrayList(5);
      for(int i=0; i < mRowSets.size(); i++) {
        ViewRowSetImpl eachrs = (ViewRowSetImpl)mRowSets.elementAt(i);
        if (eachrs != vrs) {
          QueryCollection qc1 = eachrs.getQueryCollection();
          avoidThese.add(qc1);
        }
      }
      Enumeration e = mQCs.elements();  
      if (Diagnostic.isOn())
         Diagnostic.println("Clear QueryCollection in cache for RowSet "+vrs.getName());
      while (e.hasMoreElements()) {
        QueryCollection qc = (QueryCollection)e.nextElement();
        if (!avoidThese.contains(qc)) { // this QC is not used by any other RowSet
          boolean dirty = qc.isDirty();
          // Only clean, unpinned collections are closed. Entries in the pinned table are left in
          // place.
          if (!dirty) {
            if(!qc.isPinned()) {
              RowFilter filter = getQCRowFilter(qc);
              qc.closeCollection();
              mQCs.remove(filter);
            }
          }
        }
      }
      
    }
  
  /**
   * Gets the behavior for how this view object connects to the database.
   */
  public byte getFetchMode() {
    return mFetchMode;
  }

  
  protected void setFetchMode(byte mode) {
    switch(mode) {
     // Mode 2 is stored as 0. Only 0, 1 and 2 are accepted.
     case 2: mode = 0; break;
     case 0:
     case 1:
       break;
     default:
       throw new IllegalArgumentException();
     }
   mFetchMode =  mode;
  }
  
  /**
   *  Returns how parameters should be bound to a prepared statement;
   *  -1 defers to the view definition.
   */
  public int getBindingStyle() {
      return (mBindingStyle == -1)?getViewDef().getBindingStyle():mBindingStyle;
  }

  /**
   *  Sets the parameter binding style.
   */
  public void setBindingStyle(int style) {
    mBindingStyle = style;
  }

  
  AssociationDefImpl getAssocAccessorDef() {
    return (mViewLinkAccessorInfo == null) ? null:mViewLinkAccessorInfo.mAccessorDef;
  }

  ViewLinkAccessorInfo getViewLinkAccessorInfo() {
    return mViewLinkAccessorInfo;
  }

  void setViewLinkAccessorInfo(ViewLinkAccessorInfo vlAccInfo) {
    mViewLinkAccessorInfo = vlAccInfo;
  }
    
  public short getFetchSize() {
    return mFetchSize;
  }
  
  public int getMaxFetchSize() {
     return mMaxFetchSize;
  }
  
  public void setFetchSize(short rows) {
    // The fetch size must be at least 1.
    if (rows < 1) throw new IllegalArgumentException();
   this.mFetchSize = rows;
  }
  
  
  public void setMaxFetchSize(int rows) {
    // -1 is the smallest accepted max fetch size.
    if (rows < -1) throw new IllegalArgumentException();
   this.mMaxFetchSize = rows; 
  }
  
  public int getQueryMode() {
    return mQueryMode;
  }

  public void setQueryMode(int mode) { 
    // If the VO is query thru Entity, then mode bit 4 cannot be set.
    boolean qte = getViewDef().isQueryThruEntity();
    // Bit 4 is rejected for views that query through entities.
    if(qte && (mode & 4) != 0) {
      Class s = class$oracle$jbo$CSMessageBundle; if(s==null) s=class$("oracle.jbo.CSMessageBundle");class$oracle$jbo$CSMessageBundle=s;
        throw new InvalidParamException(s, "25066", 
          new Object[] {getName()});
    }
    // Mode 0 picks a default: 4 for views that do not query through entities, otherwise 2.
    if (mode == 0) 
        mode = !qte ? 4 : 2;
    
    // The query is marked changed only when the mode actually differs.
    if (mQueryMode != mode) {
      mQueryMode = mode;
      
      setQueryAsChanged(true);
    }
  }

  public void addQueryMode(int mode) {
      // Bits are OR-ed in without the entity check applied in setQueryMode.
      mQueryMode |= mode;
  }

  public ViewCriteria createViewCriteria() {
    return new ViewCriteria(this);
  }

  /**
   * Returns whether the applied view criteria is meant for the query;
   * true when no view criteria is applied.
   */
  protected boolean addViewCriteriaToWhereClause() {
      ViewCriteria vc  =  getViewCriteria();   
      return (vc == null ? true:vc.isCriteriaForQuery());
  }

  ViewCriteriaManagerImpl getViewCriteriaManager() {
    // The manager is created on first use. Read-only accessors below return null or empty arrays
    // instead of creating it.
    if (mCriteriaManager == null) {
      mCriteriaManager = new ViewCriteriaManagerImpl(this); 
    }
    return mCriteriaManager;
  }

  /**
   *  Applies a ViewCriteria to this ViewObject
   *  before any execution of a query.  It may filter the ViewObject's
   *  result set to a subset of the defined ViewRows.
   */
  public void applyViewCriteria(ViewCriteria vc) {
   // nothing to do when no criteria is applied and none is given
   if (getViewCriteria()== null && vc == null)
     return;
   getViewCriteriaManager().applyViewCriteria(vc);
   criteriaChanged(null);
  }

  /**
   * Disables the use of all the applied ViewCriteria for this ViewObject
   * before any execution of a query.
   */
  public void clearViewCriterias() {
    if (mCriteriaManager != null) {
        mCriteriaManager.clearViewCriterias();
        criteriaChanged(null);
     }  
    
  }

  public ViewCriteria getViewCriteria() {
   return (mCriteriaManager != null) ? mCriteriaManager.getViewCriteria():null;
  }

  public ViewCriteria getViewCriteria(String name) {
    return (mCriteriaManager != null) ? mCriteriaManager.getViewCriteria(name): null;
  }

  public void putViewCriteria(String name, ViewCriteria ccrit) {
    getViewCriteriaManager().putViewCriteria(name, ccrit);
  }

  public ViewCriteria removeViewCriteria(String name) {
    // Dropping the name from the applied list first also fires criteriaChanged.
    removeApplyViewCriteriaName(name);
    return getViewCriteriaManager().removeViewCriteria(name);
  }

  public String[] getApplyViewCriteriaNames() {
    return (mCriteriaManager != null) ? mCriteriaManager.getApplyViewCriteriaNames():new String[0];
  }
  
  public void setApplyViewCriteriaNames(String[] names) {
    getViewCriteriaManager().setApplyViewCriteriaNames(names);
    criteriaChanged(null);
  }

  public void setApplyViewCriteriaName(String name) {
    setApplyViewCriteriaNames(new String[]{name});
  }

  public boolean removeApplyViewCriteriaName(String name) {
    boolean ret= getViewCriteriaManager().removeApplyViewCriteriaName(name);
    criteriaChanged(null);
    return ret;
  }

  public ViewCriteria[] getApplyViewCriterias(int criteriaMode) {
    return (mCriteriaManager != null) ? mCriteriaManager.getApplyViewCriterias(criteriaMode):new ViewCriteria[0];
  }
     
  public java.lang.String[] getAllViewCriteriaNames() {
    return (mCriteriaManager != null) ? mCriteriaManager.getAllViewCriteriaNames():new String[0];
  }

  public ViewCriteria[] getAllViewCriterias() {
    return (mCriteriaManager != null) ? mCriteriaManager.getAllViewCriterias():new ViewCriteria[0];
  }

  public void setViewCriteriaAdapter(ViewCriteriaAdapter adapter) {
    getViewCriteriaManager().setCriteriaAdapter(adapter);
  }

  /**
   *  @return a CriteriaClauses parse of a ViewCriteria.
   */
  public CriteriaClauses buildViewCriteriaClauses(ViewCriteria searchDesc) {
    return (mCriteriaManager != null) ? mCriteriaManager.buildViewCriteriaClauses(searchDesc):null;
  }

  /**
   *  @return the WHERE clause with bind parameters (if any) in place.
   */
  public String getViewCriteriaClause() {
    ViewCriteria vc =  getViewCriteria();
    if (vc != null)
      return getViewCriteriaManager().getViewCriteriaClause(vc.isCriteriaForQuery());
    else
      return null;
  }

  /*
   * @param forQuery determines whether the criteria item in this criteria will
   *  be used for the query or for the UI-hint .
   * @return      the WHERE fragment for the view-criteria.
   *
   */
  public String getViewCriteriaClause(boolean forQuery) {
    if (mAttrDefs == null) 
      initViewAttributeDefImpls();
    if (mAttrDefs != null)
       return getViewCriteriaManager().getViewCriteriaClause(forQuery);
    else
      return null;
  }
  
  /**
   * A View-Criteria is changed: drops the user query when the full SQL mode
   * is 0 and marks the query as changed.
   * @param searchDesc
   */
  public void criteriaChanged(ViewCriteria searchDesc) {
    if (mFullSqlMode == 0)
      mUserDefinedQuery = null;
   setQueryAsChanged(4100);
  }
  
  
 
 
  static String  vlAccResultAttrName(AttributeDef accAttr) {
    // An accessor named "Emps" gives "Emps__viewlink_result__".
    return accAttr.getName()+"__viewlink_result__";
  }
  

}
